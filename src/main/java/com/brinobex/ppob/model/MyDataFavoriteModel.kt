/*
 * Holds one saved favorite entry: an integer icon value plus mutable string fields.
 */
package com.brinobex.ppob.model

class MyDataFavoriteModel(
    var iconImage: Int,
    var id: String,
    var account_id: String,
    var nomor : String,
    var category: String,
    var brand: String,
    var keterangan: String
)
