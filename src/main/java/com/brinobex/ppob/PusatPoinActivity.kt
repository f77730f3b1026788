/*
 * Shows the member's points and keeps them current. onResume first shows the stored points, then
 * posts the access token to the user-data endpoint. A reply whose "error" is not "true" has its
 * points stored and shown, while a failed request leaves the stored points on screen. The two menu
 * rows open the reward catalogue and the points history.
 */
package com.brinobex.ppob

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.util.Keys
import java.text.NumberFormat
import java.util.Locale
import org.json.JSONObject

/**
 * Pusat Poin: the member's points balance and the ways to the reward catalogue and the points
 * history.
 */
class PusatPoinActivity : AppCompatActivity() {

    private lateinit var tvTotalPoin: TextView
    /**
     * One queue for this screen, created in onCreate and stopped in onDestroy; each onResume adds
     * one request to it.
     */
    private lateinit var requestQueue: RequestQueue

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pusat_poin)
        requestQueue = Volley.newRequestQueue(this)

        findViewById<ImageView>(R.id.btn_back).setOnClickListener { finish() }

        tvTotalPoin = findViewById(R.id.tv_total_poin)

        findViewById<LinearLayout>(R.id.menu_katalog_hadiah).setOnClickListener {
            startActivity(Intent(this, KatalogHadiahActivity::class.java))
        }

        findViewById<LinearLayout>(R.id.menu_riwayat_poin).setOnClickListener {
            startActivity(Intent(this, RiwayatPoinActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        // LoadDataUser stores "poin" as an Int.
        showPoin(SharedPreferencesUtility(this).getValueInt("poin"))
        // The points change elsewhere (a reward redeemed in the catalogue), so the member's data is
        // read again and its current points replace the stored ones.
        val params = JSONObject().put("accesstoken", SharedPreferencesUtility(this).getValueString("accesstoken"))
        val request = object : JsonObjectRequest(Request.Method.POST, Constants.METHOD_GET_DATA_USER, params,
            { response ->
                if (response.optString("error") != "true") {
                    SharedPreferencesUtility(this).save("poin", response.getInt("poin"))
                    showPoin(response.getInt("poin"))
                }
            }, { }) {
            // Every request carries the API key header.
            override fun getHeaders(): Map<String, String> = hashMapOf("x-api-key" to Keys.apiKey)
        }
        requestQueue.add(request)
    }

    override fun onDestroy() {
        requestQueue.stop()
        super.onDestroy()
    }

    private fun showPoin(poin: Int) {
        // The Indonesian locale groups digits with dots, so 12500 shows as "12.500 Pts".
        tvTotalPoin.text = "${NumberFormat.getInstance(Locale("in", "ID")).format(poin)} Pts"
    }
}
