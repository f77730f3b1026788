/*
 * Immutable product record; as a data class, it compares by all ten fields, and seven of them are
 * whole-number Int values.
 */
package com.brinobex.ppob.model

data class Product(
    val id: String,
    val name: String,
    val imageRes: String,
    val price: Int,
    val price_plus_markup: Int,
    val laba: Int,
    val markup: Int,
    val discount: Int,
    val stok: Int,
    val total_ongkir: Int)
