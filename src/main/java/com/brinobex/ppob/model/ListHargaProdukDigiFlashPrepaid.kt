/*
 * Holds one product record in a plain mutable class of twenty fields, with price and laba as
 * Double, four Boolean flags, and stock, cut-off times and urutan_produk all kept as String.
 */
package com.brinobex.ppob.model

/**
 * As a non-data class it compares by identity, and since urutan_produk is a String, sorting by it
 * compares text, so "10" comes before "2".
 */
class ListHargaProdukDigiFlashPrepaid (var urutan_produk : String,
                               var product_name : String,
                               var category : String,
                               var brand : String,
                               var type : String,
                               var subtype : String,
                               var seller_name : String,
                               var price : Double,
                               var buyer_sku_code : String,
                               var buyer_product_status : Boolean,
                               var seller_product_status : Boolean,
                               var unlimited_stock : Boolean,
                               var stock : String,
                               var multi : Boolean,
                               var start_cut_off : String,
                               var end_cut_off : String,
                               var desc : String,
                               var laba : Double,
                               var cadangan : String,
                               var keterangan : String
)
