/*
 * Binds one order's details to a view, so that tapping it opens the full-screen order dialog on
 * the owning FormOrderProdukPpobPasca.
 */
package com.brinobex.ppob.ppob

import android.view.View

/**
 * Holds the order values fixed when created; every click passes those same values to
 * showDialogFullscreen.
 */
class FormOrderProdukPpobPascaClickListener(
    private val pasca: FormOrderProdukPpobPasca,
    private val code: String,
    private val name: String,
    private val type: String,
    private val provider: String,
    private val customerId: String,
    private val price: Double,
    private val admin: Double,
    private val fee: Double,
    private val discount: Double,
    private val total: Double,
    private val margin: Double,
    private val note: String
) : View.OnClickListener {

    override fun onClick(view: View) {
        // Arguments are passed in constructor order, so any change to showDialogFullscreen's
        // parameter list has to be matched here and in the constructor.
        pasca.showDialogFullscreen(
            code, name, type, provider, customerId, price, admin, fee, discount, total,
            margin, note
        )
    }
}
