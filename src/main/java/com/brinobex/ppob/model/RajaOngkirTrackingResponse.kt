/*
 * Wraps a tracking reply: meta is typed non-null, while data may be null, so callers must check
 * it.
 */
package com.brinobex.ppob.model

import com.google.gson.annotations.SerializedName

data class RajaOngkirTrackingResponse(
    @SerializedName("meta") val meta: Meta,

    @SerializedName("data") val data: TrackingData?
)
