/*
 * Response holding a success flag, header values kept as strings, even totalbelanja, and the
 * CartItemRemoteBelanja lines.
 */
package com.brinobex.ppob.api

data class CartResponseBelanja(
    val success: Boolean,
    val alamat: String,
    val resi: String,
    val totalbelanja: String,
    val namaekspedisi: String,
    val kodeekspedisi: String,
    val status: String,
    val status_y: String,
    val data: List<CartItemRemoteBelanja>
)
