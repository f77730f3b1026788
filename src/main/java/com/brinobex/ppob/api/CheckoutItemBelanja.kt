/*
 * Holds a Productbelanja with a quantity that callers can change in place; data-class equality
 * compares both.
 */
package com.brinobex.ppob.api

import com.brinobex.ppob.model.Productbelanja

data class CheckoutItemBelanja(
    val product: Productbelanja,
    var qty: Int
)
