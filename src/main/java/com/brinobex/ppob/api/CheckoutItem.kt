/*
 * Holds a Product with a quantity that callers can change in place; data-class equality compares
 * both.
 */
package com.brinobex.ppob.api

import com.brinobex.ppob.model.Product

data class CheckoutItem(
    val product: Product,
    var qty: Int
)
