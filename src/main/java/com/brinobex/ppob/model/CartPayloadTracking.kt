/*
 * Carries username, ref_id and token under matching JSON keys; any of them may be null.
 */
package com.brinobex.ppob.model

import com.google.gson.annotations.SerializedName

data class CartPayloadTracking(
    @SerializedName("username") val username: String?,
    @SerializedName("ref_id") val ref_id: String?,
    @SerializedName("token") val token: String?
)
