/*
 * Holds the sign-in reply decoded by Gson: an error flag and code, an access token, an account id,
 * an error text, and a list of DataAccounUser entries.
 */
package com.brinobex.ppob.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The account list has no default, so Kotlin callers must pass it. Without a no-arg constructor,
 * Gson builds the object without running the constructor, so absent keys still come out null.
 */
data class ResponseUserSignInInfo(
    @Expose
    @SerializedName("error")
    var error: Boolean? = null,

    @Expose
    @SerializedName("error_code")
    var error_code: Int? = null,

    @Expose
    @SerializedName("accessToken")
    var accessToken: String? = null,

    @Expose
    @SerializedName("accountId")
    var accountId: String? = null,

    @Expose
    @SerializedName("error_description")
    var error_description: String? = null,


    @Expose
    @SerializedName("account")
    var account: List<DataAccounUser>?
)
