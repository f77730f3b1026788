/*
 * Shows a balance history, one row per entry, with no click handling. Each of the seven model
 * strings is parsed as HTML and shown in its own TextView in the row.
 */
package com.brinobex.ppob.adapter

import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.brinobex.ppob.R
import com.brinobex.ppob.model.MyMutasiSaldoModel

import java.util.ArrayList

class MyMutasiSaldoAdapter(mainActivityContacts: Context, offerList: ArrayList<MyMutasiSaldoModel>) :
    RecyclerView.Adapter<MyMutasiSaldoAdapter.MyViewHolder>() {
    /**
     * Holds the caller's list as given, without copying it.
     */
    private val OfferList: List<MyMutasiSaldoModel>
    var context: Context
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_my_mutasi_saldo, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // The position is used directly as the list index.
        val models: MyMutasiSaldoModel = OfferList[position]
        // Every field goes through Html.fromHtml, so the server may style any value. For example,
        // "<b>50.000</b>" shows 50.000 in bold.
        holder.amount.text = Html.fromHtml(models.amount)
        holder.ref_id.text = Html.fromHtml(models.ref_id)
        holder.dates.text = Html.fromHtml(models.dates)
        holder.keterangan.text = Html.fromHtml(models.keterangan)
        holder.mutasi.text = Html.fromHtml(models.mutasi)
        holder.saldo_awal.text = Html.fromHtml(models.saldo_awal)
        holder.saldo_akhir.text = Html.fromHtml(models.saldo_akhir)
    }

    override fun getItemCount(): Int {
        return OfferList.size
    }

    /**
     * Looks up the seven views once, when the holder is created, so binding a row does no view
     * searches.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var amount: TextView
        var ref_id: TextView
        var dates: TextView
        var keterangan : TextView
        var mutasi : TextView
        var saldo_awal : TextView
        var saldo_akhir : TextView

        init {
            amount = view.findViewById(R.id.amount)
            ref_id = view.findViewById(R.id.ref_id)
            dates = view.findViewById(R.id.dates)
            keterangan = view.findViewById(R.id.keterangan)
            mutasi = view.findViewById(R.id.mutasi)
            saldo_awal = view.findViewById(R.id.saldo_awal)
            saldo_akhir = view.findViewById(R.id.saldo_akhir)
        }
    }

    init {
        OfferList = offerList
        context = mainActivityContacts
    }


}
