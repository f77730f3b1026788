/*
 * Holds one shopping item's identity, image reference, whole-number prices, margin, stock and
 * shipping total.
 */
package com.brinobex.ppob.model

data class Productbelanja(
    val id: String,
    val name: String,
    val imageRes: String,
    val price: Int,
    val price_plus_markup: Int,
    val laba: Int,
    val markup: Int,
    val discount: Int,
    val stok: Int,
    val total_ongkir: Int
)
