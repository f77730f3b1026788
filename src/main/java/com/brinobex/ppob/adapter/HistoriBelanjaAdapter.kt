/*
 * Lists shopping transactions, each shown as a summary card, and passes a tapped card's
 * transaction to a listener the caller registers. bind fills in the origin, a status label
 * coloured by status, a preview of the first product, a count of the other products and the
 * formatted total. The detail button becomes "Akses Produk" only for completed transactions that
 * contain a virtual product. The list reference is swapped whole by updateData, and the click
 * callback is looked up at click time rather than bind time.
 */
package com.brinobex.ppob.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.brinobex.ppob.R
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.model.TransaksiHistory
import java.text.NumberFormat
import java.util.Locale

class HistoriBelanjaAdapter(
    private val context: Context,
    private var historiList: List<TransaksiHistory>
) : RecyclerView.Adapter<HistoriBelanjaAdapter.ViewHolder>() {

    // Callback untuk handle klik tombol
    private var onItemClickListener: ((TransaksiHistory) -> Unit)? = null

    /**
     * Since the stored listener is read only when the button is clicked, it can be set before or
     * after rows are bound.
     */
    fun setOnItemClickListener(listener: (TransaksiHistory) -> Unit) {
        onItemClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The layout is inflated with the adapter's context, not the parent's.
        val view = LayoutInflater.from(context)
            .inflate(R.layout.list_item_histori_belanja, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = historiList[position]
        holder.bind(item)
    }

    override fun getItemCount(): Int = historiList.size

    fun updateData(newHistoriList: List<TransaksiHistory>) {
        // The reference is replaced, not copied, so later changes to the caller's list show up
        // only when rows are rebound.
        this.historiList = newHistoriList
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        // --- MAPPING ID DARI XML ---
        private val tvLokasiPengirim: TextView = itemView.findViewById(R.id.tvLokasiPengirim)
        private val tvStatus: TextView = itemView.findViewById(R.id.tvStatus)
        private val ivProdukPreview: ImageView = itemView.findViewById(R.id.ivProdukPreview)
        private val tvProdukPreview: TextView = itemView.findViewById(R.id.tvProdukPreview)
        private val tvJumlahProdukLain: TextView = itemView.findViewById(R.id.tvJumlahProdukLain)
        private val tvTotalBelanja: TextView = itemView.findViewById(R.id.tvTotalBelanja)
        private val btnLihatDetail: Button = itemView.findViewById(R.id.btnLihatDetail)

        fun bind(transaksi: TransaksiHistory) {
            // 1. Binding Lokasi & Status
            tvLokasiPengirim.text = "Dikirim dari ${transaksi.lokasiPengirim}"

            // Kapitalisasi huruf pertama (proses -> Proses)
            val formattedStatus = transaksi.status.replaceFirstChar { it.uppercase() }
            // The colour lookup lower-cases the status, so matching ignores case, and any unlisted
            // status gets grey. mutate() gives this row's background its own drawable state, so
            // tinting one row does not recolour others that share the same resource.
            tvStatus.text = formattedStatus

            // 2. Logic Warna Status
            val colorRes = when (transaksi.status.lowercase()) {
                "selesai" -> R.color.green_500
                "dikirim" -> R.color.blue_500
                "dibatalkan" -> R.color.red_500
                "proses" -> R.color.orange_500
                else -> R.color.grey_40
            }
            // Mengubah warna background
            tvStatus.background.mutate().setTint(ContextCompat.getColor(context, colorRes))

            // 3. Logic Data Produk
            // Produk pertama ditampilkan sebagai 'Preview' utama.
            val firstItem = transaksi.items.firstOrNull()
            // For a transaction with no items, the preview text and image are left as they were.
            if (firstItem != null) {
                tvProdukPreview.text = firstItem.productName

                // The image address is the fixed prefix from Constants followed by the product's
                // image name.
                Glide.with(context)
                    .load(Constants.LINK_IMAGE_PRODUK_BELANJA + firstItem.productImage)
                    .placeholder(R.drawable.no_image)
                    .into(ivProdukPreview)
            }

            // 4. Logic Teks "Dan X produk lainnya"
            if (transaksi.items.size > 1) {
                // For three items, sisaProduk is 2 and the text reads "+2 produk lainnya". A
                // single item hides the line.
                tvJumlahProdukLain.visibility = View.VISIBLE
                val sisaProduk = transaksi.items.size - 1
                tvJumlahProdukLain.text = "+$sisaProduk produk lainnya"
            } else {
                tvJumlahProdukLain.visibility = View.GONE
            }

            // 5. Logic Total Harga
            val formatRupiah = NumberFormat.getCurrencyInstance(Locale("in", "ID"))
            // The total is converted to Double before being formatted as rupiah.
            tvTotalBelanja.text = formatRupiah.format(transaksi.totalBelanja.toDouble())

            // ==========================================================
            // 6. LOGIC TOMBOL DINAMIS
            // ==========================================================

            // A. Cek apakah ada item produk virtual
            val hasDigitalItem = transaksi.items.any { item ->
                item.jenisProduk == "virtual"
            }

            // B. Cek apakah status sudah 'selesai'
            val isStatusReady = transaksi.status.lowercase() == "selesai"

            // One virtual item is enough, even when it sits alongside physical ones, but the
            // status must also be "selesai" in any letter case.
            if (hasDigitalItem && isStatusReady) {
                // TAMPILAN KHUSUS PRODUK VIRTUAL
                btnLihatDetail.text = "Akses Produk"
                btnLihatDetail.setBackgroundColor(ContextCompat.getColor(context, R.color.green_500))
            } else {
                // TAMPILAN STANDAR (FISIK ATAU PENDING)
                btnLihatDetail.text = "Lihat Detail"
                // Both branches set the text and the colour, because recycled buttons would
                // otherwise keep the other state.
                btnLihatDetail.setBackgroundColor(ContextCompat.getColor(context, R.color.blue_500))
            }

            // ==========================================================

            // 7. Klik Action
            btnLihatDetail.setOnClickListener {
                // With no listener registered, the tap is ignored.
                onItemClickListener?.invoke(transaksi)
            }
        }
    }
}
