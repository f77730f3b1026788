package com.brinobex.ppob.model

// ── Model untuk Modul Jaringan MLM ──────────────────────────────────
data class DownlineModel(
    val idMember: String,
    val namaLengkap: String,
    val noWhatsapp: String,
    val foto: String,
    val statusAktif: Boolean,
    val labelPaket: String,
    val pangkatKarir: String,
    val tanggalGabung: String
)
