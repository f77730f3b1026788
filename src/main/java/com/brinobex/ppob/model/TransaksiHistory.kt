/*
 * Holds one summary row of transaction history decoded by Gson, using the same key mapping as
 * TransaksiDetail. It drops shipping cost, nomor_resi, address and tracking steps, and adds
 * jenis_produk.
 */
package com.brinobex.ppob.model

import com.google.gson.annotations.SerializedName

/**
 * namaEkspedisi is the only nullable property, but a missing key still decodes to null.
 */
data class TransaksiHistory(
    @SerializedName("id")
    val id: Int,

    @SerializedName("ref_id")
    val refId: String,

    @SerializedName("tgl_proses")
    val tanggalProses: String,

    @SerializedName("total_belanja")
    val totalBelanja: Int,

    @SerializedName("status")
    val status: String,

    @SerializedName("nama_ekspedisi")
    val namaEkspedisi: String?,

    @SerializedName("lokasi")
    val lokasiPengirim: String,

    @SerializedName("jenis_produk")
    val jenisProduk: String,

    @SerializedName("items")
    val items: List<HistoryItem>
)
