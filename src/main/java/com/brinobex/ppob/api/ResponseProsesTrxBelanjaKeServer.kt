/*
 * Holds the server reply that Gson parses for this transaction, reading each property from the
 * JSON key in its SerializedName.
 */
package com.brinobex.ppob.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * response has no default, so code that builds this by hand must pass that list, while the other
 * fields may be left out.
 */
data class ResponseProsesTrxBelanjaKeServer (
        @Expose
        @SerializedName("error")
        var error : Boolean? = null,
        @Expose
        @SerializedName("error_code")
        var error_code : Int? = null,
        @Expose
        @SerializedName("date_trx")
        var date_trx : String? = null,
        @Expose
        @SerializedName("accountId")
        var accountId : String? = null,
        @Expose
        @SerializedName("error_description")
        var error_description : String? = null,
        @Expose
        @SerializedName("response")
        var response : List<DataResponsePrepaid>?
)
