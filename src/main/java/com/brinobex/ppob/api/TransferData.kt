/*
 * Holds one transfer record decoded by Gson. Every field is nullable, so a key missing from the
 * JSON leaves that property null.
 */
package com.brinobex.ppob.api

import com.google.gson.annotations.SerializedName

data class TransferData(
        @SerializedName("ref_id") val ref_id: String?,
        @SerializedName("timestamp") val timestamp: String?,
        @SerializedName("account_number") val account_number: String?,
        @SerializedName("account_name") val account_name: String?,
        @SerializedName("status") val status: String?,
        @SerializedName("amount") val amount: Int?
)
