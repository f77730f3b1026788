/*
 * Shows how to pay a transfer whose amount, destination, holder name, reference id and follow-up
 * step arrive as Intent extras. onCreate reads the extras, binds the views, and picks either a QR
 * layout or a manual account-number layout. It then starts a countdown toward a deadline that is
 * kept in the saved state. The listeners copy values, share a QR link, or move on after
 * confirmation. Cancellation asks for confirmation in a dialog and then POSTs the reference id
 * through a Volley queue that is created on first use and stopped in onDestroy.
 */
package com.brinobex.ppob

import com.brinobex.ppob.config.Config
import android.app.ProgressDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.bumptech.glide.Glide
import com.brinobex.ppob.api.Constants

import java.net.URLEncoder
import java.text.NumberFormat
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

class TransferInstructionActivity : AppCompatActivity() {

    // Views
    private lateinit var tvTotalTransfer: TextView
    private lateinit var tvBankName: TextView
    private lateinit var tvBankHolder: TextView
    private lateinit var tvRekening: TextView
    private lateinit var imgBankLogo: ImageView
    /**
     * Written by the CountDownTimer callbacks in startTimer; onFinish replaces the countdown text
     * here.
     */
    lateinit var tvTimer: TextView
    /**
     * Disabled by the timer's onFinish, so confirmation can no longer be tapped once time is up.
     */
    lateinit var btnConfirm: AppCompatButton
    private lateinit var btnCopyAmount: ImageView
    private lateinit var btnCopyRek: TextView
    private lateinit var btnBatal: TextView // Tombol Batal

    private lateinit var layoutQr: LinearLayout
    private lateinit var layoutManual: LinearLayout
    private lateinit var imgQrCode: ImageView
    private lateinit var btnShareQr: AppCompatButton

    // Data Variables
    private var baseAmount: Double = 0.0
    /**
     * Holds the raw destination, which may be an account number, a QR payload or an http image
     * URL; it decides the display mode and feeds the copy and share listeners.
     */
    private var bankNumberData: String = ""
    private var countDownTimer: CountDownTimer? = null
    /**
     * Absolute wall-clock time in milliseconds when the countdown ends, stored so that recreation
     * resumes the same countdown.
     */
    private var deadline: Long = 0L
    /**
     * Stays null until the first cancellation request creates the queue.
     */
    private var requestQueue: RequestQueue? = null
    /**
     * Only the value "kyc_upgrade" changes where confirmation leads.
     */
    private var nextStep: String? = null

    // Variable Data Server
    private var refId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transfer_instruction)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimaryDark)

        // Ambil Data dari Intent
        baseAmount = intent.getDoubleExtra("total_amount", 0.0)
        val bankName = intent.getStringExtra("bank_name") ?: "Bank"
        bankNumberData = intent.getStringExtra("bank_number") ?: ""
        val bankHolder = intent.getStringExtra("bank_holder") ?: ""
        nextStep = intent.getStringExtra("next_step")

        // Tangkap Ref ID dari Intent
        refId = intent.getStringExtra("ref_id") ?: ""

        // Must run before any view field is touched, because the lateinit fields throw if they are
        // read before assignment.
        initViews()

        tvBankName.text = bankName
        tvRekening.text = bankNumberData
        tvBankHolder.text = "a.n $bankHolder"

        // The Indonesian locale groups thousands with dots, so 150000.0 is shown as "150.000".
        val formatter = NumberFormat.getNumberInstance(Locale("in", "ID"))
        tvTotalTransfer.text = formatter.format(baseAmount)

        setupDisplayMode(bankName, bankNumberData)
        // 7,200,000 ms is 2 hours. The deadline is kept across recreation, so the countdown
        // resumes from the time left.
        deadline = savedInstanceState?.getLong("deadline", 0L)?.takeIf { it > 0L }
            ?: (System.currentTimeMillis() + 7200000)
        // A restored deadline that has already passed is clamped to 0 ms, so the timer goes
        // straight to onFinish.
        startTimer(maxOf(deadline - System.currentTimeMillis(), 0L)) // 2 Jam
        setupListeners()
    }

    private fun initViews() {
        tvTotalTransfer = findViewById(R.id.tv_total_transfer)
        tvBankName = findViewById(R.id.tv_bank_name)
        tvBankHolder = findViewById(R.id.tv_bank_holder)
        tvRekening = findViewById(R.id.tv_rekening)
        imgBankLogo = findViewById(R.id.img_bank_logo)
        tvTimer = findViewById(R.id.tv_timer)
        btnConfirm = findViewById(R.id.btn_confirm)

        btnCopyAmount = findViewById(R.id.btn_copy_amount)
        btnCopyRek = findViewById(R.id.btn_copy_rek)
        btnBatal = findViewById(R.id.btn_batal) // Inisialisasi Tombol Batal

        layoutQr = findViewById(R.id.layout_qr_code)
        layoutManual = findViewById(R.id.layout_manual_transfer)
        imgQrCode = findViewById(R.id.img_qr_code)
        btnShareQr = findViewById(R.id.btn_share_qr)
    }

    private fun setupDisplayMode(bankName: String, data: String) {
        // Any one test is enough. A 25-character payload under a bank name without "QR" still
        // selects the QR layout because its length is over 20, while a 10-digit account number
        // stays manual.
        val isQris = bankName.contains("QRIS", true) ||
                bankName.contains("QR", true) ||
                data.startsWith("http") ||
                data.length > 20

        if (isQris) {
            layoutManual.visibility = View.GONE
            layoutQr.visibility = View.VISIBLE
            // URLs are loaded as the image directly. Other payloads are URL-encoded into the chart
            // query so characters such as & or = do not split the parameters.
            if (data.startsWith("http")) Glide.with(this).load(data).into(imgQrCode)
            else {
                val qrUrl = "${Config.QR_CHART_URL}chart?cht=qr&chs=300x300&chl=${URLEncoder.encode(data, "UTF-8")}"
                Glide.with(this).load(qrUrl).into(imgQrCode)
            }
        } else {
            layoutManual.visibility = View.VISIBLE
            layoutQr.visibility = View.GONE
        }
    }

    private fun setupListeners() {
        btnCopyAmount.setOnClickListener {
            // toLong truncates and drops grouping, so 150000.75 is copied as "150000".
            copyToClipboard("Nominal Transfer", baseAmount.toLong().toString())
        }

        btnCopyRek.setOnClickListener {
            copyToClipboard("Nomor Rekening", bankNumberData)
        }

        btnShareQr.setOnClickListener {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Bayar QRIS Tagihan")
            val message = "Silakan scan QRIS berikut untuk pembayaran sebesar Rp ${tvTotalTransfer.text}:\n"
            // Builds the same link rule as setupDisplayMode, so the shared link matches the image
            // on screen.
            val qrLink = if (bankNumberData.startsWith("http")) bankNumberData else "${Config.QR_CHART_URL}chart?cht=qr&chs=300x300&chl=${URLEncoder.encode(bankNumberData, "UTF-8")}"
            shareIntent.putExtra(Intent.EXTRA_TEXT, message + qrLink)
            startActivity(Intent.createChooser(shareIntent, "Bagikan via"))
        }

        // Makes no server call. It only navigates, and finish removes this screen whichever branch
        // runs.
        btnConfirm.setOnClickListener {
            Toast.makeText(this, "Terima kasih! Pembayaran sedang dicek otomatis.", Toast.LENGTH_LONG).show()

            if (nextStep == "kyc_upgrade") {
                startActivity(Intent(this, UpgradeActivity::class.java))
            } else {
                goHome()
            }
            finish()
        }

        // LISTENER TOMBOL BATAL
        btnBatal.setOnClickListener {
            confirmCancellation()
        }
    }

    // --- VOLLEY + BUILDER UNTUK PEMBATALAN ---
    private fun confirmCancellation() {
        AlertDialog.Builder(this)
            .setTitle("Batalkan Transaksi?")
            .setMessage("Apakah Anda yakin ingin membatalkan transaksi ini?")
            .setPositiveButton("Ya, Batalkan") { _, _ -> processCancelApi() }
            .setNegativeButton("Tidak", null)
            .show()
    }

    /**
     * Shows a progress dialog and POSTs {"ref_id": refId}. The server's message is toasted, and
     * the screen closes only when "success" is true. If either key is missing, the JSONException
     * is printed, no toast appears and the screen stays. A network error toasts a fixed message
     * and also leaves the screen open.
     */
    private fun processCancelApi() {

        val context: Context = this
        val progressDialog = ProgressDialog(context)
        progressDialog.setMessage("Membatalkan...")
        progressDialog.show()

        val jsonBody = JSONObject()
        jsonBody.put("ref_id", refId)

        val request = JsonObjectRequest(Request.Method.POST, Constants.CANCEL_PACKAGE_JOIN, jsonBody,
            { response ->
                progressDialog.dismiss()
                try {
                    val status = response.getBoolean("success")
                    val message = response.getString("message")

                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

                    if (status) {
                        finish() // Tutup halaman jika sukses cancel
                    }
                } catch (e: JSONException) { e.printStackTrace() }
            },
            {
                progressDialog.dismiss()
                Toast.makeText(this, "Gagal koneksi server", Toast.LENGTH_SHORT).show()
            })


        (requestQueue ?: Volley.newRequestQueue(context).also { requestQueue = it }).add(request)
    }

    private fun copyToClipboard(label: String, text: String) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(label, text)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(this, "$label berhasil disalin!", Toast.LENGTH_SHORT).show()
    }

    /**
     * Ticks once a second and formats the time left as HH:MM:SS. For example, 5,025,000 ms gives 1
     * hour, 83 % 60 = 23 minutes and 5025 % 60 = 45 seconds, shown as 01:23:45. The % 24 on hours
     * never matters for the two-hour window.
     */
    private fun startTimer(millis: Long) {
        countDownTimer = object : CountDownTimer(millis, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val hours = (millisUntilFinished / (1000 * 60 * 60)) % 24
                val minutes = (millisUntilFinished / (1000 * 60)) % 60
                val seconds = (millisUntilFinished / 1000) % 60
                tvTimer.text = String.format("Selesaikan dalam %02d:%02d:%02d", hours, minutes, seconds)
            }

            override fun onFinish() {
                tvTimer.text = "Waktu Habis!"
                btnConfirm.isEnabled = false
            }
        }.start()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the absolute deadline rather than the time left, so time that passes while the
        // activity is recreated still counts.
        outState.putLong("deadline", deadline)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops tick callbacks from writing to views after destruction. Stopping the
        // queue halts any cancel request still pending.
        countDownTimer?.cancel()
        requestQueue?.stop()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The super call finishes this activity, and goHome then opens MainActivity as well.
        super.onBackPressed()
        goHome()
    }

    private fun goHome() {
        val intent = Intent(this, MainActivity::class.java)
        // CLEAR_TOP removes any activities above an existing MainActivity in the task, so going
        // home does not stack a second copy over this flow.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }
}
