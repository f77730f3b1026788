/*
 * Shows deposit transactions in a RecyclerView and opens a deposit detail screen when a row is
 * tapped. Binding puts amount, date, status, account number and recipient into the row's
 * TextViews. It keeps ref_id, bank_code, bank_name and timestamp in holder fields. The click
 * handler reads most of its extras back from the TextViews, so the detail screen gets the
 * displayed text. That means the status arrives without HTML tags, and QRIS rows send the
 * placeholder instead of an account number. The icon is loaded from the model's link_img URL.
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

import com.brinobex.ppob.DetailTransaksiDeposit
import com.brinobex.ppob.R
import com.brinobex.ppob.model.MyTransactionDepositModel
import com.brinobex.ppob.ppob.HistoriDeposit
import com.brinobex.ppob.util.Tools

class MyTransactionDepositAdapter(mainActivityContacts: Context, private val offerList: ArrayList<MyTransactionDepositModel>) :
    RecyclerView.Adapter<MyTransactionDepositAdapter.MyViewHolder>() {

    var context: Context = mainActivityContacts

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var ref_id: String?=""
        var bank_code: String?=""
        var timestamp: String?=""
        var bank_name: String?=""
        var recipient_name: TextView
        var amount: TextView
        var account_number: TextView
        var status: TextView

        var date_trx_y: TextView

        var iconImage: ImageView

        init {
            recipient_name = view.findViewById(R.id.recipient_name)
            amount = view.findViewById(R.id.amount)
            account_number = view.findViewById(R.id.account_number)
            status = view.findViewById(R.id.status)
            date_trx_y = view.findViewById(R.id.date_trx)
            iconImage = view.findViewById(R.id.iconImage)
            itemView.setOnClickListener {
                // The detail screen opens only when the adapter was built with a HistoriDeposit
                // context. Taps elsewhere do nothing.
                if (context is HistoriDeposit) {
                    // "modepembayaran" carries bank_name. The message joins the shown amount, bank
                    // name, account number text and recipient text. A null bank_name appears as
                    // "null".
                    context.startActivity(Intent(context, DetailTransaksiDeposit::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("titlebar", "Detail Transaksi Deposit")
                        .putExtra("timestamp", timestamp)
                        .putExtra("ref_id", ref_id)
                        .putExtra("account_number", account_number.text.toString())
                        .putExtra("recipient_name", recipient_name.text.toString())
                        .putExtra("modepembayaran", bank_name)
                        .putExtra("amounts", amount.text.toString())
                        .putExtra("status", status.text.toString())
                        .putExtra("message", "Transfer deposit sebesar Rp"+amount.text+" ke ("+bank_name+") rekening "+account_number.text+" atas nama "+recipient_name.text))
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.item_my_tarnsaction_deposit,
                parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model = offerList[position]
        holder.ref_id = model.ref_id
        holder.amount.text = model.amount
        holder.date_trx_y.text = model.timestamp
        holder.status.text = Html.fromHtml(model.status)
        // The match ignores case, so "QRIS" and "Qris" both count. lowercase() uses the root
        // locale, so the device language does not change the result.
        if(model.bank_name.lowercase() == "qris") {
            // A QRIS deposit has no account number to show. This prompt replaces it, and the click
            // handler forwards this text as account_number.
            holder.account_number.text = "Klik lalu scan kode QRIS"
        } else {
            holder.account_number.text = model.account_number
        }
        holder.recipient_name.text = model.recipient_name
        holder.bank_code = model.bank_code
        holder.bank_name = model.bank_name
        // The timestamp is kept both as displayed text and as a holder field. The click handler
        // uses the field.
        holder.timestamp = model.timestamp
        // The icon URL comes straight from the model, with no name derived from the bank code.
        Tools.displayImageOriginalCache(context, holder.iconImage, model.link_img)
    }

    override fun getItemCount(): Int = offerList.size
}
