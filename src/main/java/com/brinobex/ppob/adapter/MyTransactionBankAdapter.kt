/*
 * Shows bank-transfer transactions in a RecyclerView and opens a detail screen when a row is
 * tapped. onBindViewHolder writes the visible fields into the row's TextViews and stores the rest
 * in string fields on the holder. The click listener is set once per holder and reads those fields
 * when the tap happens, so it always sends the row bound most recently. The detail screen opens
 * only when the adapter's context is a HistoriTransaksiBank.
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

import com.brinobex.ppob.R
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.model.MyTransactionBankModel
import com.brinobex.ppob.ppob.DetailTransaksiTransferBank
import com.brinobex.ppob.ppob.HistoriTransaksiBank
import com.brinobex.ppob.util.Tools

import java.util.Locale

class MyTransactionBankAdapter(
    mainActivityContacts: Context,
    private val offerList: ArrayList<MyTransactionBankModel>
) :
    RecyclerView.Adapter<MyTransactionBankAdapter.MyViewHolder>() {

    /**
     * This constructor context, not parent.context, is checked in the click handler and passed to
     * the image loader.
     */
    var context: Context = mainActivityContacts

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * These fields hold row data that is not shown on screen. Each bind overwrites them so the
         * click handler can read them.
         */
        var ref_id: String?=""
        var bank_code: String?=""
        var account_number: String?=""
        var account_name: String?=""
        var message: String?=""
        var statusy: String?=""
        var fee: String?=""
        var flip_id: String?=""
        var timestamp: String?=""
        var bank_name: String?=""
        var billName: TextView
        var amount: TextView
        var phnNo: TextView
        var status: TextView

        var name: TextView

        var date_trx_y: TextView

        var iconImage: ImageView

        init {
            billName = view.findViewById(R.id.billName)
            amount = view.findViewById(R.id.amount)
            phnNo = view.findViewById(R.id.phnNo)
            status = view.findViewById(R.id.status)
            name = view.findViewById(R.id.name)
            date_trx_y = view.findViewById(R.id.date_trx)
            iconImage = view.findViewById(R.id.iconImage)
            val namaz = name.text.toString()
            // Taps are ignored unless the context is a HistoriTransaksiBank.
            itemView.setOnClickListener {
                if (context is HistoriTransaksiBank) {
                    // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing
                    // DetailTransaksiTransferBank in the task. "amounts" is the text shown in the
                    // amount view. In the message, a null bank_name or fee becomes the text "null"
                    // through string concatenation.
                    context.startActivity(Intent(context, DetailTransaksiTransferBank::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("titlebar", "Detail Transfer Bank")
                        .putExtra("timestamp", timestamp)
                        .putExtra("ref_id", ref_id)
                        .putExtra("account_number", account_number)
                        .putExtra("account_name", account_name)
                        .putExtra("bank_code", bank_code)
                        .putExtra("amounts", amount.text.toString())
                        .putExtra("status", statusy)
                        .putExtra("namabank", bank_name)
                        .putExtra("message", "Transfer Rp"+amount.text+" ke ("+bank_name+") di potong biaya transfer sebesar Rp"+fee))
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.item_my_tarnsaction_bank,
                parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model = offerList[position]
        holder.billName.text = model.billName
        holder.amount.text = model.amount
        holder.phnNo.text = model.phnNO
        holder.date_trx_y.text = model.timestamp
        holder.name.text = model.account_name
        // The status is parsed as HTML so markup shows as styled text. statusy keeps the raw
        // string, tags included, for the detail screen.
        holder.status.text = Html.fromHtml(model.status)
        holder.ref_id = model.ref_id
        holder.account_number = model.account_number
        holder.account_name = model.account_name
        holder.bank_code = model.bank_code
        holder.message = model.message
        holder.statusy = model.status
        // The fee quoted in the click message comes from the model's price.
        holder.fee = model.price
        holder.flip_id = model.flip_id
        holder.timestamp = model.timestamp
        // The bank name sent to the detail screen is the model's billName. The logo call below
        // uses bank_code!!, so a null code throws here. For example, "BCA Syariah/X" becomes
        // "bca_syariah_x" minus the slash, giving "bca_syariahx.png".
        holder.bank_name = model.billName
        // Logo file name is the bank code, lowercased, spaces to underscores, ':' and '/' removed
        Tools.displayImageOriginal(context, holder.iconImage, Constants.LINK_LOGO_BANK+model.bank_code!!.lowercase(Locale.getDefault()).replace(" ", "_").replace(":", "").replace("/", "")+".png")
    }

    /**
     * The adapter keeps a reference to the caller's list, so changes to that list only show after
     * the matching notify call.
     */
    override fun getItemCount(): Int = offerList.size

}
