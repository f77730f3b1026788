package com.brinobex.ppob.binary

import com.google.gson.annotations.SerializedName

// Model utama dari response JSON
data class BinaryTreeResponse(
    @SerializedName("error") val error: Boolean,
    @SerializedName("message") val message: String?,
    @SerializedName("data") val data: BinaryNode?,
    @SerializedName("stats") val stats: BinaryStats?,
    @SerializedName("upline_id") val uplineId: Int?
)
