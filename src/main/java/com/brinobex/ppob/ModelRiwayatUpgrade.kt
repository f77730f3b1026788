/*
 * Holds one upgrade record as six String fields, with data-class equality and copy.
 */
package com.brinobex.ppob

data class ModelRiwayatUpgrade(
    val nama: String,
    val noHp: String,
    val level: String,
    val paket: String,
    val tanggal: String,
    val bonus: String
)
