/*
 * Shows a two-column grid of shopping products that are fetched from the server with Volley and
 * then narrowed on the device by a brand tab bar and a type tab bar. Every server response
 * replaces fullProdukList. Tab selections then rerun filterAndDisplayProducts over that cached
 * list, so they need no new request. Typing in the search box sends debounced server searches, and
 * while the box has focus a dropdown of earlier search terms is shown. A separate request fills
 * the cart badge. Taps open the product detail, checkout or purchase history screens.
 */
package com.brinobex.ppob.ppob

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.brinobex.ppob.CheckoutBelanjaActivity
import com.brinobex.ppob.R
import com.brinobex.ppob.SharedPreferencesUtility
import com.brinobex.ppob.adapter.ProdukAdapter
import com.brinobex.ppob.adapter.SearchHistoryAdapter
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.model.Produk
import com.brinobex.ppob.model.ProdukResponse
import com.brinobex.ppob.util.CheckConnectivity
import com.brinobex.ppob.util.SearchHistoryManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

class FormOrderProdukBelanja : AppCompatActivity() {

    private lateinit var etSearch: EditText
    private lateinit var historibelanja: ImageView
    private lateinit var swiperefresh: SwipeRefreshLayout
    private lateinit var listView: RecyclerView
    private lateinit var tabLayoutBrand: TabLayout
    private lateinit var tabLayoutType: TabLayout
    private lateinit var produkAdapter: ProdukAdapter
    private lateinit var searchHistoryManager: SearchHistoryManager
    private lateinit var historyAdapter: SearchHistoryAdapter
    private lateinit var historyRecyclerView: RecyclerView
    private lateinit var searchHistoryContainer: CardView
    private lateinit var btnClearHistory: TextView
    private lateinit var pDialog: ProgressDialog
    private lateinit var cartContainer: FrameLayout
    private lateinit var cartBadge: TextView

    /**
     * Used as the Volley tag for requests sent through addToRequestQueue.
     */
    private val TAG = "MainActivity"
    /**
     * Created lazily by the requestQueue getter and released in onDestroy.
     */
    private var mRequestQueue: RequestQueue? = null
    /**
     * Holds the latest product request so a newer fetch can cancel it.
     */
    private var produkRequest: JsonObjectRequest? = null

    /**
     * Holds the last list the server returned; the brand tabs, the type tabs and the grid are all
     * built from it.
     */
    private var fullProdukList: List<Produk> = listOf()
    private var selectedCategory: String? = null
    private var selectedBrand: String? = "All"
    private var selectedType: String = "All"
    private var searchQuery: String = ""

    /**
     * Set only from the cart response; it drives both the badge and whether the cart tap opens
     * checkout.
     */
    private var cartItemCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_order_belanja_produk)

        selectedCategory = intent.getStringExtra("category")
        selectedBrand = intent.getStringExtra("brand")

        // The init calls must run in this order because later steps read lateinit views set by
        // earlier ones: initHistory uses etSearch from initToolbar, and initListeners uses
        // produkAdapter from initRecyclerView.
        initToolbar()
        initViews()
        initRecyclerView()
        initHistory()
        initListeners()

        // fullProdukList is still empty here, so this call always goes to the network.
        fetchProdukFromApi()
        loadCartCount()
    }

    private fun initToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        etSearch = findViewById(R.id.et_search)
        findViewById<ImageView>(R.id.backButton).setOnClickListener { finish() }

        cartContainer = findViewById(R.id.cart_container)
        cartBadge = findViewById(R.id.cart_badge)
        historibelanja = findViewById(R.id.historibelanja)

        historibelanja.setOnClickListener {
            startActivity(Intent(baseContext, HistoriTransaksiBelanja::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("titlebar", "History belanja"))
        }
    }

    private fun initViews() {
        listView = findViewById(R.id.listView)
        swiperefresh = findViewById(R.id.swiperefresh)
        tabLayoutBrand = findViewById(R.id.tab)
        tabLayoutType = findViewById(R.id.subtab)
        historyRecyclerView = findViewById(R.id.rv_search_history)
        searchHistoryContainer = findViewById(R.id.search_history_container)
        btnClearHistory = findViewById(R.id.btn_clear_history)

        // The dialog cannot be cancelled, so only the response and error callbacks of
        // fetchProdukFromApi close it.
        pDialog = ProgressDialog(this, R.style.ProgressDialogStyle).apply {
            setMessage(getString(R.string.msg_loading))
            setCancelable(false)
        }
    }

    private fun initHistory() {
        searchHistoryManager = SearchHistoryManager(this)
        // Tapping a term puts it in the search box, saves it again and runs a server search for
        // it. Deleting a term removes it from storage and then reloads the dropdown.
        historyAdapter = SearchHistoryAdapter(
            mutableListOf(),
            onHistoryItemClick = { searchTerm ->
                etSearch.setText(searchTerm)
                hideSearchHistory()
                searchHistoryManager.addSearchTerm(searchTerm)
                fetchProdukFromApi(true, searchTerm)
            },
            onDeleteClick = { searchTerm ->
                searchHistoryManager.removeSearchTerm(searchTerm)
                showSearchHistory()
            }
        )
        historyRecyclerView.layoutManager = LinearLayoutManager(this)
        historyRecyclerView.adapter = historyAdapter
    }

    private fun initRecyclerView() {
        produkAdapter = ProdukAdapter(emptyList())
        listView.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        listView.adapter = produkAdapter
    }

    private fun updateCartBadge() {
        // A count of zero or less hides the badge instead of showing "0".
        if (cartItemCount > 0) {
            cartBadge.text = cartItemCount.toString()
            cartBadge.visibility = View.VISIBLE
        } else {
            cartBadge.visibility = View.GONE
        }
    }

    private fun initListeners() {
        swiperefresh.setOnRefreshListener {
            // A forced fetch with an empty query reloads the full catalogue, shows the progress
            // dialog and rebuilds the tabs.
            fetchProdukFromApi(true)
            loadCartCount()
            hideSearchHistory()
        }

        // Scrolling the product list closes the search history popup
        listView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (dy > 0 || dy < 0) {
                    if (searchHistoryContainer.visibility == View.VISIBLE) {
                        // Clearing focus fires the focus listener below, which hides the dropdown.
                        etSearch.clearFocus()
                    }
                }
            }
        })

        btnClearHistory.setOnClickListener {
            searchHistoryManager.clearHistory()
            hideSearchHistory()
        }

        produkAdapter.setOnItemClickListener { produk ->
            val intent = Intent(this, DetailProdukBelanja::class.java).apply {
                putExtra("product_id", produk.product_id)
                putExtra("kodeproduk", produk.buyerSkuCode)
                putExtra("namaproduk", produk.productName)
                putExtra("brand", produk.brand)
                // The price is cut to an Int, so any fraction is dropped, for example 15999.9
                // becomes 15999.
                putExtra("price", produk.price.toInt())
                putExtra("discount", produk.discount )
                putExtra("stok", produk.totalStock)
                putExtra("laba", produk.laba)
                putExtra("markupy", produk.markup)
                putExtra("jenis_produk", produk.jenisProduk)
                putExtra("file_virtual", produk.fileVirtual)
            }
            startActivity(intent)
        }

        tabLayoutBrand.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Picking a new brand resets the type to "All" and rebuilds the type tabs for that
                // brand before the grid is filtered.
                selectedBrand = tab?.text.toString()
                selectedType = "All"
                updateTypeTabs()
                filterAndDisplayProducts()
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {}
            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })

        tabLayoutType.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                selectedType = tab?.text.toString()
                filterAndDisplayProducts()
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {}
            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })

        // Focus alone decides whether the dropdown is visible. The scroll listener and
        // onBackPressed close it only by clearing focus.
        etSearch.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) showSearchHistory() else hideSearchHistory()
        }

        etSearch.addTextChangedListener(object : TextWatcher {
            private var searchJob: Job? = null
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Every keystroke cancels the pending search, so only the last text typed within
                // 500 ms can reach the server.
                searchJob?.cancel()
                val query = s.toString()
                // Text changes made while the box has no focus are ignored.
                if (etSearch.hasFocus()) {
                    showSearchHistory()
                    historyAdapter.filter.filter(query)
                    // Clearing the box at once reloads the full list with an empty query, which
                    // shows the progress dialog and rebuilds the tabs.
                    if (s?.isEmpty() == true) {
                        hideSearchHistory()
                        fetchProdukFromApi(true, query)
                    } else {
                        historyAdapter.filter.filter(query)
                        // Debounce typing before searching on the server
                        searchJob = lifecycleScope.launch {
                            delay(500L)
                            // Queries of one or two characters never reach the server. For
                            // example, typing "ab" and pausing sends nothing, while "abc" is sent
                            // 500 ms after the last key.
                            if (query.length > 2) {
                                fetchProdukFromApi(true, query)
                            }
                        }
                    }
                }

            }

            override fun afterTextChanged(s: Editable?) {}
        })

        cartContainer.setOnClickListener {
            // Uses the count from the last cart response, so a cart that has not loaded yet shows
            // the toast.
            if (cartItemCount > 0) {
                startActivity(
                    Intent(this, CheckoutBelanjaActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("titlebar", "Checkout")
                )
            } else {
                Toast.makeText(this, "Keranjang Anda masih kosong", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun loadCartCount() {
        // The thread only builds and queues the request. Volley delivers the response on the main
        // thread, so updateCartBadge can touch views there.
        val t = Thread {
            try {
                val url = Constants.METHOD_GET_CART_USER
                val NC = CheckConnectivity(baseContext)
                if (NC.isConnected) {
                    val params = JSONObject().apply {
                        put("token_fcm", SharedPreferencesUtility(baseContext).getValueString("token_fcm"))
                        put("username", SharedPreferencesUtility(baseContext).getValueString("username"))
                        put("accesstoken", SharedPreferencesUtility(baseContext).getValueString("accesstoken"))
                        put("password", SharedPreferencesUtility(baseContext).getValueString("password"))
                    }
                    val jsonRequest = JsonObjectRequest(Request.Method.POST, url, params, { response ->
                        try {
                            val error = response.getString("error")
                            // The server's error flag is compared as a string, so the badge
                            // changes only when it is anything other than "true".
                            if (error != "true") {
                                cartItemCount = response.getString("jumlah_cart").toInt()
                                updateCartBadge()
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }, { error -> Log.e("DataUser", "Malformed JSON: \"${error.message}\"") })
                    // Allows a 30 second timeout and one retry, with a backoff multiplier of 1.0
                    // so the timeout stays the same.
                    jsonRequest.retryPolicy = DefaultRetryPolicy(30000, 1, 1.0f)
                    addToRequestQueue(jsonRequest)
                }
            } catch (e: Exception) { e.printStackTrace() }
        }
        t.start()
    }

    fun <T> addToRequestQueue(req: Request<T>) {
        req.tag = TAG
        requestQueue?.add(req)
    }

    val requestQueue: RequestQueue?
        get() {
            // Built on first use and reused afterwards. After onDestroy sets it to null, the next
            // access builds a new queue.
            if (mRequestQueue == null) {
                mRequestQueue = Volley.newRequestQueue(baseContext)
            }
            return mRequestQueue
        }

    private fun showSearchHistory() {
        val history = searchHistoryManager.getHistory()
        // An empty history leaves the dropdown's visibility as it was instead of showing an empty
        // card.
        if (history.isNotEmpty()) {
            historyAdapter.updateData(history)
            historyRecyclerView.visibility = View.VISIBLE
            searchHistoryContainer.visibility = View.VISIBLE
        }
    }

    private fun hideSearchHistory() {
        historyRecyclerView.visibility = View.GONE
        searchHistoryContainer.visibility = View.GONE
    }

    fun fetchProdukFromApi(forceRefresh: Boolean = false, searchQuery: String = "") {
        // When a list is already cached and no refresh is asked for, the tabs are rebuilt from the
        // cache and no request is sent.
        if (fullProdukList.isNotEmpty() && !forceRefresh) {
            setupTabsAndFilters()
            return
        }
        if (!CheckConnectivity(this).isConnected) {
            swiperefresh.isRefreshing = false
            return
        }
        // Searches run without the blocking dialog so typing is not interrupted. Dismissing it
        // later when it is not shown does no harm.
        if (searchQuery.isEmpty()) pDialog.show()

        val url: String = Constants.METHOD_GET_DATA_PRODUK
        val params = JSONObject().apply {
            put("search", searchQuery)
        }
        // The response callback runs on the main thread, so it can update the dialog, the refresh
        // spinner and the grid directly.
        val request = JsonObjectRequest(Request.Method.POST, url, params, { response ->
            pDialog.dismiss()
            swiperefresh.isRefreshing = false
            try {
                val produkRes = Gson().fromJson(response.toString(), ProdukResponse::class.java)
                val list = produkRes.data
                fullProdukList = produkRes.data

                filterAndDisplayProducts()
                // Only a full, unsearched load rebuilds the brand and type tabs. Search results
                // replace the grid contents but keep the existing tabs.
                if (searchQuery.isEmpty()) {
                    setupTabsAndFilters()
                }
                // A term is saved to history only when it returned at least one product.
                if (list.isNotEmpty() && searchQuery.isNotEmpty()) {
                    searchHistoryManager.addSearchTerm(searchQuery)
                }
            } catch (e: Exception) {
                Log.e("FormOrderBelanja", "Error parsing JSON: ${e.message}")
            }
        }, { error ->
            pDialog.dismiss()
            swiperefresh.isRefreshing = false
            Log.e("FormOrderBelanja", "Volley error: ${error.message}")
        })
        // Cancelling the previous request keeps a slow, older search from overwriting the results
        // of a newer one.
        produkRequest?.cancel()
        produkRequest = request
        requestQueue?.add(request)
    }

    private fun setupTabsAndFilters() {
        // Brands are deduplicated and sorted, and "All" is always the first tab. For example,
        // brands B, A, B give the tabs All, A, B.
        val brands = fullProdukList.map { it.brand }.distinct().sorted()
        val tabTexts = mutableListOf("All")
        tabTexts.addAll(brands)
        // The wanted brand is copied first because TabLayout selects the first tab added to an
        // empty bar, which fires the brand listener and resets selectedBrand to "All". Selecting
        // the copied brand afterwards fires the listener again with the wanted brand.
        val wantedBrand = selectedBrand
        tabLayoutBrand.removeAllTabs()
        tabTexts.forEach { text -> tabLayoutBrand.addTab(tabLayoutBrand.newTab().setText(text)) }
        val brandIndex = tabTexts.indexOf(wantedBrand)
        // A brand that is not in the list, such as a null or unknown extra, leaves the "All" tab
        // selected.
        if (brandIndex != -1) tabLayoutBrand.getTabAt(brandIndex)?.select()
        updateTypeTabs()
    }

    private fun updateTypeTabs() {
        // Types come only from the products of the selected brand, so the type bar changes with
        // the brand.
        val relevantProdukList = if (selectedBrand == "All") fullProdukList else fullProdukList.filter { it.brand == selectedBrand }
        val types = relevantProdukList.map { it.type }.distinct().sorted()
        val typeTabTexts = mutableListOf("All")
        typeTabTexts.addAll(types)
        tabLayoutType.removeAllTabs()
        // When the products have no types, the type bar is hidden. Otherwise the first tab added,
        // "All", is selected and fires the type listener.
        if (types.size > 0) {
            tabLayoutType.visibility = View.VISIBLE
            typeTabTexts.forEach { text -> tabLayoutType.addTab(tabLayoutType.newTab().setText(text)) }
        } else tabLayoutType.visibility = View.GONE
    }

    // Applies brand, type and local search filters to the loaded products
    private fun filterAndDisplayProducts() {
        var filteredList = fullProdukList
        // Each filter narrows the result of the one before, so brand, type and text conditions
        // must all match. The string "All" turns a filter off.
        if (selectedBrand != "All") filteredList = filteredList.filter { it.brand == selectedBrand }

        if (selectedType != "All") {
            filteredList = filteredList.filter { it.type == selectedType }
        }
        if (searchQuery.isNotEmpty()) {
            filteredList = filteredList.filter {
                it.productName.contains(searchQuery, ignoreCase = true) ||
                        it.buyerSkuCode.contains(searchQuery, ignoreCase = true)
            }
        }
        produkAdapter.updateData(filteredList)
    }

    override fun onDestroy() {
        // Cancels every request, tagged or not, so no callback reaches the views of this destroyed
        // screen.
        mRequestQueue?.cancelAll(RequestQueue.RequestFilter { true })
        mRequestQueue?.stop()
        mRequestQueue = null
        super.onDestroy()
    }

    override fun onBackPressed() {
        // While the search box has focus, the first back press only clears focus, which also
        // closes the dropdown. The next back press leaves the screen.
        if (etSearch.hasFocus()) {
            etSearch.clearFocus()
        } else {
            super.onBackPressed()
        }
    }
}
