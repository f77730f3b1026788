/*
 * Holds one inbox message; init copies the constructor arguments into mutable properties, so any
 * field can be changed after creation.
 */
package com.brinobex.ppob.model

class Inbox(id : Int, judul : String, pesan : String, tanggal : String, status : String, type : String) {
    var id = 0
    var judul = ""
    var pesan = ""
    var tanggal = ""
    var status = ""
    var type = ""

    init {
        this.id = id
        this.judul = judul
        this.pesan = pesan
        this.tanggal = tanggal
        this.status = status
        this.type = type
    }
}
