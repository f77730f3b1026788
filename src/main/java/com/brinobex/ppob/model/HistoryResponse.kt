/*
 * Gson reads a history reply into this: a status plus TransaksiHistory records.
 */
package com.brinobex.ppob.model

import com.google.gson.annotations.SerializedName

data class HistoryResponse (
    @SerializedName("status")
    val status: String,
    @SerializedName("data")
    val data : List<TransaksiHistory>
)
