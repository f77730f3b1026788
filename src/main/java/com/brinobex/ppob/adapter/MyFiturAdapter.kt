/*
 * Renders a mixed list of section headers and feature tiles from MyFiturModel entries and turns a
 * tile tap into navigation. getItemViewType reads each entry's section flag so that
 * onCreateViewHolder and onBindViewHolder pick the header or the tile layout, and all three read
 * offerListFiltered, which updateData replaces in full. A tap first checks shared preferences for
 * a pending payment and, if one is flagged, opens the transfer instructions instead of the
 * feature. Otherwise the item's groups and modey values choose between a Custom Tab, an in-app web
 * view or one of the order screens, with item fields passed as intent extras.
 */
package com.brinobex.ppob.adapter

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView

import com.brinobex.ppob.R
import com.brinobex.ppob.SemuaFiturActivity
import com.brinobex.ppob.SharedPreferencesUtility
import com.brinobex.ppob.TransferInstructionActivity
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.model.MyFiturModel
import com.brinobex.ppob.ppob.FormOrderProdukBelanja
import com.brinobex.ppob.ppob.FormOrderProdukPpobPasca
import com.brinobex.ppob.ppob.FormOrderProdukPpobPrepaid
import com.brinobex.ppob.tiketpesawat.MaskapaiActivity
import com.brinobex.ppob.util.Tools
import com.brinobex.ppob.webviews.KodeBayarOmni
import com.brinobex.ppob.webviews.WebviewFix
import com.lib.ekyc.presentation.utils.invisible
import com.lib.ekyc.presentation.utils.visible

/**
 * Adapter over a flat list where header rows and tile rows are interleaved; the Context passed in
 * is used both for image loading and for starting every activity.
 */
class MyFiturAdapter(
    mainActivityContacts: Context,
    offerList: ArrayList<MyFiturModel>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type codes: an entry whose section flag is true gets VIEW_ITEM (1), which
     * onCreateViewHolder maps to the item_section header layout, and any other entry gets
     * VIEW_SECTION (0) and the item_fitur tile layout.
     */
    private var VIEW_SECTION = 0
    private var VIEW_ITEM = 1
    private val OfferList: List<MyFiturModel> = offerList
    /**
     * Mutable copy of the constructor list, so updateData can clear and refill it without touching
     * the caller's list; every position lookup reads this list.
     */
    private var offerListFiltered: MutableList<MyFiturModel> = offerList.toMutableList()
    var context: Context

    /**
     * Chooses the layout from the code that getItemViewType returned, so the two methods must
     * agree on what 0 and 1 mean.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_ITEM) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_section, parent, false)
            SectionViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_fitur, parent, false)
            MyViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = offerListFiltered[position]
        
        if (holder is MyViewHolder) {
            // The feature name is wrapped in an HTML body and parsed in legacy mode, so tags
            // inside item.fitur are rendered as styled text instead of shown raw.
            holder.fitur.text = HtmlCompat.fromHtml("<!DOCTYPE html><html><body>"+item.fitur+"</body></html>", HtmlCompat.FROM_HTML_MODE_LEGACY)
            Tools.displayImageOriginalCache(context, holder.image, Constants.LINK_IMAGE_FITUR+item.logo)
            // A label of "normal.png" means no badge; both branches set visibility because a
            // recycled holder may still show the badge of an earlier item.
            if(item.label != "normal.png"){
                holder.label.visible()
                Tools.displayImageOriginalCache(context, holder.label, Constants.LINK_IMAGE_FITUR+item.label)
            } else {
                holder.label.invisible()
            }
            val pid = SharedPreferencesUtility(context).getValueString("package_id")
            if (pid == "0" || pid == null || pid.length == 0) {
                holder.image.setAlpha(1f)
            } else {
                holder.image.setAlpha(1f)
            }
            // A new listener is set on every bind and replaces the one from the holder's previous
            // item, so the lambda always captures the item at this position.
            holder.itemView.setOnClickListener(View.OnClickListener {                    
                
                //Pembayaran PPOB
                val SPUtility = SharedPreferencesUtility(context)

                // A pending payment must be finished before any feature can be opened
                if(SPUtility.getValueString("pending_status")=="true"){
                    Toast.makeText(context, "Mohon selesaikan pembayaran tertunda Anda terlebih dahulu.", Toast.LENGTH_LONG).show()
                    val pendingRefId = SPUtility.getValueString("pending_ref_id")
                    val pendingAmount = SPUtility.getValueString("pending_amount")
                    val pendingBankName = SPUtility.getValueString("pending_bank_name")
                    val pendingBankNumber = SPUtility.getValueString("pending_bank_number")
                    val pendingBankHolder = SPUtility.getValueString("pending_bank_holder")
                    val pendingPackageID = SPUtility.getValueString("pending_package_id")
                    
                    val i = Intent(context, TransferInstructionActivity::class.java).apply {
                        putExtra("ref_id", pendingRefId)
                        // The amount is stored as a string; a missing or non-numeric value is sent
                        // as 0.0.
                        putExtra("total_amount", pendingAmount?.toDoubleOrNull() ?: 0.0)
                        putExtra("bank_name", pendingBankName)
                        putExtra("bank_number", pendingBankNumber)
                        putExtra("bank_holder", pendingBankHolder)
                        // Picks the screen after payment: "0" or the literal text "null" go to the
                        // dashboard, any other non-empty id such as "5" goes to kyc_upgrade, and
                        // an empty string falls through to dashboard.
                        if (pendingPackageID == "0" || pendingPackageID == "null") {
                            putExtra("next_step", "dashboard")
                        } else if(pendingPackageID!!.length > 0){
                            putExtra("next_step", "kyc_upgrade")
                        } else {
                            putExtra("next_step", "dashboard")
                        }
                        // NEW_TASK lets the start succeed even when the adapter's context is not
                        // an Activity.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    context.startActivity(i)
                    // Returning here means no feature screen opens while a payment is pending.
                    return@OnClickListener
                }

                // Routing key for the tap; a groups value not listed below leaves the tap with no
                // effect.
                when (item.groups) {
                    "lainnya" -> {
                        when (item.modey) {
                            "webview" -> {
                                // Opens link_url in a Custom Tab whose toolbar uses colorPrimary;
                                // if any step throws, the same URL and title go to WebviewFix
                                // instead.
                                try {
                                    val customTabsIntent = CustomTabsIntent.Builder()
                                    val colorInt: Int = ContextCompat.getColor(context, R.color.colorPrimary)
                                    val defaultColors = CustomTabColorSchemeParams.Builder().setToolbarColor(colorInt).build()
                                    customTabsIntent.setDefaultColorSchemeParams(defaultColors)
                                    customTabsIntent.setShowTitle(true)
                                    val intent = customTabsIntent.build()
                                    intent.launchUrl(context, Uri.parse(item.link_url))
                                } catch (e: Exception) {
                                    val i = Intent(context, WebviewFix::class.java)
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                    i.putExtra("titlebar", item.titlebar)
                                    i.putExtra("link_url", item.link_url)
                                    context.startActivity(i)
                                }
                            }
                            else -> {
                                // Any "lainnya" mode other than webview opens the full feature
                                // list.
                                val i = Intent(context, SemuaFiturActivity::class.java)
                                context.startActivity(i)
                            }
                        }
                    }
                    "prepaid" -> {
                        when (item.modey) {
                            "webview" -> {
                                // Same Custom Tab launch with WebviewFix fallback as in the
                                // "lainnya" branch.
                                try {
                                    val customTabsIntent = CustomTabsIntent.Builder()
                                    val colorInt: Int = ContextCompat.getColor(context, R.color.colorPrimary)
                                    val defaultColors = CustomTabColorSchemeParams.Builder().setToolbarColor(colorInt).build()
                                    customTabsIntent.setDefaultColorSchemeParams(defaultColors)
                                    customTabsIntent.setShowTitle(true)
                                    val intent = customTabsIntent.build()
                                    intent.launchUrl(context, Uri.parse(item.link_url))
                                } catch (e: Exception) {
                                    val i = Intent(context, WebviewFix::class.java)
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                    i.putExtra("titlebar", item.titlebar)
                                    i.putExtra("link_url", item.link_url)
                                    context.startActivity(i)
                                }
                            }
                            "omni" -> {
                                // The "omni" mode hands the URL and title to the KodeBayarOmni web
                                // view instead of a Custom Tab.
                                val i = Intent(context, KodeBayarOmni::class.java)
                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                i.putExtra("titlebar", item.titlebar)
                                i.putExtra("link_url", item.link_url)
                                context.startActivity(i)
                            }
                            else -> {
                                // Default prepaid path: the item's form settings go to the prepaid
                                // order screen with an empty product_sku.
                                val i = Intent(context, FormOrderProdukPpobPrepaid::class.java)
                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                i.putExtra("titlebar", item.titlebar)
                                i.putExtra("label_input", item.label_input)
                                i.putExtra("hint_input", item.hint_input)
                                i.putExtra("action", item.action)
                                i.putExtra("type", item.type)
                                i.putExtra("brand", item.brand)
                                i.putExtra("category", item.category)
                                i.putExtra("product_sku", "")
                                context.startActivity(i)
                            }
                        }
                    }
                    "postpaid" -> {
                        // Postpaid items always open the postpaid form, whatever modey is, with
                        // empty kodebayar and product_sku extras.
                        val i = Intent(context, FormOrderProdukPpobPasca::class.java)
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        i.putExtra("titlebar", item.titlebar)
                        i.putExtra("label_input", item.label_input)
                        i.putExtra("hint_input", item.hint_input)
                        i.putExtra("action", item.action)
                        i.putExtra("type", item.type)
                        i.putExtra("brand", item.brand)
                        i.putExtra("category", item.category)
                        i.putExtra("kodebayar", "")
                        i.putExtra("product_sku", "")
                        context.startActivity(i)
                    }
                    "belanja" -> {
                        // Shopping items pass the same form settings as prepaid but no product_sku
                        // extra.
                        val i = Intent(context, FormOrderProdukBelanja::class.java)
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        i.putExtra("titlebar", item.titlebar)
                        i.putExtra("label_input", item.label_input)
                        i.putExtra("hint_input", item.hint_input)
                        i.putExtra("action", item.action)
                        i.putExtra("type", item.type)
                        i.putExtra("brand", item.brand)
                        i.putExtra("category", item.category)
                        context.startActivity(i)
                    }
                    "tiketpesawat" -> {
                        // Flight tickets open the airline screen with the same set of extras as
                        // the shopping form.
                        val i = Intent(context, MaskapaiActivity::class.java)
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        i.putExtra("titlebar", item.titlebar)
                        i.putExtra("label_input", item.label_input)
                        i.putExtra("hint_input", item.hint_input)
                        i.putExtra("action", item.action)
                        i.putExtra("type", item.type)
                        i.putExtra("brand", item.brand)
                        i.putExtra("category", item.category)
                        context.startActivity(i)
                    }
                    else -> {}
                }
            })
        } else if (holder is SectionViewHolder) {
            // Section titles go through the same HTML wrapping as tile names, so markup in
            // section_name is rendered.
            holder.title_section.text = HtmlCompat.fromHtml("<!DOCTYPE html><html><body>"+item.section_name+"</body></html>", HtmlCompat.FROM_HTML_MODE_LEGACY)
            // Visibility is reset to VISIBLE first because a recycled header may have been set to
            // GONE for a section with no icon.
            holder.iconsection.visibility = View.VISIBLE
            if (item.section_icon.isNullOrEmpty()) {
                holder.iconsection.visibility = View.GONE
            } else {
                val iconUrl = "${Constants.LINK_IMAGE_FITUR}${item.section_icon}"
                Log.d("CEK_GAMBAR", "URL Section ${item.section_icon}: $iconUrl")
                Tools.displayImageOriginalCache(context, holder.iconsection, iconUrl)
            }
            // Each branch sets the see-all wrapper to GONE, whatever the section name or host
            // context.
            if (item.section_name.contains("Menu Utama", ignoreCase = true) || 
                item.section_name.contains("Top Produk", ignoreCase = true)) {
                if (context is SemuaFiturActivity) {
                    holder.wrap_see_all.visibility = View.GONE
                } else {
                    holder.wrap_see_all.visibility = View.GONE
                }
            } else {
                holder.wrap_see_all.visibility = View.GONE
            }
        }
    }

    override fun getItemCount(): Int {
        return offerListFiltered.size
    }

    override fun getItemViewType(position: Int): Int {
        // Derives the view type from the section flag at this position, with the mapping described
        // at the type codes above.
        return if (offerListFiltered[position].section) VIEW_ITEM else VIEW_SECTION
    }

    /**
     * Holds the icon, badge and name views of a tile, looked up once when the holder is created.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var image: AppCompatImageView
        var label: ImageView
        var fitur: TextView

        init {
            image = view.findViewById(R.id.image)
            label = view.findViewById(R.id.label)
            fitur = view.findViewById(R.id.fitur)
        }
    }

    /**
     * Inner class, so the see-all click handler can reach the adapter's context.
     */
    inner class SectionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var title_section: TextView
        var subtitle_section: TextView
        var wrap_see_all: LinearLayout
        var iconsection: ImageView

        init {
            title_section = view.findViewById(R.id.title_section)
            subtitle_section = view.findViewById(R.id.subtitle_section)
            wrap_see_all = view.findViewById(R.id.wrap_see_all)
            iconsection = view.findViewById(R.id.iconsection)

            // Registered once per header holder at creation and not per bind, since it opens the
            // same screen for every section.
            wrap_see_all.setOnClickListener {
                val i_meh = Intent(context, SemuaFiturActivity::class.java)
                context.startActivity(i_meh)
            }
        }
    }

    /**
     * Replaces the whole list and redraws every row; an empty newList leaves the adapter with zero
     * items.
     */
    fun updateData(newList: List<MyFiturModel>) {
        offerListFiltered.clear()
        offerListFiltered.addAll(newList)
        notifyDataSetChanged()
    }

    /**
     * Bounds-checked variant of the section flag lookup: positions outside the list, such as -1 or
     * the list size, return false instead of throwing.
     */
    fun isSectionHeader(position: Int): Boolean {
        return if (position >= 0 && position < offerListFiltered.size) {
            offerListFiltered[position].section
        } else {
            false
        }
    }

    /**
     * Stores the constructor context in the public context property that the bind code and click
     * handlers use.
     */
    init {
        context = mainActivityContacts
    }
}
