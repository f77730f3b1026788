package com.brinobex.ppob

// Model Produk Isian
data class ProductCart(
    val id: Int,
    val name: String,
    val price: Int, // Harga satuan
    val imageRes: Int, // Resource Gambar
    var quantity: Int = 0 // Jumlah yang dipilih (Default 0)
)
