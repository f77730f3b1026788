/*
 * Gson-mapped tracking history entry whose description, date, time and city all stay as raw
 * strings.
 */
package com.brinobex.ppob.model

import com.google.gson.annotations.SerializedName

data class TrackingManifest(
    @SerializedName("manifest_description") val manifestDescription: String,
    @SerializedName("manifest_date") val manifestDate: String,
    @SerializedName("manifest_time") val manifestTime: String,
    @SerializedName("city_name") val cityName: String
)
