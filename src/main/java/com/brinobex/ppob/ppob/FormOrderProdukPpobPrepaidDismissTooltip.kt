/*
 * Dismisses whichever tooltip the shared reference holds when run, so the reference must be set by
 * then.
 */
package com.brinobex.ppob.ppob

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip

import kotlin.jvm.internal.Ref

internal class FormOrderProdukPpobPrepaidDismissTooltip(private val tool: Ref.ObjectRef<SimpleTooltip>) :
    Runnable {
    override fun run() {
        tool.element.dismiss()
    }
}
