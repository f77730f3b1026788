/*
 * Shows the promo images one at a time, then hands over to MainActivity. posisi is the index on
 * screen. tampilkanPromo draws the image, the counter and the button label for that index. The
 * next button moves posisi on, or leaves on the last image, and skip, back and an empty list also
 * leave through lanjutKeMainActivity.
 */
package com.brinobex.ppob

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide

/**
 * Full-screen promo popup shown by SplashScreen with the image URLs in extra "PROMO_URLS".
 * SplashScreen has finished by then, so every way out goes on to MainActivity.
 */
class PromoFullscreenActivity : AppCompatActivity() {

    private var promoUrls: ArrayList<String> = ArrayList()
    /**
     * Index into promoUrls. It stays between 0 and size - 1 because the next button raises it only
     * while it is below the last index.
     */
    private var posisi = 0

    private lateinit var ivPromo: ImageView
    private lateinit var tvCounter: TextView
    private lateinit var btnNext: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_promo_fullscreen)

        promoUrls = intent.getStringArrayListExtra("PROMO_URLS") ?: ArrayList()

        ivPromo = findViewById(R.id.iv_promo)
        tvCounter = findViewById(R.id.tv_promo_counter)
        btnNext = findViewById(R.id.btn_promo_next)

        findViewById<TextView>(R.id.btn_promo_skip).setOnClickListener { lanjutKeMainActivity() }

        btnNext.setOnClickListener {
            if (posisi < promoUrls.size - 1) {
                posisi++
                tampilkanPromo()
            } else {
                lanjutKeMainActivity()
            }
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                lanjutKeMainActivity()
            }
        })

        // With no URLs there is nothing to show, so the screen passes straight on.
        if (promoUrls.isEmpty()) {
            lanjutKeMainActivity()
        } else {
            tampilkanPromo()
        }
    }

    private fun tampilkanPromo() {
        // With 3 URLs and posisi 0, the counter reads "1/3" and the button "Selanjutnya"; at
        // posisi 2 they read "3/3" and "Tutup".
        tvCounter.text = "${posisi + 1}/${promoUrls.size}"
        btnNext.text = if (posisi < promoUrls.size - 1) "Selanjutnya" else "Tutup"
        Glide.with(this)
            .load(promoUrls[posisi])
            .into(ivPromo)
    }

    private fun lanjutKeMainActivity() {
        // Sama seperti SplashScreen.lompatKeMainActivity()
        startActivity(
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("issplash", true)
        )
        finish()
    }
}
