/*
 * Lists saved favourite numbers inside ListDataFavorite, each with its description, number, brand
 * and an operator logo. Tapping a row returns its displayed number as NOMOR with result code 99
 * and finishes that activity. Each row's delete icon asks for confirmation. It then sends the
 * item's id through postDeleteFavorite and removes the item from OfferList, the same list that
 * getItemCount counts.
 */
package com.brinobex.ppob.adapter

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.brinobex.ppob.R
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.app.postDeleteFavorite
import com.brinobex.ppob.model.MyDataFavoriteModel
import com.brinobex.ppob.ppob.ListDataFavorite
import com.brinobex.ppob.util.Tools

class MyDataFavoriteAdapter(
    mainActivityContacts: Context,
    var OfferList: ArrayList<MyDataFavoriteModel>
) :
    RecyclerView.Adapter<MyDataFavoriteAdapter.MyViewHolder>() {
    var id: String = ""
    var context: Context = mainActivityContacts

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var keterangan: TextView
        var nomor: TextView
        var brand: TextView
        var iconImage: ImageView

        init {
            keterangan = view.findViewById(R.id.keterangan)
            nomor = view.findViewById(R.id.nomor)
            brand = view.findViewById(R.id.brand)
            val lokasi_image = brand.text.toString()
            iconImage = view.findViewById(R.id.iconImage)
            view.setOnClickListener(View.OnClickListener {
                val output = Intent()
                // The number is taken from the row text after HTML rendering, not from the model.
                output.putExtra("NOMOR",nomor.text.toString())
                (context as ListDataFavorite).setResult(99, output)
                (context as ListDataFavorite).finish()
            })
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_my_data_favorite, parent, false);
        return MyViewHolder(v);
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val dataFavorite = OfferList[position];
        // Set on every bind, replacing the previous listener, so the icon acts on the item and
        // position of the latest bind.
        holder.itemView.findViewById<ImageView>(R.id.delete).setOnClickListener { it ->

            val builder = AlertDialog.Builder(context)
            builder.setTitle("Konfirmasi!!")
            builder.setMessage("Yakin Anda ingin menghapus data ini?")

            builder.setPositiveButton(
                "Ya",
                DialogInterface.OnClickListener { dialog, which ->
                    postDeleteFavorite(context,dataFavorite.id.toString())
                    // The local removal uses the position captured when the row was bound.
                    OfferList.removeAt(position)
                    notifyItemRemoved(position)
                    // Rebinds the rows that moved up: with 5 items left after removing position 2,
                    // the range starts at 2 with count 3; notifyDataSetChanged then refreshes
                    // every row.
                    notifyItemRangeChanged(position,OfferList.size - position)
                    notifyDataSetChanged()
                })

            // A null listener on Tidak just dismisses the dialog.
            builder.setNegativeButton("Tidak", null)

            builder.show()
        }

        holder.keterangan.text = Html.fromHtml(dataFavorite.keterangan)
        holder.nomor.text = Html.fromHtml(dataFavorite.nomor)
        // The brand also names the logo file: "Foo Bar: A/B" becomes "foo_bar_ab.png", appended to
        // the logo base link. Lowercasing is locale-independent.
        holder.brand.text = Html.fromHtml(dataFavorite.brand)

        // Records the last bound item's id; the logo below is loaded from a link built from the
        // brand.
        id = dataFavorite.id

        // Operator logo file name is derived from the brand name
        Tools.displayImageOriginal(
            context,
            holder.iconImage,
            Constants.LINK_LOGO_OPERATOR +  dataFavorite.brand.toString().lowercase()
                .replace(" ", "_")
                .replace(":", "").replace("/","") + ".png"
        );
    }

    /**
     * Counts OfferList directly, so a deletion changes the count at once.
     */
    override fun getItemCount(): Int {
        return OfferList.size;
    }
}
