/*
 * Wraps the list of products found under the JSON key data as one response body.
 */
package com.brinobex.ppob.model

import com.google.gson.annotations.SerializedName

data class ProdukResponse(
    @SerializedName("data") val data: List<Produk>
)
