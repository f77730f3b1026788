package com.brinobex.ppob.model

import com.google.gson.annotations.SerializedName

// ── Model Flash Sale ─────────────────────────────────────────────────

data class FlashSaleModel(
    val id: String,

    @SerializedName("product_sku")
    val productSku: String,

    @SerializedName("product_name")
    val productName: String,

    @SerializedName("flash_price")
    val flashPrice: Double,

    @SerializedName("original_price")
    val originalPrice: Double,

    val quota: Int,
    val sold: Int,

    @SerializedName("sold_percent")
    val soldPercent: Int,

    @SerializedName("end_time")
    val endTime: String,

    @SerializedName("icon_url")
    val iconUrl: String,

    @SerializedName("target_group")
    val targetGroup: String,

    @SerializedName("target_category")
    val targetCategory: String,

    @SerializedName("target_brand")
    val targetBrand: String,

    @SerializedName("target_type")
    val targetType: String,

    @SerializedName("product_id")
    val productId: Int = 0,

    @SerializedName("normal_price")
    val normalPrice: Double = 0.0,

    // Field diskon dan laba
    val discount: Int = 0,
    val laba: Int = 0,
    val markup: Int = 0
)
