/*
 * Shows a list of prepaid transaction records as RecyclerView rows, each with an operator logo
 * loaded from an address built from its brand. On any row tap it opens DetailTransaksiPrepaid with
 * that record's fields as intent extras. onCreateViewHolder inflates a row, and the holder finds
 * its views once. onBindViewHolder fills the views, builds the logo address and copies the other
 * fields into holder properties. The tap handler reads those properties when clicked, so a reused
 * holder sends the values of its most recent bind. Unlike the postpaid list, the tap works from
 * whatever context the adapter was given.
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
import com.brinobex.ppob.model.MyTransactionPrepaidModel
import com.brinobex.ppob.ppob.DetailTransaksiPrepaid
import com.brinobex.ppob.util.Tools

import java.util.Locale

class MyTransactionPrepaidAdapter(mainActivityContacts: Context, offerList: ArrayList<MyTransactionPrepaidModel>) :
    RecyclerView.Adapter<MyTransactionPrepaidAdapter.MyViewHolder>() {

    var context: Context
    private val OfferList: List<MyTransactionPrepaidModel>

    private var brandy = ""

    /**
     * Holder properties are refilled on each bind; a null model value reaches the intent as a null
     * extra.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var billName: TextView
        var amount: TextView
        var phnNo: TextView
        var status: TextView
        var date_trx_y: TextView
        var brand: TextView
        var iconImage: ImageView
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
        var h2h_name: String? = ""

        init {
            billName = view.findViewById<View>(R.id.billName) as TextView
            amount = view.findViewById<View>(R.id.amount) as TextView
            phnNo = view.findViewById<View>(R.id.phnNo) as TextView
            status = view.findViewById<View>(R.id.status) as TextView
            date_trx_y = view.findViewById<View>(R.id.date_trx) as TextView
            brand = view.findViewById<View>(R.id.brand) as TextView
            brand.getText().toString()
            iconImage = view.findViewById<View>(R.id.iconImage) as ImageView
            // The context should be an Activity, since only FLAG_ACTIVITY_CLEAR_TOP is added, and
            // starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
            view.setOnClickListener {
                val intent: Intent = Intent(
                    context,
                    DetailTransaksiPrepaid::class.java
                ).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra(
                    "titlebar",
                    "Detail Transaksi"
                ).putExtra("ref_id", ref_id).putExtra("customer_no", customer_no)
                    .putExtra("buyer_sku_code", buyer_sku_code).putExtra(
                        "product_name", product_name
                    ).putExtra("message", message).putExtra("status", statusy).putExtra(
                        "brand",
                        brand.getText().toString()
                    ).putExtra("rc", rc).putExtra("sn", sn).putExtra("price", price).putExtra(
                        "tele", tele
                    ).putExtra("wa", wa).putExtra("date_trx", date_trx)
                context.startActivity(intent)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_my_tarnsaction_prepaid, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // The brand also names the logo. It is lowercased with Locale.ROOT so the device language
        // cannot change letters, spaces become underscores, and colons and slashes are dropped.
        // For the brand "XL Data: 4G/5G" the steps give "xl data: 4g/5g", then "xl_data:_4g/5g",
        // then "xl_data_4g5g", so the path is LINK_LOGO_OPERATOR + "xl_data_4g5g.png".
        val offers = OfferList[position]
        holder.billName.setText(offers.billName)
        holder.amount.setText(offers.amount)
        holder.phnNo.setText(offers.phnNO)
        // Status is shown parsed as HTML, while statusy keeps the raw string for the detail
        // screen.
        holder.status.setText(Html.fromHtml(offers.status))
        // Operator logo file name is derived from the brand name
        Tools.displayImageOriginal(
            context,
            holder.iconImage,
            Constants.LINK_LOGO_OPERATOR + offers.brand.toString().lowercase(Locale.ROOT).replace(" ", "_")
                .replace(":", "").replace("/", "") + ".png"
        )
        holder.ref_id = offers.ref_id
        holder.customer_no = offers.customer_no
        holder.brand.text = offers.brand
        holder.date_trx_y.setText(offers.date_trx)
        holder.buyer_sku_code = offers.buyer_sku_code
        holder.message = offers.message
        brandy = offers.brand
        holder.statusy = offers.status
        holder.rc = offers.rc
        holder.sn = offers.sn
        holder.price = offers.price
        holder.tele = offers.tele
        holder.wa = offers.wa
        holder.date_trx = offers.date_trx
        holder.h2h_name = offers.h2h_name
        // As in the postpaid list, the product name sent on tap is the bill name.
        holder.product_name = offers.billName
    }

    override fun getItemCount(): Int {
        // Row count follows the list size; an empty list shows no rows.
        return OfferList.size
    }

    // constructor
    init {
        context = mainActivityContacts
        OfferList = offerList
    }
}
