/*
 * Orders promos by descending price, so 20000 comes before 10000; a null promo or null price
 * throws.
 */
package com.brinobex.ppob.ppob

import com.brinobex.ppob.model.ImagePromo

import java.util.Comparator

internal class FormOrderProdukPpobPrepaidPromoComparator2 : Comparator<ImagePromo?> {

    override fun compare(left: ImagePromo?, right: ImagePromo?): Int {
        return compareValues(right!!.price!!, left!!.price!!)
    }
}
