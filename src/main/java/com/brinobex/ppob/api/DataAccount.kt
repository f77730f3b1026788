/*
 * Holds the same account keys as DataAccounUser except masteradmin, decoded by Gson into nullable
 * String properties.
 */
package com.brinobex.ppob.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * A masteradmin key in the JSON is skipped here because no field matches it.
 */
data class DataAccount(
    @SerializedName("username")
    @Expose
     var username: String? = null,


    @SerializedName("fullname")
    @Expose
     var fullname: String? = null,


    @SerializedName("email")
    @Expose
     var email: String? = null,


    @SerializedName("see_pass")
    @Expose
     var see_pass: String? = null,

    @SerializedName("referral_id")
    @Expose
     var referral_id: String? = null,


    @SerializedName("points")
    @Expose
     var points: String? = null

)
