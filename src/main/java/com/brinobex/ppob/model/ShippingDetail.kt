/*
 * Gson-mapped courier service offer in a shipment group, giving its integer cost and delivery
 * estimate as text; logoUrl may be null.
 */
package com.brinobex.ppob.model

import com.google.gson.annotations.SerializedName

data class ShippingDetail(
    @SerializedName("name") val name: String,
    @SerializedName("code") val code: String,
    @SerializedName("service") val service: String,
    @SerializedName("description") val description: String,
    @SerializedName("cost") val cost: Int,
    @SerializedName("etd") val etd: String,
    @SerializedName("logoUrl") val logoUrl: String?
)
