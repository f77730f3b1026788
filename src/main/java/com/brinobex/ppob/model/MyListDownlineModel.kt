/*
 * Holds one downline member row: an integer icon value and strings for id, phone, name, deposit,
 * status and other text.
 */
package com.brinobex.ppob.model

class MyListDownlineModel(
    var iconImage: Int,
    var iduser: String,
    var phone: String,
    var nama: String,
    var deposit: String,
    var status: String,
    var tgl_joint: String,
    var keterangan: String,
    var referral_id: String,
    var text_info: String
)
