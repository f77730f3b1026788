/*
 * Plain holder of one product's fields, each nullable and null until set.
 */
package com.brinobex.ppob.model

class ImagePromo {
    var name: String? = null
    var brand: String? = null
    var price: Double? = null
    var buyer_sku_code: String? = null
    var laba: Double? = null
    var subtype: String? = null
    var stock: String? = null
    var desc: String? = null
    var multi: String? = null
}
