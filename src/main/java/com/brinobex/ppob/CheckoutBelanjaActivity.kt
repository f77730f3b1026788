/*
 * Runs the shop checkout screen: it loads the user's cart, asks the server for shipping options
 * grouped by seller location, shows those groups in a list and posts the final order. Data flows
 * from fetchCartItems through RestApiService into fetchShippingOptions. That function's Volley
 * reply is parsed by parseShipmentGroupsManually into ShipmentGroup objects, which are handed to
 * ShipmentGroupAdapter. The adapter reports back through CartInteractionListener: cart edits go to
 * onCartAction, which reloads everything, and shipping choices go to onShippingSelectionChanged,
 * which recomputes the total. Paying goes through a confirmation dialog to processFinalCheckout,
 * and all requests share one lazily created Volley queue and one non-cancelable progress dialog.
 */
package com.brinobex.ppob

import android.app.ProgressDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import com.brinobex.ppob.adapter.ShipmentGroupAdapter
import com.brinobex.ppob.api.CartItemRemote
import com.brinobex.ppob.api.CartPayload
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.api.RestApiService
import com.brinobex.ppob.model.CartItem
import com.brinobex.ppob.model.LocationDetails
import com.brinobex.ppob.model.ShipmentGroup
import com.brinobex.ppob.model.ShippingDetail
import com.brinobex.ppob.ppob.HistoriTransaksiBelanja
import com.brinobex.ppob.util.CheckConnectivity

import es.dmoral.toasty.Toasty

import java.text.NumberFormat
import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements the adapter's listener so ShipmentGroupAdapter can report per-product cart actions
 * and shipping selections back to this screen.
 */
class CheckoutBelanjaActivity : AppCompatActivity(), ShipmentGroupAdapter.CartInteractionListener {

    private lateinit var rvShipmentGroups: RecyclerView
    /**
     * Stays null until the first shipping reply with at least one group arrives. The click
     * handler, updateGrandTotal and processFinalCheckout all check for null, so nothing happens on
     * a pay tap before groups are loaded.
     */
    private var shipmentGroupAdapter: ShipmentGroupAdapter? = null
    private lateinit var totalText: TextView
    private lateinit var bayarSekarangButton: Button
    /**
     * Shared loading dialog. The network callbacks below dismiss it in their success, failure and
     * parse-error branches, so the screen is not left blocked.
     */
    private lateinit var pDialog: ProgressDialog
    private lateinit var swipeRefresh: SwipeRefreshLayout
    /**
     * Created on first use by getRequestQueue and stopped in onDestroy.
     */
    private var mRequestQueue: RequestQueue? = null
    private val TAG = "CheckoutActivity"
    private lateinit var tvAlamatNama: TextView
    private lateinit var tvAlamatTelepon: TextView
    private lateinit var tvAlamatDetail: TextView
    private lateinit var tvSaldoDeposit: TextView
    /**
     * Used only to serialize the adapter's final shipment data into the shipment_data form field.
     */
    val gson = Gson()
    private lateinit var btnUbah: TextView
    /**
     * Views must be bound in initViews before setupInfoCards and initListeners touch them.
     * fetchCartItems runs last because it uses pDialog and swipeRefresh, which initViews creates.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_checkout_belanja)
        initToolbar()
        initViews()
        setupInfoCards()
        initListeners()
        fetchCartItems()
    }

    private fun initToolbar() {
        val myToolbar = findViewById(R.id.toolbar) as Toolbar
        val judulhead = findViewById(R.id.txt) as TextView
        judulhead.text = "Checkout"
        setSupportActionBar(myToolbar)
    }

    private fun initViews() {
        swipeRefresh = findViewById(R.id.swipeRefresh)
        rvShipmentGroups = findViewById(R.id.rvShipmentGroups)
        totalText = findViewById(R.id.totalText)
        bayarSekarangButton = findViewById(R.id.bayarsekarang)
        rvShipmentGroups.layoutManager = LinearLayoutManager(this)
        tvAlamatNama = findViewById(R.id.tvAlamatNama)
        tvAlamatTelepon = findViewById(R.id.tvAlamatTelepon)
        tvAlamatDetail = findViewById(R.id.tvAlamatDetail)
        tvSaldoDeposit = findViewById(R.id.tvSaldoDeposit)
        btnUbah = findViewById(R.id.btnUbahAlamat)
        // While the swipe spinner is active, fetchCartItems skips the progress dialog and relies
        // on the spinner instead. Each callback branch turns the spinner off again.
        swipeRefresh.setOnRefreshListener {
            // Panggil ulang fungsi fetchCartItems() saat pengguna menarik layar
            fetchCartItems()
        }

        pDialog = ProgressDialog(this, R.style.ProgressDialogStyle).apply {
            setMessage(getString(R.string.msg_loading))
            setCancelable(false)
        }
        // Opens the profile editor with CLEAR_TOP. When the user comes back, onResume re-reads the
        // stored values, so the address card shows the edited data.
        btnUbah.setOnClickListener {

            startActivity(
                Intent(this, FormEditProfile::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("titlebar", "Edit Profile")
            )
        }

    }

    // FUNGSI UTAMA: Mengatur data yang ditampilkan di kartu info
    private fun setupInfoCards() {
        // Reads only local preferences and makes no network call, so it is cheap to repeat in
        // onResume. Note that the phone line is filled from the stored username value.
        val pref = SharedPreferencesUtility(this)

        // 1. Alamat Pengiriman (Mengambil data dari SharedPreferences)
        val userName = pref.getValueString("fullname")
        val userPhone = pref.getValueString("username")
        val userAddress = pref.getValueString("address")

        tvAlamatNama.text = userName
        tvAlamatTelepon.text = userPhone

        tvAlamatDetail.text = userAddress


        // 2. Saldo Deposit (Mengambil dan memformat saldo)

        // Ambil saldo. Gunakan getValueInt (asumsi ini adalah saldo non-desimal)
        val saldoInt = pref.getValueInt("saldo")

        // Format angka sebagai mata uang Rupiah
        val localeID = Locale("in", "ID")
        // A new formatter is built on each call. updateGrandTotal builds one the same way, so the
        // balance and the total are formatted alike.
        val formatRupiah = NumberFormat.getCurrencyInstance(localeID)

        // Konversi Integer ke Double sebelum diformat
        tvSaldoDeposit.text = formatRupiah.format(saldoInt.toDouble())
    }

    private fun initListeners() {
        // Listener tombol ini akan memicu panggilan API setelah konfirmasi
        bayarSekarangButton.setOnClickListener {
            // The button stays enabled even when grey (see updateGrandTotal), so this check is
            // what blocks payment while a group has no shipping choice. processFinalCheckout
            // repeats the same check before sending.
            shipmentGroupAdapter?.let { adapter ->
                if (adapter.areAllShippingOptionsSelected()) {
                    // Tampilkan dialog konfirmasi sebelum melanjutkan ke pembayaran
                    androidx.appcompat.app.AlertDialog.Builder(this)
                        .setTitle("Konfirmasi Pembayaran")
                        .setMessage("Anda yakin ingin melanjutkan pembayaran? Saldo deposit Anda akan dipotong.")
                        .setPositiveButton("YA, LANJUTKAN") { _, _ ->
                            processFinalCheckout() // Panggil proses checkout setelah konfirmasi
                        }
                        .setNegativeButton("Batal", null)
                        .show()
                } else {
                    Toasty.error(this, "Silakan pilih opsi pengiriman atau pastikan data produk valid.", Toast.LENGTH_LONG)
                        .show()
                }
            }
        }
    }

    /**
     * Mengambil data keranjang dari server dan memanggil API opsi pengiriman.
     */
    private fun fetchCartItems() {
        // With no connection it clears both loading indicators and returns without touching the
        // adapter, so the last loaded groups stay on screen.
        if (!CheckConnectivity(this).isConnected) {
            Toast.makeText(this, "Tidak ada koneksi internet", Toast.LENGTH_SHORT).show()
            if (pDialog.isShowing) pDialog.dismiss()
            swipeRefresh.isRefreshing = false // Hentikan animasi refresh jika tidak ada koneksi
            return
        }
        // When called from onCartAction the dialog is already showing, so show() here has no
        // further effect.
        if (!swipeRefresh.isRefreshing) pDialog.show()

        // RestApiService is built from the stored username and password, while the cart itself is
        // looked up by the separate accountid value.
        val userName = SharedPreferencesUtility(this).getValueString("username")!!
        val userPassword = SharedPreferencesUtility(this).getValueString("password")!!
        val api = RestApiService(this, userName, userPassword)
        val userId = SharedPreferencesUtility(this).getValueString("accountid")

        // Only a successful, non-empty cart moves on to the shipping request. A null response, a
        // failure flag or an empty data list all take the else branch and close the screen.
        api.GetDataCart(CartPayload(userId)) { response ->
            if (response != null && response.success && response.data.isNotEmpty()) {
                // Jika berhasil, lanjutkan ke tahap berikutnya (memanggil API shipping)
                fetchShippingOptions(response.data)
            } else {
                // Jika keranjang kosong, tampilkan pesan dan tutup halaman
                if (pDialog.isShowing) pDialog.dismiss()
                swipeRefresh.isRefreshing = false
                Toast.makeText(this, "Keranjang Anda kosong atau gagal dimuat.", Toast.LENGTH_LONG).show()
                // This also ends checkout when a cart action empties the cart, because
                // onCartAction reloads through this function.
                finish() // Keluar dari halaman checkout
            }
        }
    }

    /**
     * Memanggil API get_shipping_option dengan data yang sudah diambil.
     */
    private fun fetchShippingOptions(cartItems: List<CartItemRemote>) {
        // Rebuilds the cart as a JSON array of product_id and quantity pairs. A product_id of "12"
        // becomes 12, while a non-numeric one such as "12a" is sent as 0.
        val itemsJsonArray = JSONArray()
        for (item in cartItems) {
            val itemJson = JSONObject()
            itemJson.put("product_id", item.product_id.toIntOrNull() ?: 0)
            itemJson.put("quantity", item.qty)
            itemsJsonArray.put(itemJson)
        }

        val idLocationStr = SharedPreferencesUtility(this).getValueString("id_lokasi_rajaongkir")
        // A missing or non-numeric stored location id falls back to 0 instead of stopping the
        // request; the account id below is handled the same way.
        val idLocation = idLocationStr?.toIntOrNull() ?: 0
        val shippingUrl = Constants.METHOD_GET_SHIPPING_OPTION
        val user_idStr = SharedPreferencesUtility(this).getValueString("accountid")
        val user_id = user_idStr?.toIntOrNull() ?: 0

        // Because cart_items is the array's text, the body holds a JSON string inside a JSON
        // object rather than a nested array. user_id and destination_city_id are sent as numbers.
        val params = JSONObject().apply {
            put("user_id", user_id)
            put("cart_items", itemsJsonArray.toString()) // Kirim sebagai string
            put("destination_city_id", idLocation)
        }
        val shippingRequest = JsonObjectRequest(
            Request.Method.POST, shippingUrl, params,
            { response ->
                if (pDialog.isShowing) pDialog.dismiss()
                swipeRefresh.isRefreshing = false // Hentikan animasi refresh saat data berhasil dimuat

                Log.d(TAG, "Respons Mentah dari Server: ${response.toString(4)}")

                // A missing status, message or shipment_groups key, or any required field inside
                // the groups, throws inside this try. A partial reply therefore shows the location
                // hint toast instead of a half-built list.
                try {
                    val status = response.getString("status")
                    val message = response.getString("message")

                    if (status == "success") {
                        val shipmentGroupsArray = response.getJSONArray("shipment_groups")

                        // Panggil fungsi parser manual
                        val shipmentGroups = parseShipmentGroupsManually(shipmentGroupsArray)

                        // An empty group list leaves any previous adapter in place. A non-empty
                        // one gets a brand-new adapter built from the fresh groups, and then the
                        // total and pay button are refreshed.
                        if (shipmentGroups.isNotEmpty()) {
                            shipmentGroupAdapter = ShipmentGroupAdapter(this, shipmentGroups.toMutableList(), this)
                            rvShipmentGroups.adapter = shipmentGroupAdapter
                            updateGrandTotal()
                        } else {
                            Toast.makeText(this, "Tidak ada grup pengiriman yang dapat dibuat.", Toast.LENGTH_LONG).show()
                        }

                    } else {
                        // Tampilkan pesan server jika status bukan 'success'
                        Toast.makeText(this, "Pesan Server: $message", Toast.LENGTH_LONG).show()
                    }

                } catch (e: Exception) {
                    // Blok ini akan menangkap error parsing yang sebenarnya
                    Log.e(TAG, "CRITICAL ERROR parsing manual JSON: ${e.message}", e)
                    Toast.makeText(this, "Gagal memproses data pengiriman. Klik Ubah Alamat Pengiriman dan silahkan set lokasi pengiriman Anda", Toast.LENGTH_SHORT).show()
                }
            },
            { error ->
                // Hentikan dialog loading juga saat terjadi error
                if (pDialog.isShowing) pDialog.dismiss()
                swipeRefresh.isRefreshing = false // Hentikan animasi refresh saat terjadi error
                // networkResponse is null when no HTTP reply arrived, for example on a timeout, so
                // the toast then reads Error: null.
                val statusCode = error.networkResponse?.statusCode
                Log.e(TAG, "Volley Error. Status Code: $statusCode")
                Toast.makeText(this, "Gagal mendapatkan opsi pengiriman (Error: $statusCode)", Toast.LENGTH_LONG).show()
            }
        )
        getRequestQueue()?.add(shippingRequest)
    }

    // --- FUNGSI PARSING MANUAL ---
    private fun parseShipmentGroupsManually(shipmentGroupsArray: JSONArray): List<ShipmentGroup> {
        val shipmentGroups = mutableListOf<ShipmentGroup>()

        for (i in 0 until shipmentGroupsArray.length()) {
            val groupJson = shipmentGroupsArray.getJSONObject(i)

            // Parsing bagian location_details
            val locationDetailsJson = groupJson.getJSONObject("location_details")
            val locationDetails = LocationDetails(
                ownerId = locationDetailsJson.getInt("owner_id"),
                name = locationDetailsJson.getString("name")
            )

            // Parsing bagian items
            val itemsJsonArray = groupJson.getJSONArray("items")
            val cartItems = mutableListOf<CartItem>()
            for (j in 0 until itemsJsonArray.length()) {
                val itemJson = itemsJsonArray.getJSONObject(j)

                // Gunakan optString untuk field yang mungkin null
                val fileVirtual = itemJson.optString("file_virtual", null)

                val cartItem = CartItem(
                    productId = itemJson.getInt("product_id"),
                    quantity = itemJson.getInt("quantity"),
                    productName = itemJson.getString("product_name"),
                    price = itemJson.getDouble("price").toFloat(),
                    discount = itemJson.getInt("discount"),
                    laba = itemJson.getInt("laba"),
                    markup = itemJson.getInt("markup"),
                    image = itemJson.getString("img1"),
                    jenisProduk = itemJson.optString("jenis_produk", "fisik"),
                    fileVirtual = fileVirtual // Gunakan variabel yang sudah di-parse
                )
                cartItems.add(cartItem)
            }

            // Parsing bagian shipping_details (dengan optJSONArray)
            val shippingDetailsArray = groupJson.optJSONArray("shipping_details") ?: JSONArray()
            val shippingDetails = mutableListOf<ShippingDetail>()
            for (k in 0 until shippingDetailsArray.length()) {
                val shipJson = shippingDetailsArray.getJSONObject(k)
                val shippingDetail = ShippingDetail(
                    name = shipJson.getString("name"),
                    code = shipJson.getString("code"),
                    service = shipJson.getString("service"),
                    description = shipJson.getString("description"),
                    cost = shipJson.getInt("cost"),
                    etd = shipJson.getString("etd"),

                    // Jika field tidak ada di JSON, logoUrl akan diisi null.
                    logoUrl = shipJson.optString("logoUrl", null)
                )
                shippingDetails.add(shippingDetail)
            }

            // total_weight is required, so a group that lacks it fails the whole parse like any
            // other getInt.
            val totalWeight = groupJson.getInt("total_weight")

            // Gabungkan semuanya menjadi objek ShipmentGroup
            val shipmentGroup = ShipmentGroup(
                locationDetails = locationDetails,
                items = cartItems,
                totalWeight = totalWeight,

                shippingDetails = shippingDetails
            )
            shipmentGroups.add(shipmentGroup)
        }

        return shipmentGroups
    }

    // Menghitung ulang total dan memperbarui tampilan tombol bayar
    fun updateGrandTotal() {
        shipmentGroupAdapter?.let { adapter ->
            val grandTotal = adapter.calculateGrandTotal()
            val localeID = Locale("in", "ID")
            val formatRupiah = NumberFormat.getCurrencyInstance(localeID)
            totalText.text = formatRupiah.format(grandTotal.toDouble())

            // Logika untuk mengubah warna tombol berdasarkan pilihan
            val allShippingSelected = adapter.areAllShippingOptionsSelected()
            // Tombol berwarna hijau jika total >= 0 dan semua pengiriman sudah dipilih
            if (grandTotal >= 0 && allShippingSelected) {
                val activeColor = ContextCompat.getColor(this, R.color.light_green)
                bayarSekarangButton.backgroundTintList = ColorStateList.valueOf(activeColor)
                bayarSekarangButton.isEnabled = true
            } else {
                val inactiveColor = Color.parseColor("#BCBFBC") // Warna abu-abu
                bayarSekarangButton.backgroundTintList = ColorStateList.valueOf(inactiveColor)
                // Visual tombol (abu-abu) tapi masih bisa diklik
                bayarSekarangButton.isEnabled = true
            }
        }
    }

    /**
     * Reached only from the confirmation dialog's positive button. It re-checks the shipping
     * selection, then posts user_id, the Gson-encoded shipment data, the stored address and the
     * access token as form fields.
     */
    private fun processFinalCheckout() {
        // Pastikan adapter sudah ada
        val adapter = shipmentGroupAdapter ?: return

        if (!adapter.areAllShippingOptionsSelected()) {
            // Tampilkan pesan jika checkout diklik sebelum semua opsi dipilih
            Toast.makeText(this, "Silakan pilih opsi pengiriman untuk semua grup.", Toast.LENGTH_SHORT).show()
            return
        }
        pDialog.show()

        // Panggil fungsi generik untuk mendapatkan data terstruktur yang lengkap
        val finalShipmentData = adapter.getFinalShipmentDataForApi()

        // userId is read once here, but the address and token in getParams are read when Volley
        // builds the request body, so they reflect preferences at send time.
        val userId = SharedPreferencesUtility(this).getValueString("accountid") ?: "0"
        val url = Constants.METHOD_POST_CHECKOUT_BELANJA

        val request = object : StringRequest(Method.POST, url,
            { response ->
                pDialog.dismiss()
                try {
                    val jsonResponse = JSONObject(response)
                    val status = jsonResponse.getString("status")
                    // A reply without status or message throws JSONException and shows the generic
                    // parse-error toast; the dialog has already been dismissed by then.
                    val message = jsonResponse.getString("message")
                    // The server message is shown as a success or an error toast depending on the status.
                    if (status == "success") Toasty.success(this, message, Toast.LENGTH_LONG).show()
                    else Toasty.error(this, message, Toast.LENGTH_LONG).show()

                    if (status == "success") {
                        // Checkout berhasil! Alihkan ke halaman history/sukses
                        val intent = Intent(this, HistoriTransaksiBelanja::class.java).apply {
                            // CLEAR_TOP with NEW_TASK opens the shopping history, and the finish()
                            // below removes this checkout screen from the stack behind it.
                            flags =
                                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                            putExtra("titlebar", "History belanja")
                        }
                        startActivity(intent)
                        finish()
                    }
                } catch (e: JSONException) {
                    Log.e(TAG, "Error parsing final response: ${e.message}")
                    Toasty.error(this, "Gagal memproses respons server.", Toast.LENGTH_SHORT)
                        .show()
                }
            },
            { error ->
                pDialog.dismiss()
                Log.e(TAG, "Volley error on final checkout: ${error.message}")
                Toast.makeText(this, "Terjadi kesalahan jaringan.", Toast.LENGTH_SHORT).show()
            }) {

            override fun getParams(): MutableMap<String, String> {
                val alamat = SharedPreferencesUtility(this@CheckoutBelanjaActivity).getValueString("address") ?: ""
                // Gunakan Gson untuk mengonversi data terstruktur menjadi string JSON
                return hashMapOf(
                    "user_id" to userId,
                    "shipment_data" to gson.toJson(finalShipmentData), // Kirim sebagai string JSON
                    "destination_address" to alamat,
                    "token" to (SharedPreferencesUtility(baseContext).getValueString("accesstoken")
                        .toString())
                )
            }
        }
        getRequestQueue()?.add(request)
    }

    // Diperlukan oleh interface CartInteractionListener dari Adapter
    override fun onCartAction(action: String, productId: Int) {
        pDialog.show()
        val url =  Constants.METHOD_HANDLE_CART
        val userId = SharedPreferencesUtility(this).getValueString("accountid") ?: "0"

        val request = object : StringRequest(Method.POST, url,
            { response ->
                try {
                    // Periksa respons dari server
                    val jsonResponse = JSONObject(response)
                    if (jsonResponse.getString("status") == "success") {
                        // Jika berhasil, panggil ulang proses fetch
                        fetchCartItems()
                        // fetchCartItems() akan menangani dismiss() dialog jika berhasil sampai akhir,
                        // atau jika terjadi error di tengah jalan.
                    } else {
                        // Jika server memberi pesan error (misal: stok habis)
                        pDialog.dismiss()
                        // The server's message text is shown as is, for example when the requested
                        // change cannot be applied.
                        Toast.makeText(this, jsonResponse.getString("message"), Toast.LENGTH_SHORT).show()
                    }
                } catch (e: JSONException) {
                    // A non-JSON reply only dismisses the dialog and logs it. No toast is shown
                    // and the list is not refreshed.
                    pDialog.dismiss()
                    Log.e(TAG, "Error parsing cart update response: ${e.message}")
                }
            },
            { error ->
                pDialog.dismiss()
                // Network failures on a cart action are only logged, so the user sees the dialog
                // close with the list unchanged.
                Log.e(TAG, "Volley error on cart update: ${error.message}")
            }) {
            override fun getParams(): MutableMap<String, String> {
                return hashMapOf(
                    "user_id" to userId,
                    "product_id" to productId.toString(),
                    "action" to action,
                    "token" to (SharedPreferencesUtility(baseContext).getValueString("accesstoken")
                        .toString())
                )
            }
        }
        getRequestQueue()?.add(request)
    }


    /**
     * Adapter callback after a courier pick. Recomputing the total also recolours the pay button.
     */
    override fun onShippingSelectionChanged() {
        updateGrandTotal()
    }


    /**
     * Built from the application context rather than the activity. The same instance is reused for
     * every request until onDestroy stops it.
     */
    private fun getRequestQueue(): RequestQueue? {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(applicationContext)
        }
        return mRequestQueue
    }
    /**
     * Runs after onCreate as well as on every return to the screen, so the info cards and cart are
     * reloaded each time, including right after the first load.
     */
    override fun onResume() {
        super.onResume()
        setupInfoCards()
        fetchCartItems()
    }

    override fun onDestroy() {
        // Stops the shared queue's dispatchers when the screen is destroyed. Only a queue that was
        // actually created is stopped.
        mRequestQueue?.stop()
        super.onDestroy()
    }
}
