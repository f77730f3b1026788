/*
 * Shows one card per shipment group on the checkout screen, each with a nested item list and a
 * courier selector, and keeps the chosen courier for each group owner in selectedShippingOptions.
 * Binding a digital group stores a zero-cost entry, and picking an option in the dialog stores it
 * for a physical group and then notifies cartListener. The caller reads the same map back through
 * the total, validation and API methods at the bottom, so their results change only after a bind
 * or a dialog pick. Cart actions from item rows travel up through the group holder to
 * cartListener.
 */
package com.brinobex.ppob.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.brinobex.ppob.R
import com.brinobex.ppob.model.FinalShipmentGroup
import com.brinobex.ppob.model.ShipmentGroup
import com.brinobex.ppob.model.ShippingDetail

/**
 * Adapter utama untuk RecyclerView halaman checkout.
 * Bertanggung jawab untuk:
 * - Menampilkan grup pengiriman.
 * - Menangani interaksi spesifik antar-holder di dalam grup.
 * - Berkomunikasi dengan pemanggil melalui interface CartInteractionListener.
 */
class ShipmentGroupAdapter(
    private val context: Context,
    private val shipmentGroups: List<ShipmentGroup>,
    val cartListener: CartInteractionListener
) : RecyclerView.Adapter<ShipmentGroupAdapter.GroupViewHolder>() {
    private val TAG = "ShipmentGroupAdapter"

    /**
     * Keyed by locationDetails.ownerId, so groups with the same owner share one selection; entries
     * here are only added or overwritten, never removed.
     */
    val selectedShippingOptions = mutableMapOf<Int, ShippingDetail>()

    interface CartInteractionListener {
        fun onCartAction(action: String, productId: Int)
        fun onShippingSelectionChanged()
    }

    inner class GroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        CheckoutBelanjaAdapter.OnCartChangeListener {

        private val tvLocationName: TextView = itemView.findViewById(R.id.tvLocationName)
        private val rvCartItems: RecyclerView = itemView.findViewById(R.id.rvCartItems)
        val tvShippingSelector: TextView = itemView.findViewById(R.id.tvShippingSelector)
        /**
         * Kept so the logo load can be cleared before this recycled holder shows another group or
         * selection, so a late image from an earlier request cannot land on it.
         */
        private var logoTarget: com.bumptech.glide.request.target.CustomTarget<Drawable>? = null

        /**
         * Method ini berfungsi sebagai perantara.
         */
        override fun onCartAction(action: String, productId: Int) {
            cartListener.onCartAction(action, productId)
        }

        fun bind(group: ShipmentGroup) {
            logoTarget?.let { Glide.with(context).clear(it) }
            tvLocationName.text = group.locationDetails.name.trim()

            // A digital group needs no courier, so the selector is disabled and a zero-cost entry
            // is stored at once; the totals then count it as chosen with a cost of 0.
            if (group.isVirtualGroup) {
                tvShippingSelector.visibility = View.VISIBLE
                tvShippingSelector.text = "Produk Digital (Tanpa Ongkir)"
                tvShippingSelector.isEnabled = false
                tvShippingSelector.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
                val virtualShippingDetail = ShippingDetail(name = "Digital", code = "-", service = "DIGITAL", description = "Produk Digital", cost = 0, etd = "Instant", logoUrl = "")
                selectedShippingOptions[group.locationDetails.ownerId] = virtualShippingDetail
            } else {
                // A physical group with no shipping options hides the selector, so no entry can
                // ever be stored for it.
                if (!group.shippingDetails.isNullOrEmpty()) {
                    tvShippingSelector.visibility = View.VISIBLE
                    tvShippingSelector.isEnabled = true
                    // Tampilkan opsi yang mungkin sudah dipilih
                    updateShippingSelectorView(selectedShippingOptions[group.locationDetails.ownerId])

                    // The listener is set again on every bind, so a recycled holder opens the
                    // dialog for the group it now shows.
                    tvShippingSelector.setOnClickListener {
                        showCustomShippingDialog(group)
                    }
                } else {
                    tvShippingSelector.visibility = View.GONE
                }
            }

            // The nested adapter gets a copy of the list, so rows it adds or removes leave
            // group.items unchanged, and calculateGrandTotal reads group.items.
            val nestedAdapter = CheckoutBelanjaAdapter(
                context = context,
                items = group.items.toMutableList(), // Kirim salinan list
                listener = this // ViewHolder ini bertindak sebagai listener jembatan
            )
            rvCartItems.layoutManager = LinearLayoutManager(context)
            rvCartItems.adapter = nestedAdapter
        }

        private fun showCustomShippingDialog(group: ShipmentGroup) {
            val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_shipping_options, null)
            val rvOptions: RecyclerView = dialogView.findViewById(R.id.rvShippingOptions)

            val dialog = AlertDialog.Builder(context).setView(dialogView).create()

            // The non-null assertion relies on this dialog being opened only from the listener
            // that is set when shippingDetails is non-empty.
            val adapterDialog = ShippingOptionsLogoAdapter(context, group.shippingDetails!!)

            rvOptions.layoutManager = LinearLayoutManager(context)
            rvOptions.adapter = adapterDialog

            // Listener dipasang pada variabel 'adapterDialog'
            adapterDialog.setOnItemClickListener { selectedOption ->
                selectedShippingOptions[group.locationDetails.ownerId] = selectedOption
                updateShippingSelectorView(selectedOption) // Panggil fungsi helper dari class ini
                // This runs after the map is updated, so a caller that recomputes totals in this
                // callback already sees the new cost.
                cartListener.onShippingSelectionChanged()
                dialog.dismiss()
            }
            dialog.show()
        }

        /**
         * Helper untuk menampilkan pilihan yang dipilih.
         */
        internal fun updateShippingSelectorView(selectedOption: ShippingDetail?) {
            logoTarget?.let { Glide.with(context).clear(it) }
            val dropDownArrow: Drawable? = ContextCompat.getDrawable(context, android.R.drawable.arrow_down_float)

            if (selectedOption != null) {
                // "%,d" groups thousands by the device's default locale, e.g. a cost of 15000
                // becomes "Rp15,000" under English settings and "Rp15.000" under Indonesian ones.
                val afterNumberFormat = String.format("%,d", selectedOption.cost)
                val inputToStringRP = "Rp" + afterNumberFormat
                val inputTogo = "${selectedOption.name} (${selectedOption.service}) - $inputToStringRP"

                tvShippingSelector.text = inputTogo

                // The logo loads into a 120 by 40 target rather than an ImageView, because it
                // becomes the text's left compound drawable while the drop-down arrow stays on the
                // right.
                logoTarget = Glide.with(context).load(selectedOption.logoUrl)
                    .placeholder(R.drawable.ic_local_shipping).error(R.drawable.ic_local_shipping)
                    .into(object : com.bumptech.glide.request.target.CustomTarget<Drawable>(120, 40) {
                        override fun onResourceReady(resource: Drawable, transition: com.bumptech.glide.request.transition.Transition<in Drawable>?) {
                            tvShippingSelector.compoundDrawablePadding = 24
                            tvShippingSelector.setCompoundDrawablesWithIntrinsicBounds(resource, null, dropDownArrow, null)
                        }
                        // Glide calls this when the target is cleared, as happens before each new
                        // load above.
                        override fun onLoadCleared(placeholder: Drawable?) {
                            tvShippingSelector.setCompoundDrawablesWithIntrinsicBounds(placeholder, null, dropDownArrow, null)
                        }
                    })
            } else {
                tvShippingSelector.text = "Pilih Opsi Pengiriman"
                tvShippingSelector.setCompoundDrawablesWithIntrinsicBounds(null, null, dropDownArrow, null)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.list_item_shipment_group, parent, false)
        return GroupViewHolder(view)
    }

    override fun onBindViewHolder(holder: GroupViewHolder, position: Int) {
        val group = shipmentGroups[position]
        Log.d(TAG, "Binding group di posisi $position: ${group.locationDetails.name}")
        holder.bind(group)
    }

    override fun getItemCount(): Int = shipmentGroups.size

    /**
     * Every item adds its discounted price plus markup and laba, times quantity, and then every
     * stored shipping cost is added. Example: price 10000, discount 10, markup 500, laba 0 and
     * quantity 2 give (10000 − 1000 + 500) × 2 = 19000; with a 15000 courier the total is 34000.
     */
    fun calculateGrandTotal(): Int {
        var grandTotal = 0
        shipmentGroups.forEach { group ->
            group.items.forEach { item ->
                val itemBasePrice = item.price
                val discountAmount = (itemBasePrice * item.discount) / 100
                val priceAfterDiscount = itemBasePrice - discountAmount
                // toInt() is applied to each item's amount before it is added, so any fraction is
                // dropped per item.
                grandTotal += ((priceAfterDiscount + item.markup + item.laba) * item.quantity).toInt()
            }
        }
        selectedShippingOptions.values.forEach { grandTotal += it.cost }
        return grandTotal
    }

    fun jumlahOngkir(): Int {
        var total = 0
        selectedShippingOptions.values.forEach {
            total += it.cost
        }
        return total
    }

    /**
     * Digital groups pass without a choice, and a physical group passes only once its owner has a
     * stored option, so a group with no shipping options keeps this false.
     */
    fun areAllShippingOptionsSelected(): Boolean {
        return shipmentGroups.all { group ->
            group.isVirtualGroup || selectedShippingOptions.containsKey(group.locationDetails.ownerId)
        }
    }

    /**
     * A physical group with no stored choice is left out, so the list covers every group only when
     * areAllShippingOptionsSelected returns true.
     */
    fun getFinalShipmentDataForApi(): List<FinalShipmentGroup> {
        val finalShipments = mutableListOf<FinalShipmentGroup>()
        shipmentGroups.forEach { group ->
            val shippingDetail = if (group.isVirtualGroup) {
                // Sediakan detail pengiriman palsu untuk digital
                ShippingDetail(name = "Digital", code = "-", service = "DIGITAL", description = "Produk Digital", cost = 0, etd = "Instant", logoUrl = "")
            } else {
                // Ambil dari pilihan user untuk produk fisik
                selectedShippingOptions[group.locationDetails.ownerId]
            }

            if (shippingDetail != null) {
                finalShipments.add(
                    FinalShipmentGroup(
                        locationDetails = group.locationDetails,
                        items = group.items,
                        selectedShipping = shippingDetail
                    )
                )
            }
        }
        return finalShipments
    }
}
