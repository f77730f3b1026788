/*
 * Gson model of one binary tree node whose left and right children nest recursively and are null
 * where a side is empty.
 */
package com.brinobex.ppob.binary

import com.google.gson.annotations.SerializedName

data class BinaryNode(
    @SerializedName("id") val id: Int,
    @SerializedName("nama") val nama: String,
    @SerializedName("login") val login: String?,
    @SerializedName("foto") val foto: String?,
    @SerializedName("left") val left: BinaryNode?,
    @SerializedName("right") val right: BinaryNode?
)
