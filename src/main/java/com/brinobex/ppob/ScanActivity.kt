/*
 * Opens the back-camera scanner, takes one decoded code and closes. onCreate asks for camera
 * permission when it is missing. onResume starts the camera only once permission is granted and
 * onPause stops it, so the camera is held only while the screen is in front. A grant in
 * onRequestPermissionsResult starts the camera at once, and a denial closes the screen.
 * handleResult stores the code and ends the screen.
 */
package com.brinobex.ppob

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.brinobex.ppob.data.preference.AppPreference
import com.brinobex.ppob.data.preference.PrefKey
import com.google.zxing.Result

import es.dmoral.toasty.Toasty

import me.dm7.barcodescanner.zxing.ZXingScannerView

/**
 * Scans one QR code or barcode. The decoded text is appended to AppPreference's "result_list"
 * and the screen closes with result code 101; the caller reads the last entry of that list.
 */
class ScanActivity : AppCompatActivity(), ZXingScannerView.ResultHandler {

    /**
     * Request code that matches the camera permission answer in onRequestPermissionsResult.
     */
    private val CAMERA_PERMISSION_CODE = 100
    private var scannerView: ZXingScannerView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan)

        // Built in code and added to content_frame. The nullable field is set here, before any
        // lifecycle call uses it.
        scannerView = ZXingScannerView(this)
        findViewById<ViewGroup>(R.id.content_frame).addView(scannerView)

        findViewById<View>(R.id.backButton).setOnClickListener { finish() }

        if (!izinKamera()) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_CODE)
        }
    }

    override fun onResume() {
        super.onResume()
        if (izinKamera()) {
            bukaKamera()
        }
    }

    override fun onPause() {
        super.onPause()
        scannerView?.stopCamera()
    }

    private fun izinKamera(): Boolean {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }

    // Kamera belakang, dengan setelan flash dan fokus yang tersimpan
    private fun bukaKamera() {
        // Flash defaults to off and autofocus to on unless saved otherwise.
        val preference = AppPreference.getInstance(baseContext)!!
        // Decoded codes are delivered to this activity's handleResult.
        scannerView!!.setResultHandler(this)
        scannerView!!.startCamera()
        scannerView!!.setFlash(preference.getBoolean(PrefKey.FLASH, false))
        scannerView!!.setAutoFocus(preference.getBoolean(PrefKey.FOCUS, true))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == CAMERA_PERMISSION_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                bukaKamera()
            } else {
                Toasty.warning(baseContext, "Izin kamera diperlukan untuk scan kode.", Toast.LENGTH_SHORT, true).show()
                finish()
            }
        }
    }

    override fun handleResult(result: Result) {
        val preference = AppPreference.getInstance(baseContext)!!
        // The stored list is read, extended and written back whole, so earlier scans stay in it
        // and the newest one is last.
        val listScan: ArrayList<String> = preference.getStringArray(PrefKey.RESULT_LIST)
        listScan.add(result.text)
        preference.setStringArray(PrefKey.RESULT_LIST, listScan)

        // Result code 101 carries no Intent, so the caller takes the code from the preference
        // list.
        setResult(101)
        finish()
    }
}
