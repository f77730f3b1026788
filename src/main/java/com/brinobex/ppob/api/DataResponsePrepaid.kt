/*
 * Same shape as DataResponseBelanja: the data object is decoded into DataResponseTrxPrepaid and
 * left null when absent.
 */
package com.brinobex.ppob.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class DataResponsePrepaid( // all field are nullable


    @field:SerializedName("data")
    @field:Expose
    var data: DataResponseTrxPrepaid?

)
