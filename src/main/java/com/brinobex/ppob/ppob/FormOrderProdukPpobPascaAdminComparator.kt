/*
 * Sorts post-paid price entries by admin descending, since right is compared to left: admin 5000
 * comes before 2500.
 */
package com.brinobex.ppob.ppob

import com.brinobex.ppob.model.ListHargaProdukDigiFlashPasca

import java.util.Comparator

internal class FormOrderProdukPpobPascaAdminComparator : Comparator<ListHargaProdukDigiFlashPasca> {

    override fun compare(left: ListHargaProdukDigiFlashPasca, right: ListHargaProdukDigiFlashPasca): Int {
        return compareValues(right.admin, left.admin)
    }
}
