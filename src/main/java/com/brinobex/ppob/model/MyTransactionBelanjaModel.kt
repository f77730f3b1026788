/*
 * Holds one transaction record in mutable non-null properties, all strings except debitLogo.
 */
package com.brinobex.ppob.model

/**
 * Not a data class, so equality compares references and no copy or component functions exist.
 */
class MyTransactionBelanjaModel (
    var iconImage: String,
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
    var brand: String,
    var h2h_name: String,
    var laba_upline: String,
    var saldo_awal: String,
    var saldo_akhir: String
    )
