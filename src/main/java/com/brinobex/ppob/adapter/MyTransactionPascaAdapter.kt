/*
 * Shows a list of postpaid transaction records as RecyclerView rows and, on a row tap, opens
 * DetailTransaksiPasca with that record's fields as intent extras. onCreateViewHolder inflates a
 * row, and the holder looks up its views once. onBindViewHolder writes the visible values into
 * those views and copies the remaining fields into holder properties. The tap handler reads those
 * properties at click time, so it sends whatever the latest bind stored in the reused holder. The
 * adapter keeps a reference to the caller's list rather than a copy, and that list's size sets the
 * row count.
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
import com.brinobex.ppob.model.MyTransactionPascaModel
import com.brinobex.ppob.ppob.DetailTransaksiPasca
import com.brinobex.ppob.ppob.HistoriTransaksiPasca

class MyTransactionPascaAdapter(mainActivityContacts: Context, offerList: ArrayList<MyTransactionPascaModel>) :
    RecyclerView.Adapter<MyTransactionPascaAdapter.MyViewHolder>() {

    var context: Context
    private val OfferList: List<MyTransactionPascaModel>

    private var brandy = ""

    /**
     * Each holder is built once per inflated row and reused across positions, so its string fields
     * belong to the current bind, not to the row it was first created for.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var billName: TextView
        var amount: TextView
        var phnNo: TextView
        var status: TextView
        var date_trx_y: TextView
        var brand: TextView
        var iconImage: ImageView
        /**
         * These start empty and are replaced on every bind; a null value from the model is passed
         * on as a null extra.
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

        init {
            billName = view.findViewById<View>(R.id.billName) as TextView
            amount = view.findViewById<View>(R.id.amount) as TextView
            phnNo = view.findViewById<View>(R.id.phnNo) as TextView
            status = view.findViewById<View>(R.id.status) as TextView
            date_trx_y = view.findViewById<View>(R.id.date_trx) as TextView
            brand = view.findViewById<View>(R.id.brand) as TextView
            brand.getText().toString()
            iconImage = view.findViewById<View>(R.id.iconImage) as ImageView
            // The listener is attached once here and closes over the holder, so it reads the
            // adapter's context and the holder's fields only when tapped.
            view.setOnClickListener {
                // Details are opened only from the postpaid history screen
                if (context is HistoriTransaksiPasca) {
                    // FLAG_ACTIVITY_CLEAR_TOP reuses an existing DetailTransaksiPasca in the task
                    // by clearing the activities above it; brand is read back from its TextView,
                    // which the bind set from the model.
                    val intent: Intent = Intent(
                        context,
                        DetailTransaksiPasca::class.java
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
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_my_tarnsaction_pasca, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val offers = OfferList[position]
        holder.billName.setText(offers.billName)
        holder.amount.setText(offers.amount)
        holder.phnNo.setText(offers.phnNO)
        // Status is parsed as HTML so any markup in it shows styled, while the raw string goes to
        // statusy for the detail screen.
        holder.status.setText(Html.fromHtml(offers.status))
        holder.iconImage.setImageResource(offers.iconImage)
        holder.ref_id = offers.ref_id
        holder.customer_no = offers.customer_no
        holder.date_trx_y.setText(offers.date_trx)
        holder.brand.text = offers.brand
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
        // The detail screen's product name comes from billName.
        holder.product_name = offers.billName
    }

    override fun getItemCount(): Int {
        return OfferList.size
    }

    // constructor
    init {
        context = mainActivityContacts
        OfferList = offerList
    }
}
