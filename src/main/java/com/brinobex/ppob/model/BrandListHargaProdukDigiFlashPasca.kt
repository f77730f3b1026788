/*
 * Plain mutable holder for a single brand string, with no JSON annotations.
 */
package com.brinobex.ppob.model

class BrandListHargaProdukDigiFlashPasca(var brand: String)
