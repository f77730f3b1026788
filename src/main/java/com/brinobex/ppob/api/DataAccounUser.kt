/*
 * Holds a user account decoded by Gson, with each JSON key mapped onto a nullable String through
 * its field annotation.
 */
package com.brinobex.ppob.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Every property defaults to null, so keys missing from the JSON stay null, and points and
 * masteradmin are kept as text.
 */
data class DataAccounUser( // all field are nullable
    @field:SerializedName("username")
    @field:Expose
    var username: String? = null,

    @field:SerializedName("fullname")
    @field:Expose
    var fullname: String? = null,

    @field:SerializedName("email")
    @field:Expose
    var email: String? = null,

    @field:SerializedName("see_pass")
    @field:Expose
    var see_pass: String? = null,

    @field:SerializedName("referral_id")
    @field:Expose
    var referral_id: String? = null,

    @field:SerializedName("points")
    @field:Expose
    var points: String? = null,

    @field:SerializedName("masteradmin")
    @field:Expose
    var masteradmin: String? = null

)
