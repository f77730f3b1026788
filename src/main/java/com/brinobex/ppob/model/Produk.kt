/*
 * Describes one product as received from JSON, with each property bound by Gson to an explicit
 * key, so Kotlin property names may differ from the wire names.
 */
package com.brinobex.ppob.model

import com.google.gson.annotations.SerializedName

data class Produk(
    @SerializedName("product_id") val product_id: Int,
    @SerializedName("product_name") val productName: String,
    @SerializedName("price") val price: Float,
    @SerializedName("buyer_sku_code") val buyerSkuCode: String,
    @SerializedName("total_stock") val totalStock: Int,
    @SerializedName("images") val images: List<String>,
    @SerializedName("available_at") val availableAt: List<KetersediaanStok>,
    @SerializedName("desc") val desc: String?,
    @SerializedName("discount") val discount: Int?,
    @SerializedName("brand") val brand: String,
    @SerializedName("type") val type: String,
    @SerializedName("laba") val laba: Int,
    @SerializedName("markup") val markup: Int,
    @SerializedName("jenis_produk") val jenisProduk: String = "fisik",
    @SerializedName("file_virtual") val fileVirtual: String? = null
) {
    /**
     * Takes the first image as the main one, and returns null instead of throwing when images is
     * empty.
     */
    fun getGambarUtama(): String? {
        return images.firstOrNull()
    }
}
