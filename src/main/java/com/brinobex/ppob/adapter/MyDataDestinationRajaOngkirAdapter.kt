/*
 * Lists destination search results inside ListDataDestinationRajaOngkir and hands the chosen one
 * back to it. Tapping a row puts its LABEL and ID into an Intent, sets result code 99 on that
 * activity and finishes it, so the host must be that activity. A row whose label is the string
 * "null" shows the info view instead of its address box.
 */
package com.brinobex.ppob.adapter

import android.content.Context
import android.content.Intent
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.brinobex.ppob.ListDataDestinationRajaOngkir
import com.brinobex.ppob.R
import com.brinobex.ppob.model.MyDataSearchDestinationRajaOngkir

class MyDataDestinationRajaOngkirAdapter(
    mainActivityContacts: Context,
    var OfferList: ArrayList<MyDataSearchDestinationRajaOngkir>
) :
    RecyclerView.Adapter<MyDataDestinationRajaOngkirAdapter.MyViewHolder>() {
    /**
     * Id of the most recently bound row; used only as the fallback when the click has no valid
     * position.
     */
    var id: String = ""
    var context: Context = mainActivityContacts

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var label: TextView
        var keterangan: TextView
        var box: LinearLayout
        var info: LinearLayout

        init {
            label = view.findViewById(R.id.label)
            keterangan = view.findViewById(R.id.keterangan)
            box = view.findViewById(R.id.box)
            info = view.findViewById(R.id.info)
            view.setOnClickListener(View.OnClickListener {
                // Return the ID of the clicked destination, not of the last bound one
                val position = adapterPosition
                // adapterPosition is NO_POSITION (-1) while the item is being removed or is not
                // yet laid out, and the size check guards against a list that shrank; either case
                // falls back to id.
                val selectedId = if (position != RecyclerView.NO_POSITION && position < OfferList.size) OfferList[position].id else id
                val output = Intent()
                // LABEL comes from the row text, that is, the label after HTML rendering.
                output.putExtra("LABEL",label.text.toString())
                output.putExtra("ID",selectedId)
                (context as ListDataDestinationRajaOngkir).setResult(99, output)
                (context as ListDataDestinationRajaOngkir).finish()
            })
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_my_data_destination_rajaongkir, parent, false);
        return MyViewHolder(v);
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val ongkir = OfferList[position];

        // A "null" label marks the empty result row
        if (ongkir.label == "null") {
            holder.box.visibility = View.GONE
            holder.info.visibility = View.VISIBLE
        } else {
            holder.label.text = Html.fromHtml(ongkir.label)
            // Fields are joined with commas, so district "A", city "B" and province "C" become "A,
            // B, C", which is then rendered as HTML.
            holder.keterangan.text = Html.fromHtml(ongkir.district_name + ", " + ongkir.city_name + ", " + ongkir.province_name)
        }

        id = ongkir.id
    }

    override fun getItemCount(): Int {
        return OfferList.size;
    }
}
