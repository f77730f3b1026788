/*
 * Shows the agent dashboard. On each resume it first paints the career card from the level and
 * upgrade values stored in SharedPreferences, then sends three POST requests through one lazily
 * created Volley queue to refresh the dashboard figures, the pending-payment record and the bonus
 * card gradient. Stored preferences are the shared state: fetchDataAgen writes level_user and
 * upgrade and then repaints, and checkPendingTransaction writes the pending_* keys that
 * jalankanLogikaUpgrade later reads. Every menu click goes through cekAksesMenuDanLanjutkan, which
 * runs the navigation only for masteragen with upgrade "1" and otherwise opens a dialog whose
 * button leads into jalankanLogikaUpgrade. Response handlers return early once the fragment is no
 * longer added, because replies can arrive after it has left.
 */
package com.brinobex.ppob

import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.app.postTukarBonus
import com.brinobex.ppob.util.CheckConnectivity
import com.brinobex.ppob.util.Keys

import java.text.NumberFormat
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

/**
 * Keeps no user data in fields; level, upgrade and pending values are re-read from
 * SharedPreferencesUtility on each use, so a network reply can change them between two calls.
 */
class AgenFragment : Fragment() {
    /**
     * Created on the first confirmed bonus withdrawal and reused afterwards; the same instance is
     * handed to postTukarBonus.
     */
    private var pDialog: ProgressDialog? = null
    /**
     * The queue is built only on first access and needs an attached fragment, because
     * requireContext throws otherwise; it is given the application context rather than the host's.
     */
    private val requestQueueLazy = lazy { Volley.newRequestQueue(requireContext().applicationContext) }
    /**
     * Delegates to the lazy holder so onDestroy can ask isInitialized without forcing the queue to
     * be created.
     */
    private val requestQueue by requestQueueLazy
    // Komponen UI
    private lateinit var tvPangkatAgen: TextView
    /**
     * Assigned in onCreateView; reading any of these lateinit views before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var tvSaldoBonus: TextView
    private lateinit var btnTarikBonus: Button

    /**
     * Only one of these two cards is visible at a time, switched by
     * updateTampilanBerdasarkanLevel.
     */
    private lateinit var cardKarirAktif: View
    private lateinit var cardKarirTergembok: View
    private lateinit var btnUpgradeKarir: Button

    /**
     * Filled only from a successful dashboard reply in fetchDataAgen.
     */
    private lateinit var tvTargetKarir: TextView
    private lateinit var tvSyaratKarir: TextView
    private lateinit var progressKarir: ProgressBar

    /**
     * Each menu row opens its screen through cekAksesMenuDanLanjutkan.
     */
    private lateinit var menuTigaLevel: LinearLayout
    private lateinit var menuLeaderboard: LinearLayout
    private lateinit var menuRiwayatBonus: LinearLayout
    private lateinit var menuLinkReferral: LinearLayout

    private lateinit var tvDescGembok: TextView
    /**
     * Its background is replaced by the gradient built in fetchWarnaGradientDinamic.
     */
    private lateinit var bgBonusGradient: LinearLayout

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.fragment_agen, container, false)

        tvPangkatAgen = view.findViewById(R.id.tv_pangkat_agen)
        tvSaldoBonus = view.findViewById(R.id.tv_saldo_bonus)
        btnTarikBonus = view.findViewById(R.id.btn_tarik_bonus)

        cardKarirAktif = view.findViewById(R.id.card_karir_aktif)
        cardKarirTergembok = view.findViewById(R.id.card_karir_tergembok)
        btnUpgradeKarir = view.findViewById(R.id.btn_upgrade_karir)

        tvTargetKarir = view.findViewById(R.id.tv_target_karir)
        tvSyaratKarir = view.findViewById(R.id.tv_syarat_karir)
        progressKarir = view.findViewById(R.id.progress_karir)

        menuTigaLevel = view.findViewById(R.id.menu_tiga_level)
        menuLeaderboard = view.findViewById(R.id.menu_leaderboard)
        menuRiwayatBonus = view.findViewById(R.id.menu_riwayat_bonus)
        menuLinkReferral = view.findViewById(R.id.menu_link_referral)

        tvDescGembok = view.findViewById(R.id.tv_desc_gembok)
        bgBonusGradient = view.findViewById(R.id.bg_bonus_gradient)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Listeners are attached here, after onCreateView has assigned every lateinit view they
        // touch.
        setupClickListeners()
    }
    override fun onResume() {
        // The stored-state repaint comes first so the screen is right before any network reply;
        // the three requests are then queued together, may answer in any order, and the dashboard
        // reply repaints the cards again.
        super.onResume()

        // 1. Cek level user dari SharedPreferences (Instan)
        updateTampilanBerdasarkanLevel()

        // 2. Ambil data dashboard terbaru dari API
        fetchDataAgen()

        // 3. Cek apakah ada tagihan pending di server
        checkPendingTransaction()

        fetchWarnaGradientDinamic()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops queued and running requests; the isInitialized check avoids building a queue only
        // to stop it when no request was ever sent.
        if (requestQueueLazy.isInitialized()) requestQueue.stop()
    }

    /**
     * Posts the stored login values and, on a usable reply, replaces the bonus card background
     * with a three-color gradient; every failure only logs and leaves the old background.
     */
    private fun fetchWarnaGradientDinamic() {
        // Pastikan context tersedia
        val currentContext = context ?: return

        val checkConnectivity = CheckConnectivity(currentContext)
        // With no connection the current background is simply kept.
        if (!checkConnectivity.isConnected()) return

        val method = Constants.METHOD_GET_DATA_USER
        val sharedPref = SharedPreferencesUtility(currentContext)

        val requestBody = JSONObject()
        try {
            // The four values come straight from stored preferences; a null stored value leaves
            // that key out, because JSONObject.put with a null value removes the name.
            requestBody.put("token_fcm", sharedPref.getValueString("token_fcm"))
            requestBody.put("username", sharedPref.getValueString("username"))
            requestBody.put("accesstoken", sharedPref.getValueString("accesstoken"))
            requestBody.put("password", sharedPref.getValueString("password"))
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val jsonObjectRequest = object : JsonObjectRequest(
            Method.POST, method, requestBody,
            Response.Listener { response ->
                // CEK KRUSIAL: Pastikan Fragment masih aktif sebelum sentuh View
                if (!isAdded || context == null) return@Listener

                try {
                    // Colors are applied only when an error field exists and is not the string
                    // "true"; a reply without an error field changes nothing.
                    if (response.has("error") && response.getString("error") != "true") {
                        val start = response.getString("color_card_saldo_start")
                        val center = response.getString("color_card_saldo_center")
                        val end = response.getString("color_card_saldo_end")

                        // TL_BR runs the three colors from the top-left corner through the middle
                        // to the bottom-right.
                        val gradient = android.graphics.drawable.GradientDrawable(
                            android.graphics.drawable.GradientDrawable.Orientation.TL_BR,
                            intArrayOf(Color.parseColor(start), Color.parseColor(center), Color.parseColor(end))
                        )
                        gradient.shape = android.graphics.drawable.GradientDrawable.RECTANGLE

                        bgBonusGradient.background = gradient
                    }
                } catch (e: Exception) {
                    Log.e("AgenFragment", "Gagal Set Warna Dinamis: ${e.message}")
                }
            },
            Response.ErrorListener { error ->
                Log.e("AgenFragment", "Volley Error Warna: ${error.message}")
            }
        ) {
            // Only this request adds the API key and JSON content-type headers; the other two
            // requests keep Volley's default headers.
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers.put("x-api-key", Keys.getApiKey())
                headers.put("Content-Type", "application/json; charset=utf-8")
                return headers
            }
        }
        // Volley delivers listener callbacks on the main thread, which is why the listener can set
        // the view background directly.
        requestQueue.add(jsonObjectRequest)
    }

    /**
     * Refreshes the stored pending-payment record. If success is true, it stores the ref id,
     * amount, bank details and package id and sets pending_status to "true". If success is false,
     * it sets pending_status to "false" and blanks the ref id, leaving the other pending_* keys as
     * they were.
     */
    private fun checkPendingTransaction() {
        val url = Constants.PENDING_PACKAGE_JOIN
        val params = JSONObject().apply {
            put("accountId", SharedPreferencesUtility(requireContext()).getValueString("accountid"))
        }

        val request = object : JsonObjectRequest(Request.Method.POST, url, params,
            Response.Listener { response ->
                // CEK KRUSIAL
                if (!isAdded || context == null) return@Listener

                try {
                    // A missing success or data key throws JSONException, which is only printed,
                    // so the stored pending state stays as it was before the call.
                    val success = response.getBoolean("success")
                    val sp = SharedPreferencesUtility(requireContext())

                    if (success) {
                        val data = response.getJSONObject("data")
                        sp.save("pending_ref_id", data.getString("ref_id"))
                        sp.save("pending_amount", data.getString("total_amount"))
                        sp.save("pending_bank_name", data.getString("bank_name"))
                        sp.save("pending_bank_number", data.getString("bank_number"))
                        sp.save("pending_bank_holder", data.getString("bank_holder"))
                        sp.save("pending_package_id", data.getString("package_id"))
                        sp.save("pending_status", "true")
                    } else {
                        sp.save("pending_status", "false")
                        sp.save("pending_ref_id", "")
                    }
                } catch (e: JSONException) { e.printStackTrace() }
            },
            Response.ErrorListener {
                // A network failure marks nothing as pending, so after a failed check the upgrade
                // button will not resume an old payment.
                if (!isAdded || context == null) return@ErrorListener
                SharedPreferencesUtility(requireContext()).save("pending_status", "false")
            }
        ) {}
        requestQueue.add(request)
    }

    /**
     * Chooses between the active and locked career cards from stored values only, so it can run
     * before any network reply and again after fetchDataAgen saves new values.
     */
    private fun updateTampilanBerdasarkanLevel() {
        val prefManager = SharedPreferencesUtility(requireContext())
        // Missing values default to "free" and "0", which lead to the locked card with the
        // free-member text.
        val levelUser = prefManager.getValueString("level_user") ?: "free"
        val statusUpgrade = prefManager.getValueString("upgrade") ?: "0"

        // Example: masteragen with "1" shows the active card; masteragen with "0" or "2", or agen
        // with "1", shows the locked card.
        val isAkunAgenAktif = (levelUser == "masteragen" && statusUpgrade == "1")

        if (isAkunAgenAktif) {
            cardKarirAktif.visibility = View.VISIBLE
            cardKarirTergembok.visibility = View.GONE
        } else {
            cardKarirAktif.visibility = View.GONE
            cardKarirTergembok.visibility = View.VISIBLE

            // LOGIKA UPGRADE SEQUENCE
            when {
                // The level test runs first, so an agen whose upgrade is "2" still sees the
                // package text, not the KYC-review text.
                levelUser != "masteragen" -> {
                    // Level Free atau Agen
                    val namaLevel = if (levelUser == "agen") "Q-Wallet (Agen)" else "Member Gratis"
                    tvDescGembok.text = "Status Anda saat ini ${namaLevel}. Upgrade ke paket Agen untuk membuka Jenjang Karir!"
                    btnUpgradeKarir.text = "Pilih Paket Agen"
                }
                statusUpgrade == "2" -> {
                    // KYC sedang diverifikasi Admin
                    tvDescGembok.text = "Data identitas (KYC) Anda sedang dalam proses verifikasi oleh Admin. Harap tunggu."
                    btnUpgradeKarir.text = "Cek Status KYC"
                }
                else -> {
                    // KYC belum diisi
                    tvDescGembok.text = "Identitas Anda belum lengkap. Silakan lengkapi data KYC untuk mengaktifkan seluruh fitur jaringan!"
                    btnUpgradeKarir.text = "Lengkapi Data KYC"
                }
            }

            // setOnClickListener replaces any earlier listener, so repeated repaints never stack
            // handlers.
            btnUpgradeKarir.setOnClickListener {
                jalankanLogikaUpgrade()
            }
        }
    }

    /**
     * Routes every upgrade action (the locked-card button and each gate dialog) to the next
     * screen, based on stored pending, level and KYC values.
     */
    private fun jalankanLogikaUpgrade() {
        val prefManager = SharedPreferencesUtility(requireContext())
        val statusPending = prefManager.getValueString("pending_status")
        val levelUser = prefManager.getValueString("level_user") ?: "free"
        val statusUpgrade = prefManager.getValueString("upgrade") ?: "0"

        // When pending_status is "true", the unpaid package comes before level and KYC checks, and
        // the user is sent back to the transfer instructions.
        if (statusPending == "true") {
            Toast.makeText(requireContext(), "Lanjutkan pembayaran Anda sebelumnya", Toast.LENGTH_SHORT).show()
            val intent = Intent(requireContext(), TransferInstructionActivity::class.java).apply {
                // Konversi string ke Double, 0.0 jika tidak valid
                putExtra("total_amount", prefManager.getValueString("pending_amount")?.toDoubleOrNull() ?: 0.0)

                putExtra("bank_name", prefManager.getValueString("pending_bank_name"))
                putExtra("bank_number", prefManager.getValueString("pending_bank_number"))
                putExtra("bank_holder", prefManager.getValueString("pending_bank_holder"))
                putExtra("ref_id", prefManager.getValueString("pending_ref_id"))

                val pId = prefManager.getValueString("pending_package_id")
                // Example: "5" sends next_step kyc_upgrade; "0", the text "null", an empty string
                // or no stored value send dashboard.
                if (pId != "0" && pId != "null" && !pId.isNullOrEmpty()) {
                    putExtra("next_step", "kyc_upgrade")
                } else {
                    putExtra("next_step", "dashboard")
                }
            }
            startActivity(intent)
        } else {
            // LOGIKA LEVEL & STATUS KYC
            if (levelUser != "masteragen") {
                val intentUpgradePaket = Intent(requireContext(), PackageSelectionActivity::class.java)
                // With FLAG_ACTIVITY_CLEAR_TOP, if that activity is already in the task, the
                // activities above it are finished instead of a second copy being stacked on top.
                intentUpgradePaket.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intentUpgradePaket)
            } else {
                // Only "0" and "2" lead anywhere here; for any other upgrade value the click ends
                // without action.
                if (statusUpgrade == "0") {
                    // Belum input KYC
                    val intentUpgradeKyc = Intent(requireContext(), UpgradeActivity::class.java)
                    intentUpgradeKyc.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intentUpgradeKyc)
                } else if (statusUpgrade == "2") {
                    // Sudah input KYC tapi belum di-acc Admin
                    Toast.makeText(requireContext(), "Data KYC Anda sedang diverifikasi admin", Toast.LENGTH_SHORT).show()
                    val intentVerifikasi = Intent(requireContext(), UpgradeProsesActivity::class.java)
                    intentVerifikasi.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intentVerifikasi)
                }
            }
        }
    }

    /**
     * Loads the dashboard for the stored account and fills the rank, bonus balance and career
     * progress, saving level and upgrade status first so the cards match the server.
     */
    private fun fetchDataAgen() {
        val sharedPref = requireContext().let { SharedPreferencesUtility(it) }
        // A missing account id is sent as "0".
        val userId = sharedPref.getValueString("accountid") ?: "0"

        val url = Constants.API_AGEN_DASHBOARD

        val params = JSONObject().apply {
            put("user_id", userId)
        }

        val request = object : JsonObjectRequest(Request.Method.POST, url, params,
            Response.Listener { response ->
                if (!isAdded || context == null) return@Listener

                // If status is false, the server's message is shown. A missing key below throws
                // JSONException, and because views are set one after another, fields set before
                // that key keep their new text.
                try { if (response.getBoolean("status")) {
                        val data = response.getJSONObject("data")
                        val profil = data.getJSONObject("profil")
                        val keuangan = data.getJSONObject("keuangan")
                        val targetKarir = data.getJSONObject("target_karir")

                        val sharedPref =requireContext().let { SharedPreferencesUtility(it) }
                        // Only keys present in profil overwrite stored values, so a partial
                        // profile keeps the earlier ones.
                        if (profil.has("level_user")) {
                            sharedPref.save("level_user", profil.getString("level_user"))
                        }
                        if (profil.has("status_upgrade")) {
                           sharedPref.save("upgrade", profil.getString("status_upgrade"))
                        }

                       // Repainted here because the values just saved can move the user between
                       // the active and locked cards.
                       updateTampilanBerdasarkanLevel()
                        val level = sharedPref.getValueString("level_user") ?: "free"
                        val isAgen = level == "masteragen"

                        if(isAgen){
                            // pangkat_label is read only for masteragen; the other levels get
                            // fixed labels.
                            tvPangkatAgen.text = "👑 " + profil.getString("pangkat_label")
                        }else {
                            if(level == "agen")  tvPangkatAgen.text = "💎 Q-Wallet"
                            else tvPangkatAgen.text = "👤 Member Gratis"
                        }
                        // Zero fraction digits drop the decimal part; the text built here is what
                        // the bonus button later parses back into a number.
                        val formatRp = NumberFormat.getCurrencyInstance(Locale("in", "ID")).apply {
                            maximumFractionDigits = 0
                        }
                        tvSaldoBonus.text = formatRp.format(keuangan.getDouble("saldo_bonus_saat_ini")).replace("Rp", "Rp ")
                        tvTargetKarir.text = "Menuju ${targetKarir.getString("pangkat_selanjutnya")}"
                        tvSyaratKarir.text = targetKarir.getString("progress_text")
                        // getInt also accepts a numeric string from the JSON, and the value is
                        // passed to the bar unchanged.
                        progressKarir.progress = targetKarir.getInt("persentase_bar")

                    } else {
                        Toast.makeText(context, response.getString("message"), Toast.LENGTH_SHORT).show()
                    }
                } catch (e: JSONException) { e.printStackTrace() }
            },
            Response.ErrorListener {
                if (!isAdded || context == null) return@ErrorListener
                Toast.makeText(context, "Gagal memuat data jaringan", Toast.LENGTH_SHORT).show()
            }) {}
        requestQueue.add(request)
    }

    private fun cekAksesMenuDanLanjutkan(action: () -> Unit) {
        val prefManager = requireContext().let { SharedPreferencesUtility(it) }
        val levelUser = prefManager.getValueString("level_user") ?: "free"
        val statusUpgrade = prefManager.getValueString("upgrade") ?: "0"

        // Outcomes: a non-masteragen user gets the locked-feature dialog; masteragen with "1" runs
        // action; "2" gets the review dialog; any other value gets the complete-KYC dialog. Each
        // dialog's positive button calls jalankanLogikaUpgrade, which checks for a pending payment
        // first.
        if (levelUser != "masteragen") {
            val builder = AlertDialog.Builder(requireContext())
            builder.setTitle("Fitur Terkunci 🔒")
            builder.setMessage("Fitur ini eksklusif untuk level Agen. Upgrade paket Anda sekarang untuk menikmati fitur jaringan dan bonus!")
            builder.setPositiveButton("Pilih Paket") { _, _ ->
               jalankanLogikaUpgrade()
            }
            builder.setNegativeButton("Nanti Saja", null)
            builder.show()

        } else {
            // Cek Status KYC, jika sudah verified (1)
           if (statusUpgrade == "1") {
                action() // Jalankan Intent ke halaman tujuan
           } else if (statusUpgrade == "2") {
                val builder = AlertDialog.Builder(requireContext())
                builder.setTitle("Verifikasi Diproses ⏳")
                builder.setMessage("Data KYC Anda sedang diperiksa oleh admin. Harap tunggu hingga akun Anda aktif sepenuhnya untuk mengakses menu ini.")
                builder.setPositiveButton("Cek Status KYC") { _, _ ->
                   jalankanLogikaUpgrade()
                }
                builder.setNegativeButton("Tutup", null)
                builder.show()
            } else {
               val builder = AlertDialog.Builder(requireContext())
                builder.setTitle("Lengkapi Data 📝")
                builder.setMessage("Silakan lengkapi data KYC Anda terlebih dahulu untuk mengaktifkan fitur jaringan dan bonus.")
                builder.setPositiveButton("Lengkapi KYC") { _, _ ->
                   jalankanLogikaUpgrade()
                }
                builder.setNegativeButton("Nanti Saja", null)
                builder.show()
            }
        }
    }

    // ==========================================
    // FUNGSI SETUP CLICK LISTENERS
    // ==========================================
    private fun setupClickListeners() {

        // TOMBOL TARIK BONUS
        btnTarikBonus.setOnClickListener {
            // The amount is read back from the on-screen text, not from a stored number; before
            // the dashboard reply arrives, the text is whatever the layout holds.
            val stringBonus = view?.findViewById<TextView>(R.id.tv_saldo_bonus)?.text.toString()
            // Example: "Rp 25.000" loses "Rp", dots and spaces to become 25000; text that still
            // holds other characters fails toInt and counts as 0.
            val amountInt = try {
                // Pembersihan string saldo untuk mendapatkan angka murni
                stringBonus.replace("Rp", "")
                    .replace(".", "")
                    .replace(" ", "")
                    .trim()
                    .toInt()
            } catch (e: Exception) {
                0 // Default ke 0 jika gagal parsing
            }

            // A new dialog is built on every tap. A positive amount shows the bonus image, and
            // zero or unparseable text shows the no-bonus image; both show the balance text
            // unchanged.
            val dialog = Dialog(requireContext())
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_daily_bonus)

            // A transparent window background lets the layout's own shape form the dialog's
            // visible edge.
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val title = dialog.findViewById<View>(R.id.tvTitle) as TextView

            val message = dialog.findViewById<View>(R.id.tvMessage) as TextView
            title.visibility = View.VISIBLE
            if (amountInt > 0) {
                dialog.findViewById<View>(R.id.imagebonus).visibility = View.VISIBLE

                title.text = "Selamat bonus Anda saat ini sudah terkumpul"
                message.text = stringBonus
            } else {
                dialog.findViewById<View>(R.id.imagenobonus).visibility = View.VISIBLE

                title.text = "Ayo tingkatkan lagi transaksi Anda"
                message.text = stringBonus
            }
            val closeButton = dialog.findViewById<View>(R.id.btnOK)


            // The close button does not just close: it opens a confirmation, and only "Ya Tarik"
            // starts the withdrawal.
            closeButton.setOnClickListener {
                val builder = AlertDialog.Builder(requireContext())
                builder.setTitle("Konfirmasi")
                builder.setMessage("Untuk melihat laporan tarik bonus silahkan cek di riwayat bonus.\n\nYakin Anda akan mencairkan bonus sekarang ke saldo utama?")
                builder.setPositiveButton("Ya Tarik") { dialogInterface, element ->
                    // Inisialisasi ProgressDialog (Gaya Lama)
                    if (pDialog == null) {
                        // Built once as non-cancelable, so a back press cannot dismiss it while
                        // the request runs; later taps reuse it and show it only if it is hidden.
                        pDialog = ProgressDialog(requireContext(), R.style.ProgressDialogStyle)
                        pDialog?.setMessage(getString(R.string.msg_loading))
                        pDialog?.setCancelable(false)
                    }

                    if (!pDialog!!.isShowing()) { pDialog!!.show() }

                    // Panggil API Pencairan
                    com.brinobex.ppob.app.postTukarBonus(requireContext(), pDialog!!)

                    // This is the bonus dialog from the outer scope, because the AlertDialog named
                    // dialog is declared after this lambda; the confirmation closes itself when
                    // its button is pressed.
                    dialog.dismiss()
                }
                builder.setNegativeButton("Tidak", null)
                val dialog: AlertDialog = builder.create()
                dialog.show()
            }
            // Tapping outside closes the bonus dialog without any withdrawal.
            dialog.setCanceledOnTouchOutside(true)
            dialog.show()
        }
        // TOMBOL VIEW DETAIL TIM (3 LEVEL)
        menuTigaLevel.setOnClickListener {
            // All four menus share this gate, and the lambda runs only when it passes.
            cekAksesMenuDanLanjutkan {
                val intent = Intent(requireContext(), RingkasanTimActivity::class.java)
                startActivity(intent)
            }
        }

        // TOMBOL LIHAT LEADERBOARD
        menuLeaderboard.setOnClickListener {
            cekAksesMenuDanLanjutkan {
                val intent = Intent(requireContext(), LeaderboardActivity::class.java)
                startActivity(intent)
            }
        }

        // TOMBOL RIWAYAT BONUS AGEN
        menuRiwayatBonus.setOnClickListener {
            cekAksesMenuDanLanjutkan {
                val intent = Intent(requireContext(), MutasiBonusActivity::class.java)
                startActivity(intent)
            }
        }

        // TOMBOL LINK REFERRAL
        menuLinkReferral.setOnClickListener {
            cekAksesMenuDanLanjutkan {
                val intent = Intent(requireContext(), LinkReferralActivity::class.java)
                startActivity(intent)
            }
        }
    }
}
