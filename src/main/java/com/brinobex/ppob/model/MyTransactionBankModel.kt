/*
 * Holds one bank transaction record; every constructor field is required and non-null, and amount
 * and price stay strings.
 */
package com.brinobex.ppob.model

class MyTransactionBankModel (
    var iconImage: Int,
    var debitLogo: Int,
    var billName: String,
    var amount: String,
    var phnNO: String,
    var status: String,
    var ref_id: String,
    var account_number: String,
    var account_name: String,
    var bank_code: String,
    var message: String,
    var price: String,
    var timestamp: String,
    var flip_id: String
    )
