/*
 * Mutable transaction record; as a plain class, instances compare by identity, not field values.
 */
package com.brinobex.ppob.model

class MyTransactionTransferDepositModel(
    var iconImage: Int,
    var amount: String,
    var status: String,
    var ref_id: String,
    var account_number: String,
    var recipient_name: String,
    var timestamp: String
) {

}
