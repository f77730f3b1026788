/*
 * Holds one package's display data as read by PackageAdapter.
 */
package com.brinobex.ppob.adapter

data class PackageModel(
    val id: Int,
    val name: String,
    val price: Double,
    val description: String,
    val features: String,
    val theme: String,
    val isBestValue: Int
)
