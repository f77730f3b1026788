/*
 * This activity lets a user top up a deposit by choosing a payment bank from a list and typing an
 * amount. On creation it resets the stored amount, posts a request for the bank list and shows the
 * parsed rows in a RecyclerView. The typed amount is saved to shared preferences each time the
 * text watcher fires. cekNamaAkunBank posts a payment mode, checks the returned status and
 * minimum, and stores the account holder, number and fee in shared preferences. Both requests go
 * through one Volley queue that is created lazily, tagged with TAG, and cancelled and stopped in
 * onDestroy.
 */
package com.brinobex.ppob

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.brinobex.ppob.adapter.AdapterListDataPembayaranBank
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.customfonts.EditText_Roboto_Regular
import com.brinobex.ppob.model.DataPembayaranBankModel
import com.brinobex.ppob.model.DelayedTextWatcher
import com.brinobex.ppob.ppob.HistoriDeposit
import com.brinobex.ppob.util.CheckConnectivity
import com.brinobex.ppob.util.VoiceAssistant

import es.dmoral.toasty.Toasty

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

 /**
  * Implements View.OnClickListener, but no view in the shown code registers this activity as its
  * listener.
  */
 class TopupDeposit : AppCompatActivity(), View.OnClickListener {
     var bca: RadioButton? = null
     var jumlah: EditText_Roboto_Regular? = null
     val TAG: String = ""
     var iconImage: Array<Int> = arrayOf(
         R.drawable.mobile_1, R.drawable.electricity_1
     )
     var debitLogo: Array<Int> = arrayOf(
         R.drawable.visa, R.drawable.wallet
     )

     /**
      * Filled by data_list_bank and passed to the adapter; it is cleared before a refill only when
      * the new bank array is non-empty.
      */
     private lateinit var homeListModelClassArrayList1 : ArrayList<DataPembayaranBankModel>

     /**
      * Shared by both request paths: whichever of getRequestQueue or getRequestQueueOk runs first
      * creates it, and the other reuses it.
      */
     private var mRequestQueue: RequestQueue? = null

     private lateinit var bAdapter: AdapterListDataPembayaranBank

     private var mBottomSheetDialog: BottomSheetDialog? = null

     private lateinit var recyclerView: RecyclerView

     private lateinit var pDialog: ProgressDialog

     override fun onCreate(savedInstanceState: Bundle?) {
         super.onCreate(savedInstanceState)
         setContentView(R.layout.activity_topup)
         // Must run before any showpDialog or hidepDialog call, because pDialog is lateinit and
         // reading it uninitialised throws.
         initpDialog()

         recyclerView = findViewById<View>(R.id.recyclerView) as RecyclerView
         val mLayoutManager2: RecyclerView.LayoutManager = LinearLayoutManager(this)
         recyclerView.setLayoutManager(mLayoutManager2)
         recyclerView.setItemAnimator(DefaultItemAnimator())

         // Must be assigned before data_list_bank, because its response listener adds to this
         // list.
         homeListModelClassArrayList1 = ArrayList<DataPembayaranBankModel>()
         // Resets the stored amount so a value left from an earlier visit is not reused before the
         // user types.
         SharedPreferencesUtility(getBaseContext()).save("jumlahdeposit", "0")
         data_list_bank("")

         setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar?)
         txt = findViewById<View>(R.id.txt) as TextView
         (txt as TextView).setText(intent.getStringExtra("titlebar").toString())
         backButton = findViewById<View>(R.id.backButton) as ImageView
         (backButton as ImageView).setOnClickListener(View.OnClickListener { finish() })

         jumlah = (findViewById<View>(R.id.jumlah) as EditText_Roboto_Regular)
         // The watcher is built with 1100. Each time afterTextChangedDelayed runs it saves the raw
         // text, unparsed and unvalidated, under jumlahdeposit.
         jumlah?.addTextChangedListener(object : DelayedTextWatcher(1100) {
             public override fun afterTextChangedDelayed(p0: Editable?) {
                 var jmlh: String = p0.toString()
                 SharedPreferencesUtility(getBaseContext()).save("jumlahdeposit", jmlh)
             }
         })
     }

     /**
      * The dialog is non-cancelable, so the user cannot dismiss it while a request is pending;
      * only hidepDialog closes it.
      */
     protected fun initpDialog() {
         pDialog = ProgressDialog(this, R.style.ProgressDialogStyle)
         pDialog.setMessage(getString(R.string.msg_loading))
         pDialog.setCancelable(false)
     }

     /**
      * The isShowing guards make repeated show or hide calls harmless, so each response branch can
      * call hidepDialog on its own.
      */
     protected fun showpDialog() {
         if (!pDialog.isShowing()) pDialog.show()
     }

     protected fun hidepDialog() {
         if (pDialog.isShowing()) pDialog.dismiss()
     }

     /**
      * Validates a payment mode against the server before a deposit. It posts modepembayaran and
      * reads the data object. A result is stored only if account_holder is non-empty, status is
      * "1" and jumlah is at least minimal_deposit. For example, with minimal_deposit "10000" and
      * jumlah 5000, it shows a warning toast and stores nothing.
      */
     @Throws(JSONException::class)
     fun cekNamaAkunBank(modepembayaran: String, jumlah: Int) {

         showpDialog()

         var th = this

         // Only these two keys are blanked before the request, so a rejected or failed check
         // leaves them empty instead of holding an earlier bank's values.
         SharedPreferencesUtility(getBaseContext()).save("atas_nama", "")
         SharedPreferencesUtility(getBaseContext()).save("rekening", "")

         val GET_DATA_URL: String = Constants.METHOD_GET_CEK_NAMA_AKUN_BANK_ADMIN
         // When offline, the dialog is hidden and no message is shown.
         if (CheckConnectivity(getBaseContext()).isConnected()) {
             var jsonObject = JSONObject()
             jsonObject.put("modepembayaran", modepembayaran)
             val getRequest = JsonObjectRequest(
                 Request.Method.POST, GET_DATA_URL, jsonObject,
                 Response.Listener<JSONObject> { response ->
                     try {
                         // A missing data object or field throws JSONException, which the catch
                         // below handles by hiding the dialog.
                         if (response.getJSONObject("data").get("account_holder").toString().length > 0) {
                             hidepDialog()
                             // Status is compared as the string "1", so any other value, including
                             // "0", takes the service-disruption warning.
                             if (response.getJSONObject("data").get("status").toString()?.equals("1") == true) {
                                 var minimal_deposit : Int = response.getJSONObject("data").get("minimal_deposit").toString().toInt()
                                 // The comparison is inclusive: with a minimum of 10000, an amount
                                 // of exactly 10000 passes.
                                 if (jumlah >= minimal_deposit) {
                                 var atas_nama = response.getJSONObject("data").get("account_holder")
                                 var atas_rekening = response.getJSONObject("data").get("account_number")
                                     var fee_deposit = response.getJSONObject("data").get("fee")
                                 SharedPreferencesUtility(getBaseContext()).save("rekening", atas_rekening.toString() )
                                 SharedPreferencesUtility(getBaseContext()).save("atas_nama", atas_nama.toString()  )
                                 SharedPreferencesUtility(getBaseContext()).save("fee", fee_deposit.toString()  )
                                 } else {
                                     Toasty.warning(getBaseContext(), "Mohon maaf minimal topup deposit sebesar Rp" + response.getJSONObject("data").get("minimal_deposit") + "!.", Toast.LENGTH_LONG).show()
                                 }
                             } else {
                                 Toasty.warning(getBaseContext(), "Mohon maaf topup deposit " + modepembayaran + " sedang gangguan!.", Toast.LENGTH_LONG).show()
                             }
                         } else {
                             hidepDialog()
                             Toasty.warning(getBaseContext(), "Mohon maaf topup deposit " + modepembayaran + " sedang gangguan!.", Toast.LENGTH_LONG).show()
                         }
                     } catch (e: JSONException) {
                         hidepDialog()
                         e.printStackTrace()
                     }
                 }
                 , Response.ErrorListener { error ->
                     th.hidepDialog()
                     Toasty.warning(th.getBaseContext(), "Silahkan coba beberapa saat lagi!.", Toast.LENGTH_LONG).show()
                 })

             // 30000 ms timeout with one retry and Volley's default backoff multiplier; the same
             // policy is used for the bank list.
             getRequest.setRetryPolicy(DefaultRetryPolicy(30000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
             addToRequestQueue(getRequest)
         } else {
             hidepDialog()
         }
     }


     /**
      * Tags the request with TAG so onDestroy can cancel it. getRequestQueue builds the queue from
      * the application context.
      */
     fun <T> addToRequestQueue(req: Request<T>) {
         req.setTag(TAG)
         getRequestQueue()?.add(req)
     }

     fun getRequestQueue(): RequestQueue? {
         if (mRequestQueue == null) {
             mRequestQueue = Volley.newRequestQueue(getApplicationContext())
         }
         return mRequestQueue
     }

     var backButton: ImageView? = null
     var txt: TextView? = null

     override fun onCreateOptionsMenu(menu: Menu): Boolean {
         menuInflater.inflate(R.menu.top_menu_topup, menu)
         return true
     }

     override fun onOptionsItemSelected(item: MenuItem): Boolean {
         // Opens the deposit history with CLEAR_TOP and a title, then still falls through to
         // super.
         if (item.getItemId() == R.id.history) {
             startActivity(
                 Intent(getBaseContext(), HistoriDeposit::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                     .putExtra("titlebar", "Histori topup deposit")
             )
         }
         return super.onOptionsItemSelected(item)
     }

     /**
      * Loads the bank list for the accountId taken from the "useridy" extra, builds one model per
      * entry and attaches a fresh adapter.
      */
     fun data_list_bank(namabank: String) {
         // Url
         val GET_DATA_URL: String = Constants.METHOD_GET_DATA_PEMBAYARAN_BANK
         if (CheckConnectivity(getBaseContext()).isConnected()) {
             var jsonObject = JSONObject()
             jsonObject.put("cmd", "prepaid")
             // When the extra is absent, the literal string "null" is sent as accountId.
             jsonObject.put("accountId", getIntent().getStringExtra("useridy") ?: "null")
             val getRequest = JsonObjectRequest(
                 Request.Method.POST, GET_DATA_URL, jsonObject,
                 Response.Listener<JSONObject> { response ->
                     try {
                         // The list is parsed only when the response contains an "error" key;
                         // without that key, a spoken message and an error toast are shown.
                         var error = response.has("error")
                         if (error) {
                             var jsonArray: JSONArray = response.getJSONArray("data_bank")
                             // An empty data_bank array leaves the previous list and adapter
                             // untouched.
                             if (jsonArray.length() > 0) {
                                 homeListModelClassArrayList1.clear()
                                 // Each entry must have all eleven string fields. A missing field
                                 // throws JSONException, which stops the loop after the list has
                                 // been cleared and partly refilled, and initview is not called.
                                 for (i in 0..(jsonArray.length() - 1)) {
                                     // Every row gets the same icon, iconImage[0]; the per-bank
                                     // image comes from link_img.
                                     val dataObj: JSONObject = jsonArray.get(i) as JSONObject
                                     homeListModelClassArrayList1.add(
                                         DataPembayaranBankModel(
                                             iconImage.get(0),
                                             dataObj.getString("id"),
                                             dataObj.getString("bank_name"),
                                             dataObj.getString("bank_number"),
                                             dataObj.getString("bank_holder"),
                                             dataObj.getString("minimal_deposit"),
                                             dataObj.getString("fee"),
                                             dataObj.getString("status"),
                                             dataObj.getString("kode_produk"),
                                             dataObj.getString("mode"),
                                             dataObj.getString("label"),
                                             dataObj.getString("link_img")
                                         )
                                     )
                                 }
                                 // Replaces the adapter on each successful load instead of
                                 // notifying the existing one.
                                 initview()
                             }
                         } else {
                             VoiceAssistant.speak(
                                 getBaseContext(),
                                 "Tidak bisa memuat data! Silahkan coba beberapa saat lagi."
                             )
                             Toasty.error(
                                 getBaseContext(),
                                 "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.",
                                 Toast.LENGTH_SHORT,
                                 true
                             ).show()
                         }

                     } catch (e: JSONException) {
                         e.printStackTrace();
                     }
                 }
                 , Response.ErrorListener { error -> Toast.makeText(getBaseContext(), "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.", Toast.LENGTH_LONG).show(); });

             getRequest.setRetryPolicy(DefaultRetryPolicy(30000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
             addToRequestQueueOk(getRequest)
         } else {
             // When offline, the warning is both spoken and shown as a toast, and no request is
             // made.
             VoiceAssistant.speak(getBaseContext(), "Periksa koneksi internet Anda!")
             Toasty.warning(getBaseContext(), "Periksa koneksi internet Anda!", Toast.LENGTH_SHORT, true)
                 .show()
         }
     }

     /**
      * Same as addToRequestQueue, except that getRequestQueueOk creates the queue from the base
      * context.
      */
     fun <T> addToRequestQueueOk(req: Request<T>) {
         req.setTag(TAG)
         getRequestQueueOk()?.add(req)
     }

     fun getRequestQueueOk(): RequestQueue? {
         if (mRequestQueue == null) {
             mRequestQueue = Volley.newRequestQueue(getBaseContext())
         }
         return mRequestQueue
     }

     /**
      * Cancelling by TAG keeps Volley from delivering responses to this destroyed activity.
      * Nulling the field lets a later call build a new queue.
      */
     override fun onDestroy() {
         mRequestQueue?.cancelAll(TAG)
         mRequestQueue?.stop()
         mRequestQueue = null
         super.onDestroy()
     }

     private fun initview() {
         // A new adapter wraps the same list instance, so later clear and add calls on
         // homeListModelClassArrayList1 change what it holds.
         bAdapter = AdapterListDataPembayaranBank(getBaseContext(), homeListModelClassArrayList1)
         recyclerView.setAdapter(bAdapter)
     }

     override fun onClick(v: View?) {
         TODO("Not yet implemented")
     }
 }
