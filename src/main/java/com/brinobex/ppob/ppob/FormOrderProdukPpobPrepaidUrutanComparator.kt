/*
 * Sorts prepaid price entries by urutan_produk descending, converting both to Double first, so
 * urutan_produk 3 sorts ahead of 1.
 */
package com.brinobex.ppob.ppob

import com.brinobex.ppob.model.ListHargaProdukDigiFlashPrepaid

import java.util.Comparator

internal class FormOrderProdukPpobPrepaidUrutanComparator : Comparator<ListHargaProdukDigiFlashPrepaid> {
    override fun compare(left: ListHargaProdukDigiFlashPrepaid, right: ListHargaProdukDigiFlashPrepaid): Int {
        return compareValues(
            right.urutan_produk.toDouble(),
            left.urutan_produk.toDouble()
        )
    }
}
