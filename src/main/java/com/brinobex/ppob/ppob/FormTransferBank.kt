/*
 * Runs a bank-transfer form. Each time the activity resumes, it reads a cached bank list from
 * shared preferences, splits it into a full list and a popular subset, and asks the server for
 * recent recipients. These fill three RecyclerViews through two nested adapters. Tapping a bank
 * goes straight to cekNamaAkunBank. Tapping a recent recipient first opens a quick amount sheet.
 * cekNamaAkunBank posts the account, bank code and amount to a name-lookup endpoint, saves the
 * returned fields to shared preferences and opens a confirmation sheet, which then starts
 * CheckOutTransfer with extras. The amount field keeps itself formatted with dot separators, so
 * both places that parse it strip non-digits first.
 */
package com.brinobex.ppob.ppob

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.brinobex.ppob.R
import com.brinobex.ppob.SharedPreferencesUtility
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.model.ListDataBank
import com.brinobex.ppob.util.CheckConnectivity
import com.brinobex.ppob.util.Tools
import com.brinobex.ppob.util.VoiceAssistant

import es.dmoral.toasty.Toasty

import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The nested adapters reach back into this activity through their context to call cekNamaAkunBank
 * and showQuickTransferDialog and to read listSemuaBank, so these members are shared state between
 * the activity and its list items.
 */
class FormTransferBank : AppCompatActivity() {

    /**
     * Request code passed to startActivityForResult when the contact picker is launched from
     * getContact.
     */
    val PICK_CONTACT = 1
    /**
     * Created once in onCreate and non-cancelable, so while a name lookup runs the user waits
     * until a response or error listener hides it.
     */
    private var pDialog: ProgressDialog? = null
    /**
     * Stays null until requestQueue is first read. onDestroy then cancels its tagged requests and
     * stops it.
     */
    private var mRequestQueue: RequestQueue? = null
    /**
     * Holds the confirmation sheet only while it is open. Its dismiss listener resets this to
     * null, and onDestroy dismisses any sheet still showing.
     */
    private var mBottomSheetDialog: BottomSheetDialog? = null
    /**
     * Rebuilt from the cached JSON on every onResume. It is the source for search results and for
     * the fee, queue and status looked up when a recent recipient is tapped.
     */
    private val listSemuaBank: MutableList<ListDataBank> = mutableListOf()

    /**
     * Account number field, read as plain text by the lookup, the confirm sheet and the checkout
     * intent. The contact picker and the quick transfer sheet can also fill it.
     */
    var nomortujuan: EditText? = null
    /**
     * Amount field whose text is kept with dot separators, such as "1.500.000", by the watcher set
     * up in onCreate.
     */
    var jumlah: EditText? = null
    var berita: EditText? = null

    /**
     * Subset of listSemuaBank whose bank_code appears in popularBankCodes. It keeps the order of
     * the cached list, not the order of the code list.
     */
    private val listBankPopuler: MutableList<ListDataBank> = mutableListOf()

    // Kumpulan kode bank populer
    private val popularBankCodes = listOf("014", "008", "009", "002", "451")

    /**
     * Search input that drives filterBankData. containerGroups is hidden while it holds a keyword.
     */
    var etSearch: EditText? = null
    var containerGroups: LinearLayout? = null
    var tvTitleSemuaBank: TextView? = null

    /**
     * Horizontal list of recent recipients. It and its title are shown or hidden by
     * getRecentTransferBanks depending on whether the server returns any entries.
     */
    var rvRecent: RecyclerView? = null
    var rvPopular: RecyclerView? = null
    var rvAll: RecyclerView? = null

    /**
     * Tag set on every request by addToRequestQueue, so onDestroy can cancel all of them with one
     * cancelAll call.
     */
    val TAG = ""

    /**
     * Only finds views and attaches listeners. Bank data is loaded in onResume instead, so it also
     * reloads when the user comes back to this screen. initpDialog runs first so the progress
     * dialog exists before any lookup can start.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_transfer_bank)

        // Inisialisasi Progress Dialog (Loading Loading)
        initpDialog()

        // Inisialisasi View Input Form
        nomortujuan = findViewById(R.id.rekening)
        jumlah = findViewById(R.id.jumlah)
        berita = findViewById(R.id.berita)

        // Inisialisasi View Baru untuk Fitur Search & RecyclerView
        etSearch = findViewById(R.id.et_search_bank_modern)
        containerGroups = findViewById(R.id.container_bank_groups)
        tvTitleSemuaBank = findViewById(R.id.tv_title_semua_bank)

        rvRecent = findViewById(R.id.rv_recent_banks)
        rvPopular = findViewById(R.id.rv_popular_banks)
        rvAll = findViewById(R.id.rv_all_banks)

        window.setSoftInputMode(268435456)

        val text: TextView? = findViewById(R.id.txt)
        if (text != null) {
            // Title comes from the "titlebar" extra, with "Transfer Bank" used when the extra is
            // absent.
            val titleBar : String? = intent.getStringExtra("titlebar")
            text.text = titleBar ?: "Transfer Bank"
        }

        // Tombol Kembali
        findViewById<ImageView>(R.id.btn_back).setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        // Tombol Ambil Kontak
        findViewById<ImageView>(R.id.getcontact).setOnClickListener {
            getContact()
        }

        // Reformats the amount after every edit. For example, typing "1" after "1.234" gives
        // "1.2341", which becomes 12341 once the dots are removed and is then shown as "12.341"
        // with the cursor at the end.
        jumlah?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                // 1. Selalu hapus LISTENER-nya dulu sebelum mengubah teks
                jumlah?.removeTextChangedListener(this)

                try {
                    val originalString: String = s.toString()

                    // Pastikan teks tidak kosong sebelum memformat
                    if (originalString.isNotEmpty()) {
                        // Dots are stripped before parsing. Any other non-digit, or a number too
                        // long for a Long, throws NumberFormatException, and the text is then left
                        // as typed.
                        val longval: Long = originalString.replace(".", "").toLong()

                        // Whichever grouping symbol the locale gives, the replace below turns
                        // commas into dots, so the shown separator is always a dot.
                        val formatter: DecimalFormat = NumberFormat.getInstance(Locale("in", "ID")) as DecimalFormat
                        formatter.applyPattern("#,###")
                        val formattedString: String = formatter.format(longval)

                        // Ubah default separator dari koma jadi titik
                        val finalFormatted: String = formattedString.replace(",", ".")

                        // 2. Set teks baru
                        jumlah?.setText(finalFormatted)

                        // 3. Tempatkan kursor di paling akhir
                        jumlah?.setSelection(jumlah?.text?.length ?: 0)
                    }
                } catch (nfe: NumberFormatException) {
                    // The catch does not return, so the listener is still re-attached below after
                    // a failed parse.
                    nfe.printStackTrace()
                }

                // 4. Pasang balik listener-nya agar bisa menangkap event saat teks berubah
                jumlah?.addTextChangedListener(this)
            }
        })
        // ==========================================
        // LOGIKA 1: PENCARIAN REAL-TIME (SEARCH BAR MODERN)
        // ==========================================
        etSearch?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // The keyword is trimmed, so a search made only of spaces counts as empty and restores
            // the grouped view with the full list.
            override fun afterTextChanged(s: Editable?) {
                val keyword = s.toString().trim()
                if (keyword.isNotEmpty()) {
                    // Jika sedang mencari: Sembunyikan Grid Populer & Recent, tampilkan hasil pencarian
                    containerGroups?.visibility = View.GONE
                    tvTitleSemuaBank?.text = "Hasil Pencarian"
                    filterBankData(keyword)
                } else {
                    // Jika kolom pencarian kosong: Tampilkan kembali Grid & Recent Transfer
                    containerGroups?.visibility = View.VISIBLE
                    tvTitleSemuaBank?.text = "Semua Bank"
                    filterBankData("")
                }
            }
        })

        // ==========================================
        // LOGIKA 2: DELAY 1.1 DETIK SAAT MENGETIK NOMOR REKENING
        // ==========================================
        nomortujuan?.addTextChangedListener(object : TextWatcher {
            // One Timer per watcher. Each keystroke cancels the pending one, so a task fires only
            // after 1100 ms pass with no further edit.
            private var timer: Timer? = null
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Reset timer jika user mengetik lagi dalam waktu kurang dari 1.1 detik
                timer?.cancel()
                timer = Timer()

                // Tunggu selama 1100 ms
                timer?.schedule(object : TimerTask() {
                    override fun run() {
                        // TimerTask runs on the Timer's own thread, so work here is posted back to
                        // the main thread before it touches views.
                        runOnUiThread {
                        }
                    }
                }, 1100)
            }
        })


    }

    /**
     * Must run before showpDialog or hidepDialog have any effect, since both do nothing while
     * pDialog is null.
     */
    protected fun initpDialog() {
        pDialog = ProgressDialog(this, R.style.ProgressDialogStyle)
        pDialog!!.setMessage(getString(R.string.msg_loading))
        pDialog!!.setCancelable(false)
    }

    /**
     * The isShowing checks make repeated show or hide calls harmless, which matters because both
     * listeners and the offline branch call hidepDialog.
     */
    protected fun showpDialog() {
        if (pDialog != null && !pDialog!!.isShowing) pDialog!!.show()
    }

    protected fun hidepDialog() {
        if (pDialog != null && pDialog!!.isShowing) pDialog!!.dismiss()
    }

    /**
     * Stops early when the account or the amount is empty. Otherwise it posts the inquiry. On a
     * successful response with a non-empty nama_pelanggan, it saves seven fields to shared
     * preferences and opens showConfirmDialog. The fee passed on is the one the server returns in
     * data.fee. Every other outcome hides the dialog and shows a toast.
     */
    fun cekNamaAkunBank(bank_code: String, namey: String, feenya: Int, queue: Int, status: String){
        val rekening = "${nomortujuan?.text}"
        val nominal = "${jumlah?.text}"
        if(rekening.isEmpty() || nominal.isEmpty()){
            VoiceAssistant.speak(baseContext, "Masukan nomor rekening dan nominal transfer!")
            Toasty.warning(baseContext, "Masukan nomor rekening dan nominal transfer!", Toast.LENGTH_SHORT, true).show()
            return
        }

        showpDialog()
        SharedPreferencesUtility(baseContext).run {
            // Resets "atas_nama" before each lookup so an older value is not left in place for
            // this request.
            save("atas_nama", "")
        }

        val url = Constants.METHOD_GET_CEK_NAMA_AKUN_BANK
        if (CheckConnectivity(baseContext).isConnected) {
            val jsonBody = JSONObject()

            jsonBody.put("bank_code", bank_code)
            jsonBody.put("berita_transfer", "${berita?.text.toString()}")
            jsonBody.put("account_number", rekening)
            
            // Parsing nominal ke Int (buang titik formatting)
            val raw = Regex("[^\\d]").replace(nominal, "")
            val parsedNominal = raw.toIntOrNull() ?: 0
            jsonBody.put("nominal", parsedNominal)

            jsonBody.put("username", SharedPreferencesUtility(baseContext).getValueString("username"))
            jsonBody.put("accesstoken", SharedPreferencesUtility(baseContext).getValueString("accesstoken"))

            val jsonObj = JsonObjectRequest(
                Request.Method.POST, url, jsonBody,
                Response.Listener { response ->
                    try {
                        hidepDialog()

                        // JIKA SUKSES TEMBAK (HTTP 200 OK)
                        if (response.optBoolean("error", false) == false) {
                            
                            // Cek apakah data tersimpan di dalam JSONObject "data"
                            val dataObj = response.optJSONObject("data")
                            if (dataObj != null) {
                                // Ekstrak nama_pelanggan dari dalam data
                                val namaPelanggan = dataObj.optString("nama_pelanggan")

                                if (namaPelanggan.isNotEmpty()){
                                    SharedPreferencesUtility(baseContext).save("nama_pelanggan", dataObj.optString("nama_pelanggan"))
                                    SharedPreferencesUtility(baseContext).save("nama_bank", dataObj.optString("nama_bank"))
                                    SharedPreferencesUtility(baseContext).save("kode_bank", dataObj.optString("kode_bank"))
                                    SharedPreferencesUtility(baseContext).save("nominal", dataObj.optString("nominal"))
                                    SharedPreferencesUtility(baseContext).save("ref1", dataObj.optString("ref1"))
                                    SharedPreferencesUtility(baseContext).save("ref2", dataObj.optString("ref2"))
                                    SharedPreferencesUtility(baseContext).save("id_transaksi_inq", dataObj.optString("id_transaksi_inq"))

                                    // The fee is read as a string. Anything that does not parse as
                                    // an Int, including an absent field, becomes 0.
                                    val rawFee = dataObj.optString("fee", "0")
                                    val parsedFee = rawFee.toIntOrNull() ?: 0

                                    showConfirmDialog(bank_code, namey, parsedFee, queue, status)
                                } else {
                                    val msg = "Gagal mendapatkan nama rekening. Pastikan nomor tujuan benar."
                                    VoiceAssistant.speak(baseContext, msg)
                                    Toasty.warning(baseContext, msg, Toast.LENGTH_LONG).show()
                                }
                            } else {
                                val msg = "Gagal mendapatkan nama rekening. Pastikan nomor tujuan benar."
                                VoiceAssistant.speak(baseContext, msg)
                                Toasty.warning(baseContext, msg, Toast.LENGTH_LONG).show()
                            }

                        } else {
                            // Jika error bernilai true dari backend
                            val msg = response.optString("message", "Gagal memproses data.")
                            Toasty.warning(baseContext, msg, Toast.LENGTH_LONG).show()
                        }

                    } catch (e: JSONException) {
                        hidepDialog()
                        Toasty.error(baseContext, "Terjadi kesalahan format data!", Toast.LENGTH_LONG).show()
                        e.printStackTrace()
                    }
                },
                Response.ErrorListener { error ->
                    hidepDialog()

                    // JIKA BACKEND EROR (HTTP 500, 404, 403, 422, dll)
                    val networkResponse = error.networkResponse
                    if (networkResponse != null && networkResponse.data != null) {
                        try {
                            // Ambil body response dari backend
                            val responseBody = String(networkResponse.data, Charsets.UTF_8)
                            val errorJson = JSONObject(responseBody)
                            
                            // Ambil pesan spesifik langsung dari Backend
                            val pesanAsli = errorJson.optString("message", "Silahkan coba beberapa saat lagi!.")
                            
                            Toasty.warning(baseContext, pesanAsli, Toast.LENGTH_LONG).show()
                        } catch (e: Exception) {
                            // Jika format data rusak atau bukan JSON
                            Toasty.warning(baseContext, "Error Server (${networkResponse.statusCode})", Toast.LENGTH_LONG).show()
                        }
                    } else {
                        // JIKA TIDAK ADA INTERNET (Timeout / Putus)
                        Toasty.warning(baseContext, "Koneksi terputus. Silahkan coba beberapa saat lagi!.", Toast.LENGTH_LONG).show()
                    }
                }
            )
            // 30 s timeout, one retry and a backoff multiplier of 1, so the retry also waits 30 s.
            jsonObj.retryPolicy = DefaultRetryPolicy(30000, 1, 1f)
            addToRequestQueue(jsonObj)
        } else {
            hidepDialog()
            Toasty.warning(baseContext, "Tidak ada koneksi internet!", Toast.LENGTH_SHORT).show()
        }
    }


    override fun onResume() {
        super.onResume()
        // Panggil method load data dari SharedPreferences
        loadAllBankData()
    }

    /**
     * Dismissing the sheet and cancelling tagged requests before super.onDestroy keeps Volley
     * callbacks and the open window from touching a destroyed activity. stop then halts the
     * queue's dispatch threads.
     */
    override fun onDestroy() {
        mBottomSheetDialog?.dismiss()
        mRequestQueue?.cancelAll(TAG)
        mRequestQueue?.stop()
        super.onDestroy()
    }

    /**
     * Clears both lists before refilling them, so repeated resumes do not duplicate entries. A
     * missing preference falls back to an empty array. An entry that lacks any field throws
     * JSONException, which skips the remaining entries and all three adapter setup calls below.
     */
    private fun loadAllBankData() {
        try {
            val jsonString = SharedPreferencesUtility(baseContext).getValueString("data_bank_json") ?: "[]"
            val jsonRespon = JSONArray(jsonString)

            listSemuaBank.clear()
            listBankPopuler.clear()

            if (jsonRespon.length() > 0) {
                for (i in 0 until jsonRespon.length()) {
                    val k = jsonRespon.getJSONObject(i)
                    val produk = ListDataBank(
                        bank_code = k.getString("bank_code"),
                        name = k.getString("name"),
                        fee = k.getInt("fee"),
                        queue = k.getInt("queue"),
                        status = k.getString("status")
                    )

                    // Masukkan ke semua Bank List
                    listSemuaBank.add(produk)

                    // Filter/cek apakah kode bank ini masuk daftar bank populer yang diinginkan
                    if (popularBankCodes.contains(produk.bank_code)) {
                        listBankPopuler.add(produk)
                    }
                }
            }

            // Setup masing-masing adapter RecyclerView
            setupPopularBanks()
            // Resets the all-banks list to the full, unfiltered list after each reload.
            filterBankData("")
            getRecentTransferBanks()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    // ==========================================
    // PANGGIL API RIWAYAT TRANSFER TERAKHIR MODERN
    // ==========================================
    private fun getRecentTransferBanks() {
        val url = Constants.METHOD_GET_RECENT_TRANSFER_BANK
        if (CheckConnectivity(baseContext).isConnected) {
            val jsonBody = JSONObject()
            jsonBody.put("accesstoken", SharedPreferencesUtility(baseContext).getValueString("accesstoken"))

            val jsonObj = JsonObjectRequest(
                Request.Method.POST, url, jsonBody,
                Response.Listener { response ->
                    try {
                        val error = response.getBoolean("error")
                        if (!error) {
                            val jsonRespon = response.getJSONArray("data")
                            val tempRecent = mutableListOf<ListDataBank>()

                            if (jsonRespon.length() > 0) {
                                for (i in 0 until jsonRespon.length()) {
                                    val k = jsonRespon.getJSONObject(i)

                                    tempRecent.add(
                                        ListDataBank(
                                            bank_code = k.getString("bank_code"),
                                            name = k.getString("recipient_name"),
                                            fee = 0,
                                            queue = 0,
                                            status = k.getString("account_number") // Menyimpan nomor rekening di field status untuk di-pass ke bottom sheet
                                        )
                                    )
                                }
                            }

                            // An empty list hides both the recent title and the list. A response
                            // with error true leaves them as they were.
                            if (tempRecent.isNotEmpty()) {
                                rvRecent?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
                                rvRecent?.adapter = BankListAdapter(this, tempRecent, isRecent = true)
                                
                                findViewById<TextView>(R.id.tv_title_recent)?.visibility = View.VISIBLE
                                rvRecent?.visibility = View.VISIBLE
                            } else {
                                findViewById<TextView>(R.id.tv_title_recent)?.visibility = View.GONE
                                rvRecent?.visibility = View.GONE
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                },
                Response.ErrorListener { }
            )
            // 10 s timeout with one retry at the same timeout.
            jsonObj.retryPolicy = DefaultRetryPolicy(10000, 1, 1f)
            addToRequestQueue(jsonObj)
        }
    }

    // ==========================================
    // LOGIKA PENCARIAN REAL-TIME (SEARCH BAR)
    // ==========================================
    private fun filterBankData(query: String) {
        val filteredList = mutableListOf<ListDataBank>()
        if (query.isEmpty()) {
            filteredList.addAll(listSemuaBank)
        } else {
            for (bank in listSemuaBank) {
                if (bank.name.lowercase().contains(query.lowercase()) ||
                    bank.bank_code.contains(query)) {
                    filteredList.add(bank)
                }
            }
        }
        // Each call installs a new adapter over the filtered copy rather than updating the old
        // one.
        setupAllBanks(filteredList)
    }

    // ==========================================
    // SETUP RECYCLERVIEW POPULER (HORIZONTAL)
    // ==========================================
    private fun setupPopularBanks() {
        // Menggunakan Layout Horizontal agar logo-logo bank tersusun rapi di slider
        rvPopular?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        // Built from listBankPopuler as it stands after loadAllBankData, so this must run after
        // that list is filled.
        rvPopular?.adapter = BankGridAdapter(this, listBankPopuler)
    }

    // ==========================================
    // SETUP RECYCLERVIEW VERTIKAL SEMUA BANK
    // ==========================================
    private fun setupAllBanks(list: List<ListDataBank>) {
        // Replaces both the layout manager and the adapter on every call, including each keystroke
        // in the search box.
        rvAll?.layoutManager = LinearLayoutManager(this)
        rvAll?.adapter = BankListAdapter(this, list, isRecent = false)
    }

    // ==========================================
    // INNER ADAPTER 1: GRID MODERN KHUSUS BANK POPULER
    // ==========================================
    class BankGridAdapter(
        var context: Context,
        val bankList: List<ListDataBank>
    ) : RecyclerView.Adapter<BankGridAdapter.ViewHolder>() {

        /**
         * Views are looked up on each bind instead of being held in fields.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun bind(produk: ListDataBank) {
                itemView.findViewById<TextView>(R.id.product_name_grid).text = Html.fromHtml(produk.name)
                itemView.findViewById<TextView>(R.id.subtitle_grid).text = produk.bank_code

                val imgLogo = itemView.findViewById<ImageView>(R.id.logoOperator_grid)
                // The logo file name is the bank code lowercased, with spaces turned into
                // underscores and colons and slashes removed, plus ".png". For example, "Bank A/B"
                // becomes "bank_ab.png".
                val urlLogo = Constants.LINK_LOGO_BANK + produk.bank_code.lowercase().replace(" ", "_").replace(":", "").replace("/", "") + ".png"
                Tools.displayImageOriginalCache(context, imgLogo, urlLogo)

                // A click does something only when the adapter's context is this activity. It then
                // starts the name lookup with the bank's own fee, queue and status.
                itemView.setOnClickListener {
                    if (context is FormTransferBank) {
                        (context as FormTransferBank).cekNamaAkunBank(produk.bank_code, produk.name, produk.fee, produk.queue, produk.status)
                    }
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_bank_grid_modern, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount() = bankList.size
        override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(bankList[position])
    }

    // ==========================================
    // INNER ADAPTER 2: LIST MODERN KHUSUS RIWAYAT & SEMUA BANK
    // ==========================================
    class BankListAdapter(
        var context: Context,
        val bankList: List<ListDataBank>,
        val isRecent: Boolean
    ) : RecyclerView.Adapter<BankListAdapter.ViewHolder>() {

        /**
         * isRecent picks both the subtitle format and what a click does.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun bind(produk: ListDataBank) {
                itemView.findViewById<TextView>(R.id.product_name_list).text = Html.fromHtml(produk.name)

                val txtSubtitle = itemView.findViewById<TextView>(R.id.subtitle_list)
                if (isRecent) {
                    // Jika merupakan riwayat recent, nomor rekening disembunyikan partially (4 karakter depan + mask)
                    val rawRek = produk.status
                    // Shows the first four characters, three asterisks and the last two, so
                    // "1234567890" appears as "1234***90". Numbers of five characters or fewer are
                    // shown unmasked.
                    val maskedRek = if (rawRek.length > 5) "${rawRek.substring(0, 4)}***${rawRek.takeLast(2)}" else rawRek
                    txtSubtitle.text = "${produk.bank_code} • $maskedRek"
                } else {
                    // This formatter uses the default locale's grouping symbol, so a fee of 6500
                    // shows as "6,500" under a comma-grouping locale.
                    val formatter = DecimalFormat("#,###")
                    txtSubtitle.text = "Kode: ${produk.bank_code} • Fee: Rp ${formatter.format(produk.fee)}"
                }

                val imgLogo = itemView.findViewById<ImageView>(R.id.logoOperator_list)
                val urlLogo = Constants.LINK_LOGO_BANK + produk.bank_code.lowercase().replace(" ", "_").replace(":", "").replace("/", "") + ".png"
                Tools.displayImageOriginalCache(context, imgLogo, urlLogo)

                itemView.setOnClickListener {
                    if (context is FormTransferBank) {
                        val bankActivity = context as FormTransferBank
                        if (isRecent) {
                            // Jika diklik dari riwayat Recent Transfer -> Buka Bottom Sheet Form Input Nominal Cepat
                            val noRek = produk.status
                            // The fee, queue and status come from the full bank list matched by
                            // code. An unknown code gives fee 0 and queue 0 and keeps produk.status.
                            val targetCategory = bankActivity.listSemuaBank.find { it.bank_code == produk.bank_code }
                            // The recent entry's status holds the account number, so it is passed
                            // separately as the target account, while the recipient name is shown
                            // as the sheet's title.
                            bankActivity.showQuickTransferDialog(
                                ListDataBank(produk.bank_code, produk.name, targetCategory?.fee ?: 0, targetCategory?.queue ?: 0, targetCategory?.status ?: produk.status),
                                noRek, produk.name
                            )
                        } else {
                            // Jika diklik dari daftar list bawah -> Lanjut ke proses Cek Nama Akun Bank
                            bankActivity.cekNamaAkunBank(produk.bank_code, produk.name, produk.fee, produk.queue, produk.status)
                        }
                    }
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_bank_list_modern, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount() = bankList.size
        override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(bankList[position])
    }

    // ==========================================
    // FUNGSI POPUP INPUT NOMINAL CEPAT PADA RIWAYAT RECENT
    // ==========================================
    private fun showQuickTransferDialog(produk: ListDataBank, rekeningTarget: String, namaTarget: String) {
        val layout = layoutInflater.inflate(R.layout.sheet_input_nominal, null)
        layout.findViewById<TextView>(R.id.sheet_nama_penerima).text = namaTarget
        layout.findViewById<TextView>(R.id.sheet_detail_rekening).text = "${produk.bank_code} • $rekeningTarget"

        val imgLogo = layout.findViewById<ImageView>(R.id.sheet_logo_bank)
        val urlLogo = Constants.LINK_LOGO_BANK + produk.bank_code.lowercase().replace(" ", "_").replace(":", "").replace("/", "") + ".png"
        Tools.displayImageOriginalCache(this, imgLogo, urlLogo)

        val etNominal = layout.findViewById<EditText>(R.id.sheet_input_jumlah)
        val dialog = BottomSheetDialog(this, R.style.SheetDialog)
        dialog.setContentView(layout)

        layout.findViewById<View>(R.id.btn_sheet_lanjutkan).setOnClickListener {
            val nomInput = etNominal.text.toString()
            // Rejects only an empty field or exactly "0", so an input such as "00" still goes
            // ahead.
            if (nomInput.isEmpty() || nomInput == "0") {
                VoiceAssistant.speak(baseContext, "Masukkan nominal dengan benar")
                Toast.makeText(this, "Masukkan nominal dengan benar", Toast.LENGTH_SHORT).show()
            } else {
                // Auto-isi form utama layar belakang dan jalankan pengecekan
                nomortujuan?.setText(rekeningTarget)
                // setText runs the amount watcher synchronously, so "50000" is already "50.000"
                // when cekNamaAkunBank reads the field.
                jumlah?.setText(nomInput)
                dialog.dismiss()
                cekNamaAkunBank(produk.bank_code, produk.name, produk.fee, produk.queue, produk.status)
            }
        }

        dialog.show()
        // The keyboard mode is set on the dialog's window after show, and focus then goes to the
        // amount field so typing can start at once.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        etNominal.requestFocus()
    }


    /**
     * Menambahkan request ke antrean Volley dengan tag TAG
     * @param req request
     */
    fun <T> addToRequestQueue(req: Request<T>) {
        req.tag = TAG
        requestQueue?.add(req)
    }

    val requestQueue: RequestQueue?
        get() {
            // Built with the application context, so the queue does not keep a reference to this
            // activity.
            if (mRequestQueue == null) mRequestQueue = Volley.newRequestQueue(applicationContext)
            return mRequestQueue
        }

    /**
     * Bank and customer names come from the preferences saved by cekNamaAkunBank, so this must run
     * after those saves. The amount is parsed again from the field. The total is fee plus amount:
     * a fee of 2500 with "100.000" gives 100000 + 2500 = 102500.
     */
    private fun showConfirmDialog(kodebank: String, namabank: String, price: Int, queue: Int, status: String) {
        val layout = layoutInflater.inflate(R.layout.sheet_confirm_transfer, null)

        val formatter = DecimalFormat("#,###")
        val harga = formatter.format(price)

        val namaBank: TextView = layout.findViewById(R.id.namabank) as TextView
        namaBank.setText(SharedPreferencesUtility(baseContext).getValueString("nama_bank"))
        val hargaTrf: TextView = layout.findViewById(R.id.price) as TextView
        hargaTrf.setText("Rp $harga")
        val namaPelanggan: TextView = layout.findViewById(R.id.account_name) as TextView
        namaPelanggan.setText(SharedPreferencesUtility(baseContext).getValueString("nama_pelanggan"))
        val nomorPelanggan: TextView = layout.findViewById(R.id.rekening) as TextView
        nomorPelanggan.setText("${nomortujuan?.text}")

        val bayar = "${jumlah?.text}"
        val raw = Regex("[^\\d]").replace(bayar, "")
        val parsedBayar = raw.toIntOrNull() ?: 0
        val nominalBayar = formatter.format(parsedBayar)
        val Bayar:TextView = layout.findViewById(R.id.jumlahtrf)
        Bayar.setText("Rp $nominalBayar")

        val totalbayar = formatter.format(price+parsedBayar)
        val TotalBayar:TextView = layout.findViewById(R.id.totalbayar)
        TotalBayar.setText("Rp $totalbayar")

        val logoOperator: ImageView = layout.findViewById(R.id.logoOperator) as ImageView
        val gambarOperator = Constants.LINK_LOGO_BANK + kodebank.lowercase().replace(" ", "_").replace(":", "").replace("/", "") + ".png"
        // The logo URL is built the same way as in the adapters, from the lowercased and cleaned
        // bank code.
        Tools.displayImageOriginal(baseContext, logoOperator, gambarOperator)
        layout.findViewById<View>(R.id.bt_close).setOnClickListener {
            // dismiss runs the dismiss listener, which clears mBottomSheetDialog. The confirm
            // button uses dismiss too.
            mBottomSheetDialog?.dismiss()
        }
        layout.findViewById<View>(R.id.confirm).setOnClickListener {

            // The sheet closes before checkout starts. The parsed amount and the current note text
            // are handed on.
            mBottomSheetDialog?.dismiss()
            val bt = "${berita?.text}"
            showDialogFullscreen(kodebank, namabank, price, queue, status, parsedBayar, bt)


        }
        mBottomSheetDialog = BottomSheetDialog(this, R.style.SheetDialog)
        mBottomSheetDialog!!.setContentView(layout)
        mBottomSheetDialog!!.show()
        mBottomSheetDialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Set after show. It clears the field on every dismissal, whether from close, confirm or
        // onDestroy.
        mBottomSheetDialog!!.setOnDismissListener { mBottomSheetDialog = null }
    }

    /**
     * Puts the bank, fee, amount, queue, status and note into extras. The account number is read
     * from the field at launch time. FLAG_ACTIVITY_CLEAR_TOP clears any activities above an
     * existing CheckOutTransfer in the task.
     */
    private fun showDialogFullscreen(kodebank: String, namabank: String, price: Int, queue: Int, status: String, jumlah: Int, berita: String) {

        val intent = Intent(baseContext, CheckOutTransfer::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("kodebank", kodebank)
            .putExtra("namabank", namabank)
            .putExtra("price", price)
            .putExtra("jumlah", jumlah)
            .putExtra("queue", queue)
            .putExtra("status", status)
            .putExtra("berita", berita)
        startActivity(intent.putExtra("nomortujuan", "${nomortujuan?.text}"))

    }

    /**
     * Limiting the picker to the phone content type makes the returned URI point at a phone row,
     * which onActivityResult queries for its NUMBER column.
     */
    private fun getContact() {
        val i = Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
        i.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
        startActivityForResult(i, PICK_CONTACT)

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, paramArrayOfInt: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, paramArrayOfInt)
        // Request code 11 with a granted first permission reopens the contact picker.
        if (requestCode == 11) if (paramArrayOfInt.isNotEmpty() && paramArrayOfInt[0] == PackageManager.PERMISSION_GRANTED) getContact()
    }

    /**
     * Normalizes a picked number. It strips "+", spaces and hyphens, then turns a leading "62"
     * into "0" and puts "0" before a leading "8". For example, "+62 812-3456" becomes "628123456"
     * and then "08123456". Result code 99 instead fills the field from the "NOMOR" extra.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, paramIntent: Intent?) {
        super.onActivityResult(requestCode, resultCode, paramIntent)

        if (resultCode == RESULT_OK && paramIntent?.data != null) {
            val contactData: Uri = paramIntent.data!!
            val c = contentResolver.query(contactData, arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER), null, null, null)
            if (c != null && c.moveToFirst()) {
                val phone = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replace("+", "").replace(" ", "").replace("-", "")
                val number = when {
                    phone.startsWith("62") -> "0${phone.substring(2)}"
                    phone.startsWith("8") -> "0$phone"
                    else -> phone
                }
                nomortujuan?.setText(number)
            }
            // Closes the cursor whether or not a row was found.
            c?.close()

        } else if (resultCode == 99) nomortujuan?.setText(paramIntent?.getStringExtra("NOMOR"))
    }

}
