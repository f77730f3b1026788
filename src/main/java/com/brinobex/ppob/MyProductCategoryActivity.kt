/*
 * Shows the signed-in user's product categories with their markup amounts and lets the user edit
 * one markup at a time. dataListCategory posts the stored credentials to the markup endpoint and
 * rebuilds listCategory0 from the response's "data" array. initview then attaches a new adapter
 * whose item click opens the edit dialog. Saving the dialog passes the new value to
 * postDataMarkupProduk, whose callback reloads the list. Loads run in onStart, onResume and on
 * swipe refresh, and the request queue is created lazily and then cancelled and stopped in
 * onDestroy.
 */
package com.brinobex.ppob

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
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
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.facebook.shimmer.ShimmerFrameLayout
import com.brinobex.ppob.adapter.MyProductCategoryAdapter
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.app.postDataMarkupProduk
import com.brinobex.ppob.model.MyProductCategoryModel
import com.brinobex.ppob.util.CheckConnectivity
import es.dmoral.toasty.Toasty
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MyProductCategoryActivity : AppCompatActivity() {
    /**
     * Created on first use by getRequestQueue and released in onDestroy, so every request from
     * this screen goes through one queue.
     */
    private var mRequestQueue: RequestQueue? = null
    val TAG = ""


    private var recyclerView : RecyclerView? = null
    /**
     * Backing list handed to the adapter; each successful response with a non-empty "data" array
     * clears it and refills it with one entry per element.
     */
    private var listCategory0 : ArrayList<MyProductCategoryModel>? = null
    private var bAdapter: MyProductCategoryAdapter? = null

    var txt: TextView? = null
    var container: ShimmerFrameLayout? = null
    var backButton: ImageView? = null
    var swiperefresh: SwipeRefreshLayout? = null

    override fun onCreate( savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_product_category)

        recyclerView = findViewById(R.id.recyclerView)
        val mLayoutManager: RecyclerView.LayoutManager = LinearLayoutManager(this)
        recyclerView!!.setLayoutManager(mLayoutManager)
        recyclerView!!.setItemAnimator(DefaultItemAnimator())

        // Must exist before any load runs, since swipe refresh and the response handler
        // dereference it with !!.
        listCategory0 = ArrayList<MyProductCategoryModel>()
        txt = findViewById<View>(R.id.txt) as TextView
        // toString turns a missing extra into the text "null" rather than throwing.
        txt!!.text = intent.getStringExtra("titlebar").toString()


        backButton = findViewById<View>(R.id.backButton) as ImageView
        backButton!!.setOnClickListener {
            finish()
        }

        swiperefresh = findViewById<View>(R.id.swiperefresh) as SwipeRefreshLayout
        // Empties the list and swaps the RecyclerView for the loading box before reloading; only
        // the success path of the response handler swaps them back.
        swiperefresh!!.setOnRefreshListener {
            listCategory0!!.clear()


            (findViewById<View>(R.id.box_item_my_transaction_loading) as LinearLayout).visibility = View.VISIBLE

            (findViewById<View>(R.id.recyclerView) as RecyclerView).visibility = View.GONE
            dataListCategory()



        }

        container = findViewById<View>(R.id.shimmer_view_container) as ShimmerFrameLayout
        container!!.startShimmer()


    }


    fun dataListCategory() {
        val METHOD_GET_DATA_EDIT_MARKUP = Constants.METHOD_GET_DATA_EDIT_MARKUP

        // When offline, only a warning toast appears and no request is sent.
        if (CheckConnectivity(baseContext).isConnected()) {

            val jsonBody = JSONObject()
            // Credentials are read from SharedPreferencesUtility under the keys username,
            // accesstoken and password.
            jsonBody.put("username", SharedPreferencesUtility(baseContext).getValueString("username"))
            jsonBody.put("accesstoken", SharedPreferencesUtility(baseContext).getValueString("accesstoken"))
            jsonBody.put("password", SharedPreferencesUtility(baseContext).getValueString("password"))

            val request = JsonObjectRequest(
                Request.Method.POST, METHOD_GET_DATA_EDIT_MARKUP, jsonBody,
                { response ->

                    try {

                        val array: JSONArray = response.getJSONArray("data")
                        // An empty "data" array leaves the previous entries in place. A missing
                        // "data" key throws JSONException, which skips the view reset below.
                        if (array.length() > 0) {

                            listCategory0!!.clear()

                            for (i in 0 until array.length()) {

                                // Each element must be an object with string fields category, type
                                // and markup_amount, passed to the model in that order; any other
                                // element type throws ClassCastException, which the catch below
                                // does not handle.
                                val mobj: JSONObject = array[i] as JSONObject

                                val advertisement1 = MyProductCategoryModel(
                                    mobj.getString("category"),
                                    mobj.getString("type"),
                                    mobj.getString("markup_amount"))

                                listCategory0!!.add(advertisement1)
                            }
                        }

                            // Runs even when "data" is empty, rebuilding the adapter over whatever
                            // the list still holds.
                            initview()
                            swiperefresh?.setRefreshing(false)
                            (findViewById<View>(R.id.box_item_my_transaction_loading) as LinearLayout).visibility = View.GONE
                            (findViewById<View>(R.id.recyclerView) as RecyclerView).visibility = View.VISIBLE

                            container!!.stopShimmer()

                    } catch (e: JSONException) {
                        // A parse error only stops the refresh spinner and the shimmer; the
                        // loading box stays visible and the list stays hidden.
                        e.printStackTrace()
                        swiperefresh?.setRefreshing(false)
                        container!!.stopShimmer()
                    }

                },
                { error ->
                    swiperefresh?.setRefreshing(false)
                    container!!.stopShimmer()
                    Toast.makeText(baseContext, "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.", Toast.LENGTH_LONG).show()
                })

            // Each attempt gets 30000 ms, with Volley's default retry count and backoff
            // multiplier.
            request.setRetryPolicy(
                DefaultRetryPolicy(
                    30000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
            )
            addToRequestQueue(request)

        } else {
            Toasty.warning(baseContext, "Periksa koneksi internet Anda!", Toast.LENGTH_SHORT, true).show();
        }
    }


    fun <T> addToRequestQueue(req: Request<T>) {
        // The tag lets onDestroy cancel this request through cancelAll.
        req.setTag(TAG)
        getRequestQueue()?.add(req)
    }
    fun getRequestQueue(): RequestQueue? {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(applicationContext)
        }
        return mRequestQueue
    }

    private fun initview() {
        // A new adapter is built on every successful load, and its click callback hands the
        // clicked entry to the edit dialog.
        bAdapter = MyProductCategoryAdapter(this, listCategory0!!) { kategori ->
            // Handle click event di sini
            showEditMarkupDialog(kategori)
        }

        recyclerView = findViewById(R.id.recyclerView)
        recyclerView!!.adapter = bAdapter
        recyclerView!!.layoutManager = LinearLayoutManager(this)


    }

    private fun showEditMarkupDialog(product: MyProductCategoryModel) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(1)
        dialog.setContentView(R.layout.dialog_form_edit_markup)

        val category = dialog.findViewById<TextView>(R.id.category)
        val laba = dialog.findViewById<EditText>(R.id.laba)
        val btClose = dialog.findViewById<ImageButton>(R.id.bt_close)
        val btSave = dialog.findViewById<Button>(R.id.bt_save)

        category.text = "Produk ${product.category}"
        // The field is pre-filled with the current markup, so saving without edits resends the
        // same value.
        laba.setText(product.markupAmount)
        btClose.setOnClickListener { dialog.dismiss() }
        btSave.setOnClickListener {
            val labap = laba.text.toString()
            // A null category or type is sent as an empty string and the markup goes as typed. The
            // callback reloads the list only when postDataMarkupProduk invokes it, while the
            // dialog closes immediately.
            postDataMarkupProduk(this, product.category ?: "", product.type ?: "", labap) {
                // Callback untuk refresh data
                dataListCategory()
            }
            dialog.dismiss()
        }

        val lp = WindowManager.LayoutParams()
        val window = dialog.window
        lp.copyFrom(window!!.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        // The copied attributes, widened to full width with wrapped height, are applied after
        // show.
        dialog.show()
        dialog.window!!.setAttributes(lp)
    }


    override fun onResume() {
        super.onResume()
        // Because onStart also loads, each return to the foreground issues two requests, and each
        // response rebuilds the list.
        dataListCategory()
    }

    override fun onStart() {
        super.onStart()
        dataListCategory()
    }

    override fun onDestroy() {
        // Cancels this screen's tagged requests before stopping the queue, so pending responses
        // are not delivered to a destroyed activity.
        mRequestQueue?.cancelAll(TAG)
        mRequestQueue?.stop()
        mRequestQueue = null
        super.onDestroy()
    }


}
