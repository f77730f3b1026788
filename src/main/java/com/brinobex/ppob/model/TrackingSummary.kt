package com.brinobex.ppob.model

import com.google.gson.annotations.SerializedName

// Model untuk ringkasan tracking
data class TrackingSummary(
    @SerializedName("courier_name") val courierName: String,
    @SerializedName("waybill_number") val waybillNumber: String,
    @SerializedName("status") val status: String
)
