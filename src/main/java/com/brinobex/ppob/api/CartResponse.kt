/*
 * Response holding a success flag and the list of CartItemRemote lines.
 */
package com.brinobex.ppob.api

data class CartResponse(
    val success: Boolean,
    val data: List<CartItemRemote>
)
