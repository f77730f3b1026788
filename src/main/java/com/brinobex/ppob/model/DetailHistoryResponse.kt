/*
 * Pairs a status string with TransaksiDetail data, which is null when absent.
 */
package com.brinobex.ppob.model

import com.google.gson.annotations.SerializedName

data class DetailHistoryResponse(
    @SerializedName("status") val status: String,
    @SerializedName("data") val data: TransaksiDetail?
)
