/*
 * Immutable payment option; as a data class, it compares and copies by all eight fields.
 */
package com.brinobex.ppob.model

data class PaymentMethod (
    val id: Int,
    val bank_name: String,
    val bank_number: String,
    val bank_holder: String,
    val image_url: String,
    val fee: Double,
    val type_fee: String,
    val mode: String,
)
