/*
 * Loads a list of name, label and value entries from the server and shows them in a RecyclerView.
 * The stored username, access token and password are POSTed as JSON to
 * Constants.METHOD_GET_DATA_CONFIG. Each item of the response's "data" array becomes a
 * MyConfigModel in listDataConfig, which a new MyConfigAdapter then displays. A shimmer and a
 * loading box cover the wait, and swipe-to-refresh reloads the list. The Volley queue is created
 * on first use and is cancelled and dropped in onDestroy.
 */
package com.brinobex.ppob

import android.os.Bundle
import android.view.View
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
import com.brinobex.ppob.adapter.MyConfigAdapter
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.model.MyConfigModel
import com.brinobex.ppob.util.CheckConnectivity

import es.dmoral.toasty.Toasty

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MyConfigActivity : AppCompatActivity() {

    /**
     * Every request is tagged with this value so that cancelAll in onDestroy can find and drop the
     * ones still pending.
     */
    val TAG = ""
    var txt: TextView? = null
    var backButton: ImageView? = null
    var swiperefresh: SwipeRefreshLayout? = null
    var container: ShimmerFrameLayout? = null

    private var recyclerView: RecyclerView? = null
    private var bAdapter: MyConfigAdapter? = null
    /**
     * One shared list: the refresh listener and each response clear it, and the adapter is built
     * directly on it.
     */
    private var listDataConfig: ArrayList<MyConfigModel>? = null
    private var mRequestQueue: RequestQueue? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_config)

        recyclerView = findViewById(R.id.recyclerView)
        recyclerView!!.setLayoutManager(LinearLayoutManager(this))
        recyclerView!!.setItemAnimator(DefaultItemAnimator())

        listDataConfig = ArrayList()

        txt = findViewById<TextView>(R.id.txt)
        // If the "titlebar" extra is absent, getStringExtra gives null and toString() turns it
        // into the text "null".
        txt!!.text =  intent.getStringExtra("titlebar").toString()

        backButton = findViewById<ImageView>(R.id.backButton)
        backButton!!.setOnClickListener {
            finish()
        }

        swiperefresh = findViewById<SwipeRefreshLayout>(R.id.swiperefresh)
        // Before reloading, the loading box is shown and the list hidden; only a successful parse
        // reverses this.
        swiperefresh!!.setOnRefreshListener{
            listDataConfig!!.clear()
            findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
            dataListConfig()
        }
        // The shimmer starts once here and is stopped only in the response and error callbacks.
        container = findViewById(R.id.shimmer_view_container)
        container!!.startShimmer()
    }

    /**
     * Returns at once after a warning toast when there is no connection. Otherwise it sends the
     * request asynchronously, and the result is handled in the callbacks.
     */
    fun dataListConfig(){
        val URLSTRING:String = Constants.METHOD_GET_DATA_CONFIG
        val cd = CheckConnectivity(baseContext)
        val isInternetPresent:Boolean = cd.isConnected()
        if (isInternetPresent) {
            val json = JSONObject()
            json.put("username",
                SharedPreferencesUtility(baseContext).getValueString("username"))
            json.put("accesstoken",
                SharedPreferencesUtility(baseContext).getValueString("accesstoken"))
            json.put("password",
                SharedPreferencesUtility(baseContext).getValueString("password"))

            // Volley delivers both callbacks on the main thread, so they may touch views directly.
            val stringRequest = JsonObjectRequest(Request.Method.POST, URLSTRING, json,
                { response ->
                    try {
                        val arryDataNews: JSONArray = response.getJSONArray("data")
                        // Clearing before filling makes each response replace the list instead of
                        // appending to it. Otherwise the overlapping loads from onStart and
                        // onResume would show every entry twice.
                        listDataConfig!!.clear()
                        if (arryDataNews.length() > 0) {
                            for (n in 0 until arryDataNews.length()) {
                                // A missing "name", "label" or "value" throws JSONException and
                                // jumps to the catch block, which never reaches initview and
                                // leaves the loading box visible.
                                val element : JSONObject = arryDataNews[n] as JSONObject
                                val name = element.getString("name")
                                val label = element.getString("label")
                                val value = element.getString("value")
                                val listService = MyConfigModel(name, label, value)
                                listDataConfig!!.add(listService)
                            }
                        }

                        // A new adapter is built on every successful response rather than
                        // notifying the existing one.
                        initview()
                        swiperefresh?.isRefreshing = false
                        findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility = View.GONE
                        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                        container!!.stopShimmer()

                    } catch (e: JSONException) {
                        e.printStackTrace()
                        swiperefresh?.isRefreshing = false
                        container!!.stopShimmer()
                    }
                }) { error ->
                swiperefresh?.isRefreshing = false
                container!!.stopShimmer()
                Toast.makeText(
                    baseContext,
                    "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.",
                    Toast.LENGTH_LONG
                ).show()
            }
            // 30000 ms timeout with one retry. With the default multiplier of 1 the retry waits
            // 30000 + 30000 = 60000 ms, so there are two attempts in all.
            stringRequest.retryPolicy =
                DefaultRetryPolicy(30000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

            addToRequestQueue(stringRequest)
        }else{
            Toasty.warning(baseContext, "Periksa koneksi internet Anda!", Toast.LENGTH_SHORT, true).show()
        }
    }


    fun <T> addToRequestQueue(req: Request<T>) {
        req.tag = TAG
        getRequestQueue()?.add(req)
    }

    /**
     * Created lazily with the application context, so the queue does not hold this activity.
     */
    fun getRequestQueue(): RequestQueue? {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(applicationContext)
        }
        return mRequestQueue
    }

    private fun initview() {
            bAdapter = MyConfigAdapter(this,listDataConfig!!)
            recyclerView!!.adapter = bAdapter
    }

    override fun onResume() {
        super.onResume()
        // onStart also calls this, so opening the screen sends two requests back to back.
        dataListConfig()
    }

    override fun onStart() {
        super.onStart()
        dataListConfig()
    }

    override fun onDestroy() {
        // Pending requests are cancelled before the queue stops. Setting it to null makes any
        // later getRequestQueue call build a new queue.
        mRequestQueue?.cancelAll(TAG)
        mRequestQueue?.stop()
        mRequestQueue = null
        super.onDestroy()
    }
}
