/*
 * Holds the sign-up reply decoded by Gson. It has the same keys as the sign-in reply, but its
 * account list holds DataAccount entries instead of DataAccounUser.
 */
package com.brinobex.ppob.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The account list has no default, so Kotlin callers must pass it. Without a no-arg constructor,
 * Gson skips the constructor, and any key missing from the JSON stays null rather than taking a
 * default.
 */
data class ResponseUserSignUpInfo(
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
    var account: List<DataAccount>?
)
