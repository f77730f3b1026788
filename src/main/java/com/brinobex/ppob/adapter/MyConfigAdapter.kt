/*
 * Shows configuration entries as label and value rows, and lets the user edit a value in a dialog
 * when the host is MyConfigActivity. onBindViewHolder copies each model's key, label and value
 * into the holder. The holder's click listener reads them back to fill the dialog. On save it
 * sends the key, label and new value through postDataConfig, then writes the value into the model
 * and the row. The entry keyed api_key_digiflazz is masked in the list and edited as a password
 * field prefilled from the model.
 */
package com.brinobex.ppob.adapter

import android.app.Dialog
import android.content.Context
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.brinobex.ppob.MyConfigActivity
import com.brinobex.ppob.R
import com.brinobex.ppob.app.postDataConfig
import com.brinobex.ppob.customfonts.MyTextView_Roboto_Medium
import com.brinobex.ppob.customfonts.MyTextView_Roboto_Regular
import com.brinobex.ppob.model.MyConfigModel

class MyConfigAdapter(
    mainActivityContacts: Context,
    offerList: ArrayList<MyConfigModel>
) :
    RecyclerView.Adapter<MyConfigAdapter.MyViewHolder>() {
    /**
     * Same list object the caller passed in, typed as read-only; saves still change its elements'
     * valueconfig in place, so the caller's list reflects edits.
     */
    private val OfferList: List<MyConfigModel> = offerList
    var context: Context = mainActivityContacts

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var label: MyTextView_Roboto_Medium? = null
        var valueconfig: MyTextView_Roboto_Regular? = null
        /**
         * Config key of the bound row, set in onBindViewHolder; it picks the masked path and is
         * sent as the key on save.
         */
        var name: String? = null

        init {
            label = view.findViewById(R.id.label)
            valueconfig = view.findViewById(R.id.valueconfig)
            view.setOnClickListener(View.OnClickListener {
                // Taps from any other host context do nothing.
                if (context is MyConfigActivity) {
                    val dialog = Dialog(context)
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    dialog.setContentView(R.layout.dialog_form_edit_config)
                    dialog.findViewById<TextView>(R.id.label).setText(label!!.text.toString())
                    dialog.setCancelable(true)
                    // Layout is copied from the dialog window and widened to full screen width; it
                    // is assigned back to the window only after show().
                    val lp = WindowManager.LayoutParams()
                    // This local EditText shadows the holder's valueconfig TextView, which is why
                    // the row view is reached through this.valueconfig below.
                    var valueconfig:EditText;
                    lp.copyFrom(dialog.window!!.attributes)
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT

                    // The API key is edited as a hidden password field
                    if (name.toString() == "api_key_digiflazz") {
                        valueconfig = dialog.findViewById<EditText>(R.id.valueconfig)
                        // Prefilled from the stored value in the list, not the asterisk mask
                        // set in onBindViewHolder.
                        valueconfig.setText(OfferList[adapterPosition].valueconfig)
                        valueconfig.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
                    } else {
                        valueconfig = dialog.findViewById<EditText>(R.id.valueconfig)
                        // Other keys are prefilled from the row text, which onBindViewHolder set
                        // to the unmasked stored value.
                        valueconfig.setText(this.valueconfig!!.text.toString())
                    }

                    val img = dialog.findViewById<View>(R.id.bt_close) as ImageButton
                    img.setOnClickListener { dialog.dismiss() }
                    val bt_save = dialog.findViewById<View>(R.id.bt_save) as Button
                    bt_save.setOnClickListener {

                        val valueconfig = valueconfig.text.toString()
                        val label = label!!.text.toString()
                        val name = name!!.toString()

                        postDataConfig(context, name, label, valueconfig)
                        // The model and the row text are updated in place without notifying the
                        // adapter, so the new value shows at once and is kept when the row is
                        // rebound.
                        OfferList[adapterPosition].valueconfig = valueconfig
                        this.valueconfig!!.text = valueconfig
                        dialog.dismiss()

                    }
                    dialog.show()
                    dialog.window!!.attributes = lp
                }
            })
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyConfigAdapter.MyViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_my_config, parent, false);
        return MyViewHolder(v);
    }

    override fun onBindViewHolder(holder: MyConfigAdapter.MyViewHolder, position: Int) {
        val ongkir = OfferList[position];
        holder.name = ongkir.name
        holder.label!!.setText(ongkir.label)
        // Mask the API key in the list
        if (ongkir.name.equals("api_key_digiflazz") ) {
            // The mask has a fixed length, so the list reveals nothing about the key's length.
            holder.valueconfig!!.setText("************************************")
        } else {
            holder.valueconfig!!.setText(ongkir.valueconfig)
        }
    }

    override fun getItemCount(): Int {
        return OfferList.size;
    }
}
