/*
 * Holds one record whose amount, saldo_awal and saldo_akhir are all strings, so any arithmetic
 * needs parsing first.
 */
package com.brinobex.ppob.model

class MyMutasiSaldoModel(
    var id: String,
    var account_id: String,
    var amount: String,
    var mutasi: String,
    var keterangan: String,
    var ref_id: String,
    var type: String,
    var dates: String,
    var saldo_awal: String,
    var saldo_akhir: String
)
