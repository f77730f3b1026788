/*
 * Holds one banner entry parsed by Gson from the annotated JSON keys; linkUrl and judul may be
 * null.
 */
package com.brinobex.ppob.model

import com.google.gson.annotations.SerializedName

data class BannerItem(
    @SerializedName("id_iklan") val idIklan: Int,
    @SerializedName("gambar_url") val imageUrl: String,
    @SerializedName("link_url") val linkUrl: String?,
    @SerializedName("judul") val judul: String?
)
