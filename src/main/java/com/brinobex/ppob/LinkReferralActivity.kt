/*
 * Shows the user's referral code, a Play Store link carrying that code, and a QR image of the
 * link, then lets the user copy or share it. onCreate does everything in order: it binds the
 * views, reads the code from SharedPreferencesUtility, builds the link into linkReferralFinal,
 * shows the text and QR, and wires the two buttons. Both click handlers read linkReferralFinal,
 * which is assigned before the listeners are set.
 */
package com.brinobex.ppob

import com.brinobex.ppob.config.Config
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import com.bumptech.glide.Glide

class LinkReferralActivity : AppCompatActivity() {

    private lateinit var ivQrCode: ImageView
    private lateinit var tvKodeReferral: TextView
    private lateinit var tvLinkReferral: TextView
    private lateinit var btnSalin: AppCompatButton
    private lateinit var btnBagikan: AppCompatButton

    /**
     * Starts empty and is filled once in onCreate, so copy and share always use the same link.
     */
    private var linkReferralFinal = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_link_referral)

        // Setup Toolbar
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.navigationIcon?.setTint(Color.WHITE)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        // Inisialisasi View
        ivQrCode = findViewById(R.id.iv_qr_code)
        tvKodeReferral = findViewById(R.id.tv_kode_referral)
        tvLinkReferral = findViewById(R.id.tv_link_referral)
        btnSalin = findViewById(R.id.btn_salin_link)
        btnBagikan = findViewById(R.id.btn_bagikan_link)

        // 1. Tarik ID Referral & Build Link Play Store
        val sharedPrefs = SharedPreferencesUtility(baseContext)
        // If the call returns null, the fixed fallback code is used for the text, the link and the
        // share message alike.
        val referralId = sharedPrefs.getValueString("referral_id") ?: "QP123456"
        val packageName = packageName

        // Format Link: https://play.google.com/store/apps/details?id=com.anda.aplikasi&referrer=KODE
        linkReferralFinal = "https://play.google.com/store/apps/details?id=$packageName&referrer=$referralId"

        // 2. Tampilkan ke Layar
        tvKodeReferral.text = referralId
        tvLinkReferral.text = linkReferralFinal

        // 3. Konversi Link menjadi QR Code
        val qrWidth = 500
        val qrHeight = 500
        // Uri.encode keeps the link's own ?, & and = characters inside the data parameter instead
        // of splitting the outer query; the size parameter becomes size=500x500.
        val qrUrl = "${Config.QR_SERVER_URL}v1/create-qr-code/?size=${qrWidth}x${qrHeight}&data=${Uri.encode(linkReferralFinal)}"

        // Tampilkan pakai Glide
        Glide.with(this)
            .load(qrUrl)
            .placeholder(R.drawable.ic_user)
            .into(ivQrCode)

        // 4. Tombol Salin
        btnSalin.setOnClickListener {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("Link Referral", linkReferralFinal)
            clipboard.setPrimaryClip(clip)

            Toast.makeText(this, "Link berhasil disalin!", Toast.LENGTH_SHORT).show()
        }

        // 5. Tombol Bagikan
        btnBagikan.setOnClickListener {
            val shareText = "Halo! Mari bergabung menjadi agen dan nikmati bonus melimpah.\n\nDownload aplikasinya di Play Store sekarang:\n$linkReferralFinal\n\nPastikan kolom referral terisi kode: *$referralId*"

            // ACTION_SEND with text/plain offers the message to any app that accepts plain text;
            // apps with a subject field can use EXTRA_SUBJECT.
            val sendIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_SUBJECT, "Undangan Bergabung")
                putExtra(Intent.EXTRA_TEXT, shareText)
                type = "text/plain"
            }

            // createChooser shows the app picker every time rather than reusing a default target.
            val shareIntent = Intent.createChooser(sendIntent, "Bagikan Link Referral")
            startActivity(shareIntent)
        }
    }
}
