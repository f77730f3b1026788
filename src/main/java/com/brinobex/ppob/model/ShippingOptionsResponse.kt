/*
 * Gson-mapped reply carrying a status, a message and the shipment groups with their shipping
 * choices.
 */
package com.brinobex.ppob.model

import com.google.gson.annotations.SerializedName

data class ShippingOptionsResponse(
    @SerializedName("status") val status: String,
    @SerializedName("message") val message: String,
    @SerializedName("shipment_groups") val shipmentGroups: List<ShipmentGroup>
)
