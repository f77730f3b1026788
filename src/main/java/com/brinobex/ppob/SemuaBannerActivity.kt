/*
 * Shows a vertical list of banners fetched from a REST service and lets the user reload it by
 * pulling down. onCreate hands the activity's own bannerList to the adapter and starts the first
 * load with the spinner already showing. loadBanners reads stored credentials, calls getDataIklan,
 * and refills that same list on the main thread before notifying the adapter.
 */
package com.brinobex.ppob

import android.os.Bundle
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.brinobex.ppob.adapter.SemuaBannerAdapter
import com.brinobex.ppob.api.RestApiService
import com.brinobex.ppob.model.BannerItem

class SemuaBannerActivity : AppCompatActivity() {

    private lateinit var rvBanner: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var bannerAdapter: SemuaBannerAdapter
    /**
     * Given to the adapter in onCreate; loadBanners refills it in place and then notifies the
     * adapter.
     */
    private var bannerList: ArrayList<BannerItem> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_semua_banner)

        findViewById<ImageView>(R.id.btn_back).setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        rvBanner = findViewById(R.id.rv_semua_banner)
        swipeRefresh = findViewById(R.id.swipeRefreshBanner)

        rvBanner.layoutManager = LinearLayoutManager(this)
        bannerAdapter = SemuaBannerAdapter(this, bannerList)
        rvBanner.adapter = bannerAdapter

        swipeRefresh.setOnRefreshListener { loadBanners() }
        // Calling loadBanners directly does not fire the refresh listener, so the spinner is
        // switched on by hand for the first load.
        swipeRefresh.isRefreshing = true
        loadBanners()
    }

    private fun loadBanners() {
        val prefs = SharedPreferencesUtility(this)
        // Missing credentials become empty strings, so the request is still sent.
        val username = prefs.getValueString("username") ?: ""
        val password = prefs.getValueString("password") ?: ""
        val api = RestApiService(this, username, password)

        // The callback may arrive off the main thread, so UI updates are posted back to it
        api.getDataIklan { result ->
            runOnUiThread {
                swipeRefresh.isRefreshing = false
                // A null or empty result leaves the current banners untouched and only shows a
                // toast.
                if (!result.isNullOrEmpty()) {
                    bannerList.clear()
                    bannerList.addAll(result)
                    bannerAdapter.notifyDataSetChanged()
                } else {
                    Toast.makeText(this, "Belum ada promo saat ini", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
