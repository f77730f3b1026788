/*
 * Describes one cart line that Gson maps to and from the annotated JSON keys; quantity is its only
 * mutable property.
 */
package com.brinobex.ppob.model

import com.google.gson.annotations.SerializedName

/**
 * Kotlin callers get jenisProduk "fisik" and fileVirtual null by default, but Gson can skip the
 * constructor, leaving absent keys null.
 */
data class CartItem(
    @SerializedName("product_id") val productId: Int,
    @SerializedName("quantity") var quantity: Int,
    @SerializedName("product_name") val productName: String,
    @SerializedName("price") val price: Float,
    @SerializedName("discount") val discount: Int,
    @SerializedName("laba") val laba: Int,
    @SerializedName("markup") val markup: Int,
    @SerializedName("img1") val image: String,
    @SerializedName("jenis_produk") val jenisProduk: String? = "fisik",
    @SerializedName("file_virtual") val fileVirtual: String? = null
)
