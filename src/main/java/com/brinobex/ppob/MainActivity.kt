/*
 * Runs the app's main screen: a bottom navigation that swaps dashboard and agent fragments in one
 * container, a toolbar menu with inbox, WhatsApp, search and cart badges, and an in-screen QR area
 * that both scans codes and shows the user's own code for sharing. onCreate wires the click
 * handlers, draws the personal QR bitmap, loads Remote Config and starts a chain of permission
 * requests whose later steps run from onRequestPermissionsResult. The scanner is built by
 * bukaScanner only once camera permission exists, and onPause and onResume stop and restart it
 * while scannerQrView is true. The lifecycle hooks also register a message receiver, re-check
 * email verification and reschedule alarms through MyAlarmManager.
 */
package com.brinobex.ppob

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.hardware.Camera
import android.hardware.Camera.CameraInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.StrictMode
import android.provider.MediaStore
import android.provider.Settings
import android.speech.RecognizerIntent
import android.text.Html
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.view.MenuItemCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.ktx.messaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.get
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.app.postDataSession
import com.brinobex.ppob.data.preference.AppPreference
import com.brinobex.ppob.ppob.FormOrderProdukBelanja
import com.brinobex.ppob.ppob.HistoriBonusLevelTrx
import com.brinobex.ppob.ppob.HistoriDeposit
import com.brinobex.ppob.ppob.HistoriMutasiSaldo
import com.brinobex.ppob.ppob.HistoriTransaksiBank
import com.brinobex.ppob.ppob.HistoriTransaksiBelanja
import com.brinobex.ppob.ppob.HistoriTransaksiPasca
import com.brinobex.ppob.ppob.HistoriTransaksiPrepaid
import com.brinobex.ppob.ppob.HistoriTransferDeposit
import com.brinobex.ppob.util.Keys
import com.brinobex.ppob.util.KeepAliveWorker
import com.brinobex.ppob.util.Tools
import com.brinobex.ppob.util.VoiceAssistant
import com.brinobex.ppob.webviews.LandingPageNews
import com.miguelcatalan.materialsearchview.MaterialSearchView
import com.miguelcatalan.materialsearchview.MaterialSearchView.OnQueryTextListener
import com.miguelcatalan.materialsearchview.MaterialSearchView.SearchViewListener
import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.ArrayList
import java.util.Calendar
import java.util.concurrent.TimeUnit
import me.dm7.barcodescanner.zxing.ZXingScannerView
import org.json.JSONObject
import unnamed.AppSignatureHelper

class MainActivity : AppCompatActivity() {

    /**
     * Inbox badge count read by onCreateOptionsMenu; it chooses between the counter item and the
     * empty-inbox item, so changing it only shows after the menu is rebuilt (see setNotifCount).
     */
    var mNotifCount = 0
    /**
     * Cart badge count read by onCreateOptionsMenu; at zero the badge is hidden and the cart view
     * gets no click handler.
     */
    var cartItemCount = 0
    var bottomButton: BottomNavigationView? = null
    var searchView: MaterialSearchView? = null
    lateinit var remoteConfig: FirebaseRemoteConfig
    private var mBottomSheetDialog: BottomSheetDialog? = null
    private var zXingScannerView: ZXingScannerView? = null
    /**
     * Created on first access, so the queue exists only after checkEmailVerification or onDestroy
     * touches it; onDestroy stops it.
     */
    private val requestQueue by lazy { Volley.newRequestQueue(this) }

    /**
     * Request code that onRequestPermissionsResult matches to open the scanner after the camera
     * grant.
     */
    private val MY_CAMERA_PERMISSION_CODE = 100

    /**
     * Indices into ZXingScannerView.ALL_FORMATS; setupFormats fills it with every index when it is
     * null or empty, so by default all formats are decoded.
     */
    private var mSelectedIndices: ArrayList<Int>? = null
    /**
     * Both flags are reloaded from AppPreference in openQrScanner (flash defaults to false, focus
     * to true) and then applied by activateScanner and initConfigs.
     */
    private var isFlash = false
    private var isAutoFocus = false

    /**
     * Recreated on each onCreateOptionsMenu call, because the menu and its action views are
     * inflated again on every invalidateOptionsMenu.
     */
    private lateinit var cartBadge: TextView
    private lateinit var cartIcon: ImageView

    /**
     * Filled by loadCams from the device camera list; camId starts at 0 and changes only in
     * toggleCamera, which swaps it between the two stored ids.
     */
    private var frontCamId = 0
    private var rearCamId = 0
    private var camId = 0

    /**
     * Assigned only inside bukaScanner; activateScanner reads contentFrame, and its null check on
     * zXingScannerView keeps it from running before these are set.
     */
    private lateinit var contentFrame: ViewGroup
    private lateinit var flash: FloatingActionButton
    private lateinit var focus: FloatingActionButton
    private lateinit var camera: FloatingActionButton
    private var bottom_sheet: View? = null
    /**
     * Nullable flag compared with "== true" in onResume; it is set true when the scanner is
     * requested and false whenever the QR area is closed or a long code is handled, so onResume
     * restarts the camera only while scanning is meant to be shown.
     */
    var scannerQrView: Boolean? = false

    /**
     * Reacts to the local broadcast registered in onResume. Only the first character of the
     * "message" extra is looked at, as a one-character string, so contains("p") is true only when
     * the message starts with "p".
     */
    private val mHandleMessageReceiver1: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Extract data included in the Intent
            val bundle = intent.extras
            val newMessage = bundle?.getString("message")
            // A missing bundle, a missing extra and an empty string all stop here, before
            // newMessage[0] could throw on an empty string.
            if (newMessage.isNullOrEmpty()) return
            val index = "" + newMessage[0]
            // For example "p123" marks a pending notification in preferences and rebuilds the
            // menu.
            if (index.contains("p")) {
                try {
                    SharedPreferencesUtility(baseContext).save("notifikasi", "yes")
                    invalidateOptionsMenu()
                } catch (_: Exception) {
                }
            }
            // For example "news" shows the product news dialog, but only when the Remote Config
            // value for STATUS_NEWS is exactly "yes"; failures, such as reading remoteConfig
            // before it is set, are ignored.
            if (index.contains("n")) {
                try {
                    if (remoteConfig.get(STATUS_NEWS).asString() == "yes") {
                        showDialogProductNews()
                    }
                } catch (_: Exception) {
                }
            }
        }
    }

    /**
     * Remote Config parameter names read in this activity; some are also reused as
     * SharedPreferences keys in displayRemotConfig.
     */
    companion object {
        private const val TITLE_NEWS = "title_news"
        private const val SHORT_DESC_NEWS = "short_desc_news"
        private const val STATUS_NEWS = "status_news"
        private const val LINK_IMG_NEWS = "link_img_news"
        private const val REDIRECT_LINK_NEWS = "redirect_link_news"
        private const val LINK_IMG_HEADER = "link_img_header"
        private const val MINUTES_SCHEDULE_NEWS_POPUP = "minutes_schedule_news_popup"
        private const val WELCOME_MESSAGE_KEY = "welcome_message"
        private const val SHARE_TITLE_KEY = "share_title_key"
        private const val SHARE_DESC_KEY = "share_desc_key"
        private const val SHARE_IMG_LINK_KEY = "share_img_link_key"
        private const val OPEN_ADS = "open_ads"
        private const val CLOSE_ADS = "close_ads"
        const val TAG = "MainActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // May open the system battery settings dialog at once, before the rest of the screen is
        // set up.
        requestIgnoreBatteryOptimization()

        // 15 minutes is WorkManager's smallest periodic interval; with policy KEEP, a job already
        // queued under "FCM_KeepAlive" keeps its schedule, so running onCreate again does not
        // restart it.
        val keepAliveRequest = PeriodicWorkRequestBuilder<KeepAliveWorker>(15, TimeUnit.MINUTES).build()
        WorkManager.getInstance(this).enqueueUniquePeriodicWork("FCM_KeepAlive", ExistingPeriodicWorkPolicy.KEEP, keepAliveRequest)
        VoiceAssistant.init(this)

        val signatureHelper = AppSignatureHelper(this)
        // Each string returned by getAppSignatures is only logged under the tag
        // SMS_RETRIEVER_HASH; nothing else reads it.
        for (signature in signatureHelper.getAppSignatures()) {
            // Catat ini di Log atau simpan di teks
            Log.d("SMS_RETRIEVER_HASH", "Hash Anda: $signature")
        }
        // Alarms are cancelled while the screen is in use and set again in onPause.
        MyAlarmManager.cancelAlarm(baseContext)
        Tools.checkGooglePlayUpdate(this@MainActivity)
        // Started on each onCreate; the service itself lives elsewhere.
        startService(Intent(this, AppKilledService::class.java))
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        bottom_sheet = findViewById(R.id.bottom_sheet)
        setSupportActionBar(toolbar)
        searchView = findViewById<View>(R.id.search_view) as MaterialSearchView
        searchView!!.setCursorDrawable(R.drawable.custom_cursor)
        searchView!!.setHint("Ketik menu yang di cari")
        // Both callbacks pass the text to the dashboard's dataFiturUtama, but only when the
        // fragment currently in fl_main_root is a FragmentDashboard; on the agent screen the
        // search text is ignored.
        searchView!!.setOnQueryTextListener(object : OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                val fragment = supportFragmentManager.findFragmentById(R.id.fl_main_root)
                if (fragment is FragmentDashboard) {
                    fragment.dataFiturUtama(query)
                }
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                val fragment = supportFragmentManager.findFragmentById(R.id.fl_main_root)
                if (fragment is FragmentDashboard) {
                    fragment.dataFiturUtama(newText)
                }
                return false
            }
        })
        // Showing or closing the search view resets the dashboard filter with an empty query.
        searchView!!.setOnSearchViewListener(object : SearchViewListener {
            override fun onSearchViewShown() {
                val fragment = supportFragmentManager.findFragmentById(R.id.fl_main_root)
                if (fragment is FragmentDashboard) {
                    fragment.dataFiturUtama("")
                }
            }

            override fun onSearchViewClosed() {
                val fragment = supportFragmentManager.findFragmentById(R.id.fl_main_root)
                if (fragment is FragmentDashboard) {
                    fragment.dataFiturUtama("")
                }
            }
        })

        bottomButton = findViewById(R.id.bottomButton)
        // The listener returns true for every id, so the tapped item is marked selected even for
        // history (which only opens a bottom sheet) and account (which starts another activity).
        bottomButton!!.setOnNavigationItemSelectedListener { item: MenuItem ->
            when (item.itemId) {
                R.id.history -> showBottomSheetDialog()
                // Home and agent close the search view and rebuild the menu, then replace whatever
                // is in fl_main_root; the activity's intent extras are handed on as fragment
                // arguments.
                R.id.home -> {
                    searchView!!.closeSearch()
                    invalidateOptionsMenu()
                    val purchashOrder = FragmentDashboard()
                    purchashOrder.arguments = intent.extras
                    supportFragmentManager.beginTransaction()
                        .replace(R.id.fl_main_root, purchashOrder).commit()
                }

                R.id.agen -> {
                    searchView!!.closeSearch()
                    invalidateOptionsMenu()
                    val agenFragment = AgenFragment()
                    agenFragment.arguments = intent.extras
                    supportFragmentManager.beginTransaction()
                        .replace(R.id.fl_main_root, agenFragment).commit()
                }

                R.id.account -> startActivity(
                    Intent(baseContext, MyAccountActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("titlebar", "My Account")
                )
            }
            true
        }
        // Skipped when savedInstanceState is present, because the FragmentManager restores the
        // earlier fragment itself and adding one here would replace it.
        if (findViewById<View?>(R.id.fl_main_root) != null && savedInstanceState == null) {
            //if we are using activity_main.xml to generate the UI we add fragments dynamically to our FrameLayout
            searchView!!.closeSearch()
            val purchashOrder = FragmentDashboard()
            purchashOrder.arguments = intent.extras
            supportFragmentManager.beginTransaction()
                .replace(R.id.fl_main_root, purchashOrder).commit()
        }
        remoteConfig = Firebase.remoteConfig
        remoteConfig.apply {
            val configSettings = remoteConfigSettings {
                // A 1-second minimum fetch interval means nearly every fetchAndActivate call goes
                // to the server instead of using cached values.
                minimumFetchIntervalInSeconds = 1
            }
            setConfigSettingsAsync(configSettings)
            // Defaults from the XML resource supply values until a fetch succeeds, so the later
            // reads in displayRemotConfig still get something when offline.
            setDefaultsAsync(R.xml.remote_config_defaults)
        }
        // Runs the fetch; its listener stores values and calls displayRemotConfig.
        remoteConfig()
        // First step of the permission chain: the contacts request uses code 1, and its result
        // triggers the storage request.
        if (!hasPhoneContactsPermission(Manifest.permission.READ_CONTACTS)) {
            requestPermission(Manifest.permission.READ_CONTACTS)
        }
        // Opens the shopping form with no preset input and every filter set to "All" (category is
        // the literal text "null").
        findViewById<ImageView>(R.id.fab).setOnClickListener {
            val intent = Intent(this, FormOrderProdukBelanja::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.putExtra("titlebar", "Belanja Produk")
            intent.putExtra("label_input", "")
            intent.putExtra("hint_input", "")
            intent.putExtra("action", "")
            intent.putExtra("type", "All")
            intent.putExtra("brand", "All")
            intent.putExtra("category", "null")
            startActivity(intent)
        }
        // Closes the scanner area: stopping the camera and clearing scannerQrView keeps onResume
        // from restarting it, then the dashboard is loaded again.
        findViewById<LinearLayout>(R.id.qr_close).setOnClickListener {
            zXingScannerView?.stopCamera()
            scannerQrView = false
            findViewById<RelativeLayout>(R.id.view_qr).visibility = View.GONE
            val purchashOrder = FragmentDashboard()
            purchashOrder.arguments = intent.extras
            supportFragmentManager.beginTransaction()
                .replace(R.id.fl_main_root, purchashOrder).commit()
        }
        // Switches from the scanner to the enlarged personal QR view, filling the username and
        // full name from preferences.
        findViewById<RelativeLayout>(R.id.click_view_qr_code).setOnClickListener {
            zXingScannerView?.stopCamera()
            scannerQrView = false
            findViewById<TextView>(R.id.qr_text).text =
                SharedPreferencesUtility(baseContext).getValueString("username")
            findViewById<TextView>(R.id.fullnames).text =
                SharedPreferencesUtility(baseContext).getValueString("fullname")
            findViewById<RelativeLayout>(R.id.view_qr).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.view_qr_code).visibility = View.VISIBLE
        }
        findViewById<LinearLayout>(R.id.share_qr_code).setOnClickListener {
            // Both buttons are hidden before the capture so they do not appear in the shared
            // image. They are shown again in saveMediaToStorage.
            findViewById<LinearLayout>(R.id.qr_code_close).visibility = View.GONE
            findViewById<LinearLayout>(R.id.share_qr_code).visibility = View.GONE
            val screen = getScreenShotFromView(findViewById(R.id.view_qr_code))
            if (screen != null) {
                saveMediaToStorage(screen)
            }
        }
        // Closes the enlarged QR view and loads a fresh dashboard into the container.
        findViewById<LinearLayout>(R.id.qr_code_close).setOnClickListener {
            findViewById<RelativeLayout>(R.id.view_qr_code).visibility = View.GONE
            val purchashOrder = FragmentDashboard()
            purchashOrder.arguments = intent.extras
            supportFragmentManager.beginTransaction()
                .replace(R.id.fl_main_root, purchashOrder).commit()
        }

        // Draws the user's QR code: the username is encoded into a 512 by 512 bit matrix and each
        // module becomes one black or white pixel, so the bitmap size equals the matrix size.
        // RGB_565 is enough because only black and white are used.
        try {
            val writer = QRCodeWriter()
            val bitMatrix = writer.encode(
                SharedPreferencesUtility(baseContext).getValueString("username"),
                BarcodeFormat.QR_CODE,
                512,
                512
            )
            val width = bitMatrix.width
            val height = bitMatrix.height
            val bmp: Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
            for (x in 0 until width) {
                for (y in 0 until height) {
                    bmp.setPixel(x, y, if (bitMatrix[x, y]) Color.BLACK else Color.WHITE)
                }
            }
            // The same bitmap is shown both in the small scanner-area preview and in the enlarged
            // view.
            findViewById<ImageView>(R.id.frame_qr_code).setImageBitmap(bmp)
            findViewById<ImageView>(R.id.view_qr_code1).setImageBitmap(bmp)
        } catch (e: WriterException) {
            e.printStackTrace()
        }

        // While the contacts request is pending, this request is made from its result instead.
        try {
            // Checks the contacts permission again after possibly requesting it above; on Android
            // 6 and later, if it is still missing, the storage request is left to
            // onRequestPermissionsResult for code 1.
            if (hasPhoneContactsPermission(Manifest.permission.READ_CONTACTS)) ActivityCompat.requestPermissions(
                this, arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ), 101
            )
        } catch (_: Exception) {
        }
        // Turns on Firebase Messaging auto-init each time the activity is created.
        runtimeEnableAutoInit()

        // Disable crash FileUriExposedException
        val builder = StrictMode.VmPolicy.Builder()
        // A builder with no detections set installs an empty VM policy.
        StrictMode.setVmPolicy(builder.build())
    }

    /**
     * Entry point for showing the scanner. With the camera permission granted it builds the
     * scanner at once; otherwise loadCams requests the permission, and bukaScanner runs from
     * onRequestPermissionsResult on a grant with MY_CAMERA_PERMISSION_CODE.
     */
    fun openQrScanner() {
        isFlash = AppPreference.getInstance(baseContext)!!.getBoolean("flash", false)
        isAutoFocus = AppPreference.getInstance(baseContext)!!.getBoolean("focus", true)
        scannerQrView = true
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            bukaScanner()
        } else {
            loadCams()
        }
    }

    /**
     * Needs the camera permission already granted, so loadCams here only lists cameras. A new
     * ZXingScannerView is created on every call, and the button views must be bound before
     * initConfigs sets their icons.
     */
    private fun bukaScanner() {
        loadCams()
        zXingScannerView = ZXingScannerView(this)
        setupFormats()
        contentFrame = findViewById<ViewGroup>(R.id.frame_qr)
        flash = findViewById<FloatingActionButton>(R.id.flash)
        focus = findViewById<FloatingActionButton>(R.id.focus)
        camera = findViewById<FloatingActionButton>(R.id.camera)
        initConfigs()

        flash.setOnClickListener {
            toggleFlash()
        }

        focus.setOnClickListener {
            toggleFocus()
        }

        camera.setOnClickListener {
            toggleCamera()
        }
        // Every decoded text is appended to the stored "result_list". The handler is then set
        // again so scanning continues once the camera is restarted.
        zXingScannerView!!.setResultHandler(object : ZXingScannerView.ResultHandler {
            // The handler is set again after each result so scanning continues once the camera
            // restarts. Codes longer than 20 characters close the scanner and are posted with
            // postDataSession; shorter ones open the transfer form. For example a 21-character
            // code takes the first branch and a 20-character code the second.
            override fun handleResult(result: Result) {
                val results = result.text
                var listScan: ArrayList<String> =
                    AppPreference.getInstance(baseContext)!!.getStringArray("result_list")
                listScan.add(results)
                AppPreference.getInstance(baseContext)!!.setStringArray("result_list", listScan)
                zXingScannerView!!.setResultHandler(this)
                // Check length qrcouid & regular
                if (results.length > 20) {
                    // Only this branch stops the camera; in the transfer branch the camera is
                    // stopped by onPause and, because scannerQrView is still true, started again
                    // by onResume on return.
                    zXingScannerView?.stopCamera()
                    scannerQrView = false
                    findViewById<RelativeLayout>(R.id.view_qr).visibility = View.GONE
                    val dashboard = FragmentDashboard()
                    dashboard.arguments = intent.extras
                    supportFragmentManager.beginTransaction()
                        .replace(R.id.fl_main_root, dashboard).commit()
                    postDataSession(baseContext, results)
                } else {
                    startActivity(
                        Intent(baseContext, TransferDeposit::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            .putExtra("titlebar", "Form Transfer Deposit")
                            .putExtra("scanner_result", results)
                    )
                }
            }
        })
        // Starts the camera before the scanner area becomes visible.
        activateScanner()
        findViewById<RelativeLayout>(R.id.view_qr).visibility = View.VISIBLE
        // Hint anchored on the small QR preview, dismissed by touch or automatically after 3000 ms
        // by the delayed post below.
        val tooltip =
            SimpleTooltip.Builder(this)
                .anchorView(findViewById<RelativeLayout>(R.id.click_view_qr_code))
                .text("Klik untuk perbesar QRCode.")
                .gravity(Gravity.END)
                .animated(true)
                .textColor(Color.WHITE)
                .dismissOnOutsideTouch(true)
                .dismissOnInsideTouch(true)
                .transparentOverlay(true)
                .build()
        tooltip.show()
        Handler(Looper.getMainLooper()).postDelayed({
            tooltip.dismiss()
        }, 3000)
        // The dashboard is reloaded under the scanner overlay.
        val dashboard = FragmentDashboard()
        dashboard.arguments = intent.extras
        supportFragmentManager.beginTransaction()
            .replace(R.id.fl_main_root, dashboard).commit()
    }

    fun runtimeEnableAutoInit() {
        Firebase.messaging.isAutoInitEnabled = true
    }

    @SuppressLint("InlinedApi")
    private fun askNotificationPermission() {
        if (Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                if (!shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                    requestPermissions(
                        arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                        102
                    )
                }
            }
        }
    }

    /**
     * Without camera permission this only sends the request. With it, every camera index is
     * checked; the last front-facing and last back-facing index win. For example cameras facing
     * back, front, back give rearCamId 2 and frontCamId 1. The rear id is saved as "cam_id".
     */
    private fun loadCams() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.CAMERA),
                MY_CAMERA_PERMISSION_CODE
            )
        } else {
            val numberOfCameras = Camera.getNumberOfCameras()
            for (i in 0 until numberOfCameras) {
                val info = CameraInfo()
                Camera.getCameraInfo(i, info)
                if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
                    frontCamId = i
                } else if (info.facing == CameraInfo.CAMERA_FACING_BACK) {
                    rearCamId = i
                }
            }
            AppPreference.getInstance(baseContext)!!.setInteger("cam_id", rearCamId)
        }
    }

    /**
     * Runs from bukaScanner and from onResume. The null check keeps onResume from touching
     * contentFrame before bukaScanner has run, for example while the permission dialog pauses the
     * activity.
     */
    private fun activateScanner() {
        if (zXingScannerView == null) return
        // A view that already has a parent makes addView throw, so the scanner view is detached
        // first, for example when onResume reattaches it.
        if (zXingScannerView!!.parent != null) {
            (zXingScannerView!!.parent as ViewGroup).removeView(zXingScannerView)
        }
        contentFrame.addView(zXingScannerView)
        if (zXingScannerView!!.isActivated) {
            zXingScannerView!!.stopCamera()
        }
        // Starts with camId, which stays 0 unless toggleCamera has changed it; flash and autofocus
        // are applied after the camera starts.
        zXingScannerView!!.startCamera(camId)
        zXingScannerView!!.setFlash(isFlash)
        zXingScannerView!!.setAutoFocus(isAutoFocus)
    }

    /**
     * Builds the format list from mSelectedIndices; with an empty or missing selection, all n
     * entries of ALL_FORMATS are selected as indices 0 to n-1. Formats are applied only if the
     * scanner view already exists.
     */
    fun setupFormats() {
        val formats: MutableList<BarcodeFormat> = ArrayList()
        if (mSelectedIndices == null || mSelectedIndices!!.isEmpty()) {
            mSelectedIndices = ArrayList()
            for (i in ZXingScannerView.ALL_FORMATS.indices) {
                mSelectedIndices!!.add(i)
            }
        }
        for (index in mSelectedIndices!!) {
            formats.add(ZXingScannerView.ALL_FORMATS[index])
        }
        if (zXingScannerView != null) {
            zXingScannerView!!.setFormats(formats)
        }
    }

    /**
     * The icon shows the action the next tap performs, so with the flash on it shows the off icon;
     * the new state is saved and applied to the running scanner. Only reachable through the flash
     * button wired in bukaScanner.
     */
    private fun toggleFlash() {
        isFlash = !isFlash
        flash.setImageResource(
            if (isFlash) R.drawable.ic_flash_off
            else R.drawable.ic_flash_on
        )
        AppPreference.getInstance(baseContext)!!.setBoolean("flash", isFlash)
        zXingScannerView!!.setFlash(isFlash)
    }

    /**
     * Wired to the focus button, so tapping it changes nothing; isAutoFocus keeps its loaded
     * value.
     */
    private fun toggleFocus() {
        // Autofocus switching is disabled
    }

    private fun toggleCamera() {
        // Swaps between the two stored ids, for example rear 0 and front 1 give 0, 1, 0. With no
        // front camera both ids are 0 and the camera never changes.
        camId = if (camId == rearCamId) frontCamId else rearCamId
        AppPreference.getInstance(baseContext)!!.setInteger("cam_id", camId)
        zXingScannerView!!.stopCamera()
        zXingScannerView!!.startCamera(camId)
    }

    /**
     * Sets the button icons to match the loaded flags, using the same inverted icon choice as
     * toggleFlash.
     */
    private fun initConfigs() {
        flash.setImageResource(
            if (isFlash) R.drawable.ic_flash_off
            else R.drawable.ic_flash_on
        )
        focus.setImageResource(
            if (isAutoFocus) R.drawable.ic_focus_off
            else R.drawable.ic_focus_on
        )
    }

    /**
     * Generic permission check despite its name; below Android 6 install-time permissions are
     * granted, so it returns true.
     */
    private fun hasPhoneContactsPermission(permission: String): Boolean {
        // If android sdk version is < marshmallow just return true since permission
        // is automatically granted if its included in manifest.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true
        }
        // Return the permission status
        return ContextCompat.checkSelfPermission(
            applicationContext,
            permission
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestPermission(permission: String) {
        // The result for request code 1 is followed by the storage request.
        ActivityCompat.requestPermissions(this, arrayOf(permission), 1)
    }

    /**
     * Drives the permission chain: contacts (code 1) leads to storage (101), and storage leads to
     * notifications. These steps run whether or not the earlier permission was granted.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The contacts, storage and notification requests are made one after another.
        if (requestCode == 1) {
            ActivityCompat.requestPermissions(
                this, arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ), 101
            )
        } else if (requestCode == 101) {
            askNotificationPermission()
        }
        // Only the first grant result is read. Only the camera request code opens the scanner
        // once permission is granted.
        if (grantResults.isNotEmpty()) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (requestCode == MY_CAMERA_PERMISSION_CODE) {
                    bukaScanner()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending Volley requests are cancelled when the activity is destroyed.
        requestQueue.stop()
    }

    override fun onResume() {
        super.onResume()
        searchView!!.closeSearch()
        // Verification is checked again on every resume, so returning from any screen can redirect
        // the user.
        checkEmailVerification()
        try {
            // Registered for the app's display-message action and not exported; any failure is
            // swallowed, like the matching unregister in onPause.
            registerReceiver(
                mHandleMessageReceiver1,
                IntentFilter("com.bantenmedia.amanah.DISPLAY_MESSAGE"), Context.RECEIVER_NOT_EXPORTED
            )
        } catch (_: Exception) {
        }
        // Restarts the camera only when scanning was left open and the permission is still
        // granted.
        if (scannerQrView == true && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            activateScanner()
        }
        MyAlarmManager.cancelAlarm(baseContext)
        invalidateOptionsMenu()
    }

    override fun onPause() {
        super.onPause()
        zXingScannerView?.stopCamera()
        invalidateOptionsMenu()
        try {
            // Unregistering a receiver that is not registered throws, so the exception is caught.
            unregisterReceiver(mHandleMessageReceiver1)
        } catch (_: Exception) {
        }
        // ketika Aplikasi di minimzed maka jadwalkan panggil setalah 5 menit
        val timeAtTwelve = Calendar.getInstance()
        // A reminder is scheduled five minutes after the app goes to the background; onResume and
        // onCreate cancel it.
        timeAtTwelve.add(Calendar.MINUTE, 5)
        MyAlarmManager.setAlarmNotifBar(baseContext, timeAtTwelve.timeInMillis, 5)
    }

    private fun remoteConfig() {
        // The listener runs whether or not the fetch succeeded, so the stored values are the
        // activated ones or the XML defaults. The header image link and the two ad values are
        // copied into preferences under upper-case keys before displayRemotConfig runs.
        remoteConfig.fetchAndActivate()
            .addOnCompleteListener(this) { task: Task<Boolean?> ->
                if (task.isSuccessful) {
                    Log.d(TAG, "Config params updated: ${task.getResult()}")
                }
                SharedPreferencesUtility(baseContext).save(
                    "LINK_IMG_HEADER",
                    remoteConfig.get(LINK_IMG_HEADER).asString()
                )
                SharedPreferencesUtility(baseContext).save(
                    "OPEN_ADS",
                    remoteConfig.get(OPEN_ADS).asString()
                )
                SharedPreferencesUtility(baseContext).save(
                    "CLOSE_ADS",
                    remoteConfig.get(CLOSE_ADS).asString()
                )
                displayRemotConfig()
            }
    }

    private fun checkEmailVerification() {
        // Posts cmd "check_status" with the stored access token. A reply with error "false" and
        // is_verified "0" replaces the whole task with the forced email verification screen; a
        // verified user whose stored password equals a fixed value is sent to
        // UpdatePasswordActivity in the same way. optString gives an empty string for missing
        // fields, so a reply without "error" changes nothing.
        val url = Constants.METHOD_GET_VERIFY_EMAIL
        val params = JSONObject()
        params.put("cmd", "check_status")
        params.put("accesstoken", SharedPreferencesUtility(baseContext).getValueString("accesstoken"))
        val jsonObjectRequest = object : JsonObjectRequest(Request.Method.POST, url, params,
            Response.Listener { response: JSONObject ->
                try {
                    if (response.optString("error") == "false") {
                        val is_verified = response.optString("is_verified")
                        val email = response.optString("email")
                        if (is_verified == "0") {
                            val intent = Intent(
                                this@MainActivity,
                                ForceVerifyEmailActivity::class.java
                            )
                            intent.putExtra("email", email)
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(intent)
                            finish()
                        } else {
                            if (SharedPreferencesUtility(
                                    baseContext
                                ).getValueString(
                                    "password"
                                ) == "123456"
                            ) {
                                val intent = Intent(
                                    this@MainActivity,
                                    UpdatePasswordActivity::class.java
                                )
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                startActivity(intent)
                                finish()
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            },
            Response.ErrorListener { }) {
            override fun getHeaders(): MutableMap<String, String> {
                val headers: MutableMap<String, String> = HashMap()
                headers["Content-Type"] = "application/json"
                // The API key comes from Keys on every request.
                headers["x-api-key"] = Keys.getApiKey()
                return headers
            }
        }
        // 10000 ms timeout per attempt, with Volley's default retry count and backoff multiplier.
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(
            10000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        requestQueue.add(jsonObjectRequest)
    }

    /**
     * Called from the fetch listener. A non-empty welcome message is shown as a toast, then a news
     * alarm is scheduled the configured number of minutes ahead; for example "30" sets it 30
     * minutes from now and passes 30 along. The value must parse as an integer, or toInt throws.
     */
    private fun displayRemotConfig() {
        val welcomeMsgKey = remoteConfig[WELCOME_MESSAGE_KEY].asString()
        if (welcomeMsgKey.isNotEmpty()) {
            Toast.makeText(baseContext, welcomeMsgKey, Toast.LENGTH_SHORT).show()
        }

        // Schedule notification
        val getTimeNewsSchedule =
            remoteConfig[MINUTES_SCHEDULE_NEWS_POPUP].asString().toInt()
        val timeAtTwelve = Calendar.getInstance()
        timeAtTwelve.add(Calendar.MINUTE, getTimeNewsSchedule)
        MyAlarmManager.setAlarm(baseContext, timeAtTwelve.timeInMillis, getTimeNewsSchedule)

        val shareTitleKey = remoteConfig[SHARE_TITLE_KEY].asString()
        val shareDescKey = remoteConfig[SHARE_DESC_KEY].asString()
        val shareImgLinkKey = remoteConfig[SHARE_IMG_LINK_KEY].asString()
        // Share texts are stored under the parameter names themselves, unlike the upper-case keys
        // in remoteConfig().
        SharedPreferencesUtility(baseContext).save(SHARE_TITLE_KEY, shareTitleKey)
        SharedPreferencesUtility(baseContext).save(SHARE_DESC_KEY, shareDescKey)
        SharedPreferencesUtility(baseContext).save(SHARE_IMG_LINK_KEY, shareImgLinkKey)
    }

    /**
     * Rebuilt on every invalidateOptionsMenu, which is how the inbox and cart counts appear. The
     * chat item is always hidden and the WhatsApp item always shown.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        val menuItemEmpity = menu.findItem(R.id.inbox_empty)
        val menuItemCount = menu.findItem(R.id.inbox_counter)
        val menuChat = menu.findItem(R.id.chat)
        val menuWhatsapp = menu.findItem(R.id.cswa)

        // inbox
        MenuItemCompat.getActionView(menuItemCount)
            .findViewById<TextView>(R.id.count_notif_badge_inbox).text = mNotifCount.toString()

        // whatsapp
        val actionWhatsapp = MenuItemCompat.getActionView(menuWhatsapp)
            .findViewById<ImageView>(R.id.cswhatsapp)
        menuChat.isVisible = false
        menuWhatsapp.isVisible = true
        // Opens the "group_wa" link from preferences; a missing app or a bad link ends in a toast.
        actionWhatsapp.setOnClickListener {
            try {
                val i =
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(
                            SharedPreferencesUtility(
                                baseContext
                            ).getValueString("group_wa")
                        )
                    )
                startActivity(i)
            } catch (e: Exception) {
                Toast.makeText(
                    this@MainActivity,
                    "Gagal membuka tautan Grup WhatsApp.",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        // Both the counter badge and the empty-inbox icon open the inbox, because their custom
        // action views take the taps instead of onOptionsItemSelected.
        MenuItemCompat.getActionView(menuItemCount).findViewById<TextView>(R.id.count_notif_badge_inbox)
            .setOnClickListener {
                startActivity(
                    Intent(baseContext, MainInbox::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("titlebar", "Inbox")
                )
            }
        MenuItemCompat.getActionView(menuItemEmpity)
            .findViewById<ImageView>(R.id.inboxempty).setOnClickListener {
                startActivity(
                    Intent(baseContext, MainInbox::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("titlebar", "Inbox")
                )
            }
        // Exactly one of the two inbox items is visible: the counter when mNotifCount is above
        // zero, otherwise the empty icon.
        if (mNotifCount > 0) {
            menuItemEmpity.isVisible = false
            menuItemCount.isVisible = true
        } else {
            menuItemEmpity.isVisible = true
            menuItemCount.isVisible = false
        }
        val item = menu.findItem(R.id.action_search)
        // Links the search view to the toolbar item so it opens from that item.
        searchView!!.setMenuItem(item)
        val menuItem = menu.findItem(R.id.action_cart)
        // The cart icon and badge are built in code and stacked in a FrameLayout added to the
        // action view; the badge sits at the top end with fixed pixel margins.
        val actionView = menuItem.actionView as FrameLayout
        val relativeLayout = FrameLayout(this)
        val iconSize: Int = resources.getDimensionPixelSize(R.dimen.cart_icon_size)
        val iconLayoutParams = FrameLayout.LayoutParams(iconSize, iconSize)
        iconLayoutParams.setMargins(0, 0, 30, 0)
        // Ikon keranjang
        cartIcon = ImageView(this)
        cartIcon.setImageResource(R.drawable.cart_white)
        cartIcon.layoutParams = iconLayoutParams
        val badgeSize: Int = resources.getDimensionPixelSize(R.dimen.badge_size)
        val badgeLayoutParams = FrameLayout.LayoutParams(badgeSize, badgeSize, Gravity.TOP or Gravity.END)
        badgeLayoutParams.setMargins(0, 0, 30, 40)
        cartBadge = TextView(this)
        cartBadge.layoutParams = badgeLayoutParams
        cartBadge.text = cartItemCount.toString()
        cartBadge.setTextColor(Color.WHITE)
        cartBadge.textSize = 10f
        cartBadge.gravity = Gravity.CENTER
        cartBadge.background = ContextCompat.getDrawable(this, R.drawable.badge_background)

        // The checkout click handler is set only when the cart has items, so tapping an empty cart
        // does nothing.
        if (cartItemCount > 0) {
            actionView.setOnClickListener {
                startActivity(
                    Intent(baseContext, CheckoutBelanjaActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("titlebar", "Checkout")
                )
            }
            cartBadge.visibility = View.VISIBLE
        } else {
            cartBadge.visibility = View.GONE
        }
        relativeLayout.addView(cartIcon)
        relativeLayout.addView(cartBadge)
        actionView.addView(relativeLayout)
        return true
    }

    /**
     * Stores the count and rebuilds the menu so onCreateOptionsMenu shows the new badge;
     * exceptions are swallowed.
     */
    fun setNotifCount(count: Int) {
        try {
            mNotifCount = count
            invalidateOptionsMenu()
        } catch (_: Exception) {
        }
    }

    /**
     * Same pattern as setNotifCount for the cart badge.
     */
    fun setNotifCountCart(count: Int) {
        try {
            cartItemCount = count
            invalidateOptionsMenu()
        } catch (_: Exception) {
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.inbox_counter, R.id.inbox_empty -> {
                startActivity(
                    Intent(baseContext, MainInbox::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("titlebar", "Inbox")
                )
                true
            }

            // The chat item is hidden in onCreateOptionsMenu, so this branch runs only if it is
            // shown elsewhere; it opens Telegram with the stored "cstele" name.
            R.id.chat -> {
                val activity: Activity = this
                val cstele = SharedPreferencesUtility(baseContext).getValueString("cstele")
                openTelegram(activity, cstele!!)
                true
            }

            R.id.action_search -> {
                searchView!!.showSearch()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Opens the history sheet. Each layout id maps to a history activity and its toolbar title;
     * ids missing from the layout are skipped by the safe call. The field is cleared on dismiss.
     */
    private fun showBottomSheetDialog() {
        val view = layoutInflater.inflate(R.layout.list_menu_history, null)
        val bannerBelanja = view.findViewById<View>(R.id.ripple_belanja)
        bannerBelanja.visibility = View.VISIBLE

        // For example tapping R.id.h_deposit starts HistoriDeposit with titlebar "Riwayat Isi
        // Saldo".
        val menuMappings = mapOf(
            R.id.h_prepaid to (HistoriTransaksiPrepaid::class.java to "Riwayat Transaksi Topup"),
            R.id.h_pasca to (HistoriTransaksiPasca::class.java to "Riwayat Pembayaran Tagihan"),
            R.id.h_upgrade to (RiwayatUpgradeActivity::class.java to "Riwayat Upgrade Akun"),
            R.id.h_belanja to (HistoriTransaksiBelanja::class.java to "History belanja"),
            R.id.h_trf_bank to (HistoriTransaksiBank::class.java to "Riwayat transfer bank"),
            R.id.h_deposit to (HistoriDeposit::class.java to "Riwayat Isi Saldo"),
            R.id.h_trf_deposit to (HistoriTransferDeposit::class.java to "Riwayat Transfer"),
            R.id.h_bonus to (HistoriBonusLevelTrx::class.java to "Riwayat Bonus Transaksi"),
            R.id.h_mutasi to (HistoriMutasiSaldo::class.java to "Riwayat Aktivitas Saldo")
        )

        menuMappings.forEach { (id, pair) ->
            val targetActivity = pair.first
            val title = pair.second
            view.findViewById<View>(id)?.setOnClickListener {
                startActivity(
                    Intent(baseContext, targetActivity)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("titlebar", title)
                )
            }
        }

        mBottomSheetDialog = BottomSheetDialog(this, R.style.SheetDialog)
        mBottomSheetDialog!!.setContentView(view)
        mBottomSheetDialog!!.show()
        mBottomSheetDialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        mBottomSheetDialog!!.setOnDismissListener { mBottomSheetDialog = null }
    }

    /**
     * Shown when the receiver gets an "n" message and news is enabled; the pending alarm is
     * cancelled first. The image and text come from Remote Config, and tapping the image opens the
     * news page and closes the dialog.
     */
    private fun showDialogProductNews() {
        MyAlarmManager.cancelAlarm(baseContext)
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_header_news)
        val imageView = dialog.findViewById<ImageView>(R.id.img_news)
        Tools.displayImageOriginal(
            baseContext,
            imageView,
            remoteConfig[LINK_IMG_NEWS].asString()
        )
        imageView.setOnClickListener {
            startActivity(
                Intent(baseContext, LandingPageNews::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("titlebar", remoteConfig[TITLE_NEWS].asString())
                    .putExtra("link_news", remoteConfig[REDIRECT_LINK_NEWS].asString())
            )
            dialog.cancel()
        }
        val description = dialog.findViewById<TextView>(R.id.txt_news)
        // The short description is read as HTML, so tags in the config value are rendered.
        description.text = Html.fromHtml(remoteConfig[SHORT_DESC_NEWS].asString())
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCancelable(true)
        dialog.show()
    }

    /**
     * For request code 9999 with RESULT_OK, the first speech result is placed in the search box
     * without submitting it; onQueryTextChange still filters the dashboard. Other codes go to the
     * superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 9999 && resultCode == RESULT_OK) {
            val result = data!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            if (result != null && result.isNotEmpty() && !TextUtils.isEmpty(result[0])) {
                searchView!!.setQuery(result[0], false)
            }
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun shareScreenshot(file: File) {
        shareScreenshot(Uri.fromFile(file))
    }

    /**
     * Sends the image through the system chooser, with a text that includes the stored company
     * name.
     */
    private fun shareScreenshot(uri: Uri) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "image/*"
        intent.putExtra(Intent.EXTRA_SUBJECT, "")
        intent.putExtra(
            Intent.EXTRA_TEXT,
            "QR Scanner digunakan untuk transfer antar aplikasi " + SharedPreferencesUtility(
                baseContext
            ).getValueString("nama_perusahaan")
        )
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        startActivity(Intent.createChooser(intent, "Share QR Code"))
    }

    /**
     * Draws the view at its measured size into an ARGB bitmap. A view that was never measured has
     * size 0, createBitmap then throws, and null is returned, so the caller skips saving.
     */
    private fun getScreenShotFromView(v: View): Bitmap? {
        // create a bitmap object
        var screenshot: Bitmap? = null
        try {

            // inflate screenshot object
            // with Bitmap.createBitmap it
            // requires three parameters
            // width and height of the view and
            // the background color
            screenshot = Bitmap.createBitmap(v.measuredWidth, v.measuredHeight, Bitmap.Config.ARGB_8888)

            // Now draw this bitmap on a canvas
            val canvas = Canvas(screenshot)
            v.draw(canvas)
        } catch (e: Exception) {
            Log.e("GFG", "Failed to capture screenshot")
        }

        // return the bitmap
        return screenshot
    }


    /**
     * Saves the screenshot as "<username>.jpg" in Pictures and shares it. From Android 10 it goes
     * through MediaStore; before that it is written as a file in the public Pictures folder. The
     * close and share buttons hidden before the capture are shown again here.
     */
    private fun saveMediaToStorage(bitmap: Bitmap) {
        val imageName = "${SharedPreferencesUtility(baseContext).getValueString("username")}.jpg"
        var fos: OutputStream? = null
        var shareUri: Uri? = null
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            this.contentResolver?.also { resolver ->
                val contentValues = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, imageName)
                    put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                }
                val imageUri: Uri? = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                // If the MediaStore insert returns null, no stream is opened and fos stays null.
                fos = imageUri?.let { resolver.openOutputStream(it) }
                shareUri = imageUri
            }
        } else {
            val imagesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            val image = File(imagesDir, imageName)
            fos = FileOutputStream(image)
            shareUri = Uri.fromFile(image)
        }
        fos?.use {
            // JPEG at quality 100; use closes the stream even if compression fails.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
        }
        findViewById<LinearLayout>(R.id.qr_code_close).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.share_qr_code).visibility = View.VISIBLE
        // The share points at the saved image, and is skipped when no output stream was opened.
        if (fos != null) shareUri?.let { shareScreenshot(it) }
    }
    /**
     * Tries the Telegram app first by setting its package; if no activity handles that, the same
     * t.me link is opened without a package, and a toast appears if that also fails.
     */
    fun openTelegram(activity: Activity, userName: String) {
        try {
            val uri = "https://t.me/" + userName + "?text=Assalamualaikum"
            val appIntent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
            appIntent.setPackage("org.telegram.messenger")
            activity.startActivity(appIntent)
        } catch (e: Exception) {
            // Jika aplikasi belum terinstal atau paket tidak ditemukan, buka di browser
            try {
                val browserIntent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://t.me/" + userName + "?text=Assalamualaikum")
                )
                activity.startActivity(browserIntent)
            } catch (e2: Exception) {
                // Tangani jika browser juga tidak tersedia (sangat tidak mungkin)
                Toast.makeText(
                    activity,
                    "Aplikasi Telegram atau Browser tidak ditemukan",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Only on Android 6 and later, and only when the app is not yet exempt; opens the system
     * dialog that asks to ignore battery optimizations for this package.
     */
    private fun requestIgnoreBatteryOptimization() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val intent = Intent()
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                intent.data = "package:$packageName".toUri()
                startActivity(intent)
            }
        }
    }
}
