/*
 * Holds one reward catalog entry, with points required and stock count.
 */
package com.brinobex.ppob.model

data class KatalogHadiahModel(
    val id: String,
    val nama_hadiah: String,
    val deskripsi: String,
    val poin_dibutuhkan: Int,
    val gambar_url: String,
    val stok: Int
)
