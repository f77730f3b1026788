/*
 * Mutable holder for one bank payment option; every property is a String except iconImage, which
 * is an Int.
 */
package com.brinobex.ppob.model

class DataPembayaranBankModel(
    var iconImage: Int,
    var id: String,
    var bank_name: String,
    var bank_number: String,
    var bank_holder: String,
    var minimal_deposit: String,
    var fee: String,
    var status: String,
    var kode_produk: String,
    var mode: String,
    var label: String,
    var link_img: String
)
