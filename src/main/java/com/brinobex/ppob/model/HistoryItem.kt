/*
 * Gson maps one purchased line of a transaction's history from JSON, using SerializedName so
 * Kotlin property names can differ from wire keys such as qty and laba.
 */
package com.brinobex.ppob.model

import com.google.gson.annotations.SerializedName

data class HistoryItem(
    @SerializedName("product_id")
    val productId: Int,
    @SerializedName("product_name")
    val productName: String,
    @SerializedName("qty")
    val quantity: Int,
    @SerializedName("price")
    val price: Float,
    @SerializedName("discount")
    val discount: Int,
    @SerializedName("laba")
    val laba: Int,
    @SerializedName("markup")
    val markup: Int,
    @SerializedName("product_image")
    val productImage: String,
    @SerializedName("jenis_produk")
    val jenisProduk: String? = "fisik",
    @SerializedName("file_virtual")
    val fileVirtual: String? = null
)
