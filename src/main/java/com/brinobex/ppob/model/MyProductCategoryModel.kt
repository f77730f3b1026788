/*
 * Immutable data class of nullable strings, so equality compares category, type and markupAmount
 * by value.
 */
package com.brinobex.ppob.model

data class MyProductCategoryModel(
    val category: String?,
    val type: String?,
    val markupAmount: String?
)
