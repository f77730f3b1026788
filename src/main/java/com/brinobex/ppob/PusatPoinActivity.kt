package com.brinobex.ppob

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.text.NumberFormat
import java.util.Locale

/**
 * Pusat Poin: the member's points balance and the ways to the reward catalogue and the points
 * history.
 */
class PusatPoinActivity : AppCompatActivity() {

    private lateinit var tvTotalPoin: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pusat_poin)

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
        val poin = SharedPreferencesUtility(this).getValueInt("poin")
        tvTotalPoin.text = "${NumberFormat.getInstance(Locale("in", "ID")).format(poin)} Pts"
    }
}
