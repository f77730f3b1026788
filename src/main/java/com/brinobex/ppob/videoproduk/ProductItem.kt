/*
 * Models a product entry that is either an image product or a video product, each with its own id,
 * name, price and media URL.
 */
package com.brinobex.ppob.videoproduk

sealed class ProductItem {
    data class ImageProduct(
        val id: Long,
        val name: String,
        val price: Long,
        val imageUrl: String
    ) : ProductItem()

    data class VideoProduct(
        val id: Long,
        val name: String,
        val price: Long,
        val videoUrl: String
    ) : ProductItem()
}
