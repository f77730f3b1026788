/*
 * Shows the waiting screen for a KYC upgrade, with one button back to the home screen.
 */
package com.brinobex.ppob

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity

/**
 * Shown while the submitted KYC data waits for the admin's approval (pref "upgrade" == "2").
 */
class UpgradeProsesActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upgrade_proses)

        // CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity and drops the screens
        // above it. "issplash" is the same extra the promo screen sends.
        findViewById<Button>(R.id.btn_kembali_beranda).setOnClickListener {
            startActivity(
                Intent(baseContext, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("issplash", true)
            )
            finish()
        }
    }
}
