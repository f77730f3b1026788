/*
 * Wraps a response whose single data object Gson decodes into DataResponseTrxPasca, or null when
 * absent.
 */
package com.brinobex.ppob.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class DataResponsePasca( // all field are nullable

    @field:SerializedName("data")
    @field:Expose
    var data: DataResponseTrxPasca?

)
