package com.brinobex.ppob.util

import android.app.ProgressDialog
import android.content.Context
import com.brinobex.ppob.R

/**
 * A loading dialog the user can't dismiss, shown around a network call.
 */
class DialogLoader(context: Context) {
    private val progressDialog = ProgressDialog(context, R.style.ProgressDialogStyle).apply {
        setMessage(context.getString(R.string.msg_loading))
        setCancelable(false)
    }

    fun showProgressDialog() {
        if (!progressDialog.isShowing) progressDialog.show()
    }

    fun hideProgressDialog() {
        if (progressDialog.isShowing) progressDialog.dismiss()
    }
}
