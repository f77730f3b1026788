/*
 * Gson model of per-side member counts and omset totals, mapped from snake_case JSON keys.
 */
package com.brinobex.ppob.binary

import com.google.gson.annotations.SerializedName

data class BinaryStats(
    @SerializedName("total_left") val totalLeft: Int,
    @SerializedName("total_right") val totalRight: Int,
    @SerializedName("omset_left") val omsetLeft: Int,
    @SerializedName("omset_right") val omsetRight: Int
)
