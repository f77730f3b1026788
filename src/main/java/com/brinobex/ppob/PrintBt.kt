/*
 * Connects to one paired Bluetooth printer and sends the receipt text to it. onCreate starts the
 * pick at once: pilihPrinter passes three gates in turn (adapter present, BLUETOOTH_CONNECT
 * granted on Android 12 and later, adapter enabled). Each gate that stops it comes back through
 * onRequestPermissionsResult or onActivityResult and calls pilihPrinter again. The chosen address
 * goes to hubungkanPrinter, which connects on a worker thread and keeps the socket in
 * mBluetoothSocket; cetakStruk then writes through that socket on another thread. The socket is
 * shared by these threads and the UI thread, and tutupSocket is the one place that closes and
 * clears it.
 */
package com.brinobex.ppob

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import java.util.UUID

/**
 * Prints the receipt text of extra "text_cetak_struk" on a Bluetooth (ESC/POS) printer. The printer
 * is picked from the paired devices with DeviceListActivity, which returns its "DeviceAddress".
 */
class PrintBt : AppCompatActivity() {

    /**
     * Null on a device without Bluetooth. pilihPrinter checks this before anything else, so
     * hubungkanPrinter is only reached with it set.
     */
    private var mBluetoothAdapter: BluetoothAdapter? = null
    /**
     * Written by the connect thread, and by tutupSocket on either thread, and read on the UI
     * thread; volatile so each thread sees the latest value. It is non-null only while a connected
     * socket is held.
     */
    @Volatile
    private var mBluetoothSocket: BluetoothSocket? = null
    /**
     * The receipt text from the intent, or empty when the extra is missing. It is shown on screen
     * and sent unchanged.
     */
    private var textCetak: String = ""

    private lateinit var tvStatus: TextView
    /**
     * Disabled while a connect or a print runs. After a failed print it stays disabled until a new
     * connection succeeds.
     */
    private lateinit var btnCetak: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_print_bt)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = "Cetak Struk"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }

        textCetak = intent.getStringExtra("text_cetak_struk") ?: ""
        findViewById<TextView>(R.id.tv_struk).text = textCetak
        tvStatus = findViewById(R.id.tv_status_printer)
        btnCetak = findViewById(R.id.btn_cetak)

        findViewById<Button>(R.id.btn_pilih_printer).setOnClickListener { pilihPrinter() }
        btnCetak.setOnClickListener { cetakStruk() }

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        // Starts the pick straight away, so the screen opens on the permission request, the enable
        // request or the device list.
        pilihPrinter()
    }

    private fun pilihPrinter() {
        val adapter = mBluetoothAdapter
        if (adapter == null) {
            tvStatus.text = "Bluetooth tidak tersedia"
            Toast.makeText(this, "Perangkat ini tidak mendukung Bluetooth", Toast.LENGTH_SHORT).show()
            return
        }
        // The runtime check for BLUETOOTH_CONNECT applies only from Android 12 (S); on older
        // versions this gate is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
        ) {
            // The answer arrives in onRequestPermissionsResult, which calls pilihPrinter again on
            // a grant.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.BLUETOOTH_CONNECT), REQUEST_PERMISSION_BT)
            return
        }
        if (!adapter.isEnabled) {
            // The system dialog's answer comes back as REQUEST_ENABLE_BT in onActivityResult.
            startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT)
            return
        }
        // Reached only once all three gates pass; the chosen device comes back as
        // REQUEST_CONNECT_DEVICE.
        startActivityForResult(Intent(this, DeviceListActivity::class.java), REQUEST_CONNECT_DEVICE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_PERMISSION_BT) {
            // An empty grantResults, as from an interrupted request, counts as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pilihPrinter()
            } else {
                tvStatus.text = "Izin Bluetooth ditolak"
                Toast.makeText(this, "Izin Bluetooth diperlukan untuk mencetak struk", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_ENABLE_BT -> {
                if (resultCode == Activity.RESULT_OK) {
                    pilihPrinter()
                } else {
                    tvStatus.text = "Bluetooth belum aktif"
                    Toast.makeText(this, "Aktifkan Bluetooth untuk mencetak struk", Toast.LENGTH_SHORT).show()
                }
            }
            REQUEST_CONNECT_DEVICE -> {
                val address = data?.extras?.getString("DeviceAddress")
                // Both conditions are needed. A cancelled list, or an OK without the
                // "DeviceAddress" extra, leaves the status at "Printer belum dipilih".
                if (resultCode == Activity.RESULT_OK && address != null) {
                    hubungkanPrinter(address)
                } else {
                    tvStatus.text = "Printer belum dipilih"
                }
            }
        }
    }

    /**
     * Replaces any current connection with one to the given address. connect blocks, so it runs on
     * a new thread. Only a connected socket is stored, and the UI changes are posted back with
     * runOnUiThread.
     */
    private fun hubungkanPrinter(address: String) {
        tvStatus.text = "Menghubungkan ke printer $address ..."
        btnCetak.isEnabled = false
        // Closes the old socket first, so cetakStruk cannot write to the previous printer while
        // the new one connects.
        tutupSocket()
        Thread {
            var socket: BluetoothSocket? = null
            try {
                val device = mBluetoothAdapter!!.getRemoteDevice(address)
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
                socket.connect()
                // Stored only after connect returns, so cetakStruk never gets a socket that is
                // still connecting.
                mBluetoothSocket = socket
                runOnUiThread {
                    // The screen may have closed during the connect. onDestroy's tutupSocket ran
                    // before this socket was stored, so a destroyed activity closes it here; one
                    // that is only finishing leaves it to its coming onDestroy.
                    if (!isFinishing && !isDestroyed) {
                        tvStatus.text = "Terhubung ke printer $address"
                        btnCetak.isEnabled = true
                    } else if (isDestroyed) {
                        tutupSocket()
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Gagal terhubung ke printer: ${e.message}")
                try {
                    // The half-open socket was never stored, so it is closed here, and an error on
                    // close is ignored.
                    socket?.close()
                } catch (ex: Exception) {
                }
                runOnUiThread {
                    if (!isFinishing && !isDestroyed) {
                        tvStatus.text = "Printer tidak terhubung"
                        Toast.makeText(this, "Gagal terhubung ke printer", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }.start()
    }

    /**
     * Sends the receipt on a worker thread through the socket held at the moment of the tap. On a
     * write error the connection is dropped and the button stays disabled.
     */
    private fun cetakStruk() {
        val socket = mBluetoothSocket
        if (socket == null) {
            Toast.makeText(this, "Pilih printer terlebih dahulu", Toast.LENGTH_SHORT).show()
            return
        }
        btnCetak.isEnabled = false
        Thread {
            try {
                val os = socket.outputStream
                // ESC_INIT goes first, so each receipt starts with the printer reset to its
                // default mode.
                os.write(ESC_INIT)
                // Each character becomes one byte, and characters outside ISO-8859-1 become '?'.
                os.write(textCetak.toByteArray(Charsets.ISO_8859_1))
                // Three line feeds after the text advance the paper past the last printed line.
                os.write("\n\n\n".toByteArray())
                os.flush()
                runOnUiThread {
                    if (!isFinishing && !isDestroyed) {
                        btnCetak.isEnabled = true
                        Toast.makeText(this, "Struk berhasil dicetak", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Gagal mencetak: ${e.message}")
                // Runs on the worker thread. Because the field is volatile, the UI thread then
                // sees null, and the next tap asks for a printer again.
                tutupSocket()
                runOnUiThread {
                    if (!isFinishing && !isDestroyed) {
                        tvStatus.text = "Printer tidak terhubung"
                        Toast.makeText(this, "Gagal mencetak struk", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }.start()
    }

    /**
     * Does nothing when no socket is held. A close error is ignored, and the field is cleared in
     * every case.
     */
    private fun tutupSocket() {
        try {
            mBluetoothSocket?.close()
        } catch (e: Exception) {
        }
        mBluetoothSocket = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the printer connection when the screen is destroyed.
        tutupSocket()
    }

    companion object {
        private const val TAG = "PrintBt"
        /**
         * Request codes that tell the three results apart in onRequestPermissionsResult and
         * onActivityResult.
         */
        private const val REQUEST_CONNECT_DEVICE = 1
        private const val REQUEST_ENABLE_BT = 2
        private const val REQUEST_PERMISSION_BT = 3

        // Serial Port Profile, dipakai printer thermal Bluetooth
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        /**
         * ESC @ in ESC/POS, which resets the printer's mode before each print.
         */
        private val ESC_INIT = byteArrayOf(0x1B, 0x40)
    }
}
