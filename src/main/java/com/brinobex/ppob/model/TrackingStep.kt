/*
 * Gson-mapped tracking step pairing a status description with its timestamp, both as text.
 */
package com.brinobex.ppob.model

import com.google.gson.annotations.SerializedName

data class TrackingStep(
    @SerializedName("status_desc") val statusDesc: String, // Untuk status_desc
    @SerializedName("timestamp") val timestamp: String      // Untuk timestamp
)
