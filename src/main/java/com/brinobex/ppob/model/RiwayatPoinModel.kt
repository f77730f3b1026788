/*
 * Holds one point-history entry: its kind, point amount, description and date, with the date kept
 * as a string.
 */
package com.brinobex.ppob.model

data class RiwayatPoinModel(
    val id: String,
    val jenis: String,
    val jumlah_poin: Int,
    val keterangan: String,
    val tanggal: String
)
