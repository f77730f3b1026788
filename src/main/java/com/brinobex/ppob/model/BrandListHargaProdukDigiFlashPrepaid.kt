/*
 * Mutable holder pairing a brand with a type, both non-null strings.
 */
package com.brinobex.ppob.model

class BrandListHargaProdukDigiFlashPrepaid(
    var brand: String,
    var type: String
)
