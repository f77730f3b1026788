/*
 * Holds one prepaid transaction record in mutable fields; only the two icon fields are Int, and
 * every other value, amounts and balances included, is a String.
 */
package com.brinobex.ppob.model

/**
 * A plain class rather than a data class, so instances compare by identity.
 */
class MyTransactionPrepaidModel(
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
    var brand: String,
    var h2h_name: String,
    var laba_upline: String,
    var saldo_awal: String,
    var saldo_akhir: String,
    var tipe_trx: String,)
