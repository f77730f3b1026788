/*
 * Shows a list of transaction records as dashboard rows and opens a detail screen when a row is
 * tapped. onCreateViewHolder inflates each row. onBindViewHolder fills the row's views, builds a
 * logo URL from the transaction type, and copies the model's fields into the holder's string
 * fields. The click listener, set once in the holder's init block, reads those fields, so a tap
 * always uses the data from the most recent bind. The listener sends "belanja" rows to
 * DetailHistoriActivity, "transfer" rows to the bank-transfer detail, "pasca" rows to the postpaid
 * detail, and any other type to the prepaid detail.
 */
package com.brinobex.ppob.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.brinobex.ppob.DetailHistoriActivity
import com.brinobex.ppob.R
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.model.MyTransactionPrepaidModel
import com.brinobex.ppob.ppob.DetailTransaksiPasca
import com.brinobex.ppob.ppob.DetailTransaksiPrepaid
import com.brinobex.ppob.ppob.DetailTransaksiTransferBank
import com.brinobex.ppob.util.Tools

import java.util.Locale

class MyTransactionPrepaidAdapterDashboard(
    mainActivityContacts: Context,
    offerList: ArrayList<MyTransactionPrepaidModel>
) :
    RecyclerView.Adapter<MyTransactionPrepaidAdapterDashboard.MyViewHolder>() {
    /**
     * Holds a reference to the caller's list, so later edits to that list appear only after the
     * adapter is notified.
     */
    private val OfferList: List<MyTransactionPrepaidModel> = offerList
    /**
     * Used both to load row logos and to start detail activities from the inner holder's click
     * listener.
     */
    var context: Context = mainActivityContacts

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var iconImage: ImageView
        var billName: TextView
        var amount: TextView
        var phnNo: TextView
        var status: TextView
        var date_trx_y: TextView
        /**
         * These fields start empty and are overwritten on every bind, so a recycled holder never
         * keeps an older row's data.
         */
        var ref_id: String? = ""
        var buyer_sku_code: String? = ""
        var customer_no: String? = ""
        var message: String? = ""
        var statusy: String? = ""
        var rc: String? = ""
        var sn: String? = ""
        var price: String? = ""
        var tele: String? = ""
        var wa: String? = ""
        var date_trx: String? = ""
        var product_name: String? = ""
        var brand_name: String? = ""
        var h2h_name: String? = ""
        var tipe_trx: String? = ""

        init {
            iconImage = view.findViewById(R.id.iconImage)
            billName = view.findViewById(R.id.billName)
            amount = view.findViewById(R.id.amount)
            phnNo = view.findViewById(R.id.phnNo)
            status = view.findViewById(R.id.status)
            date_trx_y = view.findViewById(R.id.date_trx)

            // The listener is registered once per holder rather than on each bind, and it relies
            // on the fields that onBindViewHolder refreshes.
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // A null or unrecognised tipe_trx falls through every branch to the prepaid
                    // detail screen.
                    if (tipe_trx == "belanja") {
                        val i = Intent(context, DetailHistoriActivity::class.java)
                        i.putExtra("ref_id", ref_id)
                        context.startActivity(i)
                    } else if (tipe_trx == "transfer") {
                        val i = Intent(context, DetailTransaksiTransferBank::class.java)
                        // Transfers pass buyer_sku_code as both bank_code and namabank, send a
                        // fixed "-" as the account name, and prefix the message with "Catatan: ".
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            .putExtra("titlebar", "Detail Transfer Bank")
                            .putExtra("timestamp", date_trx)
                            .putExtra("ref_id", ref_id)
                            .putExtra("account_number", customer_no)
                            .putExtra("account_name", "-")
                            .putExtra("bank_code", buyer_sku_code)
                            .putExtra("amounts", price)
                            .putExtra("status", statusy)
                            .putExtra("namabank", buyer_sku_code)
                            .putExtra("message", "Catatan: $message")
                        context.startActivity(i)
                    } else {
                        var intent: Intent? = null
                        intent = if (tipe_trx == "pasca") {
                            Intent(context, DetailTransaksiPasca::class.java)
                        } else {
                            Intent(context, DetailTransaksiPrepaid::class.java)
                        }
                        // clear activities above an existing instance of the target
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            .putExtra("titlebar", "Detail Transaksi")
                            .putExtra("ref_id", ref_id)
                            .putExtra("customer_no", customer_no)
                            .putExtra("buyer_sku_code", buyer_sku_code)
                            .putExtra("product_name", product_name)
                            .putExtra("message", message)
                            .putExtra("status", statusy)
                            .putExtra("brand", brand_name)
                            .putExtra("rc", rc)
                            .putExtra("sn", sn)
                            .putExtra("price", price)
                            .putExtra("tele", tele)
                            .putExtra("wa", wa)
                            .putExtra("date_trx", date_trx)
                        context.startActivity(intent)
                    }
                }
            })
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val itemView: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_my_tarnsaction_prepaid_dashboard, parent, false)
        return MyViewHolder(itemView)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // RecyclerView only asks for positions from 0 to getItemCount() - 1.
        val model: MyTransactionPrepaidModel = OfferList.get(position)
        holder.billName.setText(model.billName)
        holder.amount.setText(model.amount)
        holder.phnNo.setText(model.phnNO)
        // The status is rendered as HTML for display, while the raw string is stored in statusy
        // and passed to the detail screen.
        holder.status.setText(Html.fromHtml(model.status))
        var url_image = ""
        if (model.tipe_trx.equals("transfer")) {
            // The bank logo name is the trimmed SKU code, so " abc " becomes LINK_LOGO_BANK +
            // "abc.png".
            url_image = Constants.LINK_LOGO_BANK + model.buyer_sku_code.toString()
                .trim() + ".png"
        } else {
            // The brand is lowercased, spaces become underscores, and colons and slashes are
            // dropped, so "Foo Bar: X/Y" becomes "foo_bar_xy.png".
            url_image = Constants.LINK_LOGO_OPERATOR + model.brand.toString()
                .lowercase(Locale.ROOT).replace(" ", "_").replace(":", "")
                .replace("/", "") + ".png"
        }
        Tools.displayImageOriginal(context, holder.iconImage, url_image)
        // Removing the labels turns "D Time: T" into "D • T" for display.
        var tx_trx: String = model.date_trx.replace("Date: ", "")
        tx_trx = tx_trx.replace("Time: ", "\u2022 ")
        holder.date_trx_y.setText(tx_trx)
        holder.ref_id = model.ref_id
        holder.customer_no = model.customer_no
        holder.brand_name = model.brand
        holder.buyer_sku_code = model.buyer_sku_code
        holder.message = model.message
        holder.statusy = model.status
        holder.rc = model.rc
        holder.sn = model.sn
        holder.price = model.price
        holder.tele = model.tele
        holder.wa = model.wa
        // The unstripped date string, with its labels, is what the detail screens receive.
        holder.date_trx = model.date_trx
        holder.h2h_name = model.h2h_name
        // The detail screens get the bill name as the product name.
        holder.product_name = model.billName
        holder.tipe_trx = model.tipe_trx
    }

    override fun getItemCount(): Int {
        return OfferList.size
    }
}
