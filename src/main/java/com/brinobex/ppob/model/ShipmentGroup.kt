/*
 * Gson-mapped group of cart items sharing one location, with their total weight and shipping
 * choices, which may be null.
 */
package com.brinobex.ppob.model

import com.google.gson.annotations.SerializedName

data class ShipmentGroup(
    @SerializedName("location_details") val locationDetails: LocationDetails,
    @SerializedName("items") val items: List<CartItem>,
    @SerializedName("total_weight") val totalWeight: Int,
    @SerializedName("shipping_details") val shippingDetails: List<ShippingDetail>?
) {
    /**
     * True only when every item is virtual; an empty item list also yields true.
     */
    val isVirtualGroup: Boolean get() = items.all { it.jenisProduk == "virtual" }
}
