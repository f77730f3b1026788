/*
 * Shows a confirmation sheet for a deposit transfer and sends it to the server. onCreate fills the
 * views from the Intent extra "jumlah" and from values in SharedPreferencesUtility, and wires the
 * confirm and back views. Confirming shows a progress dialog and calls
 * prosesTransaksiTransferKeServer. Its callback hides the dialog, then either opens
 * DetailTransferDeposit and closes this screen, or shows a warning toast. initpDialog runs first
 * in onCreate because the show and hide helpers dereference the dialog with !!.
 */
package com.brinobex.ppob

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.brinobex.ppob.api.ParamProsesTrxTransferDeposit
import com.brinobex.ppob.api.ResponseProsesTrxTransferDepositKeServer
import com.brinobex.ppob.api.RestApiService
import com.brinobex.ppob.customfonts.MyTextView_Roboto_Regular

import es.dmoral.toasty.Toasty

import java.text.DecimalFormat
import java.text.NumberFormat

class CheckOutTransferDeposit : AppCompatActivity() {
	//Progress Dialog
	private var pDialog: ProgressDialog? = null
	var backButton: ImageButton? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.sheet_bayar_transfer_deposit)
		initpDialog()
		// Defaults to 0 when the extra is missing. This raw integer is what gets sent to the
		// server; the text views only get a formatted copy.
		val amounts = intent.getIntExtra("jumlah", 0)
		val nomortujuan = findViewById<TextView>(R.id.nomortujuan)
		nomortujuan.text = SharedPreferencesUtility(baseContext).getValueString("nomortujuan")
		val keterangan = findViewById<TextView>(R.id.keterangan)
		keterangan.text = SharedPreferencesUtility(baseContext).getValueString("keterangan")
		val atas_nama = findViewById<TextView>(R.id.atas_nama)
		atas_nama.text = SharedPreferencesUtility(baseContext).getValueString("atas_nama")
		// Groups thousands using the default locale's separator, so 1500000 becomes "1,500,000"
		// where that separator is a comma.
		val formatter: NumberFormat = DecimalFormat("#,###")
		val jumlah = formatter.format(amounts.toLong())
		val jumlahtrf = findViewById<TextView>(R.id.jumlahtrf)
		jumlahtrf.text = "Rp $jumlah"
		// No fee is added, so the transfer amount, the total and the bottom price all show the
		// same value.
		val total = formatter.format(amounts.toLong())
		val totalbayar = findViewById<TextView>(R.id.totalbayar)
		totalbayar.text = "Rp $total"
		val price_bottom = findViewById<TextView>(R.id.price_bottom)
		price_bottom.text = "Rp $total"
		val fullname = findViewById<TextView>(R.id.fullname)
		fullname.text = SharedPreferencesUtility(baseContext).getValueString("fullname")
		// The balance is stored as an int preference and is widened to Long only for formatting.
		val saldox = formatter.format(SharedPreferencesUtility(baseContext).getValueInt("saldo").toLong())
		val saldo = findViewById<MyTextView_Roboto_Regular>(R.id.saldo)
		saldo.text = "Rp $saldox"
		val an = findViewById<TextView>(R.id.atas_nama)
		an.text = SharedPreferencesUtility(baseContext).getValueString("atas_nama")
		val confirm = findViewById<View>(R.id.confirm)
		// At click time the destination and note are read again from preferences, not from the
		// TextViews. The !! throws if either key is absent.
		confirm.setOnClickListener {
			showpDialog()
			val nomortujuan = SharedPreferencesUtility(baseContext).getValueString("nomortujuan")!!
			val keterangan = SharedPreferencesUtility(baseContext).getValueString("keterangan")!!
			prosesTransaksiTransferKeServer(nomortujuan, amounts, keterangan)
		}
		backButton = findViewById<View>(R.id.backButton) as ImageButton
		backButton!!.setOnClickListener { finish() }
	}

	/**
	 * The dialog is made non-cancelable so the user cannot dismiss it while the request is
	 * pending; only the callback hides it.
	 */
	protected fun initpDialog() {
		pDialog = ProgressDialog(this, R.style.ProgressDialogStyle)
		pDialog!!.setMessage(getString(R.string.msg_loading))
		pDialog!!.setCancelable(false)
	}

	protected fun showpDialog() {
		if (!pDialog!!.isShowing) pDialog!!.show()
	}

	protected fun hidepDialog() {
		if (pDialog!!.isShowing) pDialog!!.dismiss()
	}

	/**
	 * The dialog is dismissed before the activity goes away so its window is not left attached to
	 * a destroyed activity.
	 */
	override fun onDestroy() {
		if (pDialog?.isShowing == true) pDialog?.dismiss()
		super.onDestroy()
	}

	fun prosesTransaksiTransferKeServer(phone: String, jumlah: Int, remark: String) {
		// The username and password are read with !!, so a missing value throws before any request
		// is made. The fixed "1" is passed into the parameter object unchanged.
		val apiService = RestApiService(baseContext, SharedPreferencesUtility(baseContext).getValueString("username")!!, SharedPreferencesUtility(baseContext).getValueString("password")!!)
		val username_ = SharedPreferencesUtility(baseContext).getValueString("username")
		val password_ = SharedPreferencesUtility(baseContext).getValueString("password")
		val accountid_ = SharedPreferencesUtility(baseContext).getValueString("accountid")
		val accesstoken_ = SharedPreferencesUtility(baseContext).getValueString("accesstoken")
		val amounts_:Int = jumlah
		// The callback gets a nullable response. Both null and a response whose error is not false
		// fall through to the else branch.
		apiService.ProsesTrxTransferDeposit(ParamProsesTrxTransferDeposit(accountid_, accesstoken_, username_, password_, "1", phone, remark, amounts_), { responseProsesTrxTransferDepositKeServerResponse: ResponseProsesTrxTransferDepositKeServer? ->
			if (responseProsesTrxTransferDepositKeServerResponse?.error == false) {
                hidepDialog()
                Toasty.success(baseContext, "Transaksi sedang di proses...", Toast.LENGTH_SHORT, true).show()
                // The "amounts" extra uses the unformatted integer, so 1500000 is passed as "Rp
                // 1500000". The data!! calls assume the server always includes data when error is
                // false.
                val intent = Intent(baseContext, DetailTransferDeposit::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("titlebar", "Detail Transfer Deposit")
                        .putExtra("amounts", "Rp $jumlah")
                        .putExtra("timestamp", responseProsesTrxTransferDepositKeServerResponse.data!!.timestamp)
                        .putExtra("ref_id", responseProsesTrxTransferDepositKeServerResponse.data!!.ref_id)
                        .putExtra("status", responseProsesTrxTransferDepositKeServerResponse.data!!.status)
                        .putExtra("recipient_name", responseProsesTrxTransferDepositKeServerResponse.data!!.account_name)
                        .putExtra("account_number", responseProsesTrxTransferDepositKeServerResponse.data!!.account_number)
                        .putExtra("message", "Transfer deposit sebesar Rp" + responseProsesTrxTransferDepositKeServerResponse.data!!.amount + " ke (" + responseProsesTrxTransferDepositKeServerResponse.data!!.account_number + ") atas nama " + responseProsesTrxTransferDepositKeServerResponse.data!!.account_name)
                startActivity(intent)
                // Closing this screen means pressing back from the detail screen does not return
                // to an already submitted confirmation.
                finish()
			} else {
                hidepDialog()
                // Only an explicit error flag shows the server's description. A null response or a
                // null flag shows the timeout advice instead.
                if ( responseProsesTrxTransferDepositKeServerResponse?.error == true) {
					Toasty.warning(baseContext, responseProsesTrxTransferDepositKeServerResponse.error_description!!, Toast.LENGTH_SHORT, true).show()
				} else {
					Toasty.warning(baseContext, "Time Out! Untuk memastikan transaksi di proses atau tidak lihat history, atau coba ulang kembali.", Toast.LENGTH_SHORT, true).show()
				}
			}
		})
	}
}
