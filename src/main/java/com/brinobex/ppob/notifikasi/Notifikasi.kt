/*
 * Shows dialogs and a custom toast on the context passed to the constructor. The Dialog calls need
 * a context that can show windows, such as an Activity. successDialog and showCustomDialog fill
 * the dialog_info layout with a title and body and close it from bt_close. warning shows
 * dialog_warning as laid out, and toastCustom shows text in a yellow card.
 */
package com.brinobex.ppob.notifikasi

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.cardview.widget.CardView

import com.brinobex.ppob.R

class Notifikasi(private val context: Context) {

    fun warning(judul: String?, isi: String?) {
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_warning)
        dialog.setCancelable(true)
        dialog.show()
    }

    fun toastCustom(info: String?) {
        // The view is inflated with a null parent because a toast view has no parent layout. The
        // text color and card color set in code override whatever the layout defines.
        val toastDesign: View = LayoutInflater.from(context).inflate(R.layout.toast_custom_2, null)
        val text: TextView = toastDesign.findViewById(R.id.text)
        text.setTextColor(Color.WHITE)
        text.text = info
        val cardViewCustomToast: CardView = toastDesign.findViewById(R.id.lyt_card)
        cardViewCustomToast.setCardBackgroundColor(context.resources.getColor(R.color.yellow_800))

        val toast = Toast(context)
        toast.duration = Toast.LENGTH_LONG
        toast.view = toastDesign
        toast.show()
    }


    fun successDialog(judul: String?, isi: String?) {
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_info)
        dialog.setCancelable(true)
        // The window's current attributes are copied so that only width and height change. They
        // are applied after show(), when the dialog's window is in use, which makes the dialog
        // wrap its content.
        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(dialog.window!!.attributes)
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT

        // findViewById on the dialog works only after setContentView, and !! throws if dialog_info
        // lacks title, content or bt_close.
        val title: TextView? = dialog.findViewById<TextView>(R.id.title)
        title!!.setText(judul)
        val content: TextView? = dialog.findViewById<TextView>(R.id.content)
        content!!.setText(isi)
        val bt_close: AppCompatButton? = dialog.findViewById<AppCompatButton>(R.id.bt_close)
        bt_close!!.setOnClickListener(View.OnClickListener {
            dialog.dismiss()

        })
        dialog.show()
        dialog.window!!.attributes = layoutParams
    }

    /**
     * Builds the same dialog as successDialog; only the property syntax used to set the text
     * differs.
     */
    fun showCustomDialog(judul: String?, isi: String?) {
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_info)
        dialog.setCancelable(true)
        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(dialog.window!!.attributes)
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT

        val title: TextView? = dialog.findViewById<TextView>(R.id.title)
        title!!.text = judul
        val content: TextView? = dialog.findViewById<TextView>(R.id.content)
        content!!.text = isi
        val bt_close: AppCompatButton? = dialog.findViewById<AppCompatButton>(R.id.bt_close)
        bt_close!!.setOnClickListener { dialog.dismiss() }
        dialog.show()
        dialog.window!!.attributes = layoutParams
    }
}
