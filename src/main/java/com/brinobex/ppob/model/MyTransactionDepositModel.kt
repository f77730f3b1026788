/*
 * Holds one deposit record; all nine properties are mutable, non-null strings, amount included.
 */
package com.brinobex.ppob.model

class MyTransactionDepositModel (
    var amount: String,
    var status: String,
    var ref_id: String,
    var bank_code: String,
    var account_number: String,
    var recipient_name: String,
    var timestamp: String,
    var bank_name: String,
    var link_img: String
    )
