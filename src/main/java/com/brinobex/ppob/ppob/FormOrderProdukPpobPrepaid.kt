/*
 * Shows the prepaid product price list for the category passed in the launching Intent, collects
 * the destination number and hands a chosen product on to checkout. Loading starts in onCreate
 * with dataProduk("top"). dataProduk reuses the price array already held in masterJsonArray.
 * Otherwise it reads the cached copy when offline, or posts to the server and caches the reply.
 * prosesDataArray then filters that array into the row, brand and type lists, builds the brand and
 * sub tabs according to the act string, and finally calls initview to bind CustomAdapter and
 * refresh the promo strip. The fields brand and type and the preference keys "brand", "type" and
 * "search_query" carry the current selection between the tab, search and back handlers. A tapped
 * row goes through the PLN or "lainnya" inquiry when needed, then through showConfirmDialog, then
 * to CheckOutPrepaid.
 */
package com.brinobex.ppob.ppob

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.speech.RecognizerIntent
import android.text.Editable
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
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.RetryPolicy
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.brinobex.ppob.R
import com.brinobex.ppob.ScanActivity
import com.brinobex.ppob.SharedPreferencesUtility
import com.brinobex.ppob.adapter.AdapterProdukPromo
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.app.postDataFavorite
import com.brinobex.ppob.customfonts.MyTextView_Roboto_Medium
import com.brinobex.ppob.customfonts.MyTextView_Roboto_Regular
import com.brinobex.ppob.customfonts.MyTextView_Roboto_Regular_bold
import com.brinobex.ppob.data.preference.AppPreference
import com.brinobex.ppob.model.BrandListHargaProdukDigiFlashPrepaid
import com.brinobex.ppob.model.DelayedTextWatcher
import com.brinobex.ppob.model.ImagePromo
import com.brinobex.ppob.model.ListHargaProdukDigiFlashPrepaid
import com.brinobex.ppob.model.TypeListHargaProdukDigiFlashPrepaid
import com.brinobex.ppob.util.CheckConnectivity
import com.brinobex.ppob.util.Tools
import com.brinobex.ppob.util.ViewAnimation
import com.brinobex.ppob.util.VoiceAssistant
import com.miguelcatalan.materialsearchview.MaterialSearchView

import es.dmoral.toasty.Toasty

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip

import java.text.DecimalFormat
import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads the extras category, type, brand, product_sku, hint_input, label_input and titlebar in
 * onCreate. A number can reach nomortujuan by typing, from the contact picker, from
 * ListDataFavorite or from ScanActivity; all of them are read back in onActivityResult.
 */
class FormOrderProdukPpobPrepaid : AppCompatActivity() {
    /**
     * Request code used by getContact. onActivityResult does not test it: any request other than
     * 9999 that returns RESULT_OK is read as a contact pick.
     */
    val PICK_CONTACT = 1
    /**
     * Full price array from the last successful server reply. Once it holds at least one element,
     * dataProduk serves every later tab, search and back call from it without touching the network
     * for the rest of this activity's life. getProdukPromo also reads it first.
     */
    var masterJsonArray: JSONArray? = null
    lateinit var label_input: MyTextView_Roboto_Regular
    lateinit var backButton: ImageView
    /**
     * Number of distinct brands found by the last prosesDataArray pass that had data; sizetype
     * below is the matching count of distinct types.
     */
    var sizebrand: Int? = 0
    var sizetype: Int? = 0
    lateinit var nomortujuan: EditText
    lateinit var keterangan: EditText
    lateinit var txt: TextView
    lateinit var tabLayout: TabLayout
    lateinit var tabLayoutSub: TabLayout
    lateinit var listView: RecyclerView
    lateinit var searchView: MaterialSearchView
    /**
     * Rows that match the current brand, type, search text and product_sku. prosesDataArray clears
     * and refills it. initview hands the adapter a sorted copy, so clearing this list in the
     * search handlers does not change what is on screen until the next pass reaches initview.
     */
    val ListHargaProdukDigiFlashPrepaid: MutableList<ListHargaProdukDigiFlashPrepaid> = ArrayList()
    /**
     * Set as the tag of every request queued through addToRequestQueue.
     */
    val TAG = ""
    private lateinit var pDialog: ProgressDialog
    private var mRequestQueue: RequestQueue? = null
    /**
     * One entry per row of the current category, duplicates included. Tabs are built from
     * listBrandProduk.distinctBy { it.brand }, and onTabSelected maps a tab position back through
     * the same distinctBy call. The two only line up while the list is rebuilt from the same array
     * in the same order.
     */
    private val listBrandProduk: MutableList<BrandListHargaProdukDigiFlashPrepaid> = ArrayList()
    /**
     * Same pattern as listBrandProduk, but only rows whose brand equals the brand being processed
     * are added. Every entry therefore carries that brand, and sub-tab positions match indexes in
     * listSubTypeProduk.distinctBy { it.type }.
     */
    private val listSubTypeProduk: MutableList<TypeListHargaProdukDigiFlashPrepaid> = ArrayList()
    /**
     * Becomes true on the first non-zero scroll of listView and is never set back to false. The
     * tab listeners touch listView only when it is true, which also guarantees that initview has
     * already assigned the lateinit listView.
     */
    private var scroller = false
    /**
     * Category from the Intent. It is compared exactly against each row's "category", while the
     * branching on "pulsa", "data" and "lainnya" uses its lowercase form.
     */
    private var category = ""
    /**
     * Changed by sub-tab selection. typey is read from the same extra but is never reassigned in
     * this class.
     */
    private var type = ""
    private var typey = ""
    private var brand = ""
    /**
     * When non-empty, only the row whose buyer_sku_code equals this value is listed, and only that
     * row feeds the brand and type tabs, so each tab row ends up with a single entry.
     */
    private var productsku = ""

    private var mBehavior: BottomSheetBehavior<*>? = null
    /**
     * The confirm sheet currently open. showConfirmDialog sets it, and its dismiss listener sets
     * it back to null.
     */
    private var mBottomSheetDialog: BottomSheetDialog? = null
    private var mBottomSheetDialogX: BottomSheetDialog? = null
    private lateinit var bottom_sheet: View
    private lateinit var back_drop: View
    lateinit var fab_add: ImageView
    /**
     * Whether the contact, favourite and scanner buttons are expanded; toggleFabMode stores the
     * value returned by ViewAnimation.rotateFab here.
     */
    private var rotate = false

    private lateinit var lyt_contact: View
    private lateinit var lyt_favorite: View
    private lateinit var lyt_scanner: View
    lateinit var save_favorite: ImageView
    lateinit var save: ImageView
    private lateinit var close_label: ImageView
    private lateinit var boxlabel: View
    private lateinit var linelabel: View

    var tutor_category_pulsa: LinearLayout? = null


    /**
     * Promo entries for the current brand and type. getProdukPromo clears and refills this same
     * list and returns it.
     */
    var itemspromo: MutableList<ImagePromo> = ArrayList()
    lateinit var recyclerPromo: RecyclerView
    var simpan: MaterialButton? = null

    /**
     * Order matters in onCreate. Every listener is attached and the extras are read before the
     * closing dataProduk("top") call, because that call can finish synchronously when cached or
     * in-memory data exists, and it then adds tabs and fires the tab listeners.
     */
    @SuppressLint("SetTextI18n")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_order_ppob_prepaid)

        // pDialog is lateinit, so it must be built before any load calls showpDialog or
        // hidepDialog.
        initpDialog()

        val bottomSheet: FrameLayout = findViewById(R.id.bottom_sheet)
        nomortujuan = findViewById(R.id.nomortujuan)
        keterangan = findViewById(R.id.keterangan)

        nomortujuan.setHint(intent.getStringExtra("hint_input").toString())

        window.setSoftInputMode(268435456)

        back_drop = findViewById(R.id.back_drop)
        val fab_contact: FloatingActionButton = findViewById<View>(R.id.contact) as FloatingActionButton
        val fab_favorite: FloatingActionButton = findViewById<View>(R.id.favorite) as FloatingActionButton
        val fab_scanner: FloatingActionButton = findViewById<View>(R.id.scanner) as FloatingActionButton
        fab_add = findViewById<View>(R.id.getcontact) as ImageView
        save_favorite = findViewById<View>(R.id.save_favorite) as ImageView
        close_label = findViewById<View>(R.id.close_label) as ImageView
        save = findViewById<View>(R.id.save) as ImageView

        lyt_contact = findViewById(R.id.lyt_contact) as View
        lyt_favorite = findViewById(R.id.lyt_favorite) as View
        lyt_scanner = findViewById(R.id.lyt_scanner) as View

        boxlabel = findViewById(R.id.boxlabel)
        linelabel = findViewById(R.id.linelabel)

        // The three option rows and the favourite-label box go through the same call that the
        // close_label handler later uses to put the label box back. This gives toggleFabMode and
        // the save_favorite handler a known starting state.
        ViewAnimation.initShowOut(lyt_contact)
        ViewAnimation.initShowOut(lyt_favorite)
        ViewAnimation.initShowOut(lyt_scanner)

        ViewAnimation.initShowOut(boxlabel)
        ViewAnimation.initShowOut(linelabel)

        // Matches rotate = false: the backdrop is shown only while the option rows are expanded.
        back_drop.visibility = View.GONE


        // Toggles the option rows and drops the soft keyboard. currentFocus can be null, which is
        // why the keyboard is hidden only when some view holds focus.
        fab_add.setOnClickListener {
            toggleFabMode(it)

            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            val view = this.currentFocus
            if (view != null) {
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            }
        }
        // The backdrop is visible only while the rows are expanded, so toggling from here always
        // collapses them.
        back_drop.setOnClickListener {
            toggleFabMode(fab_add)

            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            val view = this.currentFocus
            if (view != null) {
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            }
        }
        // Opens the contact picker and collapses the rows at once; the picked number comes back
        // later through onActivityResult.
        fab_contact.setOnClickListener {
            getContact()
            toggleFabMode(fab_add)
        }
        // Opens the favourite list filtered by the current category and brand, with request code
        // 99. onActivityResult reads the chosen number from the "NOMOR" extra when the result code
        // is 99.
        fab_favorite.setOnClickListener {
            val intent = Intent(baseContext, ListDataFavorite::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("titlebar", "List Data Favorite").putExtra("category", category).putExtra("brand", brand)
            startActivityForResult(intent, 99)

            toggleFabMode(fab_add)
        }
        // Request code 101. The branch in onActivityResult that handles result code 101 takes the
        // last entry of the "result_list" preference array rather than reading the returned
        // Intent.
        fab_scanner.setOnClickListener {
            val intent = Intent(baseContext, ScanActivity::class.java)
            startActivityForResult(intent, 101)

            toggleFabMode(fab_add)
        }

        // Both callers (the menu and the flash sale) pass these extras; toString() on a missing one
        // would throw, since getStringExtra is a platform type here.
        category = intent.getStringExtra("category").toString()
        type = intent.getStringExtra("type").toString()
        // Reads the same extra as type; later code changes type but leaves typey as first read.
        typey = intent.getStringExtra("type").toString()
        brand = intent.getStringExtra("brand").toString()
        // An empty product_sku leaves the list unfiltered; see productsku.
        productsku = intent.getStringExtra("product_sku").toString()

        // Operator detection by number prefix is wired only for the pulsa and data categories, in
        // any letter case; other categories never register this watcher.
        when (category.lowercase()) {
            "pulsa", "data" -> {
                nomortujuan.addTextChangedListener(object : DelayedTextWatcher(1100) {
                    override fun afterTextChangedDelayed(s: Editable) {
                        // Runs only for more than four characters. Example: "08571" gives prx
                        // "0857", prx2 "08" and prx3 "085", so neither warning fires and
                        // prefix("0857") runs.
                        if (s.length > 4) {
                            val prefix: String = s.toString()
                            val prx: String = prefix.substring(0, 4)
                            val prx2: String = prx.substring(0, 2)
                            val prx3: String = prx.substring(0, 3)

                            // A number written with a leading 62 shows the warning and returns
                            // before any operator lookup. Both inner branches show the same text,
                            // and since only pulsa and data reach this watcher, the warning always
                            // shows here.
                            if (prx2 == "62") {
                                when (category.lowercase()) {
                                    "pulsa" -> {
                                        Toasty.warning(
                                            baseContext,
                                            "Penulisan nomor salah, mohon periksa kembali pastikan prefix nomor benar ex: 08572XXXX.",
                                            Toasty.LENGTH_LONG
                                        ).show()
                                        return
                                    }
                                    "data" -> {
                                        Toasty.warning(
                                            baseContext,
                                            "Penulisan nomor salah, mohon periksa kembali pastikan prefix nomor benar ex: 08572XXXX.",
                                            Toasty.LENGTH_LONG
                                        ).show()
                                        return
                                    }
                                }
                            }

                            // Example: "+62857" gives prx "+628" and prx3 "+62", so it is caught
                            // here. The "62" test above does not catch it, because prx2 is "+6".
                            if (prx3 == "+62") {
                                when (category.lowercase()) {
                                    "pulsa" -> {
                                        Toasty.warning(
                                            baseContext,
                                            "Penulisan nomor salah, mohon periksa kembali pastikan prefix nomor benar ex: 08572XXXX.",
                                            Toasty.LENGTH_LONG
                                        ).show()
                                        return
                                    }
                                    "data" -> {
                                        Toasty.warning(
                                            baseContext,
                                            "Penulisan nomor salah, mohon periksa kembali pastikan prefix nomor benar ex: 08572XXXX.",
                                            Toasty.LENGTH_LONG
                                        ).show()
                                        return
                                    }
                                }
                            }

                            // Passes only the first four characters, for example "0857", as the
                            // pattern that prefix matches against each operator's stored prefix
                            // list.
                            prefix(prx)
                        }
                    }
                })
            }
        }

        // Hides the favourite button and reveals the label input. close_label reverses all three
        // views, so the two handlers must stay mirror images.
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
        // Sends the current category, typed number, label text and brand; the values are read at
        // tap time, not when the box was opened.
        save.setOnClickListener {
            postDataFavorite(baseContext, category, nomortujuan.text.toString(), keterangan.text.toString(), brand)
        }

        label_input = findViewById(R.id.label_input)
        label_input.text = intent.getStringExtra("label_input").toString()

        backButton = findViewById(R.id.backButton)
        backButton.setOnClickListener { finish() }

        tabLayout = findViewById(R.id.tab)

        // Hint anchored to the brand tabs. The Handler below dismisses it on the main thread after
        // 3000 ms if a touch has not already closed it.
        val tooltip = SimpleTooltip.Builder(this)
            .anchorView(tabLayout)
            .text("Geser untuk pilih produk lain")
            .gravity(Gravity.BOTTOM)
            .animated(true)
            .textColor(Color.WHITE)
            .dismissOnOutsideTouch(true)
            .dismissOnInsideTouch(true)
            .transparentOverlay(true)
            .build()

        tooltip.show()
        Handler(Looper.getMainLooper()).postDelayed({ tooltip.dismiss() }, 3000L)

        tabLayout.tabMode = TabLayout.MODE_SCROLLABLE
        tabLayout.removeAllTabs()
        // Brand tab events. Selecting a brand starts a "top_click" pass, which rebuilds the
        // product list and sub tabs for that brand but leaves the brand tabs alone.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            @SuppressLint("SetTextI18n")
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Halts any fling still running so that the rebuilt list does not keep scrolling.
                if (scroller) {
                    listView.stopScroll()
                    listView.stopNestedScroll()
                    listView.smoothScrollBy(0, 0)
                }
                // Maps the tab position through the same distinctBy call that produced the tabs in
                // prosesDataArray.
                val brandlist = listBrandProduk.distinctBy { it.brand }
                brand = brandlist[tab.position].brand
                // type keeps its current value, so the new brand is listed with the type last
                // chosen on the sub tabs.
                dataProduk("top_click", brand, type, "")
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                // Empties the sub-tab row so that the "top_click" pass started for the newly
                // selected brand adds its types to a clean row.
                tabLayoutSub.removeAllTabs()
                if (scroller) {
                    listView.stopScroll()
                    listView.stopNestedScroll()
                    listView.smoothScrollBy(0, 0)
                }
                tabLayoutSub.removeAllTabs()
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
                if (scroller) {
                    listView.stopScroll()
                    listView.stopNestedScroll()
                    listView.smoothScrollBy(0, 0)
                }
            }
        });

        tabLayoutSub = findViewById(R.id.subtab)
        tabLayoutSub.tabMode = TabLayout.MODE_SCROLLABLE
        // Sub-tab events. Selecting a type starts a "sub_click" pass, which refreshes the product
        // list only; neither tab row is touched.
        tabLayoutSub.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                if (scroller) {
                    listView.stopScroll()
                    listView.stopNestedScroll()
                    listView.smoothScrollBy(0, 0)
                }
                val subtype = listSubTypeProduk.distinctBy { it.type }
                // Reads the real type from the list, not the tab label. A label may show "Reguler"
                // where the stored type is "Umum".
                type = subtype[tab.position].type
                dataProduk("sub_click", brand, type, "")
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                if (scroller) {
                    listView.stopScroll()
                    listView.stopNestedScroll()
                    listView.smoothScrollBy(0, 0)
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
                if (scroller) {
                    listView.stopScroll()
                    listView.stopNestedScroll()
                    listView.smoothScrollBy(0, 0)
                }
            }
        });

        // Clears the saved query and reloads from the saved brand and type. The !! requires that
        // prosesDataArray has already stored both keys, which it does at the start of every pass.
        val tampilkansemua: MyTextView_Roboto_Regular = findViewById(R.id.tampilkansemua)
        tampilkansemua.setOnClickListener {
            SharedPreferencesUtility(baseContext).save("search_query", "")
            val brand = SharedPreferencesUtility(baseContext).getValueString("brand")!!
            val type = SharedPreferencesUtility(baseContext).getValueString("type")!!

            dataProduk("sub_click", brand, type, "")
        }

        val btncari: ImageView = findViewById(R.id.cari)
        btncari.setOnClickListener {
            searchView.showSearch()
        }

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        txt = findViewById(R.id.txt)
        txt.setText(intent.getStringExtra("titlebar").toString())

        setSupportActionBar(toolbar)

        searchView = findViewById(R.id.search_view)
        searchView.setCursorDrawable(R.drawable.custom_cursor)
        // Search handlers reload through dataProduk with the brand and type stored in preferences
        // rather than the fields, so they follow whatever the last pass processed.
        searchView.setOnQueryTextListener(object : MaterialSearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                ListHargaProdukDigiFlashPrepaid.clear()
                // Saved so that onBackPressed can reapply the same query.
                SharedPreferencesUtility(baseContext).save("search_query", query)

                val brand = SharedPreferencesUtility(baseContext).getValueString("brand")!!
                val type = SharedPreferencesUtility(baseContext).getValueString("type")!!
                dataProduk("sub_click", brand, type, query)

                return false
            }

            // Every keystroke reloads. Dots are removed from product names but not from the query,
            // so "10000" matches a name containing "10.000" while "10.000" matches nothing.
            override fun onQueryTextChange(newText: String): Boolean {
                if (newText.length > 0) {
                    ListHargaProdukDigiFlashPrepaid.clear()
                    SharedPreferencesUtility(baseContext).save("search_query", newText)

                    val brand = SharedPreferencesUtility(baseContext).getValueString("brand")!!
                    val type = SharedPreferencesUtility(baseContext).getValueString("type")!!
                    dataProduk("sub_click", brand, type, newText)
                } else {
                    ListHargaProdukDigiFlashPrepaid.clear()

                    val brand = SharedPreferencesUtility(baseContext).getValueString("brand")!!
                    val type = SharedPreferencesUtility(baseContext).getValueString("type")!!
                    dataProduk("sub_click", brand, type, "")
                }
                return false
            }
        })

        searchView.setOnSearchViewListener(object : MaterialSearchView.SearchViewListener {
            // Hides the order form card while searching and starts from an unfiltered list.
            override fun onSearchViewShown() {
                ListHargaProdukDigiFlashPrepaid.clear()

                val box_form: CardView = findViewById(R.id.box_form)
                box_form.visibility = View.GONE

                SharedPreferencesUtility(baseContext).save("search_query", "")
                val brand = SharedPreferencesUtility(baseContext).getValueString("brand")!!
                val type = SharedPreferencesUtility(baseContext).getValueString("type")!!
                dataProduk("sub_click", brand, type, "")

            }

            // Restores the form card and reloads without a filter.
            override fun onSearchViewClosed() {
                ListHargaProdukDigiFlashPrepaid.clear()

                val box_form: CardView = findViewById(R.id.box_form)
                box_form.visibility = View.VISIBLE

                SharedPreferencesUtility(baseContext).save("search_query", "")
                val brand = SharedPreferencesUtility(baseContext).getValueString("brand")!!
                val type = SharedPreferencesUtility(baseContext).getValueString("type")!!
                dataProduk("sub_click", brand, type, "")

            }
        })

        this.bottom_sheet = this.findViewById(R.id.bottom_sheet)
        this.recyclerPromo = findViewById(R.id.listViewpromo)
        // A horizontal promo strip. The LinearSnapHelper settles each swipe on one card.
        this.recyclerPromo.setLayoutManager(
            LinearLayoutManager(
                this, RecyclerView.HORIZONTAL, false
            )
        )
        val snapHelper: SnapHelper = LinearSnapHelper()
        snapHelper.attachToRecyclerView(recyclerPromo)

        // Both tab rows start empty so that the "top" pass can add the brand and type tabs and
        // select the ones passed in the extras.
        tabLayout.removeAllTabs()
        tabLayoutSub.removeAllTabs()
        dataProduk("top", brand, type, "")
    }


    /**
     * getProdukPromo refills and returns itemspromo itself. Sorting by descending price and then
     * reversing gives ascending order, so prices 20000, 5000 and 10000 show as 5000, 10000, 20000.
     */
    fun dataProdukPromo() {
        itemspromo.clear()
        itemspromo = getProdukPromo(this)

        if (category == "Data") {
            this.recyclerPromo.setAdapter(
                AdapterProdukPromo(
                    this, itemspromo.sortedWith(compareByDescending { it.price }).reversed(), R.layout.item_promo_data
                )
            )
        } else {
            this.recyclerPromo.setAdapter(
                AdapterProdukPromo(
                    this, itemspromo.sortedWith(compareByDescending { it.price }).reversed(), R.layout.item_promo_data
                )
            )
        }
    }

    /**
     * rotateFab receives the negated state, and its return value becomes the new state. The three
     * option rows and the backdrop then follow that state.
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
     * Collects rows of the current brand, category and type whose subtype is exactly "Promo". A
     * missing key or a non-numeric price or laba in any row stops the loop: rows already added are
     * kept, and boxpromo keeps its previous visibility because the visibility step is skipped.
     */
    fun getProdukPromo(ctx: Context): MutableList<ImagePromo> {
        itemspromo.clear()

        try {
            // Use the price list already loaded, otherwise the cached copy
            val responseOnline: JSONArray = when {
                // The fallback cache key is "price_json_prepaid" for every category, including
                // "lainnya", whose loads are cached under a different key.
                this.masterJsonArray != null && this.masterJsonArray!!.length() > 0 -> this.masterJsonArray!!
                else -> {
                    val priceJsonStr: String? = SharedPreferencesUtility(baseContext).getValueString("price_json_prepaid")
                    if (priceJsonStr.isNullOrEmpty()) JSONArray() else JSONArray(priceJsonStr)
                }
            }

            if (responseOnline.length() > 0) {
                for (i in 0 until responseOnline.length()) {
                    val obj: JSONObject = responseOnline.getJSONObject(i)
                    if (obj.getString("brand") == brand && obj.getString("category") == category &&
                        obj.getString("type") == type && obj.getString("subtype") == "Promo"
                    ) {
                        val emp = ImagePromo()
                        emp.name = obj.getString("product_name")
                        emp.brand = obj.getString("brand")
                        emp.price = obj.getString("price").toDouble()
                        emp.buyer_sku_code = obj.getString("buyer_sku_code")
                        emp.laba = obj.getString("laba").toDouble()
                        emp.subtype = obj.getString("subtype")
                        emp.stock = obj.getString("stock")
                        emp.desc = obj.getString("desc")
                        emp.multi = obj.getString("multi")

                        itemspromo.add(emp)
                    }
                }
            }

            // The order is shuffled here, but dataProdukPromo sorts by price afterwards.
            itemspromo.shuffle()

            // The promo box is shown only when at least one promo row matched.
            if (itemspromo.isNotEmpty()) {
                findViewById<LinearLayout>(R.id.boxpromo).visibility = View.VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.boxpromo).visibility = View.GONE
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        return itemspromo
    }
    /**
     * act tells prosesDataArray how to treat the tabs: "top" for the first load, "top_click" for a
     * brand tab, "sub_click" for a type tab or a search, and "prefix" after operator detection.
     * The type parameter hides the field of the same name.
     */
    fun dataProduk(act: String, brandy: String, type: String, search: String) {
        val offlineJsonArray: JSONArray? = this.masterJsonArray
        // The in-memory array wins over both the cache and the network, so prices are not fetched
        // again until the activity is recreated.
        if (offlineJsonArray != null && offlineJsonArray.length() > 0) {
            prosesDataArray(act, brandy, type, search, offlineJsonArray)
            return
        }

        // Offline: uses the cached copy. If nothing is cached, nothing happens and the list keeps
        // its previous content.
        if (!CheckConnectivity(baseContext).isConnected) {
            loadOfflineData(act, brandy, type, search)
            return
        }

        // The progress dialog appears only on the network path; both callbacks hide it.
        showpDialog()

        val getDataPrice = Constants.METHOD_GET_DATA_HARGA_PRODUK_PREPAID_DIGIFLAZZ

        val postParams = JSONObject()
        // The "lainnya" category is requested with cmd "belanja" and all others with "prepaid";
        // category is sent as received.
        postParams.put("cmd", if (category.lowercase() == "lainnya") "belanja" else "prepaid")
        postParams.put("accesstoken", SharedPreferencesUtility(baseContext).getValueString("accesstoken"))
        postParams.put("category", category)

        val jsonObjectRequest = JsonObjectRequest(Request.Method.POST, getDataPrice, postParams, { response ->
            hidepDialog()
            try {
                // The "data" value is read as text and parsed into the array, which is then stored
                // in masterJsonArray before processing.
                val responseDataStr: String = response.getString("data")
                val responseOnline = JSONArray(responseDataStr.toString())
                this.masterJsonArray = responseOnline

                // Each category group has its own cache key. The prepaid key is overwritten by
                // whichever non-lainnya category loaded last.
                if (category.lowercase() == "lainnya") {
                    SharedPreferencesUtility(baseContext).save("price_json_produk_lainnya", responseDataStr)
                } else {
                    SharedPreferencesUtility(baseContext).save("price_json_prepaid", responseDataStr)
                }

                prosesDataArray(act, brandy, type, search, responseOnline)
            } catch (ex: JSONException) {
                ex.printStackTrace()
                loadOfflineData(act, brandy, type, search)
            }
        }, { error ->
            hidepDialog()
            loadOfflineData(act, brandy, type, search)
        })

        // With Volley's DefaultRetryPolicy, a backoff multiplier of 1.0 doubles the timeout on
        // each retry. The default single retry therefore waits 30000 ms and then 60000 ms before
        // the error callback runs.
        val socketTimeout = 30000
        val policy: RetryPolicy = DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f)
        jsonObjectRequest.retryPolicy = policy
        addToRequestQueue(jsonObjectRequest)
    }

    /**
     * Reads the cache key that matches the current category group. A missing or empty entry does
     * nothing, and a parse error is printed and swallowed.
     */
    fun loadOfflineData(act: String, brandy: String, type: String, search: String) {
        try {
            val priceJsonStr: String? = if (category.lowercase() == "lainnya") {
                SharedPreferencesUtility(baseContext).getValueString("price_json_produk_lainnya")
            } else {
                SharedPreferencesUtility(baseContext).getValueString("price_json_prepaid")
            }

            if (priceJsonStr != null && priceJsonStr.isNotEmpty()) {
                val responseOffline = JSONArray(priceJsonStr)
                prosesDataArray(act, brandy, type, search, responseOffline)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Saves brandy and type before the length check, so even an empty array updates the keys that
     * the search and back handlers read. An empty array clears nothing, builds no tabs and skips
     * initview, leaving the screen as it was.
     */
    fun prosesDataArray(act: String, brandy: String, type: String, search: String, responseOnline: JSONArray) {
        try {
            SharedPreferencesUtility(baseContext).save("brand", brandy)
            SharedPreferencesUtility(baseContext).save("type", type)

            if (responseOnline.length() > 0) {
                ListHargaProdukDigiFlashPrepaid.clear()
                listBrandProduk.clear()
                listSubTypeProduk.clear()

                for (i in 0 until responseOnline.length()) {
                    val jsonObject = responseOnline.getJSONObject(i)

                    // Read before the filters so that the productsku checks for the list and for
                    // both tab lists use the same value.
                    val buyer_sku_code = jsonObject.getString("buyer_sku_code")

                    // Master admins also see products marked as backup ("cadangan")
                    if (SharedPreferencesUtility(baseContext).getValueString("masteradmin") == "yes") {
                        // Both branches require matching brand, type and category, with buyer and
                        // seller status both true. The branch below also drops rows whose
                        // "cadangan" is "yes".
                        if (jsonObject.getString("brand") == brandy && jsonObject.getString("type") == type && jsonObject.getString("category") == category && jsonObject.getBoolean("buyer_product_status") && jsonObject.getBoolean("seller_product_status")) {
                            val ListFlash = ListHargaProdukDigiFlashPrepaid(
                                jsonObject.getString("urutan_produk"),
                                jsonObject.getString("product_name"),
                                jsonObject.getString("category"),
                                jsonObject.getString("brand"),
                                jsonObject.getString("type"),
                                jsonObject.getString("subtype"),
                                jsonObject.getString("seller_name"),
                                jsonObject.getString("price").toDouble(),
                                jsonObject.getString("buyer_sku_code"),
                                jsonObject.getBoolean("buyer_product_status"),
                                jsonObject.getBoolean("seller_product_status"),
                                jsonObject.getBoolean("unlimited_stock"),
                                jsonObject.getString("stock"),
                                jsonObject.getBoolean("multi"),
                                jsonObject.getString("start_cut_off"),
                                jsonObject.getString("end_cut_off"),
                                jsonObject.getString("desc"),
                                jsonObject.getString("laba").toDouble() ,
                                jsonObject.getString("cadangan"),
                                jsonObject.getString("keterangan")
                            )
                            // Search test: the name is lowercased and its dots removed, then
                            // checked for the lowercased query. An empty query matches every row.
                            if (jsonObject.getString("product_name").lowercase().replace(".", "")
                                    .contains(search.lowercase())
                            ) {
                                if (productsku.isNotEmpty()) {
                                    if (buyer_sku_code == productsku) {
                                        ListHargaProdukDigiFlashPrepaid.add(ListFlash)
                                    }
                                } else {
                                    ListHargaProdukDigiFlashPrepaid.add(ListFlash)
                                }
                            }
                        }
                    } else {
                        if (jsonObject.getString("brand") == brandy && jsonObject.getString("type") == type && jsonObject.getString("category") == category && jsonObject.getString("cadangan") != "yes" && jsonObject.getBoolean("buyer_product_status") && jsonObject.getBoolean("seller_product_status")) {
                            val ListFlash = ListHargaProdukDigiFlashPrepaid(
                                jsonObject.getString("urutan_produk"),
                                jsonObject.getString("product_name"),
                                jsonObject.getString("category"),
                                jsonObject.getString("brand"),
                                jsonObject.getString("type"),
                                jsonObject.getString("subtype"),
                                jsonObject.getString("seller_name"),
                                jsonObject.getString("price").toDouble(),
                                jsonObject.getString("buyer_sku_code"),
                                jsonObject.getBoolean("buyer_product_status"),
                                jsonObject.getBoolean("seller_product_status"),
                                jsonObject.getBoolean("unlimited_stock"),
                                jsonObject.getString("stock"),
                                jsonObject.getBoolean("multi"),
                                jsonObject.getString("start_cut_off"),
                                jsonObject.getString("end_cut_off"),
                                jsonObject.getString("desc"),
                                jsonObject.getString("laba").toDouble(),
                                jsonObject.getString("cadangan"),
                                jsonObject.getString("keterangan")
                            )
                            if (jsonObject.getString("product_name").lowercase().replace(".", "")
                                    .contains(search.lowercase())
                            ) {
                                if (productsku.isNotEmpty()) {
                                    if (buyer_sku_code == productsku) {
                                        ListHargaProdukDigiFlashPrepaid.add(ListFlash)
                                    }
                                } else {
                                    ListHargaProdukDigiFlashPrepaid.add(ListFlash)
                                }
                            }
                        }
                    }

                    // Brand and type entries come from every row of the category, whatever its
                    // status or search match. A brand tab can therefore appear even when none of
                    // its rows pass the list filters.
                    if (jsonObject.getString("category") == category) {
                        val Lb = BrandListHargaProdukDigiFlashPrepaid(
                            jsonObject.getString("brand"),
                            jsonObject.getString("type")
                        )

                        if (productsku.isNotEmpty()) {
                            if (buyer_sku_code == productsku) {
                                listBrandProduk.add(Lb)
                            }
                        } else {
                            listBrandProduk.add(Lb)
                        }

                        // Types are gathered for the brand being processed only, which keeps every
                        // listSubTypeProduk entry on that brand.
                        if (jsonObject.getString("brand") == brandy) {
                            val Lb2 = TypeListHargaProdukDigiFlashPrepaid(
                                jsonObject.getString("brand"),
                                jsonObject.getString("type")
                            )
                            if (productsku.isNotEmpty()) {
                                if (buyer_sku_code == productsku) {
                                    listSubTypeProduk.add(Lb2)
                                }
                            } else {
                                listSubTypeProduk.add(Lb2)
                            }

                        }
                    }
                }

                val brandlist = listBrandProduk.distinctBy { it.brand }
                // Brand tabs are added only for "top" and "prefix". Before these passes, onCreate
                // or prefix has already emptied the brand row; other acts keep the tabs that
                // exist.
                brandlist.forEachIndexed { idx, actor ->
                    if (act == "top" || act == "prefix") {
                        tabLayout.addTab(tabLayout.newTab().setText(brandlist[idx].brand))
                        if (brandlist[idx].brand == brandy) {
                            // Selecting the tab runs the brand listener above, which starts a
                            // nested "top_click" pass for the same brand before this loop
                            // continues.
                            tabLayout.getTabAt(idx)?.select()
                            tabLayoutSub.removeAllTabs()
                        }
                    }
                }

                val subtype = listSubTypeProduk.distinctBy { it.type }
                subtype.forEachIndexed { idy, actor2 ->
                    when (act) {
                        "top" -> {
                            // This test always holds, because listSubTypeProduk only gains entries
                            // of brandy. Tab positions therefore equal indexes in subtype, which
                            // onTabSelected relies on.
                            if (subtype[idy].brand == brandy) {
                                // Only the label changes from "Umum" to "Reguler"; the listener
                                // still reads the stored type.
                                tabLayoutSub.addTab(tabLayoutSub.newTab().setText(subtype[idy].type.replace("Umum", "Reguler")))

                                // Selecting the tab runs the sub-tab listener, which reloads the
                                // list for that type as "sub_click".
                                if (subtype[idy].type == type) {
                                    tabLayoutSub.getTabAt(idy)?.select()
                                }
                            }
                        }
                        "top_click" -> {
                            if (subtype[idy].brand == brandy) {
                                // After a brand click, the type tabs are built only when more than
                                // one brand exists.
                                if (brandlist.size > 1) {
                                    tabLayoutSub.addTab(tabLayoutSub.newTab().setText(subtype[idy].type.replace("Umum", "Reguler")))
                                }
                            }
                        }
                        "prefix" -> {
                            // After operator detection, every type of the detected brand gets a
                            // tab and none is selected here.
                            if (subtype[idy].brand == brandy) {
                                tabLayoutSub.addTab(tabLayoutSub.newTab().setText(subtype[idy].type.replace("Umum", "Reguler")))
                            }
                        }
                    }
                }

                sizebrand = brandlist.size
                sizetype = subtype.size
                // Rebuilds the list adapter and the promo strip for the filtered rows.
                initview(type, search)
            }
        } catch (ex: JSONException) {
            ex.printStackTrace()
        }
    }

    /**
     * Not cancelable, so the back key cannot close it; only hidepDialog does.
     */
    protected fun initpDialog() {
        pDialog = ProgressDialog(this, R.style.ProgressDialogStyle)
        pDialog.setMessage(getString(R.string.msg_loading))
        pDialog.setCancelable(false)
    }

    /**
     * The isShowing guards let nested or repeated loads call show and hide without double calls on
     * the dialog.
     */
    protected fun showpDialog() {
        if (!pDialog.isShowing) pDialog.show()
    }

    protected fun hidepDialog() {
        if (pDialog.isShowing) pDialog.dismiss()
    }

    /**
     * PLN rows come here first. An empty number gives a spoken and a toast warning; otherwise an
     * inquiry with the number and access token runs before the confirm sheet opens.
     */
    fun cekNamaPelangganPln(
        buyer_sku_code: String, product_name: String, price: Double, laba: Double, stock: String, brand: String, desc: String, multi: String
    ) {

        if (nomortujuan.text.toString().length == 0) {
            VoiceAssistant.speak(applicationContext, "Masukan ID Pelanggan PLN Anda!")
            Toasty.warning(baseContext, "Masukan ID Pelanggan PLN Anda!", Toasty.LENGTH_SHORT, true).show()
        } else {
            showpDialog()

            // Clears the saved name and power before asking, so a failed lookup leaves no value
            // from an earlier customer.
            SharedPreferencesUtility(baseContext).save("nama_pelanggan", "")
            SharedPreferencesUtility(baseContext).save("daya", "")

            val getDataListServer = Constants.ENDPOINT_DIGIFLAZZ_INQUIRY_PLN

            // The offline case is handled here, and the separate connected check below is the only
            // path that sends a request.
            if (!CheckConnectivity(baseContext).isConnected) {
                hidepDialog()
                Toasty.warning(baseContext, "Silahkan coba beberapa saat lagi!.", Toasty.LENGTH_LONG).show()
            }

            if (CheckConnectivity(baseContext).isConnected) {
                val postParams = JSONObject()
                postParams.put("customer_no", nomortujuan.text.toString())
                postParams.put("accesstoken", SharedPreferencesUtility(baseContext).getValueString("accesstoken"))

                val jsonObjectRequest = JsonObjectRequest(Request.Method.POST, getDataListServer, postParams, { response ->
                    try {
                        // A non-empty data.name means the ID was found; the name and segment_power
                        // are saved and passed to the sheet as name and daya. A reply without
                        // "data" or "name" lands in the JSONException branch.
                        if (response.getJSONObject("data").get("name").toString().length > 0) {
                            hidepDialog()

                            SharedPreferencesUtility(baseContext).save(
                                "nama_pelanggan", response.getJSONObject("data").get("name").toString()
                            )
                            SharedPreferencesUtility(baseContext).save(
                                "daya", response.getJSONObject("data").get("segment_power").toString()
                            )

                            showConfirmDialog(
                                buyer_sku_code,
                                product_name,
                                price,
                                laba,
                                stock,
                                brand,
                                desc,
                                multi,
                                response.getJSONObject("data").get("name").toString(),
                                response.getJSONObject("data").get("segment_power").toString()
                            )
                        } else {
                            hidepDialog()

                            VoiceAssistant.speak(
                                baseContext, "Maaf ID pelanggan tidak terdaftar! Silahkan coba beberapa saat lagi."
                            )
                            Toasty.warning(
                                baseContext, "Maaf ID pelanggan tidak terdaftar! Silahkan coba beberapa saat lagi.", Toasty.LENGTH_LONG
                            ).show()
                        }
                    } catch (ex: JSONException) {
                        ex.printStackTrace()
                        hidepDialog()
                        Toasty.warning(baseContext, "Silahkan coba beberapa saat lagi!.", Toasty.LENGTH_LONG).show()
                    }
                }, { error ->
                    hidepDialog()
                    Toasty.warning(baseContext, "Silahkan coba beberapa saat lagi!.", Toasty.LENGTH_LONG).show()
                })

                val socketTimeout = 30000
                val policy: RetryPolicy = DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f)
                jsonObjectRequest.retryPolicy = policy
                addToRequestQueue(jsonObjectRequest)
            }
        }
    }

    /**
     * Every request in this class goes through here; the queue is created on first use.
     */
    fun <T> addToRequestQueue(req: Request<T>) {
        req.tag = TAG
        getRequestQueue()?.add(req)
    }

    /**
     * Builds the Volley queue lazily from baseContext and reuses it afterwards.
     */
    fun getRequestQueue(): RequestQueue? {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(baseContext)
        }
        return mRequestQueue
    }

    /**
     * Rows of the "lainnya" category come here first. The inquiry sends the sku and the customer
     * number together with the account id and the token.
     */
    fun cekDetailProdukLainnya(
        buyer_sku_code: String, product_name: String, price: Double, laba: Double, stock: String, brand: String, desc: String, multi: String
    ) {

        if (nomortujuan.text.toString().length == 0) {
            Toasty.warning(baseContext, "Masukan ID Pelanggan Produk Anda!", Toasty.LENGTH_SHORT, true).show()
        } else {
            showpDialog()

            SharedPreferencesUtility(baseContext).save("nama_pelanggan", "")
            SharedPreferencesUtility(baseContext).save("daya", "")

            val getDataListServer = Constants.DETAIL_PRODUK_LAINNYA

            if (!CheckConnectivity(baseContext).isConnected) {
                hidepDialog()
                Toasty.warning(baseContext, "Silahkan coba beberapa saat lagi!.", Toasty.LENGTH_LONG).show()
            }

            if (CheckConnectivity(baseContext).isConnected) {
                val postParams = JSONObject()
                postParams.put("commands", "produk-lainnya")
                postParams.put("accountId", SharedPreferencesUtility(baseContext).getValueString("accountid"))
                postParams.put("accesstoken", SharedPreferencesUtility(baseContext).getValueString("accesstoken"))
                postParams.put("buyer_sku_code", buyer_sku_code)
                postParams.put("customer_no", nomortujuan.text.toString())

                val jsonObjectRequest = JsonObjectRequest(Request.Method.POST, getDataListServer, postParams, { response ->
                    try {
                        // On a match, reff_id, the name and desc are saved. desc is passed in the
                        // daya slot, which showConfirmDialog displays only for PLN, so the sheet
                        // shows just the name for these rows.
                        if (response.getJSONObject("data").get("name").toString().length > 0) {
                            hidepDialog()

                            SharedPreferencesUtility(baseContext).save(
                                "reff_id", response.getJSONObject("data").get("reff_id").toString()
                            )
                            SharedPreferencesUtility(baseContext).save(
                                "nama_pelanggan", response.getJSONObject("data").get("name").toString()
                            )
                            SharedPreferencesUtility(baseContext).save(
                                "keterangan", response.getJSONObject("data").get("desc").toString()
                            )

                            showConfirmDialog(
                                buyer_sku_code,
                                product_name,
                                price,
                                laba,
                                stock,
                                brand,
                                desc,
                                multi,
                                response.getJSONObject("data").get("name").toString(),
                                response.getJSONObject("data").get("desc").toString()
                            )
                        } else {
                            hidepDialog()
                            Toasty.warning(
                                baseContext, "Maaf ID pelanggan tidak terdaftar! Silahkan coba beberapa saat lagi.", Toasty.LENGTH_LONG
                            ).show()
                        }
                    } catch (ex: JSONException) {
                        ex.printStackTrace()
                        hidepDialog()
                        Toasty.warning(baseContext, "Silahkan coba beberapa saat lagi!.", Toasty.LENGTH_LONG).show()
                    }
                }, { error ->
                    hidepDialog()
                    Toasty.warning(baseContext, "Silahkan coba beberapa saat lagi!.", Toasty.LENGTH_LONG).show()
                })

                val socketTimeout = 30000
                val policy: RetryPolicy = DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f)
                jsonObjectRequest.retryPolicy = policy
                addToRequestQueue(jsonObjectRequest)
            }
        }
    }

    /**
     * Runs after every pass that had data. It builds a new adapter over an ascending price copy,
     * for example 25000, 5000, 10000 becoming 5000, 10000, 25000, and then refreshes the promo
     * strip for the same brand and type.
     */
    @SuppressLint("WrongConstant")
    private fun initview(type: String, search: String) {
        listView = findViewById(R.id.listView)
        // A one-column vertical staggered grid, so rows stack as a plain list.
        listView.setLayoutManager(StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL))
        val adapter = CustomAdapter(this, category, search, ListHargaProdukDigiFlashPrepaid.sortedWith(compareByDescending { it.price }).reversed())
        listView.setAdapter(adapter)
        // Clears earlier listeners so that repeated passes do not pile up duplicate scroll
        // listeners.
        listView.clearOnScrollListeners()
        listView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Any vertical movement marks the list as scrolled; a zero dy changes nothing.
                if (dy > 0) //check for scroll down
                {
                    scroller = true
                } else if (dy < 0) {
                    scroller = true
                }

            }
        })
        listView.visibility = View.VISIBLE
        dataProdukPromo()
    }

    /**
     * A nested class, not inner, so it holds no link to the activity except the context it
     * receives. Row taps call back only when that context is a FormOrderProdukPpobPrepaid.
     */
    class CustomAdapter(
        context: Context,
        val category: String,
        val search: String,
        val ListHargaProdukDigiFlashPrepaid: List<ListHargaProdukDigiFlashPrepaid>
    ) : RecyclerView.Adapter<CustomAdapter.MyViewHolder>() {
        var context: Context = context

        inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun Tampilkan(produk: ListHargaProdukDigiFlashPrepaid, position: Int) {
                // Only master admins see the red "Cadangan Aktif" note, and only on rows whose
                // cadangan is "yes".
                var cadangan: String = ""

                if (SharedPreferencesUtility(context).getValueString("masteradmin") == "yes") {
                    if (produk.cadangan == "yes") {
                        cadangan = "- <font color='red'>Cadangan Aktif</font>"
                    }
                }

                // Promo rows show the promo badge and a red keterangan line. The text "null" is
                // treated like an empty value, because a JSON null read as a string comes out as
                // "null".
                if (produk.subtype == "Promo") {
                    itemView.findViewById<ImageView>(R.id.labelpromo).visibility = View.VISIBLE
                    if (produk.keterangan.isNullOrEmpty() || produk.keterangan == "null") {
                        itemView.findViewById<TextView>(R.id.keterangan).visibility = View.GONE
                    } else {
                        itemView.findViewById<TextView>(R.id.keterangan).visibility = View.VISIBLE
                        itemView.findViewById<TextView>(R.id.keterangan)
                            .setText(Html.fromHtml("<font color=red>" + produk.keterangan + "</font>"))
                    }
                } else {
                    itemView.findViewById<ImageView>(R.id.labelpromo).visibility = View.GONE
                    itemView.findViewById<TextView>(R.id.keterangan).visibility = View.GONE
                }

                // These strings go through Html.fromHtml, which is how the font tag in cadangan
                // renders in red.
                itemView.findViewById<MyTextView_Roboto_Regular>(R.id.brand)
                    .setText(Html.fromHtml("${produk.brand} (${produk.buyer_sku_code}) $cadangan"))
                itemView.findViewById<MyTextView_Roboto_Regular_bold>(R.id.product_name)
                    .setText(Html.fromHtml(produk.product_name))
                // A pattern with no fraction digits rounds to whole units, and grouping uses the
                // default locale: 15000.0 shows as "Rp15,000" in English or "Rp15.000" in
                // Indonesian.
                itemView.findViewById<MyTextView_Roboto_Medium>(R.id.price).setText(
                    "Rp" + DecimalFormat("#,###").format(produk.price).toString()
                )
                itemView.findViewById<MyTextView_Roboto_Regular>(R.id.desc)
                    .setText(Html.fromHtml(produk.desc))
                // The logo file name is the brand lowercased, with spaces turned into underscores
                // and ':' and '/' removed, plus ".png"; "Abc Def/X" becomes "abc_defx.png".
                Tools.displayImageOriginal(
                    context,
                    itemView.findViewById<ImageView>(R.id.logoOperator),
                    Constants.LINK_LOGO_OPERATOR + produk.brand.lowercase().replace(" ", "_").replace(":", "")
                        .replace("/", "") + ".png"
                )

                itemView.setOnClickListener {

                    if (context is FormOrderProdukPpobPrepaid) {

                        // Routing order: a "pln" brand goes to the PLN inquiry, a "lainnya"
                        // category goes to the detail inquiry, and everything else opens the
                        // confirm sheet directly with empty name and daya.
                        when (produk.brand.lowercase()) {
                            "pln" -> {
                                (context as FormOrderProdukPpobPrepaid).cekNamaPelangganPln(
                                    produk.buyer_sku_code,
                                    produk.product_name,
                                    produk.price,
                                    produk.laba,
                                    produk.stock,
                                    produk.brand,
                                    produk.desc,
                                    produk.multi.toString()
                                )
                            }
                            else -> {
                                when (produk.category.lowercase()) {
                                    "lainnya" -> {
                                        (context as FormOrderProdukPpobPrepaid).cekDetailProdukLainnya(
                                            produk.buyer_sku_code,
                                            produk.product_name,
                                            produk.price,
                                            produk.laba,
                                            produk.stock,
                                            produk.brand,
                                            produk.desc,
                                            produk.multi.toString()
                                        )
                                    }
                                    else -> {
                                        (context as FormOrderProdukPpobPrepaid).showConfirmDialog(
                                            produk.buyer_sku_code,
                                            produk.product_name,
                                            produk.price,
                                            produk.laba,
                                            produk.stock,
                                            produk.brand,
                                            produk.desc,
                                            produk.multi.toString(),
                                            "",
                                            ""
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Inflates the row layout without attaching it; RecyclerView attaches it later.
         */
        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): MyViewHolder {
            return MyViewHolder(
                LayoutInflater.from(viewGroup.context)
                    .inflate(R.layout.item_produk_prepaid_list, viewGroup, false)
            )
        }

        override fun getItemCount(): Int {
            return ListHargaProdukDigiFlashPrepaid.size
        }

        override fun onBindViewHolder(viewHolder: MyViewHolder, i: Int) {
            viewHolder.Tampilkan(ListHargaProdukDigiFlashPrepaid[i], i)
        }
    }

    /**
     * Treats the four typed characters as a regex against each operator's "prefix" text. Each
     * match empties the brand tabs and starts a "prefix" pass with the uppercased operator name,
     * so with several matches the last one decides. Returns the text of an empty array, or null
     * when the saved prefix data is missing, cannot be parsed, or the characters are not a valid
     * pattern.
     */
    fun prefix(search: String): String? {
        try {
            val responst = SharedPreferencesUtility(baseContext).getValueString("prefix")
            val jsonObjectfinal = JSONArray()
            val array = JSONArray(responst)
            for (i in 0 until array.length()) {
                val jsonObject = array.getJSONObject(i)
                // Select the operator whose prefix list matches the typed number
                if (search.toRegex().containsMatchIn(jsonObject.getString("prefix"))) {
                    tabLayout.removeAllTabs()

                    brand = jsonObject.getString("operator").uppercase()
                    // Uses the current type field, so the operator's rows are listed for the type
                    // already chosen.
                    dataProduk("prefix", brand, type, "")
                }
            }
            return jsonObjectfinal.toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Shared end point for all three row paths. It needs a number and shows price, service fee and
     * total in a bottom sheet. Example: price 10000, biaya_layanan "1500" and
     * cashback_biaya_layanan "20" give a total of 11500 and a cashback of 300. A missing or
     * non-numeric preference counts as 0.
     */
    fun showConfirmDialog(
        kodeproduk: String, namaproduk: String, price: Double, laba: Double, stok: String, brand: String, desc: String, multi: String, nama_pelanggan: String, daya: String
    ) {

        if (nomortujuan.text.toString().length == 0) {
            VoiceAssistant.speak(baseContext, "Silahkan masukan nomor Handphone atau ID Pelanggan tujuan Anda!")
            Toasty.warning(baseContext, "Masukan nomor Handphone atau ID Pelanggan tujuan Anda!", Toasty.LENGTH_SHORT, true).show()
        } else {

            val view: View = layoutInflater.inflate(R.layout.sheet_confirm_order, null)

            val cashbackBiayaLayanan = SharedPreferencesUtility(this).getValueString("cashback_biaya_layanan") ?: "0"
            val biayaLayanan = SharedPreferencesUtility(this).getValueString("biaya_layanan") ?: "0"
            val margin = biayaLayanan.toDoubleOrNull() ?: 0.0
            val margin_cashback = cashbackBiayaLayanan.toDoubleOrNull() ?: 0.0

            val biaya_layanan = price + margin
            // The cashback percentage applies to the service fee only, not to the product price.
            val nilai_cashback = margin * (margin_cashback / 100.0)

            val myFormat = DecimalFormat("#,###")

            view.findViewById<TextView>(R.id.namaproduk).setText(namaproduk)
            view.findViewById<TextView>(R.id.nopelanggan).setText(nomortujuan.text.toString())
            view.findViewById<TextView>(R.id.tv_harga_produk).text = "Rp" + myFormat.format(price)
            view.findViewById<TextView>(R.id.tv_biaya_layanan).text = "Rp" + myFormat.format(margin)
            view.findViewById<TextView>(R.id.price).text = "Rp" + myFormat.format(biaya_layanan)
            if (desc.isEmpty()) {
                view.findViewById<TextView>(R.id.desc).visibility = View.GONE
            } else {
                view.findViewById<TextView>(R.id.desc).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.desc).text = desc
            }

            val boxcashback: CardView = view.findViewById(R.id.box_cashback)
            // The cashback card appears only when the computed cashback is above zero.
            if (nilai_cashback > 0) {
                boxcashback.visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.tv_info_cashback).text =
                    "Yay! Kamu akan mendapat Cashback Rp${myFormat.format(nilai_cashback)} setelah transaksi sukses."
            } else {
                boxcashback.visibility = View.GONE
            }

            Tools.displayImageOriginal(
                baseContext,
                view.findViewById<ImageView>(R.id.logoOperator),
                Constants.LINK_LOGO_OPERATOR + brand.lowercase().replace(" ", "_").replace(":", "")
                    .replace("/", "") + ".png"
            )

            // The PLN brand shows the customer name and power, the "lainnya" category shows only
            // the name, and other products show neither box.
            when (brand.lowercase()) {
                "pln" -> {
                    view.findViewById<RelativeLayout>(R.id.box_nama_pelanggan).visibility = View.VISIBLE
                    view.findViewById<RelativeLayout>(R.id.box_daya).visibility = View.VISIBLE

                    view.findViewById<TextView>(R.id.nama_pelanggan).setText(nama_pelanggan)
                    view.findViewById<TextView>(R.id.daya).setText(daya)
                }
                else -> {
                    when (category.lowercase()) {
                        "lainnya" -> {
                            view.findViewById<RelativeLayout>(R.id.box_nama_pelanggan).visibility = View.VISIBLE
                            view.findViewById<TextView>(R.id.nama_pelanggan).setText(nama_pelanggan)
                        }
                    }
                }
            }

            val btnBatal: View = view.findViewById(R.id.bt_close)
            btnBatal.setOnClickListener {
                // dismiss() runs the dismiss listener, which clears mBottomSheetDialog, as confirm
                // does.
                mBottomSheetDialog!!.dismiss()
            }
            // Checkout receives the product price and laba but not the service fee or the total
            // shown in this sheet.
            view.findViewById<View>(R.id.confirm).setOnClickListener {
                mBottomSheetDialog!!.dismiss()
                showDialogFullscreen(kodeproduk, namaproduk, price, laba, stok, brand, desc, multi)
            }

            // The sheet is built after its buttons are wired. The !! calls in those handlers rely
            // on this field still pointing at this sheet when they are tapped.
            mBottomSheetDialog = BottomSheetDialog(this, R.style.SheetDialog)
            mBottomSheetDialog!!.setContentView(view)
            mBottomSheetDialog!!.show()
            mBottomSheetDialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            mBottomSheetDialog!!.setOnDismissListener { dialog -> mBottomSheetDialog = null }
        }
    }

    /**
     * Starts CheckOutPrepaid with FLAG_ACTIVITY_CLEAR_TOP, reading nomortujuan at that moment, so
     * edits made after the sheet opened are included.
     */
    private fun showDialogFullscreen(
        kodeproduk: String, namaproduk: String, price: Double, laba: Double, stok: String, brand: String, desc: String, multi: String
    ) {
        startActivity(
            Intent(
                baseContext, CheckOutPrepaid::class.java
            ).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("kodeproduk", kodeproduk)
                .putExtra("namaproduk", namaproduk)
                .putExtra("price", price)
                .putExtra("laba", laba)
                .putExtra("stok", stok)
                .putExtra("brand", brand)
                .putExtra("desc", desc)
                .putExtra("multi", multi)
                .putExtra("category", category)
                .putExtra("nomortujuan", nomortujuan.text.toString())
        )
    }

    /**
     * Restricting the pick to the phone content type makes the picker return a phone-number row,
     * which onActivityResult reads.
     */
    private fun getContact() {
        val intent = Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
        intent.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
        startActivityForResult(intent, PICK_CONTACT)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, paramArrayOfInt: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, paramArrayOfInt)

        // When request 11 is granted, the contact picker opens.
        when (requestCode) {
            11 -> if (paramArrayOfInt.isNotEmpty() && paramArrayOfInt[0] == PackageManager.PERMISSION_GRANTED) getContact()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, paramIntent: Intent?) {

        when {
            // A voice result (request 9999) fills the search box, and the true argument submits
            // it, which runs onQueryTextSubmit.
            requestCode == 9999 && resultCode == RESULT_OK -> {
                val result: ArrayList<String>? = paramIntent!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                if (result != null && result.size > 0) {
                    val text: CharSequence = result[0]
                    if (!TextUtils.isEmpty(text)) {
                        searchView.setQuery(text, true)
                    }
                }
            }
            else -> {
                // Every other result is handled by its result code alone: RESULT_OK is read as a
                // contact URI, 99 as a favourite number in "NOMOR", and 101 as the last scanner
                // result.
                super.onActivityResult(requestCode, resultCode, paramIntent)
                if (resultCode == RESULT_OK) {
                    val contactData = paramIntent!!.data
                    // The first query projects only the number; the second reads the whole row to
                    // get the display name.
                    val cursor: Cursor = contentResolver.query(contactData!!, arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER), null, null, null)!!
                    val cursor2 = contentResolver.query(contactData, null, null, null, null)
                    cursor.moveToFirst()
                    cursor2!!.moveToFirst()
                    var phone: String = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                    val name: String = cursor2.getString(cursor2.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))
                    cursor.close()
                    cursor2.close()

                    // Normalise the number to the local 08xx form
                    phone = phone.replace("+", "").replace(" ", "").replace("-", "")
                    // Example: "+62 857-1234-5678" is stripped to "6285712345678", then becomes
                    // "085712345678". A number stored as "857..." gets a leading 0 in the next
                    // step.
                    val cekprefix: String = phone.substring(0, 2)

                    if (cekprefix == "62") {
                        phone = "0${phone.substring(2)}"
                    }

                    val validatedPrefix: String = phone.substring(0, 1)
                    if (validatedPrefix == "8") {
                        phone = "0$phone"
                    }

                    // The text is set, cleared and then appended, which leaves the cursor after
                    // the number. For pulsa and data, each change also reaches the prefix watcher,
                    // which can switch the brand tabs.
                    nomortujuan.setText(phone)
                    nomortujuan.text = null
                    if (!TextUtils.isEmpty(phone)) {
                        nomortujuan.append(phone)
                    }
                } else if (resultCode == 99) {
                    val noHape: String? = paramIntent!!.getStringExtra("NOMOR")

                    nomortujuan.setText(noHape)
                } else if (resultCode == 101) {
                    val appPreference = AppPreference.getInstance(baseContext)!!
                    // The scanner result is read from the last entry of this stored list.
                    val resultList: ArrayList<String> = appPreference.getStringArray("result_list")

                    val resultText: String = resultList[resultList.size - 1]
                    nomortujuan.setText(resultText)
                }
            }
        }

    }

    /**
     * Links the search view to the action_search menu item; searchView must already be assigned,
     * which onCreate does.
     */
    public override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.top_menu_prepaid, menu)

        val item: MenuItem = menu.findItem(R.id.action_search)
        searchView.setMenuItem(item)
        return true
    }

    /**
     * Opens the prepaid history for the history item; every item, including that one, is still
     * passed to the superclass.
     */
    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.history -> startActivity(
                Intent(
                    baseContext, HistoriTransaksiPrepaid::class.java
                ).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("titlebar", "History transaksi prepaid")
            )
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * While searching, back reloads with the saved brand, type and query, then closes the search
     * view instead of leaving the screen.
     */
    override fun onBackPressed() {
        if (searchView.isSearchOpen) {
            val brand = SharedPreferencesUtility(baseContext).getValueString("brand")!!
            val type = SharedPreferencesUtility(baseContext).getValueString("type")!!
            val search_query = SharedPreferencesUtility(baseContext).getValueString("search_query")!!

            dataProduk("sub_click", brand, type, search_query)
            searchView.closeSearch()
        } else {
            super.onBackPressed()
        }
    }
}
