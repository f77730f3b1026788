/*
 * Carries the sign-in body for RestApi.signUser. All properties are mutable and default to null.
 * Gson omits null properties unless serializeNulls is enabled, and @Expose matters only with
 * excludeFieldsWithoutExposeAnnotation.
 */
package com.brinobex.ppob.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class UserSignInfo(@Expose @SerializedName("fcm_id")var fcm_id: String? = null,
                        @Expose  @SerializedName("username") var username: String? = null,
                        @Expose  @SerializedName("password") var password: String? = null,
                        @Expose  @SerializedName("clientId") var clientId: String? = null,
                        @Expose  @SerializedName("kode_otp") var kode_otp: String? = null,
                        @Expose  @SerializedName("action") var action: String? = null
)
