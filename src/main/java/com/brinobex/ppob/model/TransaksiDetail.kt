/*
 * Holds one transaction's full detail as decoded by Gson. Each @SerializedName maps a snake_case
 * JSON key to a property, and the nested items and tracking_history arrays decode into lists of
 * HistoryItem and TrackingStep.
 */
package com.brinobex.ppob.model

import com.google.gson.annotations.SerializedName

/**
 * Only namaEkspedisi and nomorResi are nullable. Gson can still leave other properties null when
 * their JSON key is missing, despite their non-null Kotlin types.
 */
data class TransaksiDetail(
    @SerializedName("id")
    val id: Int,

    @SerializedName("ref_id")
    val refId: String,

    @SerializedName("tgl_proses")
    val tanggalProses: String,

    @SerializedName("total_belanja")
    val totalBelanja: Int,

    @SerializedName("harga_ekspedisi")
    val hargaEkspedisi: Int,

    @SerializedName("status")
    val status: String,

    @SerializedName("nama_ekspedisi")
    val namaEkspedisi: String?,

    @SerializedName("nomor_resi")
    val nomorResi: String?,

    @SerializedName("lokasi")
    val lokasiPengirim: String,

    @SerializedName("alamat_kirim")
    val alamatKirim: String,

    @SerializedName("items")
    val items: List<HistoryItem>,

    @SerializedName("tracking_history")
    val trackingHistory: List<TrackingStep>
)
