/*
 * Shows a downline member's prepaid transactions in a RecyclerView and opens a detail screen when
 * a row is tapped. onCreateViewHolder inflates a row, and the holder wires its click listener
 * once. onBindViewHolder then copies the current model's fields into the row's views and into
 * plain string fields on the holder. The click listener reads those holder fields at tap time, so
 * a tap sends the data last bound to that row, and h2h_name chooses the target activity.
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
import com.brinobex.ppob.ppob.DetailTransaksiProdukLain
import com.brinobex.ppob.util.Tools

import java.util.ArrayList
import java.util.Locale

class MyTransactionPrepaidAdapterDownline  (mainActivityContacts: Context, offerList: ArrayList<MyTransactionPrepaidModel>) :
    RecyclerView.Adapter<MyTransactionPrepaidAdapterDownline.MyViewHolder>() {
    /**
     * onBindViewHolder indexes this list directly by position and getItemCount reports its size,
     * so the two agree only while the list is not changed without a matching notify call.
     */
    private val OfferList: List<MyTransactionPrepaidModel> = offerList
    /**
     * Used both to start the detail activities and to load the operator logo; the click listener
     * reads it at tap time.
     */
    var context: Context = mainActivityContacts

    /**
     * Holds the row's views plus plain string copies of the bound model, which the click listener
     * turns into Intent extras.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var billName: TextView
        var amount: TextView
        var phnNo: TextView
        var status: TextView
        var date_trx_y: TextView
        var brand: TextView
        var iconImage: ImageView
        var laba_upline: TextView
        /**
         * These strings start empty and every bind overwrites all of them, so a recycled holder
         * does not keep values from the row it showed before.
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
        var h2h_name: String? = ""

        init {
            billName = view.findViewById(R.id.billName)
            amount = view.findViewById(R.id.amount)
            phnNo = view.findViewById(R.id.phnNo)
            status = view.findViewById(R.id.status)
            date_trx_y = view.findViewById(R.id.date_trx)
            brand = view.findViewById(R.id.brand)
            iconImage = view.findViewById(R.id.iconImage)
            laba_upline = view.findViewById(R.id.bonus_upline)

            // Digiflazz transactions open the prepaid detail screen, all others the generic product detail
            view.setOnClickListener {
                // The nullable String equals handles null, so a missing h2h_name gives false and
                // takes the else branch; the match is case-sensitive.
                if (h2h_name.equals("digiflazz")){
                    // FLAG_ACTIVITY_NEW_TASK lets the start succeed even when context is not an
                    // Activity. The status extra is the raw model string, while brand is read back
                    // from the TextView.
                    context.startActivity(
                        Intent(context, DetailTransaksiPrepaid::class.java).addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK
                        )
                            .putExtra("titlebar", "Detail Transaksi")
                            .putExtra("ref_id", ref_id)
                            .putExtra("customer_no", customer_no)
                            .putExtra("buyer_sku_code", buyer_sku_code)
                            .putExtra("product_name", product_name)
                            .putExtra("message", message)
                            .putExtra("status", statusy)
                            .putExtra("brand", brand.text.toString())
                            .putExtra("rc", rc)
                            .putExtra("sn", sn)
                            .putExtra("price", price)
                            .putExtra("tele", tele)
                            .putExtra("wa", wa)
                            .putExtra("date_trx", date_trx)
                    )
                }
                else{
                    // Same keys and values as the branch above, so both detail screens receive an
                    // identical set of extras and differ only in the activity class.
                    context.startActivity(
                        Intent(context, DetailTransaksiProdukLain::class.java).addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK
                        )
                            .putExtra("titlebar", "Detail Transaksi")
                            .putExtra("ref_id", ref_id)
                            .putExtra("customer_no", customer_no)
                            .putExtra("buyer_sku_code", buyer_sku_code)
                            .putExtra("product_name", product_name)
                            .putExtra("message", message)
                            .putExtra("status", statusy)
                            .putExtra("brand", brand.text.toString())
                            .putExtra("rc", rc)
                            .putExtra("sn", sn)
                            .putExtra("price", price)
                            .putExtra("tele", tele)
                            .putExtra("wa", wa)
                            .putExtra("date_trx", date_trx)
                    )
                }

            }
        }
    }

    /**
     * Overwritten on every bind, so it holds the brand of whichever row was bound last, not of any
     * particular row.
     */
    private var brandy : String= ""

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // attachToRoot is false because RecyclerView attaches the row to the parent itself.
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_my_tarnsaction_prepaid_downline, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // RecyclerView passes a position in 0 until getItemCount(), so this index stays in range
        // while the list matches the reported count.
        val model = OfferList[position]
        holder.billName.text = model.billName
        holder.amount.text = model.amount
        holder.phnNo.text = model.phnNO
        // Status is rendered from HTML for display; the unconverted string is kept separately in
        // statusy for the detail screen.
        holder.status.text = Html.fromHtml(model.status)
        // The local icon is set first, so a recycled row does not keep the previous logo while the
        // remote one loads. For the logo name, the brand is lowercased, spaces become underscores,
        // then ':' and '/' are removed. For example, "Pulsa A/B: X" gives "pulsa_ab_x.png".
        // Lowercasing uses the root locale, so the name does not depend on the device language.
        holder.iconImage.setImageResource(model.iconImage)
        // Operator logo file name is derived from the brand name
        Tools.displayImageOriginal(
            context,
            holder.iconImage,
            Constants.LINK_LOGO_OPERATOR + "${model.brand.toString().lowercase(Locale.ROOT).replace(" ", "_").replace(":", "").replace("/", "")}.png"
        )
        holder.ref_id = model.ref_id
        holder.customer_no = model.customer_no
        // This displayed brand text is what the click listener later sends as the brand extra.
        holder.brand.text = model.brand
        holder.date_trx_y.text = model.date_trx
        holder.buyer_sku_code = model.buyer_sku_code
        holder.message = model.message
        brandy = model.brand
        holder.statusy = model.status
        holder.rc = model.rc
        holder.sn = model.sn
        holder.price = model.price
        holder.tele = model.tele
        holder.wa = model.wa
        holder.date_trx = model.date_trx
        holder.h2h_name = model.h2h_name
        // The product_name extra is filled from the model's billName.
        holder.product_name = model.billName
        // Upline profit text is HTML as well, rendered the same way as the status.
        holder.laba_upline.text = Html.fromHtml(model.laba_upline)
    }

    override fun getItemCount(): Int {
        return OfferList.size
    }
}
