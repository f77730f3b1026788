/*
 * Holds one transaction record; its fields match the first seventeen of MyTransactionBelanjaModel,
 * except iconImage is an Int, not a String.
 */
package com.brinobex.ppob.model

class MyTransactionPascaModel (
    var iconImage: Int,
    var debitLogo: Int,
    var billName: String,
    var amount: String,
    var phnNO: String,
    var status: String,
    var ref_id: String,
    var customer_no: String,
    var buyer_sku_code: String,
    var message: String,
    var rc: String,
    var sn: String,
    var price: String,
    var tele: String,
    var wa: String,
    var date_trx: String,
    var brand: String
    )
