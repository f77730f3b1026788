/*
 * Wraps a response whose single data object Gson decodes into DataResponseTrxPrepaid, or null when
 * absent.
 */
package com.brinobex.ppob.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class DataResponseBelanja( // all field are nullable

    @field:SerializedName("data")
    @field:Expose
    var data: DataResponseTrxPrepaid?

)
