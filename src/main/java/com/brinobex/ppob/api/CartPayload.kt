/*
 * Request body that sends only the username, under the JSON key username.
 */
package com.brinobex.ppob.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class CartPayload(
    @Expose @SerializedName("username") var username: String? = null
)
