/*
 * Groups one location's details with its cart items and selected shipping, each bound by Gson to a
 * snake_case JSON key.
 */
package com.brinobex.ppob.model

import com.google.gson.annotations.SerializedName

data class FinalShipmentGroup(
    @SerializedName("location_details")
    val locationDetails: LocationDetails,

    @SerializedName("items")
    val items: List<CartItem>,

    @SerializedName("selected_shipping")
    val selectedShipping: ShippingDetail
)
