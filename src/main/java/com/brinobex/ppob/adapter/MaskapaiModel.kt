/*
 * One airline row: the code sent on tap, the display name and the logo URL.
 */
package com.brinobex.ppob.adapter

data class MaskapaiModel(
    val kodeMaskapai: String,
    val namaMaskapai: String,
    val iconUrl: String
)
