/*
 * Gson maps the server's reply to a deposit transfer into this class: an error flag, a
 * description, and a TransferData payload under the data key.
 */
package com.brinobex.ppob.api

import com.google.gson.annotations.SerializedName

data class ResponseProsesTrxTransferDepositKeServer(
        @field:SerializedName("error")
        val error: Boolean?,
        @field:SerializedName("error_description")
        val error_description: String?,
        @field:SerializedName("data")
        val data: TransferData?
)
