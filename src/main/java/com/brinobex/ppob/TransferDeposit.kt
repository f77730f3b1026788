/*
 * Runs a deposit transfer screen. The destination number can come from intent extras, the contact
 * picker, a result code 99 reply, getPhone or typing. onClick checks the amount and number,
 * cekNamaAkun looks up the account holder on the server, showConfirmDialog shows a bottom sheet,
 * and confirming opens CheckOutTransferDeposit. Separately, dataListDownline loads a searchable
 * downline list through Volley into a RecyclerView, switching between shimmer loading, list and
 * empty box. The lookup passes its results to the confirmation sheet through the SharedPreferences
 * keys "nomortujuan", "atas_nama" and "keterangan".
 */
package com.brinobex.ppob

import android.app.Activity
import android.app.ProgressDialog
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
import android.text.TextUtils
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.brinobex.ppob.adapter.MyListDownlineAdapter
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.customfonts.EditText_Roboto_Regular
import com.brinobex.ppob.customfonts.MyTextView_Roboto_Regular
import com.brinobex.ppob.model.MyListDownlineModel
import com.brinobex.ppob.ppob.HistoriTransferDeposit
import com.brinobex.ppob.util.CheckConnectivity
import com.brinobex.ppob.util.VoiceAssistant
import com.miguelcatalan.materialsearchview.MaterialSearchView

import es.dmoral.toasty.Toasty

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip

import java.text.DecimalFormat

import org.json.JSONException
import org.json.JSONObject

class TransferDeposit : AppCompatActivity(), View.OnClickListener {

    /**
     * Built by initpDialog at the start of onCreate; showpDialog and hidepDialog dereference it
     * with !!, so they must not run before onCreate.
     */
    private var pDialog: ProgressDialog? = null
    var nomortujuan: EditText? = null
    var jumlah: EditText_Roboto_Regular? = null
    var keterangan: EditText_Roboto_Regular? = null
    var transfer: Button? = null
    var backButton: ImageView? = null
    var txt: TextView? = null
    private var mBottomSheetDialog: BottomSheetDialog? = null
    var container: ShimmerFrameLayout? = null
    private var recyclerView: RecyclerView? = null
    var swiperefresh: SwipeRefreshLayout? = null
    /**
     * Backs the adapter. dataListDownline rebuilds it in place, and the refresh, submit and voice
     * paths clear it before fetching; initview wraps this same list in a new adapter each time.
     */
    private var homeListModelClassArrayList1: ArrayList<MyListDownlineModel>? = null
    private var bAdapter: MyListDownlineAdapter? = null
    var mStringList = arrayListOf<String>()
    /**
     * Request code 1 for the contact picker; onActivityResult does not compare against it and
     * reads any other OK result as a contact pick.
     */
    val PICK_CONTACT = 1
    var searchView: MaterialSearchView? = null
    private var mRequestQueue: RequestQueue? = null
    /**
     * Holds the newest list request so the next call can cancel it; Volley does not deliver a
     * cancelled request's response, so a slow reply for old search text cannot overwrite a newer
     * one.
     */
    private var lastDownlineRequest: JsonObjectRequest? = null
    /**
     * Set by the voice-search branch of onActivityResult. onResume runs after onActivityResult
     * when returning, so it consumes the flag instead of issuing an unfiltered reload that would
     * cancel the voice query.
     */
    private var skipResumeReload = false
    val TAG = ""
    /**
     * Icon for the row being built; if status_count is neither "1" nor "0", the row reuses the
     * icon chosen for an earlier row.
     */
    var img:Int? = null
    /**
     * Index 0 is used for status_count "1", index 1 for "0".
     */
    var iconImage = arrayOf(R.drawable.ic_user,R.drawable.user_nonaktif)

    /**
     * Only wires views and listeners. The first list fetch comes from onResume, which always
     * follows onCreate. Listeners that use searchView or container read the field when they fire,
     * so assigning those fields later in this method works.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transfer_deposit)
        initpDialog()
        setSupportActionBar(findViewById(R.id.toolbar))
        txt = findViewById(R.id.txt)
        txt!!.text = intent.getStringExtra("titlebar").toString()
        backButton = findViewById(R.id.backButton)
        backButton!!.setOnClickListener { finish() }
        transfer = findViewById(R.id.transfer)
        transfer!!.setOnClickListener(this)
        nomortujuan = findViewById(R.id.phone)
        // getStringExtra returns null when the extra is absent.
        if (intent.getStringExtra("phone") != null) {
            nomortujuan!!.setText(intent.getStringExtra("phone").toString())
        } else {
            nomortujuan!!.setText("")
        }
        // Checked after the "phone" extra, so a scanner result wins when both are present.
        if (intent.getStringExtra("scanner_result") != null) {
            nomortujuan!!.setText(intent.getStringExtra("scanner_result").toString())
        }
        jumlah = findViewById(R.id.jumlah)
        keterangan = findViewById(R.id.keterangan)
        findViewById<ImageView>(R.id.getcontact)!!.setOnClickListener {getContact() }
        // Clears the saved search text and fetches with an empty phone value, the same call
        // onResume and pull-to-refresh use for the full list.
        findViewById<MyTextView_Roboto_Regular>(R.id.tampilkansemua)!!.setOnClickListener {
            SharedPreferencesUtility(baseContext).save("search_query","")
            dataListDownline("")
        }
        findViewById<ImageView>(R.id.cari)!!.setOnClickListener {
            searchView!!.showSearch()
        }
        searchView = findViewById<View>(R.id.search_view) as MaterialSearchView
        searchView!!.setVoiceSearch(true)
        searchView!!.setCursorDrawable(R.drawable.custom_cursor)
        searchView!!.setOnQueryTextListener(object : MaterialSearchView.OnQueryTextListener {
            // Clears the list and shows the loading box before fetching, so old rows do not stay
            // visible while the filtered result loads.
            override fun onQueryTextSubmit(query: String): Boolean {
                homeListModelClassArrayList1!!.clear()
                container!!.startShimmer()
                findViewById<RelativeLayout>(R.id.box_empty).setVisibility(View.GONE)
                findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).setVisibility(View.VISIBLE)
                dataListDownline(query)
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Fetches on every non-empty change; each call cancels the previous request, so
                // only the latest text's results arrive. Clearing the field to empty does not
                // refetch.
                if(newText.length > 0){
                    dataListDownline(newText)
                }
                return false
            }
        })


        searchView!!.setOnSearchViewListener(object : MaterialSearchView.SearchViewListener {
            override fun onSearchViewClosed() {}
            override fun onSearchViewShown() {

            }
        })

        recyclerView = findViewById(R.id.recyclerView)
        val manager = LinearLayoutManager(this)
        recyclerView!!.setLayoutManager(manager)
        recyclerView!!.setItemAnimator(DefaultItemAnimator())
        // Created here, before onResume's first fetch, so the response callbacks' !! on this list
        // hold.
        homeListModelClassArrayList1 = ArrayList()
        swiperefresh = findViewById(R.id.swiperefresh)
        swiperefresh!!.setOnRefreshListener {
            homeListModelClassArrayList1!!.clear()
            container!!.startShimmer()
            findViewById<RelativeLayout>(R.id.box_empty).setVisibility(View.GONE)
            findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).setVisibility(View.VISIBLE)
            dataListDownline("")
        }
        container = findViewById(R.id.shimmer_view_container)
        container!!.startShimmer()

        SharedPreferencesUtility(baseContext).save("notifikasi","no")
        // Built and shown on each creation of the activity, then dismissed after 3000 ms by the
        // main-looper handler below unless a touch closes it first.
        val tooltip =
            SimpleTooltip.Builder(this).anchorView(swiperefresh).text("Klik nama downline di bawah ini jika ingin di jadikan sebagai tujuan transfer.")
                .gravity(Gravity.TOP)
                .animated(true)
                .textColor(Color.WHITE)
                .dismissOnOutsideTouch(true)
                .dismissOnInsideTouch(true)
                .transparentOverlay(true)
                .build()
        tooltip.show()
        Handler(Looper.getMainLooper()).postDelayed({
            tooltip.dismiss()
        },3000)
    }




    private fun getContact(){
        val intent = Intent(
            Intent.ACTION_PICK,
            ContactsContract.Contacts.CONTENT_URI
        )

        // Setting the type to phone items makes the picker return a URI for a phone data row,
        // which onActivityResult queries for NUMBER.
        intent.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
        startActivityForResult(
            intent,
            PICK_CONTACT
        )
    }
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // When the request with code 11 is granted (the first entry of the results), opens the
        // contact picker; a denial or an empty results array does nothing.
        when (requestCode) {
            11 -> if (grantResults.size > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
            ) {
                getContact()
            }
        }
    }


    /**
     * Handles three cases: request 9999 with OK carries speech recognizer results, any other OK
     * result is read as a picked contact, and result code 99 carries a number in the "NOMOR"
     * extra.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (requestCode == 9999 && resultCode == Activity.RESULT_OK) {
            val result = data!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            if (result != null && result.size > 0) {
                // Uses the first recognizer result, the top match, as the search text.
                val searchWrd = result[0]
                if (!TextUtils.isEmpty(searchWrd)) {
                    homeListModelClassArrayList1!!.clear()
                    container!!.startShimmer()
                    findViewById<RelativeLayout>(R.id.box_empty).setVisibility(View.GONE)
                    findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).setVisibility(View.VISIBLE)
                    skipResumeReload = true
                    dataListDownline(searchWrd)
                    // Passing false only fills the search field and does not run the submit
                    // handler, so no second fetch is started.
                    searchView!!.setQuery(searchWrd, false)
                }
            }
            return
        }

        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {

            val uri = data!!.data
            val cursor1: Cursor?
            val cursor2: Cursor?
            cursor1 = contentResolver.query(uri!!, arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER), null, null, null)
            cursor2 = contentResolver.query(uri, null, null, null, null)
            cursor1!!.moveToFirst()
            cursor2!!.moveToFirst()
            val number = cursor1.getString(cursor1.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
            val name = cursor2.getString(cursor2.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))
            cursor1.close()
            cursor2.close()
            // Normalise to the local format: strip "+", spaces and dashes, turn a leading "62" or "8" into "08"
            var fullNumberNoPlus = number.replace("+", "").replace(" ", "").replace("-", "")
            // Example: "+62 812-3456-7890" becomes "6281234567890", then "081234567890". The "62"
            // check runs first, and its result starts with "0", so the "8" check below does not
            // add a second zero.
            if(fullNumberNoPlus.startsWith("62")){
                val temp_full = fullNumberNoPlus.substring(2)
                fullNumberNoPlus = "0"+temp_full
            }
            // A number saved without a prefix, e.g. "81234567890", becomes "081234567890".
            if(fullNumberNoPlus.startsWith("8")){
                fullNumberNoPlus = "0"+fullNumberNoPlus
            }
            val text_nhp = fullNumberNoPlus
            nomortujuan!!.setText(text_nhp)
            with(nomortujuan!!){
                setText("")
                if (!TextUtils.isEmpty(text_nhp)) append(text_nhp)
            }
        }else if (resultCode == 99) {
            val jawaban = data!!.getStringExtra("NOMOR")
            nomortujuan!!.setText(jawaban)
        }

    }

    protected fun initpDialog() {
        // Not cancelable, so while cekNamaAkun runs it can only be closed by hidepDialog, which
        // each outcome of that method reaches.
        pDialog = ProgressDialog(this,R.style.ProgressDialogStyle)
        pDialog!!.setMessage(getString(R.string.msg_loading))
        pDialog!!.setCancelable(false)
    }

    protected fun showpDialog() {
        // Checking isShowing makes repeated calls harmless; hidepDialog likewise does nothing when
        // the dialog is already closed.
        if (!pDialog!!.isShowing()) pDialog!!.show()
    }

    protected fun hidepDialog() {
        if (pDialog!!.isShowing()) pDialog!!.dismiss()
    }

    /**
     * Registered only on the transfer button, so v is not checked. Checks run in this order: empty
     * amount, empty destination, then numeric amount. Example: "50000" passes as 50000, while
     * "50.000" or "3000000000" fail toIntOrNull and show the invalid-amount warning.
     */
    override fun onClick(v: View) {
        if(jumlah!!.text.toString().length == 0){
            VoiceAssistant.speak(baseContext,"Silahkan masukan jumlah transfer deposit!")
            Toasty.warning(baseContext, "Masukan jumlah transfer deposit!", Toast.LENGTH_SHORT,true).show()
        }else{
            if(nomortujuan!!.text.toString().length == 0){
                VoiceAssistant.speak(baseContext,"Silahkan Masukan nomor handphone tujuan transfer deposit!")
                Toasty.warning(baseContext, "Masukan nomor handphone tujuan transfer deposit!", Toast.LENGTH_SHORT,true).show()
            }else{
                    val jumlahs = jumlah!!.text.toString()
                    val phonens = nomortujuan!!.text.toString()
                    // toIntOrNull gives null for text that is not a whole number or
                    // exceeds Int.MAX_VALUE (2147483647).
                    val jumlahtoint = jumlahs.toIntOrNull()
                    if (jumlahtoint == null) {
                        Toasty.warning(baseContext, "Jumlah transfer deposit tidak valid!", Toast.LENGTH_SHORT,true).show()
                        return
                    }
                    val keterangan = keterangan!!.text.toString()
                    cekNamaAkun(phonens,jumlahtoint,keterangan)
            }
        }
    }
    /**
     * The phone argument serves as the search filter, carrying a name or a number as typed; an
     * empty string requests the unfiltered list. A response counts as usable only if it has an
     * "error" key, whose value is not read; rows then come from "data_downline". A non-empty array
     * rebuilds the list and adapter, and an empty one shows the empty box.
     */
    fun dataListDownline(phone: String) {
        val url = Constants.METHOD_GET_DATA_DOWNLINE
        if (CheckConnectivity(baseContext).isConnected()) {

            val parameter = JSONObject()
            parameter.put("cmd", "transfer_deposit")
            parameter.put("phone", phone)
            parameter.put("user_id", SharedPreferencesUtility(baseContext).getValueString("accountid").toString())
            parameter.put("accesstoken", SharedPreferencesUtility(baseContext).getValueString("accesstoken"))
            val jObjectRequest1 = JsonObjectRequest(Request.Method.POST, url, parameter, { response ->
                try {
                    if(response.has("error")){
                        var arrayDtLKH = response.getJSONArray("data_downline")
                        if (arrayDtLKH.length() > 0) {
                            val stringArray = ArrayList<String?>()
                            val list: MutableList<String?> = stringArray
                            homeListModelClassArrayList1!!.clear()
                            for (i in 0 until arrayDtLKH.length()) {
                                val data_loker: JSONObject = arrayDtLKH.get(i) as JSONObject
                                // "1" selects the ic_user icon and "0" selects user_nonaktif.
                                if(data_loker.getString("status_count") =="1"){
                                    img = iconImage[0]
                                }else if(data_loker.getString("status_count") =="0"){
                                    img = iconImage[1]
                                }
                                homeListModelClassArrayList1!!.add(
                                    MyListDownlineModel(
                                        img!!,
                                        data_loker.getString("iduser"),
                                        data_loker.getString("phone"),
                                        data_loker.getString("nama"),
                                        data_loker.getString("deposit"),
                                        data_loker.getString("status"),
                                        data_loker.getString("tgl_joint"),
                                        data_loker.getString("keterangan"),
                                        data_loker.getString("referral_id"),
                                        data_loker.getString("text_info")
                                    )
                                )
                                // Collects each record's name, then its phone, so three records
                                // add six entries.
                                list.add(data_loker.getString("nama").toString())
                                list.add(data_loker.getString("phone").toString())
                            }
                            val stringArray1 = list.toTypedArray()
                            searchView!!.setHint("Ketik nama downline atau nomor")
                            // Sets a new adapter on every successful load, so the RecyclerView
                            // redraws from the rebuilt list.
                            initview()
                            swiperefresh?.setRefreshing(false)
                            findViewById<RelativeLayout>(R.id.box_empty).setVisibility(View.GONE)
                            findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).setVisibility(View.GONE)
                            container!!.stopShimmer()
                        } else {
                            swiperefresh?.setRefreshing(false)
                            container!!.stopShimmer()
                            findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).setVisibility(View.GONE)
                            findViewById<RelativeLayout>(R.id.box_empty).setVisibility(View.VISIBLE)
                        }
                    }else{
                        VoiceAssistant.speak(applicationContext,"Tidak bisa memuat data! Silahkan coba beberapa saat lagi.")
                        Toasty.error(applicationContext, "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.", Toast.LENGTH_SHORT,true).show()
                    }


                } catch (e: JSONException) {
                    e.printStackTrace()
                    swiperefresh?.setRefreshing(false)
                    container!!.stopShimmer()
                    findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).setVisibility(View.GONE)
                    findViewById<RelativeLayout>(R.id.box_empty).setVisibility(View.VISIBLE)
                }
            }, Response.ErrorListener {
                swiperefresh?.setRefreshing(false)
                container!!.stopShimmer()
                findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).setVisibility(View.GONE)
                findViewById<RelativeLayout>(R.id.box_empty).setVisibility(View.VISIBLE)
            })
            // 30000 ms for the first attempt; with Volley's default single retry and backoff
            // multiplier 1, the retry waits 30000 + 30000 × 1 = 60000 ms.
            jObjectRequest1.setRetryPolicy(
                DefaultRetryPolicy(
                    30000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
            )
            // Cancels before queuing the new request, so results from rapid typing arrive only for
            // the latest text.
            lastDownlineRequest?.cancel()
            lastDownlineRequest = jObjectRequest1
            addToRequestQueue(jObjectRequest1)
        } else {
            VoiceAssistant.speak(baseContext,"Periksa koneksi internet Anda!")
            Toasty.warning(baseContext, "Periksa koneksi internet Anda!", Toast.LENGTH_SHORT,true).show()
        }
    }
    /**
     * A new adapter over the same list each time, rather than a change notice on the old one.
     */
    private fun initview() {
        bAdapter = MyListDownlineAdapter(this, homeListModelClassArrayList1!!)
        recyclerView!!.setAdapter(bAdapter)
    }

    public fun getPhone(phone:String){
        nomortujuan!!.setText(phone)
    }
    /**
     * Clears the three shared keys first, so values from an earlier lookup cannot reach the
     * confirmation sheet. Only the phone number is sent. A non-empty data.account_holder means the
     * account exists, and status "1" means it is active. The amount must then reach
     * data.minimal_transfer unless the "masteradmin" preference is "yes". Example: with a minimum
     * of 10000 and an amount of 5000, a normal user gets a warning and stops, while a master admin
     * continues.
     */
    fun cekNamaAkun(phone:String,jumlah:Int,keterangany:String) {
        // The modal dialog blocks input while the lookup runs, so the button cannot start a second
        // lookup.
        showpDialog()
        SharedPreferencesUtility(baseContext).save("atas_nama","")
        SharedPreferencesUtility(baseContext).save("nomortujuan","")
        SharedPreferencesUtility(baseContext).save("keterangan","")
        val url = Constants.METHOD_GET_CEK_NAMA_AKUN
        if (CheckConnectivity(baseContext).isConnected()) {

            val parameter = JSONObject()
            parameter.put("phone", phone)
            val jObjectRequest1 = JsonObjectRequest(Request.Method.POST, url, parameter, { response ->
                try {

                    // A missing "data" or "account_holder" key throws JSONException; the catch
                    // only hides the dialog and shows no message.
                    var arrayDtLKH = response.getJSONObject("data").get("account_holder").toString()
                    if (arrayDtLKH.length > 0) {
                        hidepDialog()
                       val status = response.getJSONObject("data").get("status").toString()
                       if(status == "1"){
                           val minimal_transfer = response.getJSONObject("data").get("minimal_transfer").toString().toInt()
                           if(jumlah < minimal_transfer){
                               if(SharedPreferencesUtility(baseContext).getValueString("masteradmin") !="yes"){
                                   VoiceAssistant.speak(baseContext,"Mohon maaf minimal transfer sebesar Rp"+response.getJSONObject("data").get("minimal_transfer").toString()+"!.")
                                   Toasty.warning(baseContext, "Mohon maaf minimal transfer sebesar Rp"+response.getJSONObject("data").get("minimal_transfer").toString()+"!.", Toast.LENGTH_LONG).show()
                                   // Leaves only the response lambda, with the shared keys still
                                   // empty, so no confirmation sheet opens.
                                   return@JsonObjectRequest
                               }
                           }
                           val account_holder  = response.getJSONObject("data").get("account_holder")
                           val account_number  = response.getJSONObject("data").get("account_number")
                           // Stores the number returned by the server, not the typed text; the
                           // confirmation sheet shows this stored value.
                           SharedPreferencesUtility(baseContext).save("nomortujuan",account_number.toString())
                           SharedPreferencesUtility(baseContext).save("atas_nama",account_holder.toString())
                           SharedPreferencesUtility(baseContext).save("keterangan",keterangany.toString())
                           showConfirmDialog(jumlah)
                       }else{
                           VoiceAssistant.speak(baseContext,"Mohon maaf user id "+phone+" status tidak aktif!.")
                           Toasty.warning(baseContext, "Mohon maaf user id "+phone+" status tidak aktif!.", Toast.LENGTH_LONG).show()
                       }

                    } else {
                        hidepDialog()
                        VoiceAssistant.speak(baseContext,"Mohon maaf user id "+phone+" tidak terdaftar!.")
                        Toasty.warning(baseContext, "Mohon maaf user id "+phone+" tidak terdaftar!.", Toast.LENGTH_LONG).show()
                    }


                } catch (e: JSONException) {
                    hidepDialog()
                    e.printStackTrace()
                }
            }, Response.ErrorListener {
                hidepDialog()
                VoiceAssistant.speak(baseContext,"Silahkan coba beberapa saat lagi!.")
                Toasty.warning(baseContext, "Silahkan coba beberapa saat lagi!.", Toast.LENGTH_LONG).show()
            })
            jObjectRequest1.setRetryPolicy(
                DefaultRetryPolicy(
                    30000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
            )
            addToRequestQueue(jObjectRequest1)
        } else {
            // Hides the dialog opened at the top of this method, since no request was sent.
            hidepDialog()
            VoiceAssistant.speak(baseContext,"Periksa koneksi internet Anda!")
            Toasty.warning(baseContext, "Periksa koneksi internet Anda!", Toast.LENGTH_SHORT,true).show()
        }
    }
    fun <T> addToRequestQueue(req: Request<T>) {
        // Tags each request with TAG before adding it to the shared queue.
        req.tag = TAG
        getRequestQueue()?.add(req)
    }

    /**
     * Creates the queue once for this activity instance, from the application context, and reuses
     * it for both the list and lookup endpoints.
     */
    fun getRequestQueue(): RequestQueue? {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(applicationContext)
        }
        return mRequestQueue
    }
    /**
     * Shows the values cekNamaAkun just stored. Both amount rows show the same figure, so no fee
     * is added. DecimalFormat("#,###") uses the default locale's grouping separator; 1500000
     * becomes "1,500,000" in an English locale.
     */
    private fun showConfirmDialog(jumlahy:Int) {
        val view = layoutInflater.inflate(R.layout.sheet_confirm_transfer_deposit, null)
        view.findViewById<TextView>(R.id.nomortujuan).setText(SharedPreferencesUtility(baseContext).getValueString("nomortujuan"))
        view.findViewById<TextView>(R.id.account_name).setText(SharedPreferencesUtility(baseContext).getValueString("atas_nama"))
        val jumlahword = DecimalFormat("#,###").format(jumlahy).toString()
        view.findViewById<TextView>(R.id.jumlahtrf).setText("Rp "+jumlahword)
        view.findViewById<TextView>(R.id.totalbayar).setText("Rp "+jumlahword)
        // dismiss() runs the dismiss listener, which clears the mBottomSheetDialog reference.
        view.findViewById<View>(R.id.bt_close).setOnClickListener { mBottomSheetDialog!!.dismiss() }
        // Dismisses first, then reads the destination and note again from the input fields, not
        // from the stored keys, and passes them with the amount to checkout.
        view.findViewById<View>(R.id.confirm).setOnClickListener {
            mBottomSheetDialog!!.dismiss()
            val phoneno = nomortujuan!!.text.toString()
            val keterangan = keterangan!!.text.toString()
            showDialogFullscreen(phoneno,keterangan,jumlahy)
        }


        // The click listeners above read mBottomSheetDialog when tapped, so creating the dialog
        // after wiring them still works.
        mBottomSheetDialog = BottomSheetDialog(this, R.style.SheetDialog)
        mBottomSheetDialog!!.setContentView(view)
        mBottomSheetDialog!!.show()
        if (mBottomSheetDialog!!.window != null) {
            mBottomSheetDialog!!.window!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        }
        // Clears the reference after any dismissal, including the close and confirm buttons.
        mBottomSheetDialog!!.setOnDismissListener { mBottomSheetDialog = null }
    }

    private fun showDialogFullscreen(phone:String, keterangan:String, jumlah:Int) {
            // FLAG_ACTIVITY_CLEAR_TOP reuses an existing CheckOutTransferDeposit in the task and
            // clears activities above it. Status is always sent as "Pending". Coming back here
            // runs onResume, which reloads the list.
            startActivity(Intent(baseContext, CheckOutTransferDeposit::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("phone",phone)
                .putExtra("jumlah",jumlah)
                .putExtra("keterangan",keterangan)
                .putExtra("status","Pending")
            )
    }

    override fun onResume() {
        super.onResume()
        // Runs on first start as well as on every return, so the list reloads unfiltered, except
        // right after a voice search has started its own fetch.
        if (skipResumeReload) {
            skipResumeReload = false
        } else {
            dataListDownline("")
        }
    }

    override fun onBackPressed() {
        // An open search is closed first, so back leaves the screen only once the search is
        // closed.
        if (searchView!!.isSearchOpen) {
            searchView!!.closeSearch()
        } else {
            super.onBackPressed()
        }

    }

    override fun onCreateOptionsMenu(menu: android.view.Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.top_menu_trf_deposit, menu)
        return true
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if(item.itemId == R.id.history){
            // Passes a "titlebar" extra, the same extra this activity reads for its own title.
            startActivity(Intent(baseContext, HistoriTransferDeposit::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("titlebar", "Histori transfer deposit"))
        }

        return super.onOptionsItemSelected(item)
    }
}
