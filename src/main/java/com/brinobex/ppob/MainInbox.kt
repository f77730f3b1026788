/*
 * Shows the user's inbox messages in a RecyclerView with pull-to-refresh. initComponent resets the
 * list, shows a progress overlay that fades out after a fixed delay, and calls dataInbox.
 * dataInbox POSTs the stored access token through a lazily created Volley queue and parses the
 * data_inbox array into Inbox objects. The response listener switches between the list, the empty
 * view and the overlay, then rebuilds the adapter through initview. Requests carry a shared tag so
 * onDestroy can cancel pending ones before stopping the queue, and a swipe refresh repeats the
 * whole initComponent path.
 */
package com.brinobex.ppob

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.brinobex.ppob.adapter.AdapterListInbox
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.model.Inbox
import com.brinobex.ppob.util.CheckConnectivity
import com.brinobex.ppob.util.LineItemDecoration
import com.brinobex.ppob.util.ViewAnimation

import es.dmoral.toasty.Toasty

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MainInbox : AppCompatActivity() , SwipeRefreshLayout.OnRefreshListener{
    /**
     * Holds the activity itself and is set in onCreate before initComponent; initview uses it to
     * build the adapter.
     */
    private lateinit var context: Context
    private lateinit var swiperefresh: SwipeRefreshLayout
    private lateinit var empty: LinearLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var lyt_progress: LinearLayout
    private lateinit var parent_view: View
    /**
     * A new list is created on each initComponent and filled only inside the response listener;
     * the adapter is given this same list object.
     */
    private lateinit var homeListModelClassArrayList: ArrayList<Inbox>
    private lateinit var mAdapter: AdapterListInbox
    /**
     * Every request gets this same tag, so cancelAll in onDestroy matches all of them.
     */
    val TAG = ""
    /**
     * Milliseconds before the progress overlay fades out, whether or not the response has arrived.
     */
    val LOADING_DURATION = 10000
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inbox)
        parent_view = findViewById(R.id.lyt_parent)
        lyt_progress = findViewById(R.id.lyt_progress)
        empty=findViewById(R.id.empty)
        context = this
        // initComponent must follow the lyt_progress and empty lookups, because it uses
        // lyt_progress immediately and the response listener uses empty.
        initToolbar()
        initComponent()
        // Bound after the first load starts; onRefresh can only fire once this listener is set.
        swiperefresh = findViewById(R.id.swiperefresh)
        swiperefresh.setOnRefreshListener( this)
    }

    private fun initToolbar() {
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        // supportActionBar is non-null here only because setSupportActionBar was called just
        // above.
        supportActionBar!!.title = "Inbox"
        toolbar.setTitleTextColor(resources.getColor(R.color.White))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }
    /**
     * The swipe spinner stops right away rather than when the data arrives; the progress overlay
     * shows the loading state instead.
     */
    override fun onRefresh() {
        try {
            initComponent()
            swiperefresh.setRefreshing(false)
        }catch (e:Exception){
            e.printStackTrace()
        }
    }
    private fun initComponent() {
        recyclerView = findViewById<View>(R.id.recyclerView) as RecyclerView
        recyclerView.setLayoutManager(LinearLayoutManager(this))
        // This guard keeps repeated refreshes from stacking another divider decoration each time.
        if (recyclerView.itemDecorationCount == 0) {
            recyclerView.addItemDecoration(LineItemDecoration(this, 1))
        }
        recyclerView.setHasFixedSize(false)
        homeListModelClassArrayList = ArrayList()
        lyt_progress.setVisibility(View.VISIBLE)
        lyt_progress.setAlpha(1.0f)
        // The fade runs after ten seconds even if the request has already finished, and each
        // refresh posts one more delayed fade.
        Handler().postDelayed({
            ViewAnimation.fadeOut(lyt_progress)
        }, LOADING_DURATION.toLong())
        homeListModelClassArrayList.clear()
        dataInbox()
    }
    /**
     * Runs only when online; otherwise a warning toast is shown and the list stays as
     * initComponent left it.
     */
    fun dataInbox() {
        val METHOD = Constants.METHOD_GET_DATA_INBOX
        if (CheckConnectivity(baseContext).isConnected) {
            val body = JSONObject()
            body.put("accesstoken", SharedPreferencesUtility(baseContext).getValueString("accesstoken"))
            val jsonObjectRequest: JsonObjectRequest =
                JsonObjectRequest(
                    Request.Method.POST,
                    METHOD,
                    body,
                    Response.Listener { responses ->
                        try {
                            // The branch depends only on the error key being present, whatever its
                            // value; a missing data_inbox array then throws JSONException and
                            // lands in the catch below.
                            if (responses.has("error")){
                                val results: JSONArray = responses.getJSONArray("data_inbox")
                                var inbox: Inbox
                                if (results.length() > 0) {
                                    homeListModelClassArrayList.clear()
                                    recyclerView.setVisibility(View.VISIBLE)
                                    // Each entry must have all six fields and an id that parses as
                                    // an Int; a missing field throws JSONException, which sends
                                    // the whole response to the empty-state path.
                                    for (i in 0 until results.length()) {
                                        val data: JSONObject = results[i] as JSONObject
                                        val inboxId = data.getString("id").toInt()
                                        val inboxJudul = data.getString("judul")
                                        val inboxPesan = data.getString("pesan")
                                        val inboxTgl = data.getString("tanggal")
                                        val inboxSts = data.getString("status")
                                        val inboxTyp = data.getString("type")
                                        inbox = Inbox(
                                            inboxId,
                                            inboxJudul,
                                            inboxPesan,
                                            inboxTgl,
                                            inboxSts,
                                            inboxTyp
                                        )
                                        // The overlay and empty view are hidden on every item;
                                        // repeating this has no further effect after the first
                                        // item.
                                        lyt_progress.setVisibility(View.GONE)
                                        empty.setVisibility(View.GONE)
                                        homeListModelClassArrayList.add(inbox)
                                    }
                                } else {
                                    recyclerView.setVisibility(View.GONE)
                                    empty.setVisibility(View.VISIBLE)
                                    lyt_progress.setVisibility(View.GONE)
                                    homeListModelClassArrayList.clear()
                                }
                                // The adapter is rebuilt for both the filled and the empty case,
                                // so a refresh that returns nothing replaces the old rows.
                                initview()
                            }else{
                                Toasty.error(applicationContext, "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.", Toast.LENGTH_SHORT, true).show()
                            }
                        } catch (e: JSONException) {
                            // A parse error shows the empty state and clears any items added
                            // before the failure; no adapter is rebuilt, so the old adapter keeps
                            // its reference.
                            e.printStackTrace()
                            recyclerView.setVisibility(View.GONE)
                            empty.setVisibility(View.VISIBLE)
                            lyt_progress.setVisibility(View.GONE)
                            homeListModelClassArrayList.clear()
                        }
                    },
                    Response.ErrorListener { error -> 
                        Toast.makeText(baseContext, "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.", Toast.LENGTH_LONG).show()
                    }
                )
            // Sets a 30 s timeout with one retry; with a backoff multiplier of 1.0, the retry also
            // waits 30 s.
            jsonObjectRequest.retryPolicy = DefaultRetryPolicy(
                30000,
                1,
                1.0f
            )
            addToRequestQueue(jsonObjectRequest)
        } else {
            Toasty.warning(baseContext, "Periksa koneksi internet Anda!", Toast.LENGTH_SHORT, true).show()
        }
    }
    /**
     * The tag must be set before the request is queued so that onDestroy can cancel it.
     */
    fun <T> addToRequestQueue(req: Request<T>) {
        req.tag = TAG
        getRequestQueue()?.add(req)
    }
    private var mRequestQueue: RequestQueue? = null
    /**
     * Creates one queue on the application context, the first time it is needed, and reuses it for
     * every refresh of this activity.
     */
    fun getRequestQueue(): RequestQueue? {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(applicationContext)
        }
        return mRequestQueue
    }
    override fun onDestroy() {
        // Cancelling by tag stops pending listeners from touching views after the activity is
        // gone, and the queue is then stopped.
        mRequestQueue?.cancelAll(TAG)
        mRequestQueue?.stop()
        super.onDestroy()
    }
    private fun initview() {
        // A new adapter is created for each load over the shared list, rather than notifying the
        // existing adapter.
        mAdapter = AdapterListInbox(context, homeListModelClassArrayList)
        recyclerView.adapter = mAdapter
    }
    /**
     * Home finishes the activity; any other item shows its title in a toast and is passed on to
     * the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
            else -> {
                Toast.makeText(applicationContext, item.title, Toast.LENGTH_SHORT).show()
                return super.onOptionsItemSelected(item)
            }
        }
        return super.onOptionsItemSelected(item)
    }
    override fun onSupportNavigateUp(): Boolean {
        // Starts MainActivity with CLEAR_TOP and no transition animation, passing issplash as
        // true, and reports the up navigation as handled.
        startActivity(Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION).putExtra("issplash", true))
        return true
    }
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Returns true without inflating any items into the menu.
        return true
    }
    companion object {
        var message: String? = null
        var flag = ""
    }
}
