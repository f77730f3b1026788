/*
 * Gson maps the message, code and status keys onto these fields, with code as an Int.
 */
package com.brinobex.ppob.model

import com.google.gson.annotations.SerializedName

data class Meta(
    @field:SerializedName("message")
    val message: String,
    @field:SerializedName("code")
    val code: Int,
    @field:SerializedName("status")
    val status: String
)
