/*
 * Holds one bank entry; init copies the constructor arguments into mutable properties that start
 * empty or zero.
 */
package com.brinobex.ppob.model

class ListDataBank(bank_code : String, name : String, fee : Int, queue : Int, status : String) {
    var bank_code = ""
    var name = ""
    var fee = 0
    var queue = 0
    var status = ""
    init {
        this.bank_code = bank_code
        this.name = name
        this.fee = fee
        this.queue = queue
        this.status = status
    }
}
