/*
 * Gson reads one location's available stock quantity into this, keyed by location_id and
 * location_name.
 */
package com.brinobex.ppob.model

import com.google.gson.annotations.SerializedName

data class KetersediaanStok(
    @SerializedName("location_id")
    val locationId: Int,
    @SerializedName("location_name")
    val locationName: String,
    @SerializedName("quantity")
    val quantity: Int
)
