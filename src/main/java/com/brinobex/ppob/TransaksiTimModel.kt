/*
 * Holds one row's display text; price and date are plain strings shown unchanged.
 */
package com.brinobex.ppob

data class TransaksiTimModel(
    val namaAgen: String,
    val tanggal : String,
    val produk  : String,
    val tujuan  : String,
    val harga   : String,
    val status  : String
)
