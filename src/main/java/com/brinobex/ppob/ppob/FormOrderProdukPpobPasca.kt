/*
 * Lets the user pick a postpaid product and check a customer's bill before handing off to
 * CheckOutPasca. A price list comes from the in-memory masterJsonArray, a POST request or the
 * cached "price_json_pasca" preference. prosesDataArray filters it by category, selected brand,
 * search text and optional SKU, and initview shows the result in the RecyclerView. Tapping a row
 * goes either to an amount dialog or straight to cekTagihan, whose response fills a bottom-sheet
 * confirmation that launches checkout. The stored "brand" and "search_query" preferences carry the
 * current filter between the tab, search and back-press handlers. The destination number can also
 * be filled from the contact picker, the favorites list or the scanner through onActivityResult.
 */
package com.brinobex.ppob.ppob

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.provider.ContactsContract
import android.speech.RecognizerIntent
import android.text.Html
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.brinobex.ppob.R
import com.brinobex.ppob.ScanActivity
import com.brinobex.ppob.SharedPreferencesUtility
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.app.postDataFavorite
import com.brinobex.ppob.customfonts.MyTextView_Roboto_Regular
import com.brinobex.ppob.customfonts.MyTextView_Roboto_Regular_bold
import com.brinobex.ppob.data.preference.AppPreference
import com.brinobex.ppob.model.BrandListHargaProdukDigiFlashPasca
import com.brinobex.ppob.model.ListHargaProdukDigiFlashPasca
import com.brinobex.ppob.util.CheckConnectivity
import com.brinobex.ppob.util.Tools
import com.brinobex.ppob.util.ViewAnimation
import com.brinobex.ppob.util.VoiceAssistant
import com.miguelcatalan.materialsearchview.MaterialSearchView

import es.dmoral.toasty.Toasty

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip

import java.text.DecimalFormat
import java.util.ArrayList
import java.util.HashSet
import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Screen state lives in the fields below and is shared by the view listeners, the Volley callbacks
 * and the adapter's click handler.
 */
class FormOrderProdukPpobPasca : AppCompatActivity() {

    // DECLARE CONTROL
    private lateinit var pDialog: ProgressDialog
    /**
     * Stays null until the requestQueue getter first creates it, so no Volley queue exists before
     * the first request.
     */
    private var mRequestQueue: RequestQueue? = null
    /**
     * Product rows for the selected brand that pass the status, search and SKU filters; each
     * prosesDataArray run clears and refills it before initview copies a sorted version into a new
     * adapter.
     */
    private val ListHargaProdukDigiFlashPasca: MutableList<ListHargaProdukDigiFlashPasca> = ArrayList()
    /**
     * One entry for every row of the current category, duplicates included; readers deduplicate it
     * by brand, keeping first-occurrence order, so a tab's position maps back to its brand.
     */
    private val listBrandProduk: MutableList<BrandListHargaProdukDigiFlashPasca> = ArrayList()
    /**
     * Stops overlapping bill checks: cekTagihan sets it before showing the dialog and clears it on
     * the offline path and in both the success and error callbacks.
     */
    private var isProcessing = false

    lateinit var txt: TextView
    lateinit var label_input: MyTextView_Roboto_Regular
    lateinit var backButton: ImageView
    lateinit var searchView: MaterialSearchView
    lateinit var fab_add: ImageView
    private lateinit var close_label: ImageView
    lateinit var save: ImageView
    private lateinit var lyt_contact: View
    private lateinit var lyt_favorite: View
    private lateinit var lyt_scanner: View
    private lateinit var back_drop: View
    lateinit var listView: RecyclerView
    private lateinit var boxlabel: View
    private lateinit var linelabel: View
    /**
     * Non-null only while the confirmation sheet is showing, because its dismiss listener sets it
     * back to null.
     */
    private var mBottomSheetDialog: BottomSheetDialog? = null
    lateinit var tabLayout: TabLayout
    /**
     * Whether the floating menu is open; toggleFabMode replaces it with the value returned by the
     * rotate animation.
     */
    private var rotate = false
    /**
     * Number of distinct brands found in the last processed array.
     */
    var sizebrand: Int? = 0
    lateinit var save_favorite: ImageView

    /**
     * Request code used by getContact when it starts the contact picker.
     */
    val PICK_CONTACT = 1
    /**
     * Once a fetch has parsed successfully, every later dataProduk call filters this array and
     * makes no network or cache read.
     */
    var masterJsonArray: JSONArray? = null

    /**
     * Turns true after the list first scrolls vertically and is never reset, so every later tab
     * event stops any running list scroll.
     */
    private var scroller = false

    // CATEGORY
    private var category: String = ""
    /**
     * Starts from the intent and changes on each tab selection; the favorite buttons send its
     * current value.
     */
    private var brand: String = ""
    /**
     * When non-empty, the list keeps only the row whose buyer_sku_code equals it.
     */
    private var productsku: String = ""

    lateinit var nomortujuan: EditText
    lateinit var keterangan: EditText

    /**
     * Tag set on every request that goes through addToRequestQueue.
     */
    val TAG = ""
    /**
     * Binds the views and listeners and reads the intent extras. The final dataProduk call with
     * act "top" builds the brand tabs and the first list.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_order_ppob_pasca)
        initpDialog()
        val bottomSheet: FrameLayout = findViewById(R.id.bottom_sheet)
        nomortujuan = findViewById(R.id.nomortujuan)
        keterangan = findViewById(R.id.keterangan)
        nomortujuan.hint = intent.getStringExtra("hint_input").toString()

        // The elvis fallback makes a missing "kodebayar" extra count as empty, so the field is
        // prefilled only when a code was actually passed.
        if((intent.getStringExtra("kodebayar") ?: "").length>0) {
            nomortujuan.setText(intent.getStringExtra("kodebayar").toString())
        }

        window.setSoftInputMode(268435456)

        // ANIMASI FLOATING BUTTON

        back_drop = findViewById(R.id.back_drop)
        val contact = findViewById<FloatingActionButton>(R.id.contact)
        val favorite = findViewById<FloatingActionButton>(R.id.favorite)
        val scanner = findViewById<FloatingActionButton>(R.id.scanner)
        fab_add =findViewById(R.id.getcontact)
        save_favorite = findViewById(R.id.save_favorite)
        close_label = findViewById(R.id.close_label)
        save = findViewById(R.id.save)
        lyt_contact =findViewById(R.id.lyt_contact)
        lyt_favorite =findViewById(R.id.lyt_favorite)
        lyt_scanner =findViewById(R.id.lyt_scanner)
        boxlabel =findViewById(R.id.boxlabel)
        linelabel =findViewById(R.id.linelabel)
        // The menu rows and the favorite label box start hidden; toggleFabMode and the
        // save_favorite and close_label handlers show them later.
        ViewAnimation.initShowOut(lyt_contact)
        ViewAnimation.initShowOut(lyt_favorite)
        ViewAnimation.initShowOut(lyt_scanner)
        ViewAnimation.initShowOut(boxlabel)
        ViewAnimation.initShowOut(linelabel)
        back_drop.visibility = View.GONE
       // Opens or closes the floating menu and hides the soft keyboard of whichever view has
       // focus, if any.
       fab_add.setOnClickListener {
            toggleFabMode(it)
            val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            val view = currentFocus
            if (view != null) {
                imm.hideSoftInputFromWindow(view.windowToken,0)
            }
        }
        // Tapping the backdrop closes the menu in the same way; it passes fab_add so the main
        // button's rotation is reversed.
        back_drop.setOnClickListener {
            toggleFabMode(fab_add)
            val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            val view = currentFocus
            if (view != null) {
                imm.hideSoftInputFromWindow(view.windowToken,0)
            }
        }
        // The picker is launched first and the menu is then closed; the picked number arrives in
        // onActivityResult.
        contact.setOnClickListener {
            getContact()
            toggleFabMode(fab_add)
        }
        // The favorites list receives the current category and brand and is started with request
        // code 99.
        favorite.setOnClickListener {
            val intent = Intent(baseContext, ListDataFavorite::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("titlebar", "List Data Favorite")
                .putExtra("category", category)
                .putExtra("brand", brand)
            startActivityForResult(intent, 99)
            toggleFabMode(fab_add)
        }
        // The scanner is started with request code 101; onActivityResult reads the scanned number
        // from AppPreference.
        scanner.setOnClickListener {
            val intent = Intent(baseContext, ScanActivity::class.java)
            startActivityForResult(intent, 101)
            toggleFabMode(fab_add)
        }

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        txt = findViewById(R.id.txt)
        txt.text = intent.getStringExtra("titlebar").toString()
        setSupportActionBar(toolbar)
        // The category, brand and SKU filters are read here, before the first dataProduk call at
        // the end of onCreate uses them.
        category = intent.getStringExtra("category").toString()
        brand = intent.getStringExtra("brand").toString()
        productsku = intent.getStringExtra("product_sku").toString()
        // Hides the save_favorite button and reveals the label box and line; close_label reverses
        // both.
        save_favorite.setOnClickListener {
            ViewAnimation.initShowOut(save_favorite)
            ViewAnimation.showIn(boxlabel)
            ViewAnimation.showIn(linelabel)
        }
        close_label.setOnClickListener {
            ViewAnimation.showIn(save_favorite)
            ViewAnimation.initShowOut(boxlabel)
            ViewAnimation.initShowOut(linelabel)
        }
        // Sends the category, the typed number, the label text and the current brand through
        // postDataFavorite.
        save.setOnClickListener {
            postDataFavorite(baseContext, category, nomortujuan.text.toString(), keterangan.text.toString(), brand)
        }
        label_input =findViewById(R.id.label_input)
        label_input.text = intent.getStringExtra("label_input").toString()
        backButton =findViewById(R.id.backButton)
        backButton.setOnClickListener {
            finish()
        }
        // INIT TAB LAYOUT
        tabLayout = findViewById(R.id.tab)
        // The hint tooltip is anchored under the tab strip, shown on every onCreate and dismissed
        // by any touch.
        SimpleTooltip.Builder(this)
            .anchorView(tabLayout)
            .text("Geser untuk pilih produk lain")
            .gravity(Gravity.BOTTOM)
            .animated(true)
            .textColor(Color.WHITE)
            .dismissOnOutsideTouch(true)
            .dismissOnInsideTouch(true)
            .transparentOverlay(true)
            .build()
            .show()
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE)
        tabLayout.removeAllTabs()
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Stops any scroll the list is running before its contents are replaced.
                if (scroller == true) {
                    listView.stopScroll()
                    listView.smoothScrollBy(0, 0)
                }
                // Rebuilds the deduplicated brand list in the same order prosesDataArray used to
                // add the tabs, so tab.position indexes the brand shown on that tab.
                val listUniqueSetProduk = HashSet<String>()
                val listTempProduk: MutableList<BrandListHargaProdukDigiFlashPasca> =
                    ArrayList<BrandListHargaProdukDigiFlashPasca>()
                for (s in listBrandProduk) {
                    if (listUniqueSetProduk.add(s.brand)) {
                        listTempProduk.add(s)
                    }
                }
                // Remembers the chosen brand and refilters with act "top_click", which does not
                // rebuild the tabs.
                brand = listTempProduk[tab.position].brand
                dataProduk("top_click", brand, "")
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                if (scroller == true) {
                    listView.stopScroll()
                    listView.smoothScrollBy(0, 0)
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
                if (scroller == true) {
                    listView.stopScroll()
                    listView.smoothScrollBy(0, 0)
                }
            }
        })
        // Clears the stored search text and reloads the stored brand with no search filter.
        findViewById<MyTextView_Roboto_Regular>(R.id.tampilkansemua).setOnClickListener {
            SharedPreferencesUtility(baseContext)
                .save("search_query", "")
            // The stored "brand" comes from prosesDataArray, which saves it on every run.
            dataProduk("top_click", SharedPreferencesUtility(baseContext).getValueString("brand")!!, "")
        }
        findViewById<ImageView>(R.id.cari).setOnClickListener {
            searchView.showSearch()
        }
        searchView =findViewById(R.id.search_view)
        searchView.setCursorDrawable(R.drawable.custom_cursor)
        // Each submit or keystroke saves the query and refilters the current brand, so
        // onBackPressed can later reapply the last query.
        searchView.setOnQueryTextListener(object : MaterialSearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                SharedPreferencesUtility(baseContext)
                    .save("search_query", query)
                dataProduk("top_click", SharedPreferencesUtility(baseContext).getValueString("brand")!!, query)
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                if (newText.isNotEmpty()) {
                    SharedPreferencesUtility(baseContext)
                        .save("search_query", newText)
                    dataProduk("top_click", SharedPreferencesUtility(baseContext).getValueString("brand")!!, newText)
                } else {
                    dataProduk("top_click", SharedPreferencesUtility(baseContext).getValueString("brand")!!, "")
                }
                return false
            }
        })
        searchView.setOnSearchViewListener(object : MaterialSearchView.SearchViewListener {
            // While searching, the order form card is hidden and the full list of the current
            // brand is shown.
            override fun onSearchViewShown() {
                findViewById<CardView>(R.id.box_form).visibility = View.GONE
                SharedPreferencesUtility(baseContext)
                    .save("search_query", "")
                dataProduk("top_click", SharedPreferencesUtility(baseContext).getValueString("brand")!!, "")
            }

            override fun onSearchViewClosed() {
                // Closing the search restores the form card and drops the search filter.
                findViewById<CardView>(R.id.box_form).visibility = View.VISIBLE
                SharedPreferencesUtility(baseContext)
                    .save("search_query", "")
                dataProduk("top_click", SharedPreferencesUtility(baseContext).getValueString("brand")!!, "")
            }
        })
        tabLayout.removeAllTabs()
        // Initial load: act "top" creates the tabs and selects the one matching the brand passed
        // in the intent.
        dataProduk("top", brand, "")
    }

    // fungsi loading

    protected fun initpDialog() {
        pDialog = ProgressDialog(this, R.style.ProgressDialogStyle)
        pDialog.setMessage(getString(R.string.msg_loading))
        pDialog.setCancelable(false)
    }

    /**
     * The isShowing check keeps repeated calls from showing the dialog twice.
     */
    protected fun showpDialog() {
        if (!pDialog.isShowing) pDialog.show()
    }

    protected fun hidepDialog() {
        if (pDialog.isShowing) pDialog.dismiss()
    }

    /**
     * The animation's return value becomes the new state: when open, it shows the three menu rows
     * and the backdrop; when closed, it hides them.
     */
    private fun toggleFabMode(v: View) {
        rotate = ViewAnimation.rotateFab(v, !rotate)
        if (rotate) {
            ViewAnimation.showIn(lyt_contact)
            ViewAnimation.showIn(lyt_favorite)
            ViewAnimation.showIn(lyt_scanner)
            back_drop.visibility = View.VISIBLE
        } else {
            ViewAnimation.showOut(lyt_contact)
            ViewAnimation.showOut(lyt_favorite)
            ViewAnimation.showOut(lyt_scanner)
            back_drop.visibility = View.GONE
        }
    }

    /**
     * Chooses a data source in a fixed order: the in-memory array if it has rows, else the cache
     * when offline, else a POST whose result is cached. For example, after one successful fetch,
     * typing a search never hits the network again.
     */
    fun dataProduk(act: String, brandy: String, search: String) {
        if (masterJsonArray != null && masterJsonArray!!.length() > 0) {
            prosesDataArray(act, brandy, search, masterJsonArray!!)
            return
        }

        if (!CheckConnectivity(baseContext).isConnected) {
            loadOfflineData(act, brandy, search)
            return
        }

        showpDialog()
        val url = Constants.METHOD_GET_DATA_HARGA_PRODUK_PREPAID_DIGIFLAZZ
        val dataset = JSONObject()
        // The request body asks for postpaid data of this category, authenticated with the stored
        // access token.
        dataset.put("cmd", "pasca")
        dataset.put("accesstoken", SharedPreferencesUtility(baseContext).getValueString("accesstoken"))
        dataset.put("category", category)
        val JsonoReq = JsonObjectRequest(Request.Method.POST, url, dataset,
            { response ->
                hidepDialog()
                try {
                    // The raw "data" string is both parsed into memory and saved under
                    // "price_json_pasca", so a later offline start has something to read.
                    val dasar = response.getString("data")
                    masterJsonArray = JSONArray(dasar)
                    SharedPreferencesUtility(baseContext).save("price_json_pasca", dasar)
                    prosesDataArray(act, brandy, search, masterJsonArray!!)
                } catch (e: JSONException) {
                    e.printStackTrace()
                    loadOfflineData(act, brandy, search)
                }
            }
        ) { _ ->
            hidepDialog()
            loadOfflineData(act, brandy, search)
        }
        // Allows a 30-second timeout with one retry and a backoff multiplier of 1.0, so the retry
        // waits the same 30 seconds.
        JsonoReq.retryPolicy = DefaultRetryPolicy(30000, 1, 1.0f)
        addToRequestQueue(JsonoReq)
    }

    /**
     * If nothing is cached, or the cache is empty, nothing changes: the list and tabs keep their
     * previous contents. Parse errors are printed and dropped.
     */
    fun loadOfflineData(act: String, brandy: String, search: String) {
        try {
            val cachedData = SharedPreferencesUtility(baseContext).getValueString("price_json_pasca")
            if (cachedData != null && cachedData.isNotEmpty()) {
                prosesDataArray(act, brandy, search, JSONArray(cachedData))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Filters one price array into the product and brand lists and refreshes the view. An empty
     * array leaves both lists and the screen untouched.
     */
    fun prosesDataArray(act: String, brandy: String, search: String, jsonArray: JSONArray) {
        try {
            // The brand is stored before any check, so the search and back handlers reuse it even
            // when the array turns out to be empty.
            SharedPreferencesUtility(baseContext).save("brand", brandy)
            if (jsonArray.length() > 0) {
                ListHargaProdukDigiFlashPasca.clear()
                listBrandProduk.clear()
                val sizepriceList = jsonArray.length()
                for (i in 0 until sizepriceList) {
                    val obj = jsonArray.getJSONObject(i)
                    val buyer_sku_code = obj.getString("buyer_sku_code")
                    val brandpost = obj.getString("brand")
                    val category = obj.getString("category")
                    val product_name = obj.getString("product_name")
                    // Every row of the category adds its brand, whatever its status, so a tab can
                    // exist for a brand with no active product.
                    if (category == this.category) {
                        listBrandProduk.add(BrandListHargaProdukDigiFlashPasca(brandpost))
                    }

                    // A product row needs the selected brand, the screen's category and both
                    // status flags true.
                    if (brandpost == brandy && category == this.category) {
                        val buyer_product_status = obj.getBoolean("buyer_product_status")
                        val seller_product_status = obj.getBoolean("seller_product_status")

                        if (buyer_product_status && seller_product_status) {
                            // Matches when the lowercased name with its dots removed contains the
                            // lowercased query. For example, "PLN. Pascabayar" becomes "pln
                            // pascabayar", which contains "pln pasca"; an empty query matches
                            // every name.
                            if (product_name.lowercase(Locale.ROOT).replace(".", "")
                                    .contains(search.lowercase(Locale.ROOT))
                            ) {
                                val seller_name = obj.getString("seller_name")
                                // admin, commission and laba come in as strings and are converted
                                // to Double.
                                val admin = obj.getString("admin").toDouble()
                                val commission = obj.getString("commission").toDouble()
                                val desc = obj.getString("desc")
                                val laba = obj.getString("laba").toDouble()
                                val produkDigi = ListHargaProdukDigiFlashPasca(
                                    product_name, category, brandpost, seller_name, admin, commission,
                                    buyer_sku_code, buyer_product_status, seller_product_status, desc, laba
                                )
                                // With no SKU filter every match is kept; otherwise only the row
                                // with that exact buyer_sku_code is kept.
                                if (productsku.isEmpty()) {
                                    ListHargaProdukDigiFlashPasca.add(produkDigi)
                                } else {
                                    if (buyer_sku_code == productsku) {
                                        ListHargaProdukDigiFlashPasca.add(produkDigi)
                                    }
                                }
                            }
                        }
                    }
                }

                // Keeps the first entry of each brand in array order; the tab listener relies on
                // this same order.
                val listUniqueSetProduk = HashSet<String>()
                val listTempProduk: MutableList<BrandListHargaProdukDigiFlashPasca> = ArrayList()
                for (s in listBrandProduk) {
                    if (listUniqueSetProduk.add(s.brand)) {
                        listTempProduk.add(s)
                    }
                }
                // Only the initial "top" call rebuilds the tabs, selecting the tab whose text
                // equals the requested brand; "top_click" and "sub_click" leave them as they are.
                if (act == "top") {
                    tabLayout.removeAllTabs()
                    for (i in 0 until listTempProduk.size) {
                        tabLayout.addTab(tabLayout.newTab().setText(listTempProduk[i].brand))
                        if (listTempProduk[i].brand == brandy) {
                            tabLayout.getTabAt(i)?.select()
                        }
                    }
                }
                sizebrand = listTempProduk.size
                initview()
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Each call sets a fresh layout manager and adapter and adds one more scroll listener to the
     * same RecyclerView.
     */
    private fun initview() {
        listView = findViewById(R.id.listView)
        val mLayoutManager =
            StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL)
        listView.layoutManager = mLayoutManager
        val adapter =
            CustomAdapter(
                this,
                ListHargaProdukDigiFlashPasca.sortedWith(compareByDescending<ListHargaProdukDigiFlashPasca> { it.product_name }).reversed()
            )
        listView.adapter = adapter
        listView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Any vertical movement, up or down, marks the list as having scrolled.
                if (dy > 0 || dy < 0) {
                    scroller = true
                }
            }
        })
        listView.visibility = View.VISIBLE
    }

    /**
     * Asks for a whole-number amount before the bill check, for products whose amount is chosen by
     * the user.
     */
    private fun showInputAmountDialog(
        buyer_sku_code: String,
        product_name: String,
        brand: String,
        fee: Double,
        laba: Double
    ) {
        val builder = android.app.AlertDialog.Builder(this)
        builder.setTitle("Masukkan Nominal Top Up")

        val input = android.widget.EditText(this)
        input.inputType = android.text.InputType.TYPE_CLASS_NUMBER
        input.hint = "Contoh: 20000"
        builder.setView(input)

        builder.setPositiveButton("Cek Tagihan") { _, _ ->
            val nominal = input.text.toString()
            if (nominal.isNotEmpty()) {
                // Text that does not fit an Int, such as "3000000000", gives null and gets the
                // same warning as an empty field.
                val amount = nominal.toIntOrNull()
                if (amount != null) {
                    cekTagihan(buyer_sku_code, product_name, brand, fee, laba, amount)
                } else {
                    VoiceAssistant.speak(baseContext, "Nominal wajib diisi!")
                    Toasty.warning(baseContext, "Nominal wajib diisi!").show()
                }
            } else {
                VoiceAssistant.speak(baseContext, "Nominal wajib diisi!")
                Toasty.warning(baseContext, "Nominal wajib diisi!").show()
            }
        }
        builder.setNegativeButton("Batal") { dialog, _ -> dialog.cancel() }
        builder.show()
    }

    /**
     * Validates the destination number and posts a bill inquiry; a valid response opens the
     * confirmation sheet. amount defaults to 0 for products that need no amount.
     */
    fun cekTagihan(
        buyer_sku_code: String,
        product_name: String,
        brand: String,
        fee: Double,
        laba: Double,
        amount: Int = 0
    ) {
        // A second tap while a check is running is ignored without any message.
        if (isProcessing) return
        
        if (nomortujuan.text.toString().isEmpty()) {
            VoiceAssistant.speak(baseContext, "Masukan ID Pelanggan atau nomor tujuan!")
            Toasty.warning(baseContext, "Masukan ID Pelanggan atau nomor tujuan!", Toast.LENGTH_SHORT, true).show()
            return
        }

        isProcessing = true
        showpDialog()
        val url = Constants.METHOD_GET_CEK_DATA_TAGIHAN_PASCA
        // Connectivity is checked after the flag and dialog are set, so the offline path has to
        // undo both before returning.
        if (!CheckConnectivity(baseContext).isConnected) {
            isProcessing = false
            hidepDialog()
            VoiceAssistant.speak(baseContext, "Koneksi internet bermasalah!")
            Toasty.warning(baseContext, "Koneksi internet bermasalah!", Toast.LENGTH_SHORT).show()
            return
        }
        
        val dataset = JSONObject()
        dataset.put("username", SharedPreferencesUtility(baseContext).getValueString("username"))
        dataset.put("accesstoken", SharedPreferencesUtility(baseContext).getValueString("accesstoken"))
        dataset.put("password", SharedPreferencesUtility(baseContext).getValueString("password"))
        dataset.put("buyer_sku_code", buyer_sku_code)
        dataset.put("product_name", product_name)
        dataset.put("brand", brand)
        dataset.put("customer_no", nomortujuan.text.toString())
        // The amount is sent only when positive, so the plain item-click path, which passes 0,
        // leaves it out.
        if (amount > 0) {
            dataset.put("amount", amount)
        }
        val JsonoReq = JsonObjectRequest(Request.Method.POST, url, dataset,
            { response ->
                isProcessing = false
                hidepDialog()
                try {
                    // A server-flagged error shows its error_description, or a generic text when
                    // that field is missing.
                    if (response.has("error") && response.getBoolean("error")) {
                        val errDesc = response.optString("error_description", "Terjadi kendala pada server.")
                        Toasty.warning(baseContext, errDesc, Toast.LENGTH_LONG, true).show()
                        return@JsonObjectRequest
                    }

                    if (!response.has("data")) {
                        VoiceAssistant.speak(baseContext, "Format respon dari server tidak dikenali.")
                        Toasty.warning(baseContext, "Format respon dari server tidak dikenali.").show()
                        return@JsonObjectRequest
                    }

                    // customer_name must exist and be non-empty. admin, price, selling_price and
                    // price_plus_markup are required, and a missing one lands in the JSONException
                    // branch. discount and fee default to 0.
                    val data2 = response.getJSONObject("data")
                    if (data2.has("customer_name")) {
                        val nama_pelanggan = data2.getString("customer_name")
                        if (nama_pelanggan.isNotEmpty()) {
                            val nama_pelanggan_filled = data2.getString("customer_name")
                            val rincianAdmin = data2.getDouble("admin")
                            val rincianTagihanTanpaAdmin = data2.getDouble("price")
                            val rincianTagihanTagihanDenganAdmin = data2.getDouble("selling_price")
                            val rincianTagihanTagihanDenganAdminPlusSurabayaPelangi = data2.getDouble("price_plus_markup")
                            val rincianDiscount = data2.optDouble("discount", 0.0)
                            val rincianFee = data2.optDouble("fee", 0.0)
                            val nomortujuanValue = nomortujuan.text.toString()
                            
                            // desc is passed as an empty string, so the sheet hides its
                            // description row.
                            showConfirmDialog(buyer_sku_code, product_name, brand, "", nama_pelanggan_filled, rincianAdmin, rincianTagihanTanpaAdmin, rincianTagihanTagihanDenganAdmin , rincianTagihanTagihanDenganAdminPlusSurabayaPelangi, rincianFee, laba, rincianDiscount, nomortujuanValue)
                            return@JsonObjectRequest
                        }
                        
                    }

                    // Reached when the data object has no customer_name or an empty one.
                    VoiceAssistant.speak(baseContext, "Maaf, ID pelanggan tidak terdaftar!")
                    Toasty.warning(baseContext, "Maaf, ID pelanggan tidak terdaftar!").show()
                } catch (e: JSONException) {
                    e.printStackTrace()
                    VoiceAssistant.speak(baseContext, "Terjadi kesalahan membaca data server.")
                    Toasty.error(baseContext, "Terjadi kesalahan membaca data server.").show()
                }
            }
        ) { _ ->
            isProcessing = false
            hidepDialog()
            VoiceAssistant.speak(baseContext, "Koneksi jaringan terputus. Silakan coba lagi!")
            Toasty.error(baseContext, "Koneksi jaringan terputus. Silakan coba lagi!").show()
        }
        // Same 30-second timeout and single retry as the price request.
        JsonoReq.retryPolicy = DefaultRetryPolicy(30000, 1, 1.0f)
        addToRequestQueue(JsonoReq)
    }

    /**
     * Builds and shows the confirmation sheet. An empty number only shows a warning.
     */
    private fun showConfirmDialog(
        buyer_sku_code: String,
        product_name: String,
        brand: String,
        desc: String,
        name: String,
        admin: Double,
        rincianTagihanTanpaAdmin: Double,
        rincianTagihanDenganAdmin: Double,
        rincianTagihanDenganAdminPlusSurabayaPelangi: Double,
        fee: Double,
        laba: Double,
        discount: Double,
        nomortujuan: String,
    ){
        // "#,###" groups thousands using the default locale's separator and rounds to whole units.
        // For example, 55000 prints as "55,000" in an English locale.
        val decimalFormat = DecimalFormat("#,###")
        if (nomortujuan.isEmpty()) {
            VoiceAssistant.speak(baseContext, "Masukan ID Pelanggan atau nomor kontrak tagihan Anda!")
            Toasty.warning(baseContext, "Masukan ID Pelanggan atau nomor kontrak tagihan Anda!", Toast.LENGTH_SHORT, true).show()
        }else{
            val view = layoutInflater.inflate(R.layout.sheet_confirm_order_pasca, null)

            // Baca setting konfigurasi biaya cashback aplikasi
            val cashbackPref = SharedPreferencesUtility(this)
            // A missing or non-numeric setting counts as 0, so neither a service fee nor a
            // cashback is applied.
            val biayaLayananStr = cashbackPref.getValueString("biaya_layanan") ?: "0"
            val cashbackBiayaLayananPctStr = cashbackPref.getValueString("cashback_biaya_layanan") ?: "0"
            
            val biayaLayananVal = biayaLayananStr.toDoubleOrNull() ?: 0.0
            val cashbackBiayaLayananPct = cashbackBiayaLayananPctStr.toDoubleOrNull() ?: 0.0
            
            // For example, with a marked-up bill of 52,500, a service fee of 2,500 and a 20
            // percent cashback setting, the total is 55,000 and the cashback is 500.
            val sellingPriceTotal = rincianTagihanDenganAdminPlusSurabayaPelangi + biayaLayananVal
            val cashbackAmount = biayaLayananVal * (cashbackBiayaLayananPct / 100.0)

            // An empty description hides the row instead of showing blank text.
            if (desc.isEmpty()) {
                val descViewMake: MyTextView_Roboto_Regular = view.findViewById(R.id.desc)
                descViewMake.visibility = View.GONE
            } else {
                val descView: MyTextView_Roboto_Regular = view.findViewById(R.id.desc)
                descView.text = desc
            }

            view.findViewById<TextView>(R.id.namaproduk).text = product_name
            view.findViewById<TextView>(R.id.nopelanggan).text = nomortujuan

            // Show customer name, admin fee and bill total rows
            view.findViewById<RelativeLayout>(R.id.box_nama_pelanggan).visibility = View.VISIBLE
            view.findViewById<RelativeLayout>(R.id.box_admin).visibility = View.VISIBLE
            view.findViewById<RelativeLayout>(R.id.box_total_tagihan).visibility = View.VISIBLE

            view.findViewById<TextView>(R.id.nama_pelanggan).text = name
            view.findViewById<TextView>(R.id.admin).text = "Rp" + decimalFormat.format(admin)
            view.findViewById<TextView>(R.id.total_tagihan).text = "Rp" + decimalFormat.format(rincianTagihanDenganAdmin)

            // Sinkronisasi detail pembayaran dan biaya layanan
            val tvHargaProduk = view.findViewById<View>(R.id.tv_harga_produk) as? android.widget.TextView
            val tvBiayaLayanan = view.findViewById<View>(R.id.tv_biaya_layanan) as? android.widget.TextView

            if (tvHargaProduk != null && tvBiayaLayanan != null) {
                tvHargaProduk.text = "Rp" + decimalFormat.format(rincianTagihanDenganAdminPlusSurabayaPelangi)
                tvBiayaLayanan.text = "Rp" + decimalFormat.format(biayaLayananVal)
            } else {
                // Without separate price rows, show the service fee in the fee row
                val fallbackBoxFee = view.findViewById<View>(R.id.box_fee_tagihan) as? android.widget.LinearLayout
                val fallbackFeeTagihan = view.findViewById<View>(R.id.fee_tagihan) as? android.widget.TextView
                if (fallbackBoxFee != null && fallbackFeeTagihan != null) {
                    fallbackBoxFee.visibility = View.VISIBLE
                    fallbackFeeTagihan.text = "+ Rp" + decimalFormat.format(biayaLayananVal)
                }
            }

            // The headline price is the marked-up bill plus the service fee.
            view.findViewById<android.widget.TextView>(R.id.price).text = "Rp" + decimalFormat.format(sellingPriceTotal)

            // Informasi cashback
            val boxCashback = view.findViewById<View>(R.id.box_cashback) as? androidx.cardview.widget.CardView
            val tvInfoCashback = view.findViewById<View>(R.id.tv_info_cashback) as? android.widget.TextView
            // The cashback card appears only for a positive amount and is hidden otherwise.
            if (boxCashback != null && tvInfoCashback != null) {
                if (cashbackAmount > 0.0) {
                    boxCashback.visibility = View.VISIBLE
                    tvInfoCashback.text = "Yay! Kamu akan mendapat Cashback Rp" + decimalFormat.format(cashbackAmount) + " setelah transaksi sukses."
                } else {
                    boxCashback.visibility = View.GONE
                }
            }

            val poto = view.findViewById<ImageView>(R.id.logoOperator)
            // The logo file name is the brand lowercased, with spaces turned into underscores and
            // colons and slashes removed. For example, "PLN Pascabayar" becomes
            // "pln_pascabayar.png".
            Tools.displayImageOriginal(baseContext, poto, Constants.LINK_LOGO_OPERATOR+brand.lowercase(Locale.ROOT).replace(" ", "_").replace(":", "").replace("/", "")+".png")
            view.findViewById<View>(R.id.bt_close).setOnClickListener { mBottomSheetDialog!!.dismiss() }
            view.findViewById<View>(R.id.confirm).setOnClickListener {
                mBottomSheetDialog!!.dismiss()
                // The confirm button closes the sheet and forwards sellingPriceTotal, which
                // includes the service fee, as the final price.
                showDialogFullscreen(buyer_sku_code, product_name, brand, desc, name, admin, rincianTagihanTanpaAdmin, rincianTagihanDenganAdmin , sellingPriceTotal, fee, laba, nomortujuan)
            }
            // A new sheet is made on each call; the dismiss listener clears the field so it always
            // refers to the sheet now showing.
            mBottomSheetDialog = BottomSheetDialog(this, R.style.SheetDialog)
            mBottomSheetDialog!!.setContentView(view)
            mBottomSheetDialog!!.show()
            mBottomSheetDialog!!.window?.setBackgroundDrawable(ColorDrawable(0))
            mBottomSheetDialog!!.setOnDismissListener { mBottomSheetDialog = null }
        }
    }

    /**
     * Hands the order to CheckOutPasca: "selling_price" carries the bill with admin fee, and
     * "price" carries the final total including the service fee.
     */
    fun showDialogFullscreen(buyer_sku_code: String, product_name: String, brand: String, desc: String, name: String, admin: Double, rincianTagihanTanpaAdmin: Double, rincianTagihanDenganAdmin: Double , totalBayarAkhir: Double, fee: Double, laba: Double, nomortujuan: String) {
        val intent = Intent(baseContext, CheckOutPasca::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("kodeproduk", buyer_sku_code)
            .putExtra("namaproduk", product_name)
            .putExtra("name", name)
            .putExtra("admin", admin)
            .putExtra("selling_price", rincianTagihanDenganAdmin)
            .putExtra("fee", fee)
            .putExtra("laba", laba)
            .putExtra("price", totalBayarAkhir)
            .putExtra("brand", brand)
            .putExtra("desc", desc)
            .putExtra("nomortujuan", nomortujuan)
        startActivity(intent)
    }

    /**
     * Limits the picker to phone-number rows; the result returns with request code PICK_CONTACT.
     */
    private fun getContact() {
        val intent = Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
        intent.type = "vnd.android.cursor.dir/phone_v2"
        startActivityForResult(intent, PICK_CONTACT)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // When permission request 11 is granted, the contact pick is retried.
            11 ->
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getContact()
                }
        }
    }

    /**
     * Request 9999 carries voice results; every other result is dispatched on resultCode, not
     * requestCode.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, paramIntent: Intent?) {
        // VOICE INPUT RESULT
        if (requestCode == 9999 && resultCode == RESULT_OK
        ) {

            //  Get text array from voice intent
            val results =
                paramIntent!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            if (results != null && results.size > 0) {
                // Only a non-empty first recognition result is submitted to the search view as a
                // query.
                if (!TextUtils.isEmpty(results[0])) {
                    searchView.setQuery(results[0], true)
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, paramIntent)
            when (resultCode) {
                RESULT_OK -> {
                    paramIntent!!.data
                    val uriContact = paramIntent.data
                    // Reads the NUMBER column of the first row of the picked contact URI.
                    val phone = contentResolver.query(
                        uriContact!!,
                        arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER),
                        null,
                        null,
                        null
                    )
                    val cursor = contentResolver.query(uriContact, null, null, null, null)
                    phone!!.moveToFirst()
                    cursor!!.moveToFirst()

                    var phoneNumber =
                        phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                    phone.close()
                    cursor.close()
                    // Removes plus signs, spaces and dashes, then turns a leading 62 into 0 and
                    // prefixes a leading 8 with 0. For example, "+62 812-3456" becomes "628123456"
                    // and then "08123456".
                    phoneNumber = phoneNumber.replace("+", "")
                        .replace(" ", "")
                        .replace("-", "")


                    if (phoneNumber.substring(0, 2) == "62") {

                        phoneNumber = "0" + phoneNumber.substring(2)
                    }
                    if (phoneNumber.substring(0, 1) == "8") {

                        phoneNumber = "0$phoneNumber"
                    }

                    // The field is cleared first so the picked number replaces any earlier text.
                    nomortujuan.setText("")
                    if (!TextUtils.isEmpty(phoneNumber)) {
                        nomortujuan.append(phoneNumber)
                    }
                }
                99 -> {
                    // A result code of 99 fills the number from the "NOMOR" extra.
                    val result = paramIntent!!.getStringExtra("NOMOR")
                    nomortujuan.setText(result)
                }

                101 -> {
                    // A result code of 101 takes the last entry of the stored "result_list" array
                    // as the number.
                    val contactArray =
                        AppPreference.getInstance(baseContext)!!.getStringArray("result_list")
                    val lastNumber = contactArray[contactArray.size - 1]
                    nomortujuan.setText(lastNumber)
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.top_menu_pasca, menu)
        val item = menu.findItem(R.id.action_search)
        // Binds the search view to the toolbar search item; searchView is already assigned in
        // onCreate.
        searchView.setMenuItem(item)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The history item opens the postpaid transaction history; every item still falls through
        // to the default handling.
        if (id == R.id.history) {
            val i = Intent(baseContext, HistoriTransaksiPasca::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("titlebar", "History transaksi postpaid")
            startActivity(i)

        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // With the search open, back reapplies the stored brand and query with act "sub_click",
        // which keeps the tabs, and then closes the search instead of leaving the screen.
        if (searchView.isSearchOpen) {
            dataProduk("sub_click", SharedPreferencesUtility(baseContext).getValueString("brand")!!, SharedPreferencesUtility(baseContext).getValueString("search_query")!!)
            searchView.closeSearch()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Tags the request and queues it on the lazily created queue.
     */
    fun <T> addToRequestQueue(req: Request<T>) {
        req.tag = TAG
        requestQueue?.add(req)
    }

    /**
     * Creates the queue from the application context on first access and returns the same queue
     * afterwards.
     */
    val requestQueue: RequestQueue?
        get() {
            if (mRequestQueue == null) {
                mRequestQueue = Volley.newRequestQueue(applicationContext)
            }
            return mRequestQueue
        }

    override fun onResume() {
        super.onResume()
    }
    /**
     * Shows a fixed list handed in at construction; initview builds a new adapter for every
     * refilter.
     */
    class CustomAdapter(var context: Context, val ListHargaProdukDigiFlashPasca: List<ListHargaProdukDigiFlashPasca>) : RecyclerView.Adapter<CustomAdapter.MyViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.item_produk_pasca_list, parent, false)
            return MyViewHolder(
                view
            )
        }
        override fun getItemCount(): Int {
            return ListHargaProdukDigiFlashPasca.size
        }
        override fun onBindViewHolder(
            holder: MyViewHolder,
            position: Int
        ) {
            holder.Tampilkan(ListHargaProdukDigiFlashPasca[position])
        }
        inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * Fills one row: brand and name go through Html.fromHtml, and the admin fee is shown
             * as whole rupiah with grouped thousands.
             */
            fun Tampilkan(produk: ListHargaProdukDigiFlashPasca) {
                itemView.findViewById<MyTextView_Roboto_Regular>(R.id.brand).text = Html.fromHtml(produk.brand)
                itemView.findViewById<MyTextView_Roboto_Regular_bold>(R.id.product_name).text = Html.fromHtml(produk.product_name)
                val decimalFormat =
                    DecimalFormat("#,###")
                itemView.findViewById<MyTextView_Roboto_Regular>(R.id.desc).text = Html.fromHtml("Admin: Rp"+decimalFormat.format(produk.admin))
                val poto =
                    itemView.findViewById<ImageView>(R.id.logoOperator)
                Tools.displayImageOriginal(
                    itemView.context,
                    poto,
                    Constants.LINK_LOGO_OPERATOR + produk.brand.lowercase(Locale.ROOT).replace(" ", "_").replace(
                        ":",
                        ""
                    ).replace("/", "") + ".png"
                )
                // The click only acts when the row's context is this activity. E-MONEY brands or
                // categories, and names containing "Bebas Nominal", go through the amount dialog;
                // all others go straight to the bill check with the default amount of 0.
                itemView.setOnClickListener {
                    if (itemView.context is FormOrderProdukPpobPasca) {
                        if (produk.brand.equals("E-MONEY", ignoreCase = true) || produk.category.equals("E-MONEY", ignoreCase = true) || produk.product_name.contains("Bebas Nominal", ignoreCase = true)) {
                            (itemView.context as FormOrderProdukPpobPasca).showInputAmountDialog(
                                produk.buyer_sku_code,
                                produk.product_name,
                                produk.brand,
                                produk.commission,
                                produk.laba
                            )
                        } else {
                            (itemView.context as FormOrderProdukPpobPasca).cekTagihan(
                                produk.buyer_sku_code,
                                produk.product_name,
                                produk.brand,
                                produk.commission,
                                produk.laba
                            )
                        }
                    }
                }
            }
        }
    }
}
