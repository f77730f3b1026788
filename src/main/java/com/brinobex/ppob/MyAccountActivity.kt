/*
 * Builds the account screen: onCreate reads the user's stored values through
 * SharedPreferencesUtility to fill the labels and switches, then wires each tappable row to an
 * Intent, a dialog or a clipboard copy. The app-lock, fingerprint and notification-sound switches
 * write their state back to the same preferences as string flags ("yes"/"no", "aktif"/"nonaktif").
 * The progress dialog is created first in onCreate, so the bonus withdrawal flow can show it and
 * hand it to postTukarBonus. onResume reloads the profile photo, and both the on-screen back arrow
 * and system back start MainActivity with the "activity" extra.
 */
package com.brinobex.ppob

import android.app.Dialog
import android.app.ProgressDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.app.postTukarBonus
import com.brinobex.ppob.customfonts.MyTextView_Roboto_Regular
import com.brinobex.ppob.ppob.ListDataDownline
import com.brinobex.ppob.util.Tools
import com.brinobex.ppob.webviews.LandingPageNews
import com.lib.ekyc.presentation.utils.invisible
import com.lib.ekyc.presentation.utils.visible

import es.dmoral.toasty.Toasty

/**
 * View references are nullable fields assigned in onCreate after setContentView, and most later
 * uses dereference them with !!, so they must not be read before onCreate has run.
 */
class MyAccountActivity : AppCompatActivity() {

    /**
     * Created by initpDialog at the very start of onCreate; showpDialog, hidepDialog and the bonus
     * confirm handler all dereference it with !!, so they rely on that order.
     */
    private var pDialog: ProgressDialog? = null

    /**
     * Set to this in onCreate and only cast back to MyAccountActivity to reach packageManager and
     * packageName.
     */
    private var context: Context? = null
    private var versi: TextView? = null
    private var saldo: TextView? = null
    private var bonus: TextView? = null
    private var fullname: MyTextView_Roboto_Regular? = null
    private var kode_referral: MyTextView_Roboto_Regular? = null
    private var username: MyTextView_Roboto_Regular? = null
    private var versitop: MyTextView_Roboto_Regular? = null
    private var swiperefresh: SwipeRefreshLayout? = null
    private var pintrx: SwitchCompat? = null
    private var switchFingerprint: SwitchCompat? = null
    private var switchSuara: SwitchCompat? = null

    /**
     * Filled in onResume from Constants.LINK_FOTO_PROFILE plus the stored "foto_profile" value.
     */
    var photo: ImageView? = null
    var upgrade: Button? = null
    var verified: LinearLayout? = null
    var backButton: ImageView? = null
    var txt: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_account)
        // Must run before any listener below can fire, because the bonus withdrawal handler calls
        // showpDialog and passes pDialog!!.
        initpDialog()

        context = this


        // Reads the installed package's own info; flag 0 asks for no extra sections, and only
        // versionName is used.
        val pInfo = (context as MyAccountActivity).packageManager.getPackageInfo((context as MyAccountActivity).packageName, 0)
        val version = pInfo.versionName

        versi = findViewById(R.id.versi)
        // For versionName "3.1" this shows "Versi 3.1", a line break, then the stored
        // "nama_perusahaan" value.
        versi!!.setText(
            "Versi " + version + "\n" + SharedPreferencesUtility(baseContext)!!.getValueString(
                "nama_perusahaan"
            )
        )
        versitop = findViewById(R.id.versitop)
        versitop!!.setText("Versi " + version)

        upgrade = findViewById(R.id.upgrade)
        verified = findViewById(R.id.verified)
        photo = findViewById(R.id.photo)
        // Only the exact value "1" hides the upgrade button and shows the verified box; any other
        // value keeps the layout's defaults, and the click handler below separately treats "2".
        if (SharedPreferencesUtility(baseContext)!!.getValueString("upgrade").equals("1")) {
            upgrade!!.invisible()
            verified!!.visible()
        }

        // The report box and the kunciapp click are wired only when "masteradmin" is "yes"; for
        // other users kunciapp gets no listener here.
        if (SharedPreferencesUtility(baseContext)!!.getValueString("masteradmin").equals("yes")) {
            (findViewById(R.id.box_laporan) as LinearLayout).visibility = View.VISIBLE
            (findViewById(R.id.box_laporan) as LinearLayout).setOnClickListener {
                startActivity(Intent(baseContext, DataLaporan::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            }

            (findViewById(R.id.kunciapp) as LinearLayout).setOnClickListener {
                // Writes status_lock_app as "yes" before opening pinLockApp, the same key the
                // pintrx switch writes.
                SharedPreferencesUtility(baseContext)!!.save("status_lock_app", "yes")
                startActivity(Intent(baseContext, pinLockApp::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            }
        }

        kode_referral = findViewById(R.id.kode_referral)
        // Shown for every user; its text and copy-on-tap are set further down.
        kode_referral!!.visible()

        pintrx = findViewById(R.id.pintrx)
        // "yes" checks and "no" unchecks; any other stored value leaves the layout's default. This
        // runs before the listener is attached, so setting the initial state saves nothing and
        // shows no toast.
        if (SharedPreferencesUtility(baseContext)!!.getValueString("set_status_lock_app").equals("yes")) {
            pintrx!!.isChecked = true
        } else if (SharedPreferencesUtility(baseContext)!!.getValueString("set_status_lock_app").equals("no")) {
            pintrx!!.isChecked = false
        }
        // Each toggle writes the same value to both set_status_lock_app and status_lock_app.
        pintrx!!.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            if (isChecked) {
                SharedPreferencesUtility(baseContext)!!.save("set_status_lock_app", "yes")
                SharedPreferencesUtility(baseContext)!!.save("status_lock_app", "yes")
                Toasty.success(baseContext, "Kunci Aplikasi Otomatis Diaktifkan", Toasty.LENGTH_SHORT).show()
            } else {
                SharedPreferencesUtility(baseContext)!!.save("set_status_lock_app", "no")
                SharedPreferencesUtility(baseContext)!!.save("status_lock_app", "no")
                Toasty.info(baseContext, "Kunci Aplikasi Otomatis Dimatikan", Toasty.LENGTH_SHORT).show()
            }
        }

        // 1. Inisialisasi View
        switchFingerprint = findViewById(R.id.switchFingerprint)

        // 2. Baca nilai lama dari SharedPreferencesUtility
        val statusFp = SharedPreferencesUtility(baseContext)!!.getValueString("fingerprint_login")
        // Only the exact string "aktif" checks the switch; null or any other value leaves it off.
        // Set before the listener is attached, so no save or toast happens here.
        switchFingerprint!!.isChecked = (statusFp == "aktif") // Atur posisi awal slider

        // 3. Listener saat tombol ditekan
        switchFingerprint!!.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                // A. Siapkan BiometricManager bawaan Google
                val biometricManager = androidx.biometric.BiometricManager.from(this)

                // Flag BIOMETRIC_WEAK (0xFF)
                val authenticatorFlags = androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK

                // B. Cek ketersediaan hardware biometrik
                val canAuthenticateResult = biometricManager.canAuthenticate(authenticatorFlags)

                // C. Tangani hasil pengecekan
                when (canAuthenticateResult) {
                    // BIOMETRIC_SUCCESS is the only result that saves "aktif"; every other branch
                    // turns the switch back off.
                    androidx.biometric.BiometricManager.BIOMETRIC_SUCCESS -> {
                        // Sukses, sensor bisa digunakan
                        SharedPreferencesUtility(baseContext)!!.save("fingerprint_login", "aktif")
                        Toasty.success(baseContext, "Login Sidik Jari Diaktifkan", Toasty.LENGTH_SHORT).show()
                    }

                    androidx.biometric.BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> {
                        // Turning the switch off from code fires this same listener again with
                        // isChecked false, which saves "nonaktif" and shows the "dimatikan" toast
                        // in addition to the error toast.
                        switchFingerprint!!.isChecked = false
                        Toasty.error(baseContext, "HP Anda tidak memiliki sensor biometrik.", Toasty.LENGTH_LONG).show()
                    }

                    androidx.biometric.BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> {
                        switchFingerprint!!.isChecked = false
                        Toasty.warning(baseContext, "Sensor sedang sibuk atau tidak tersedia. Coba lagi nanti.", Toasty.LENGTH_LONG).show()
                    }

                    androidx.biometric.BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                        switchFingerprint!!.isChecked = false
                        Toasty.warning(baseContext, "Silakan daftarkan sidik jari Anda di pengaturan HP terlebih dahulu.", Toasty.LENGTH_LONG).show()

                        // Buka layar pendaftaran biometrik HP secara otomatis
                        try {
                            // ACTION_BIOMETRIC_ENROLL and its authenticators extra exist only from
                            // API 30 (R); older devices are sent to the general security settings
                            // instead. A missing settings screen throws ActivityNotFoundException,
                            // which the catch turns into a toast.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                                val intent = android.content.Intent(android.provider.Settings.ACTION_BIOMETRIC_ENROLL)
                                intent.putExtra(android.provider.Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED, authenticatorFlags)
                                startActivity(intent)
                            } else {
                                startActivity(android.content.Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS))
                            }
                        } catch (e: Exception) {
                            Toasty.error(baseContext, "Buka pengaturan keamanan HP Anda secara manual.", Toasty.LENGTH_LONG).show()
                        }
                    }

                    androidx.biometric.BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED -> {
                        switchFingerprint!!.isChecked = false
                        Toasty.error(baseContext, "Sistem HP Anda perlu di-update untuk menggunakan fitur ini.", Toasty.LENGTH_LONG).show()
                    }

                    androidx.biometric.BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED -> {
                        switchFingerprint!!.isChecked = false
                        Toasty.error(baseContext, "Tipe sensor ini tidak didukung oleh sistem keamanan standar Google.", Toasty.LENGTH_LONG).show()
                    }

                    else -> {
                        switchFingerprint!!.isChecked = false
                        // Catches any other status code, such as BIOMETRIC_STATUS_UNKNOWN, and
                        // shows the raw integer in the message.
                        Toasty.error(baseContext, "Gagal. Kode Error Biometrik: $canAuthenticateResult", Toasty.LENGTH_LONG).show()
                    }
                }
            } else {
                // Logika saat slider dimatikan
                SharedPreferencesUtility(baseContext)!!.save("fingerprint_login", "nonaktif")
                Toasty.info(baseContext, "Login Sidik Jari Dimatikan", Toasty.LENGTH_SHORT).show()
            }
        }

        // Inisialisasi dan baca dari memori
        switchSuara = findViewById(R.id.switchSuara)
        // A null, empty or "aktif" value checks the switch, so sound is on until the user
        // explicitly turns it off; only other values such as "nonaktif" leave it unchecked.
        val valueSuara = SharedPreferencesUtility(baseContext)!!.getValueString("status_suara_notif")

        // Jika data di SharedPreferences masih kosong, atur default ke nyala
        if (valueSuara == null || valueSuara == "aktif" || valueSuara.length == 0) {
            switchSuara!!.isChecked = true
        } else {
            switchSuara!!.isChecked = false
        }

        // Stores "aktif" or "nonaktif", the same strings the initial read above compares against.
        switchSuara!!.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                SharedPreferencesUtility(baseContext)!!.save("status_suara_notif", "aktif")
                Toasty.success(baseContext, "Suara Asisten Notifikasi Diaktifkan", Toasty.LENGTH_SHORT).show()
            } else {
                SharedPreferencesUtility(baseContext)!!.save("status_suara_notif", "nonaktif")
                Toasty.info(baseContext, "Suara Asisten Notifikasi Dimatikan", Toasty.LENGTH_SHORT).show()
            }
        }


        upgrade!!.setOnClickListener {
            // "2" opens UpgradeProsesActivity and any other value opens UpgradeActivity; with "1"
            // the button was made invisible above and receives no taps.
            if (SharedPreferencesUtility(baseContext)!!.getValueString("upgrade").equals("2")) {
                startActivity(Intent(baseContext, UpgradeProsesActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            } else {
                startActivity(Intent(baseContext, UpgradeActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            }
        }

        saldo = findViewById(R.id.saldo)
        bonus = findViewById(R.id.bonus)
        // The Indonesian locale groups thousands with dots, so a stored 1500000 shows as
        // "Rp1.500.000". The bonus dialog parses the bonus label back from this exact format.
        saldo!!.text = "Rp" + java.text.NumberFormat.getInstance(java.util.Locale("id", "ID")).format(SharedPreferencesUtility(baseContext).getValueInt("saldo"))
        bonus!!.text = "Rp" + java.text.NumberFormat.getInstance(java.util.Locale("id", "ID")).format(SharedPreferencesUtility(baseContext).getValueInt("bonus"))
        fullname = findViewById(R.id.fullname)
        fullname!!.setText(SharedPreferencesUtility(baseContext)!!.getValueString("fullname"))
        username = findViewById(R.id.username)
        username!!.setText(SharedPreferencesUtility(baseContext)!!.getValueString("username"))

        kode_referral!!.setText(SharedPreferencesUtility(baseContext)!!.getValueString("referral_id"))
        kode_referral!!.setOnClickListener {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Copies the stored referral_id from preferences rather than the label's current text.
            val clip = ClipData.newPlainText("kode_referral", SharedPreferencesUtility(baseContext)!!.getValueString("referral_id"))
            clipboard.setPrimaryClip(clip)
            Toasty.success(baseContext, "Kode referral Berhasil di copy!", Toasty.LENGTH_SHORT, true).show()
        }

        txt = findViewById(R.id.txt)
        // If the "titlebar" extra is absent, getStringExtra returns null and toString() turns it
        // into the text "null".
        txt!!.setText(intent.getStringExtra("titlebar").toString())
        backButton = findViewById(R.id.backButton)
        backButton!!.setOnClickListener {
            // SINGLE_TOP with CLEAR_TOP reuses a MainActivity already in the task and removes the
            // screens above it, including this one; "activity" is passed as true.
            startActivity(Intent(baseContext, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("activity", true))
        }

        (findViewById(R.id.logout) as LinearLayout).setOnClickListener {
            val builder = AlertDialog.Builder(this@MyAccountActivity)
            builder.setTitle("Confirmation!")
            builder.setMessage("Apakah Anda yakin akan keluar dari Aplikasi?")
            // Username, password and fingerprint_login are read before clearSharedPreference wipes
            // everything, and they are written back only when fingerprint login was "aktif", so
            // those keys survive logout just in that case.
            builder.setPositiveButton("YA KELUAR") { _, _ ->
                // 1. Inisialisasi Utility-nya
                val utility = SharedPreferencesUtility(this@MyAccountActivity)

                // 2. Simpan data login lama sebelum dihapus
                val userLama: String = utility.getValueString("username") ?: ""
                // The ?: "" fallback means a missing value is saved back as an empty string rather
                // than null.
                val passLama: String = utility.getValueString("password") ?: ""
                val fpStatus: String = utility.getValueString("fingerprint_login") ?: ""

                // 3. Hapus semua data tersimpan
                utility.clearSharedPreference()

                // 4. Tandai aplikasi sebagai dijalankan pertama kali
                getSharedPreferences("PREFERENCE", MODE_PRIVATE)
                    .edit()
                    .putBoolean("isFirstRun", true)
                    .apply()

                // 5. Kembalikan data login jika login sidik jari aktif
                if (fpStatus == "aktif") {
                    // Runs after the clear and the isFirstRun flag, so these three keys are the
                    // only ones present afterwards.
                    utility.save("username", userLama)
                    utility.save("password", passLama)
                    utility.save("fingerprint_login", fpStatus)
                }

                // 6. Kembali ke SplashScreen
                startActivity(Intent(this@MyAccountActivity, SplashScreen::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("issplash", true))
                // Closes this screen after SplashScreen is launched with issplash true.
                finish()
            }
            builder.setNegativeButton("TIDAK", null)
            builder.show()
        }

        (findViewById(R.id.editprofile) as LinearLayout).setOnClickListener {
            startActivity(Intent(baseContext, FormEditProfile::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("titlebar", "Edit Profile"))
        }

        (findViewById(R.id.group_wa) as LinearLayout).setOnClickListener {
            try {
                val urlKontak = SharedPreferencesUtility(baseContext)!!.getValueString("group_wa")
                // The link comes from the stored "group_wa" value. If no app can open it,
                // startActivity throws, and the catch shows a toast instead of crashing.
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(urlKontak))
                startActivity(browserIntent)
            } catch (e: Exception) {
                Toast.makeText(this@MyAccountActivity, "Gagal membuka tautan Grup WhatsApp.", Toast.LENGTH_SHORT).show()
            }
        }

        (findViewById(R.id.saluran_wa) as LinearLayout).setOnClickListener {
            try {
                val urlKontak = SharedPreferencesUtility(baseContext)!!.getValueString("saluran_wa")
                // Same flow as the group link, reading the "saluran_wa" value instead.
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(urlKontak))
                startActivity(browserIntent)
            } catch (e: Exception) {
                Toast.makeText(this@MyAccountActivity, "Gagal membuka tautan Saluran WhatsApp.", Toast.LENGTH_SHORT).show()
            }
        }

        (findViewById(R.id.privacy) as LinearLayout).setOnClickListener {
            // Privacy uses page id=1 and About uses id=2; the stored accesstoken is appended to
            // the query string as it is.
            startActivity(
                Intent(baseContext, LandingPageNews::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("titlebar", "Privacy & Policy")
                    .putExtra(
                        "link_news",
                        Constants.LINK_WEBVIEW_PAGES
                                + "?id=1&accesstoken="
                                + SharedPreferencesUtility(baseContext)!!.getValueString("accesstoken"))
            )
        }

        (findViewById(R.id.about) as LinearLayout).setOnClickListener {
            startActivity(
                Intent(baseContext, LandingPageNews::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("titlebar", "About Us")
                    .putExtra(
                        "link_news",
                        Constants.LINK_WEBVIEW_PAGES
                                + "?id=2&accesstoken="
                                + SharedPreferencesUtility(baseContext)!!.getValueString("accesstoken"))
            )
        }

        (findViewById(R.id.box_referral) as LinearLayout).setOnClickListener {
            startActivity(
                Intent(baseContext, ReferActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            )
        }
        (findViewById(R.id.box_bonus) as LinearLayout).setOnClickListener {
            // A title-less dialog with a transparent window background, so only the
            // dialog_daily_bonus layout's own shapes show.
            val dialog = Dialog(this@MyAccountActivity)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_daily_bonus)
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            val tvTitle = dialog.findViewById<View>(R.id.tvTitle) as TextView
            val tvMessage = dialog.findViewById<View>(R.id.tvMessage) as TextView

            dialog.findViewById<View>(R.id.tvTitle).visibility = View.VISIBLE
            // Parses the label set earlier back to a number: "Rp12.500" becomes "12500", which is
            // 12500 and shows imagebonus, while "Rp0" becomes 0 and shows imagenobonus. This
            // depends on the format written for bonus in onCreate.
            if (bonus!!.getText().toString().replace("Rp", "").replace(".", "").toInt() > 0) {
                dialog.findViewById<View>(R.id.imagebonus).visibility = View.VISIBLE
                tvTitle.setText("Selamat bonus Anda saat ini sudah terkumpul")
                tvMessage.setText(bonus!!.getText().toString())
            } else {
                dialog.findViewById<View>(R.id.imagenobonus).visibility = View.VISIBLE
                tvTitle.setText("Ayo tingkatkan lagi transaksi Anda")
                tvMessage.setText(bonus!!.getText().toString())
            }

            val btnOK = dialog.findViewById<View>(R.id.btnOK)
            btnOK.setOnClickListener {
                val builder = AlertDialog.Builder(this@MyAccountActivity)
                builder.setTitle("Confirmation!")
                builder.setMessage("Untuk melihat laporan tarik bonus silahkan cek di menu history transfer deposit.\n\nYakin Anda akan menarik bonus sekarang ke saldo utama?")
                // Shows the progress dialog, then passes it to postTukarBonus; hidepDialog is not
                // called here. The bonus dialog is dismissed right away, without waiting for the
                // request to finish.
                builder.setPositiveButton("Ya Tarik") { dialogInterface, i ->
                    showpDialog()
                    postTukarBonus(
                        baseContext,
                        pDialog!!)
                    dialog.dismiss()
                }
                builder.setNegativeButton("Tidak", null)
                builder.show()
            }

            dialog.setCanceledOnTouchOutside(true)
            dialog.show()
        }

        (findViewById(R.id.edit_pin) as LinearLayout).setOnClickListener {
            startActivity(
                Intent(baseContext, pinLockApp::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("issplash", true)
                    .putExtra("act", "edit_pin"))
        }

        // The laba produk and downline rows work only when "bisasetinglabadownline" equals
        // "masteragen"; for any other value both rows are hidden.
        if (SharedPreferencesUtility(baseContext)!!.getValueString("bisasetinglabadownline").equals("masteragen")) {
            (findViewById(R.id.box_laba_produk) as LinearLayout).setOnClickListener {
                startActivity(Intent(baseContext, MyProductCategoryActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("titlebar", "Seting laba produk downline"))
            }
            (findViewById(R.id.box_list_downline) as LinearLayout).setOnClickListener {
                // Saves accountid under user_id_y before opening the list; a missing accountid is
                // stored as the text "null" because of toString().
                SharedPreferencesUtility(baseContext)!!.save(
                    "user_id_y",
                    SharedPreferencesUtility(baseContext)!!.getValueString("accountid").toString())
                startActivity(Intent(baseContext, ListDataDownline::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("user_id",
                        SharedPreferencesUtility(baseContext)!!.getValueString("accountid"))
                    .putExtra("titlebar", "List data downline"))
            }
        } else {
            (findViewById(R.id.box_laba_produk) as LinearLayout).visibility = View.GONE
            (findViewById(R.id.box_list_downline) as LinearLayout).visibility = View.GONE
        }
    }

    /**
     * Non-cancelable, so back or an outside tap cannot dismiss it while a request is running.
     */
    protected fun initpDialog() {
        pDialog = ProgressDialog(this@MyAccountActivity, R.style.ProgressDialogStyle)
        pDialog!!.setMessage(getString(R.string.msg_loading))
        pDialog!!.setCancelable(false)
    }

    protected fun showpDialog() {
        // The isShowing check keeps repeated calls from showing the dialog twice.
        if (!pDialog!!.isShowing) pDialog!!.show()
    }

    protected fun hidepDialog() {
        // Dismisses only when showing, so calling it while the dialog is already hidden does
        // nothing.
        if (pDialog!!.isShowing) pDialog!!.dismiss()
    }

    override fun onResume() {
        super.onResume()
        // Runs every time the screen returns to the foreground, so the image follows the current
        // "foto_profile" value, including one changed on another screen.
        Tools.displayImageOriginal(
            baseContext,
            photo,
            Constants.LINK_FOTO_PROFILE + SharedPreferencesUtility(baseContext)!!.getValueString(
                "foto_profile"))
    }

    override fun onBackPressed() {
        // super.onBackPressed finishes this activity first, and then MainActivity is started with
        // the same flags and extra as the back arrow.
        super.onBackPressed()
        startActivity(Intent(baseContext, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("activity", true))
    }
}
