/*
 * Confirms a deposit top-up: it reads bank, fee, amount and product details from the launching
 * intent, shows them with the user's saved name and balance, and works out the total to pay.
 * Tapping confirm shows a blocking progress dialog and sends the deposit request with credentials
 * from shared preferences. The response callback hides the dialog, then either opens the deposit
 * detail screen and closes this one, or shows a warning. initpDialog runs first in onCreate, so
 * the show and hide helpers have a dialog to act on.
 */
package com.brinobex.ppob

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.brinobex.ppob.api.ParamProsesTrxDeposit
import com.brinobex.ppob.api.ResponseProsesTrxDepositKeServer
import com.brinobex.ppob.api.RestApiService
import com.brinobex.ppob.customfonts.MyTextView_Roboto_Regular
import com.brinobex.ppob.util.Tools
import es.dmoral.toasty.Toasty
import java.text.DecimalFormat
import java.text.NumberFormat

class CheckOutDeposit : AppCompatActivity() {
    var backButton: ImageButton? = null
    private var pDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sheet_bayar_deposit)

        initpDialog()

        val namabank = intent.getStringExtra("namabank") ?: ""
        // A missing or unparsable price becomes 0.0, so the fee line then shows Rp 0.
        var price = intent.getStringExtra("price")?.toDoubleOrNull() ?: 0.0
        val jumlah = intent.getIntExtra("jumlah", 0)
        val kodeProduk = intent.getStringExtra("kode_produk") ?: ""
        val mode = intent.getStringExtra("mode") ?: "manual"

        findViewById<TextView>(R.id.namabank).text = namabank
        findViewById<TextView>(R.id.rekening).text = intent.getStringExtra("rekening") ?: "-"
        findViewById<TextView>(R.id.atas_nama).text = intent.getStringExtra("atas_nama") ?: "-"

        // The pattern groups thousands and prints no fraction digits, so fractional fees are
        // rounded away on screen only; the unrounded value is still sent.
        val formatter: NumberFormat = DecimalFormat("#,###")
        val fprice = formatter.format(price)
        val jumlahtrf = formatter.format(jumlah.toLong())
        findViewById<TextView>(R.id.jumlahtrf).text = "Rp ${jumlahtrf}"

        // A price between 0 and 100 is a percentage of the transfer amount
        if (price < 100 && price > 0) {
            // For example, jumlah 100000 with price 2.5 gives a fee of 2500. A price of exactly 0
            // or 100, or anything above 100, is used as a flat amount.
            price = jumlah * price / 100
            val finalFprice = formatter.format(price)
            findViewById<TextView>(R.id.price).text = "Rp ${finalFprice}"
        } else {
            findViewById<TextView>(R.id.price).text = "Rp ${fprice}"
        }

        // With the example above the total is 102500, shown in both the summary and the bottom
        // bar.
        val total = jumlah + price
        val fpricetotal = formatter.format(total)
        findViewById<TextView>(R.id.totalbayar).text = "Rp ${fpricetotal}"
        findViewById<TextView>(R.id.price_bottom).text = "Rp ${fpricetotal}"

        findViewById<TextView>(R.id.fullname).text = SharedPreferencesUtility(this).getValueString("fullname")
        val saldo = formatter.format(SharedPreferencesUtility(this).getValueInt("saldo").toLong())
        findViewById<MyTextView_Roboto_Regular>(R.id.saldo).text = "Rp ${saldo}"

        val logoOperator = findViewById<ImageView>(R.id.logoOperator)
        Tools.displayImageOriginalCache(this, logoOperator, intent.getStringExtra("link_img") ?: "")

        // The fee passed on is the computed amount, not the raw percentage. The non-cancelable
        // dialog covers the screen while the request runs.
        findViewById<View>(R.id.confirm).setOnClickListener {
            showpDialog()
            prosesTransaksiTransferKeServer(namabank, jumlah, price, kodeProduk, mode)
        }

        backButton = findViewById(R.id.backButton)
        backButton!!.setOnClickListener { finish() }
    }

    /**
     * Not cancelable, so the user cannot dismiss the dialog and act again while a request is
     * pending.
     */
    protected fun initpDialog() {
        pDialog = ProgressDialog(this, R.style.ProgressDialogStyle).apply {
            setMessage(getString(R.string.msg_loading))
            setCancelable(false)
        }
    }

    protected fun showpDialog() {
        // The isShowing checks keep repeated calls from showing the dialog twice or dismissing one
        // that is already hidden.
        pDialog?.takeIf { !it.isShowing }?.show()
    }

    protected fun hidepDialog() {
        pDialog?.takeIf { it.isShowing }?.dismiss()
    }

    /**
     * modepembayaran receives the bank name chosen in onCreate and is sent as the payment method.
     */
    fun prosesTransaksiTransferKeServer(
        modepembayaran: String,
        jumlah: Int,
        fee: Double,
        kode_produk: String,
        mode: String
    ) {
        // Missing preference values become empty strings and are sent unchanged.
        val prefs = SharedPreferencesUtility(this)
        val username = prefs.getValueString("username") ?: ""
        val password = prefs.getValueString("password") ?: ""
        val accountid = prefs.getValueString("accountid") ?: ""
        val accesstoken = prefs.getValueString("accesstoken") ?: ""

        val restApiService = RestApiService(this, username, password)
        restApiService.ProsesTrxDeposit(
            ParamProsesTrxDeposit(
                accountid,
                accesstoken,
                username,
                password,
                "1",
                modepembayaran,
                jumlah,
                fee,
                kode_produk,
                mode
            )
        ) { response: ResponseProsesTrxDepositKeServer? ->
            hidepDialog()
            // Success needs error to be exactly false; a null response falls through to the
            // timeout branch.
            if (response?.error == false) {
                Toasty.success(this@CheckOutDeposit, "Transaksi sedang di proses...", Toast.LENGTH_SHORT, true).show()
                // If the server omits amount, the fallback is the raw Double text, e.g.
                // "102500.0", with no grouping.
                val vAmount = response.amount ?: (jumlah + fee).toString()
                startActivity(Intent(this@CheckOutDeposit, DetailTransaksiDeposit::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("titlebar", "Detail Topup Deposit")
                    .putExtra("amounts", "Rp $vAmount")
                    .putExtra("timestamp", response.timestamp)
                    .putExtra("ref_id", response.ref_id)
                    .putExtra("status", response.status)
                    .putExtra("recipient_name", response.account_name)
                    .putExtra("account_number", response.account_number)
                    .putExtra("mode", mode)
                    .putExtra("modepembayaran", modepembayaran)
                    .putExtra("message", "Transfer deposit sebesar Rp $vAmount ke ($modepembayaran) rekening ${response.account_number} atas nama ${response.account_name}")
                )
                // Finishing removes this confirmation screen, so going back from the detail screen
                // does not return to it.
                finish()
            } else if (response?.error == true) {
                // A server error with no description gets a generic message.
                val errorMsg = response.error_description ?: "Terjadi kesalahan sistem."
                Toasty.warning(this@CheckOutDeposit, errorMsg, Toast.LENGTH_SHORT, true).show()
            } else {
                Toasty.warning(this@CheckOutDeposit, "Time Out! Kami sulit terhubung ke server. Silakan coba lagi.", Toast.LENGTH_SHORT, true).show()
            }
        }
    }
}
