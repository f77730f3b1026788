/*
 * Lists the Bluetooth devices already bonded to the phone and returns the one the user taps to the
 * caller. onCreate fills an ArrayAdapter with one two-line row per bonded device, name first and
 * address last, and switches the loading and empty panels. The click listener reads the address
 * back off the tapped row's text and sets it as the activity result.
 */
package com.brinobex.ppob

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

class DeviceListActivity : AppCompatActivity() {

    private lateinit var mPairedDevicesArrayAdapter: ArrayAdapter<String>
    private lateinit var layout_loading: LinearLayout
    private lateinit var android_empty: LinearLayout
    private var mBluetoothAdapter: BluetoothAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS)
        setContentView(R.layout.list_device_print)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitle(R.string.list_device_title)
        toolbar.setNavigationIcon(R.drawable.ic_back_toolbar)
        toolbar.setNavigationOnClickListener { finish() }

        layout_loading = findViewById(R.id.layout_loading)
        android_empty = findViewById(R.id.android_empty)
        // Sets the result to canceled up front, so leaving by back or the toolbar without tapping
        // a device reports RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED)
        mPairedDevicesArrayAdapter = ArrayAdapter(this@DeviceListActivity, R.layout.device_name)
        val pairedListView = findViewById<ListView>(R.id.paired_devices)
        pairedListView.adapter = mPairedDevicesArrayAdapter
        pairedListView.onItemClickListener = mDeviceClickListener
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        val pairedDevices = mBluetoothAdapter!!.bondedDevices
        // The empty panel is shown first and hidden again only when at least one bonded device is
        // found.
        android_empty.visibility = View.VISIBLE
        if (pairedDevices.size > 0) {
            for (device in pairedDevices) {
                // Each row ends with the device address on its own line, and the click listener
                // relies on that when it takes the last 17 characters of the row text.
                mPairedDevicesArrayAdapter.add(
                    """
                        ${Html.fromHtml("<b><font color=#006600>" + device.name + "</font></b>")}
                        ${device.address}
                        """.trimIndent()
                )
                layout_loading.visibility = View.GONE
            }
            android_empty.visibility = View.GONE
        } else {//ketika tidak ada device yang ter-pairing
            layout_loading.visibility = View.GONE
            android_empty.visibility = View.VISIBLE
        }
    }

    /**
     * Finishes this instance and starts a new one with the same intent, so the bonded list is read
     * again.
     */
    fun refresh(v: View?) {
        val intent = intent
        finish()
        startActivity(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (mBluetoothAdapter != null) mBluetoothAdapter!!.cancelDiscovery()
    }

    private val mDeviceClickListener =
        AdapterView.OnItemClickListener { mAdapterView, mView, mPosition, mLong ->
            try { //Mengganti status discovery
                mBluetoothAdapter!!.cancelDiscovery()
                val info = (mView as TextView).text.toString()
                // Six two-digit hex pairs joined by colons make 17 characters, so this slices just
                // the address line off the end of the row text.
                val address = info.substring(info.length - 17)
                Log.v(TAG, "Device_Address $address")
                val mBunde = Bundle()
                mBunde.putString("DeviceAddress", address)
                val mBackIntent = Intent()
                mBackIntent.putExtras(mBunde)
                setResult(RESULT_OK, mBackIntent)
                finish()
            } catch (ex: Exception) {
            }
        }

    override fun onSupportNavigateUp(): Boolean {
        super.onBackPressed()
        return true
    }

    companion object {
        protected const val TAG = "TAG"
    }
}
