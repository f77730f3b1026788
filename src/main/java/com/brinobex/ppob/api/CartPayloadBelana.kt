/*
 * Request body sending username and ref_id, both null by default; Gson's default settings leave
 * null fields out of the JSON.
 */
package com.brinobex.ppob.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class CartPayloadBelana(
    @Expose @SerializedName("username") var username: String? = null,
    @Expose @SerializedName("ref_id") var ref_id: String? = null
)
