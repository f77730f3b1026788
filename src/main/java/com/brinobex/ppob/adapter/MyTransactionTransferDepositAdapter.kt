/*
 * Lists deposit transfers in a RecyclerView and opens a transfer detail screen when a row is
 * tapped. onBindViewHolder writes the model's fields into the row's views and keeps ref_id and
 * timestamp on the holder. The click listener builds its extras from those two fields and from the
 * current TextView texts, so the detail screen receives what the row displays.
 */
package com.brinobex.ppob.adapter

import android.content.Context
import android.content.Intent
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.brinobex.ppob.DetailTransferDeposit
import com.brinobex.ppob.R
import com.brinobex.ppob.model.MyTransactionTransferDepositModel
import com.brinobex.ppob.ppob.HistoriTransferDeposit

import java.util.ArrayList

class MyTransactionTransferDepositAdapter  (mainActivityContacts: Context, offerList: ArrayList<MyTransactionTransferDepositModel>) :
    RecyclerView.Adapter<MyTransactionTransferDepositAdapter.MyViewHolder>() {
    /**
     * Indexed by position on each bind; its size is the item count.
     */
    private val OfferList: List<MyTransactionTransferDepositModel> = offerList
    var context: Context = mainActivityContacts

    /**
     * Only ref_id and timestamp are kept as plain strings; the other extras are read back from the
     * views.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var recipient_name: TextView
        var amount: TextView
        var account_number: TextView
        var status: TextView
        var date_trx_y: TextView
        var iconImage: ImageView
        var ref_id: String? = ""
        /**
         * Set on each bind and sent as the timestamp extra; the same value is also shown as the
         * row date.
         */
        var timestamp: String? = ""
        init {
            recipient_name = view.findViewById(R.id.recipient_name)
            amount = view.findViewById(R.id.amount)
            account_number = view.findViewById(R.id.account_number)
            status = view.findViewById(R.id.status)
            iconImage = view.findViewById(R.id.iconImage)
            date_trx_y = view.findViewById(R.id.date_trx)

            // Details are only opened from the transfer deposit history screen
            view.setOnClickListener {
                // When the adapter's context is any other activity, a tap does nothing.
                if (context is HistoriTransferDeposit){
                    // With FLAG_ACTIVITY_CLEAR_TOP, if a DetailTransferDeposit is already in the
                    // task, the activities above it are closed. The status extra is the displayed
                    // text after HTML conversion, the amount goes under the key "amounts", and
                    // message is always empty.
                    context.startActivity(
                        Intent(context, DetailTransferDeposit::class.java).addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                        )
                            .putExtra("titlebar", "Detail Transfer Deposit")
                            .putExtra("timestamp", timestamp)
                            .putExtra("ref_id", ref_id)
                            .putExtra("account_number", account_number.text.toString())
                            .putExtra("recipient_name", recipient_name.text.toString())
                            .putExtra("amounts", amount.text.toString())
                            .putExtra("status", status.text.toString())
                            .putExtra("message", "")
                    )
                }
            }
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_my_tarnsaction_transfer_deposit, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model = OfferList[position]
        // Every holder field and view is overwritten here, so a recycled row shows only the
        // current item.
        holder.ref_id = model.ref_id
        holder.amount.text = model.amount
        holder.status.text = Html.fromHtml(model.status)
        holder.account_number.text = model.account_number
        holder.recipient_name.text = model.recipient_name
        holder.timestamp = model.timestamp
        // The date column shows the timestamp string as is, without formatting.
        holder.date_trx_y.text = model.timestamp
        // The model's iconImage is a drawable resource id, applied directly.
        holder.iconImage.setImageResource(model.iconImage)
    }

    override fun getItemCount(): Int {
        return OfferList.size
    }
}
