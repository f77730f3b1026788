/*
 * Holds one product record in a plain mutable class: name, category, brand, seller, SKU code and
 * desc as text, admin, commission and laba as Double, and two Boolean status flags.
 */
package com.brinobex.ppob.model

/**
 * As a plain class, not a data class, two instances compare by identity.
 */
class ListHargaProdukDigiFlashPasca (var product_name : String,
                               var category : String,
                               var brand : String,
                               var seller_name : String,
                               var admin : Double,
                               var commission: Double,
                               var buyer_sku_code : String,
                               var buyer_product_status : Boolean,
                               var seller_product_status : Boolean,
                               var desc : String,
                               var laba : Double,
)
