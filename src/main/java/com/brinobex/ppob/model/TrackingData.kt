package com.brinobex.ppob.model

import com.google.gson.annotations.SerializedName

// Model untuk data detail tracking
data class TrackingData(
    @SerializedName("summary") val summary: TrackingSummary,
    @SerializedName("manifest") val manifest: List<TrackingManifest>
)
