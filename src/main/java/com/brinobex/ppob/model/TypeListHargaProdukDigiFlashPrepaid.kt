/*
 * Pairs a brand with a type, both mutable and set together by the constructor.
 */
package com.brinobex.ppob.model

class TypeListHargaProdukDigiFlashPrepaid {

    var brand: String
    var type: String

    constructor(brand: String, type: String) {
        this.brand = brand
        this.type = type
    }

}
