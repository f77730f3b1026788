/*
 * Shows the bank payment options for a deposit. When a row is tapped, it either opens the deposit
 * checkout or warns that the saved amount is below that bank's minimum. onBindViewHolder copies
 * each model's fields into the holder and builds the label text. The click listener is installed
 * once, in init, and reads those copied fields at tap time, so it acts on whichever row the holder
 * is bound to when tapped. The amount does not come from the model but from shared preferences
 * under "jumlahdeposit", so it must hold an integer string before a row is tapped.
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
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.brinobex.ppob.CheckOutDeposit
import com.brinobex.ppob.R
import com.brinobex.ppob.SharedPreferencesUtility
import com.brinobex.ppob.model.DataPembayaranBankModel
import com.brinobex.ppob.util.Tools
import com.brinobex.ppob.util.VoiceAssistant
import es.dmoral.toasty.Toasty
import java.text.DecimalFormat
import java.text.NumberFormat

class AdapterListDataPembayaranBank(mainActivityContacts: Context, offerList: ArrayList<DataPembayaranBankModel>) : RecyclerView.Adapter<AdapterListDataPembayaranBank.MyViewHolder>() {
    private val OfferList: List<DataPembayaranBankModel> = offerList
    var context: Context = mainActivityContacts

    /**
     * Holds the row's views and string copies of the bound model's fields; the copies start empty
     * and are filled by onBindViewHolder.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var bank_name_y: TextView
        var label: TextView
        var iconImage: ImageView
        var id: String? = ""
        var bank_name: String? = ""
        var bank_number: String? = ""
        var bank_holder: String? = ""
        var minimal_deposit: String? = ""
        var fee: String? = ""
        var status: String? = ""
        var kode_produk: String? = ""
        var mode: String? = ""
        var link_img: String? = ""

        init {
            bank_name_y = view.findViewById(R.id.bank_name)
            label = view.findViewById(R.id.label)
            iconImage = view.findViewById(R.id.iconImage)
            // Compares the saved deposit amount with this row's minimum as integers: a saved 50000
            // against a minimum of 100000 takes the warning branch, while 100000 against 100000
            // goes to checkout.
            view.setOnClickListener {
                val depositvalue = SharedPreferencesUtility(context).getValueString("jumlahdeposit")
                val data = depositvalue!!.toInt()
                val aBoolean = data >= minimal_deposit!!.toInt()
                if (aBoolean) {
                    // FLAG_ACTIVITY_NEW_TASK lets the start succeed from a non-Activity context;
                    // the amount is read again from preferences and sent as an Int, while the bank
                    // fields go as strings.
                    context.startActivity(Intent(
                            context,
                            CheckOutDeposit::class.java)
                            .addFlags(Intent
                                    .FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("namabank", bank_name.toString())
                            .putExtra("rekening", bank_number.toString())
                            .putExtra("atas_nama", bank_holder.toString())
                            .putExtra("kode_produk", kode_produk.toString())
                            .putExtra("mode", mode.toString())
                            .putExtra("jumlah", SharedPreferencesUtility(context).getValueString("jumlahdeposit")!!.toInt())
                            .putExtra("price", fee.toString())
                            .putExtra("queue", "")
                            .putExtra("status", "Pending")
                            .putExtra("status", "Pending")
                            .putExtra("markupy", 0)
                            .putExtra("link_img", link_img)
                    )
                } else {
                    // Formats the minimum with thousands grouping, so 100000 becomes 100,000 where
                    // the default locale groups with commas, then speaks the message and shows the
                    // same text as a warning toast.
                    val formatter: NumberFormat = DecimalFormat("#,###")
                    val kubutkhu = minimal_deposit!!.toInt()
                    val yu = formatter.format(kubutkhu).toString()
                    val toast = "Ketikan nominal deposit Anda, minimal deposit sebesar Rp" + yu
                    VoiceAssistant.speak(context, toast)
                    Toasty.warning(context, toast, Toast.LENGTH_SHORT, true).show()
                }

            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_list_pembayaran_bank, parent, false)
        return MyViewHolder(v)
    }

    override fun getItemCount(): Int {
        return OfferList.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val dataViewModel = OfferList[position]
        holder.bank_name = dataViewModel.bank_name
        holder.bank_name_y.text = dataViewModel.bank_name
        // Fee text rule: a fee below 500 is shown as a percentage (2.5 gives 2.5%), and a fee of
        // 500 or more as a Rupiah amount (4000 gives Rp4,000); b3 then drops the suffix when the
        // fee is zero or negative.
        val b1 = " dan dikenakan biaya sebesar " + "Rp" + DecimalFormat("#,###").format(dataViewModel.fee!!.toDouble())
        val feetest = dataViewModel.fee!!.toDouble()
        val b2 = if (feetest < 500) {
            " dan dikenakan biaya sebesar " + dataViewModel.fee!!.toDouble().toString() + "%"
        } else {
            b1
        }
        val b3 = if (dataViewModel.fee!!.toDouble() > 0) {
            b2
        } else {
            ""
        }
        // The label and fee suffix are parsed as HTML, so markup in the model's label is rendered
        // rather than shown as text.
        holder.label.text = Html.fromHtml(dataViewModel.label + b3)
        holder.bank_number = dataViewModel.bank_number
        holder.bank_holder = dataViewModel.bank_holder
        holder.minimal_deposit = dataViewModel.minimal_deposit
        holder.fee = dataViewModel.fee
        holder.status = dataViewModel.status
        holder.kode_produk = dataViewModel.kode_produk
        holder.mode = dataViewModel.mode
        holder.link_img = dataViewModel.link_img
        // The local drawable is set first so the view has an icon at once; the Tools call then
        // receives link_img for the same view.
        holder.iconImage.setImageResource(dataViewModel.iconImage)
        Tools.displayImageOriginalCache(context, holder.iconImage, dataViewModel.link_img)
    }
}
