/*
 * Sign-up request body that RestApiService.SignUpUser sends through the signUpUser call.
 */
package com.brinobex.ppob.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * All nine fields default to null and are mutable, so a form can fill them one by one; fields
 * still null are left out by default Gson instead of sent as null.
 */
data class UserSignUpInfo(@Expose @SerializedName("username") var username: String? = null,
                          @Expose @SerializedName("fullname") var fullname: String? = null,
                          @Expose @SerializedName("email") var email: String? = null,
                          @Expose @SerializedName("address") var address: String? = null,
                          @Expose @SerializedName("city") var city: String? = null,
                          @Expose @SerializedName("password") var password: String? = null,
                          @Expose @SerializedName("clientId") var clientId: String? = null,
                          @Expose @SerializedName("device_id") var device_id: String? = null,
                          @Expose @SerializedName("referral_id") var referral_id: String? = null
)
