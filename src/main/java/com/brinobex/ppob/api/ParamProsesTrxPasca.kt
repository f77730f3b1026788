/*
 * Request body that RestApiService.ProsesTrxPasca hands to the prosesTrxPascaKeServer call, with
 * each JSON key taken from SerializedName.
 */
package com.brinobex.ppob.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Fields default to null, which the default Gson behind GsonConverterFactory.create() leaves out;
 * amount alone defaults to 0, so it goes out as 0 when unset.
 */
data class ParamProsesTrxPasca(
        @Expose @SerializedName("accountId")
        var accountId : String? = null,
        @Expose @SerializedName("accesstoken")
        var accesstoken : String? = null,
        @Expose @SerializedName("username")
        var username : String? = null,
        @Expose @SerializedName("password")
        var password : String? = null,
        @Expose @SerializedName("clientId")
        var clientId : String? = null,
        @Expose @SerializedName("kodeproduk")
        var kodeproduk : String? = null,
        @Expose @SerializedName("nomortujuan")
        var nomortujuan : String? = null,
        @Expose @SerializedName("brand")
        var brand : String? = null,
        @Expose @SerializedName("amount")
        var amount : Int? = 0
        ) {

}
