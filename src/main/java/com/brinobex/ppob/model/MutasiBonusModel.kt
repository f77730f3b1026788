/*
 * Immutable data class for one entry, with nominal as Double.
 */
package com.brinobex.ppob.model

data class MutasiBonusModel(
    val idMutasi: String,
    val tanggal: String,
    val deskripsi: String,
    val nominal: Double,
    val jenis: String
)
