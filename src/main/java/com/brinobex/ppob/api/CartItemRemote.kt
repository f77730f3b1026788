/*
 * Holds one cart line read from a remote response, with all price, quantity and stock amounts as
 * whole numbers.
 */
package com.brinobex.ppob.api

data class CartItemRemote(
    val product_id: String,
    val product_name: String,
    val product_image: String,
    val price: Int,
    val price_plus_markup: Int,
    val laba: Int,
    val markup: Int,
    val qty: Int,
    val discount: Int,
    val stock: Int,
    val total_ongkir: Int
)
