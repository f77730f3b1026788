/*
 * Builds the main dashboard as one vertical RecyclerView. Its first item is a pre-inflated header
 * holding the balance card, quick menus, feature grid, promo slider, flash sale, shopping
 * products, prayer-time widget and pending-payment card; the rows after it are recent prepaid
 * transactions, and a ConcatAdapter joins the two. onCreateView binds the views and starts the
 * first loads, and pull-to-refresh and onResume run most of those loads again. Each loader sends a
 * Volley request through one lazily created queue, checks isAdded in its callback, refills a
 * backing list in place and notifies the adapter. Fields carry state between steps: the hidden
 * balance text, the two-step date range and the running countdown timers, which onDestroyView
 * cancels.
 */
package com.brinobex.ppob

import com.brinobex.ppob.config.Config
import android.animation.ArgbEvaluator
import android.app.Activity
import android.app.DatePickerDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import androidx.viewpager2.widget.ViewPager2
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.gson.Gson
import com.brinobex.ppob.adapter.AdapterPaketCuan
import com.brinobex.ppob.adapter.FlashSaleAdapter
import com.brinobex.ppob.adapter.MyFiturAdapter
import com.brinobex.ppob.adapter.MyTransactionPrepaidAdapterDashboard
import com.brinobex.ppob.adapter.ProdukDashboardAdapter
import com.brinobex.ppob.adapter.SliderBannerAdapter
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.api.RestApiService
import com.brinobex.ppob.app.LoadDataBank
import com.brinobex.ppob.app.LoadDataPrefix
import com.brinobex.ppob.app.LoadDataPromo
import com.brinobex.ppob.app.LoadDataUser
import com.brinobex.ppob.model.FlashSaleModel
import com.brinobex.ppob.model.MyFiturModel
import com.brinobex.ppob.model.MyTransactionPrepaidModel
import com.brinobex.ppob.model.Produk
import com.brinobex.ppob.model.ProdukResponse
import com.brinobex.ppob.ppob.DetailProdukBelanja
import com.brinobex.ppob.ppob.FormTransferBank
import com.brinobex.ppob.util.CheckConnectivity
import com.brinobex.ppob.util.SecurityUtil
import com.brinobex.ppob.webviews.KodeBayarOmni
import com.lib.ekyc.presentation.utils.visible
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator
import es.dmoral.toasty.Toasty
import java.util.ArrayList
import java.util.Calendar
import java.util.Timer
import java.util.concurrent.TimeUnit
import kotlin.text.Regex
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import com.brinobex.ppob.slider.Model
import com.brinobex.ppob.slider.Adapter

class FragmentDashboard : Fragment(), DatePickerDialog.OnDateSetListener {
    var models: List<Model>? = null
    var viewPager: ViewPager? = null
    var adapter: Adapter? = null
    var timer: Timer? = null
    /**
     * Volley tag put on every request sent through addToRequestQueue and addToRequestQueueOk; the
     * other loaders add their requests without a tag.
     */
    private var TAG = "FragmentDashboard"
    var colors: Array<Int>? = null
    var argbEvaluator = ArgbEvaluator()
    var doubleBackToExitPressedOnce = false
    /**
     * Balance, bonus, point and name views. LoadDataUser fills them from onCreateView, the refresh
     * listener, onResume and the broadcast receiver, and each of those passes them with !!, so
     * onCreateView must have assigned them first.
     */
    var saldoutama: TextView? = null
    var saldobonus: TextView? = null
    var fullname: TextView? = null
    var poin: TextView? = null
    var swiperefresh: SwipeRefreshLayout? = null
    /**
     * Default row logo for dataHistoryTrx is index 0; brands Fisik and Bank each pick one of these
     * same two drawables by id.
     */
    var iconImage = arrayOf(
        R.drawable.mobile_1,
        R.drawable.electricity_1
    )
    /**
     * dataHistoryTrx uses index 1 as the second logo of every transaction row, whatever the brand.
     */
    var debitLogo = arrayOf(
        R.drawable.visa,
        R.drawable.wallet
    )
    /**
     * Feature grid inside the header; initviewcategory gives it a new adapter and grid layout each
     * time dataFiturUtama parses the menu.
     */
    private var categoryView: RecyclerView? = null
    /**
     * Backing list handed to bAdapter when it is built. It is only cleared and refilled in place,
     * so the adapter keeps seeing the same instance.
     */
    private  var homeListModelClassArrayList1: ArrayList<MyTransactionPrepaidModel>? = null
    /**
     * Items of the feature grid in display order: a header entry first, then the matching main
     * menus, then a trailing Lainnya entry when there is no search. The span lookup in
     * initviewcategory indexes into this list by adapter position.
     */
    private var homeListFitur: ArrayList<MyFiturModel>? = null
    private var cAdapter: MyFiturAdapter? = null

    /**
     * Eye-button state. It starts false on every onCreateView, so a new view always begins masked.
     */
    private var isSaldoTerlihat = false // Defaultnya tersembunyi
    /**
     * Last real balance text captured by the TextWatcher. The eye button shows this value, so
     * revealing the balance needs no new request; it shows Rp 0 if no balance has arrived yet.
     */
    private var saldoAsli: String = "Rp 0"

    /**
     * Shows the chosen history range as two display-format dates joined by a dash.
     */
    var tv_date_range: TextView? = null
    /**
     * Tells onDateSet which end of the range the picker just returned. The two picker openers
     * always set these flags in opposite pairs.
     */
    var act_date_from: Boolean? = false
    var act_date_to: Boolean? = false
    /**
     * Holds the start date between the first and second picker. Preferences are written only when
     * the end date is picked, so a cancelled second picker leaves the saved range as it was.
     */
    private var tempDateFromDisplay = ""
    private var tempDateFromApi = ""

    var centangbiru: ImageView? = null
    /**
     * Horizontal list of Paket Cuan menus inside the header. It is assigned in onCreateView before
     * dataFiturUtama can reach setupCuanAdapter.
     */
    lateinit var rvPaketCuan: RecyclerView

    /**
     * Transaction adapter placed after the header in the ConcatAdapter.
     */
    private var bAdapter: MyTransactionPrepaidAdapterDashboard? = null
    private lateinit var headerViewAdapter: HeaderViewAdapter
    /**
     * One Volley queue shared by both the requestQueue and requestQueueOk getters. Whichever
     * getter runs first creates it, and both return the same instance afterwards.
     */
    private var mRequestQueue: RequestQueue?= null

    /**
     * Pending-payment card views. checkPendingTransaction shows or hides the card and rebinds the
     * button on each successful response.
     */
    private lateinit var tvPendingAmount: TextView
    private lateinit var btnContinuePay: AppCompatButton
    private lateinit var cardPendingTrx: CardView

    // Penanda teks saldo sedang diubah oleh kode sendiri
    private var isUpdatingText = false

    /**
     * Prayer widget views. Name, time and countdown come from the header, while the location label
     * comes from the activity layout.
     */
    private var tvJamSholatNext: TextView? = null
    private var tvLokasiSholat: TextView? = null
    /**
     * Created in onCreateView before cekIzinDanAmbilLokasi is posted, so lastLocation never
     * reaches an uninitialised lateinit.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient

    private var tvNamaSholatNext: TextView? = null

    // Slider Utama
    private lateinit var viewPagerPromo: ViewPager2
    /**
     * Dots bound to viewPagerPromo each time loadBanners receives a non-empty list.
     */
    private lateinit var dotsIndicator: DotsIndicator
    private lateinit var sliderAdapter: SliderBannerAdapter

    // Handler untuk Auto Slide (3 Detik)
    private val sliderHandler = android.os.Handler(android.os.Looper.getMainLooper())
    /**
     * Created only by setupAutoSlider when there are at least two banners. It stays null
     * otherwise, so the null checks in onPause and onResume skip slider work.
     */
    private var sliderRunnable: Runnable? = null

    // Produk Belanja
    private lateinit var rvProdukBelanja: RecyclerView

    // Flash Sale
    private lateinit var rvFlashSale: RecyclerView
    private lateinit var cardFlashSale: CardView
    /**
     * Flash-sale countdown fields, filled with zero-padded hours, minutes and seconds on every
     * tick.
     */
    var tvJam: TextView? = null
    var tvMenit: TextView? = null
    var tvDetik: TextView? = null

    /**
     * startFlashSaleTimer cancels the running flash-sale timer before starting a new one, and
     * onDestroyView cancels it as well, so at most one is held here.
     */
    private var countDownTimer: android.os.CountDownTimer? = null // Variabel timer khusus Flash Sale
    /**
     * mulaiCountdownSholat cancels this timer first on each call, so repeated refreshes do not
     * leave several countdowns writing to the same label.
     */
    private var sholatTimer: android.os.CountDownTimer? = null // Variabel timer Sholat

    /**
     * Joins HeaderViewAdapter and bAdapter so the whole dashboard scrolls as one list.
     */
    private var concatAdapter: androidx.recyclerview.widget.ConcatAdapter? = null

    var tvCountdownSholat: TextView? = null

    private var securityDialog: AlertDialog? = null

    // Deklarasi Adapter Flash Sale
    private lateinit var flashSaleAdapter: FlashSaleAdapter

    /**
     * Backing list owned by produkDashboardAdapter; fetchProdukBelanjaForDashboard clears and
     * refills it in place.
     */
    private val produkBelanjaList: MutableList<Produk> = java.util.ArrayList()
    /**
     * Backing list owned by flashSaleAdapter; loadFlashSaleData clears and refills it in place.
     */
    private val flashSaleList = java.util.ArrayList<FlashSaleModel>()

    private lateinit var produkDashboardAdapter: ProdukDashboardAdapter

    // Pesan broadcast berawalan "p" memicu muat ulang saldo & transaksi pending
    private val mHandleMessageReceiver1: BroadcastReceiver = object : BroadcastReceiver() {
        // Runs only while registered, which is from onResume to onPause. Only the first character
        // of the message extra matters: a message starting with lowercase p reloads the balance
        // views and the pending card, and any other message is ignored. An empty message makes
        // finhandle[0] throw, and the outer catch swallows it.
        override fun onReceive(context: Context, intent: Intent) {
            // The fragment may already be detached when the broadcast arrives; requireActivity
            // below would throw without this check.
            if (!isAdded || activity == null) return
            try {
                val extras = intent.extras ?: return
                val finhandle = extras.getString("message") ?: return
                // Tests a single character, so it is case-sensitive: "pending" triggers a reload
                // and "Pending" does not.
                if (finhandle[0].toString().contains("p")) {
                    try {
                        LoadDataUser(requireActivity(), saldoutama!!, saldobonus!!, poin!!, swiperefresh, centangbiru!!)

                        checkPendingTransaction()

                    } catch (ticket: Exception) {
                        ticket.printStackTrace()
                    }
                }
            } catch (ticket: Exception) {
                ticket.printStackTrace()
            }
        }
    }

    // ==================== INITIALIZATION FUNCTIONS ====================
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated without attaching; the fragment manager attaches the returned root.
        val myFragment = inflater.inflate(R.layout.fragment_dashboard, container, false)
        val fContext = activity as Context
        // Must be set before the posted cekIzinDanAmbilLokasi call below reads lastLocation.
        fusedLocationClient =
            LocationServices.getFusedLocationProviderClient(requireActivity())

        // Passed to LoadDataUser on every load, and its refresh listener below runs the same
        // loaders as the first load.
        swiperefresh = myFragment.findViewById(R.id.swiperefresh)

        // 1. Setup RecyclerView
        val rvMainDashboard = myFragment.findViewById<RecyclerView>(R.id.rv_main_dashboard)
        // Vertical list holding both the header and the transaction rows.
        rvMainDashboard.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(fContext)
        rvMainDashboard.itemAnimator = androidx.recyclerview.widget.DefaultItemAnimator()

        // 2. Buat View Header Manual
        val headerView = inflater.inflate(R.layout.item_dashboard_header, rvMainDashboard, false)

        // Looked up in the activity's layout rather than the header, unlike the three prayer views
        // after it, so the host layout must contain this id.
        tvLokasiSholat = (activity as Activity).findViewById(R.id.tv_lokasi_sholat)
        tvNamaSholatNext = headerView.findViewById(R.id.tv_nama_sholat_next)
        tvJamSholatNext = headerView.findViewById(R.id.tv_jam_sholat_next)
        tvCountdownSholat = headerView.findViewById(R.id.tv_countdown_sholat)

        val pref = SharedPreferencesUtility(requireContext())
        val colorStart = pref.getValueString("color_card_saldo_start")
        val colorCenter = pref.getValueString("color_card_saldo_center")
        val colorEnd = pref.getValueString("color_card_saldo_end")

        // 3. Ambil Referensi View (Cukup SEKALI saja di sini)
        headerView.findViewById<View>(R.id.tv_see_all_promo)?.setOnClickListener {
            // Opens the full banner list.
            startActivity(Intent(fContext, SemuaBannerActivity::class.java))
        }
        // --- SETUP PAKET CUAN (RV) ---
        rvPaketCuan = headerView.findViewById(R.id.rv_paket_cuan)
        // Horizontal row; setupCuanAdapter later sets its adapter and visibility.
        rvPaketCuan.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(context, androidx.recyclerview.widget.LinearLayoutManager.HORIZONTAL, false)

        // The pending card is found once here and toggled by every later checkPendingTransaction
        // response.
        cardPendingTrx = headerView.findViewById(R.id.card_pending_trx)
        tvPendingAmount = headerView.findViewById(R.id.tv_pending_amount)
        btnContinuePay = headerView.findViewById(R.id.btn_continue_pay)

        // Must be assigned before setupDefaultDates, which writes it with !!.
        tv_date_range = headerView.findViewById<View>(R.id.tv_date_range) as TextView

        // Starts the two-step range picker: the start-date dialog, and onDateSet then opens the
        // end-date dialog.
        headerView.findViewById<View>(R.id.layout_filter_date).setOnClickListener {
            Toast.makeText(context, "Pilih Tanggal Awal", Toast.LENGTH_SHORT).show()
            showDatePickerDialogFrom()
        }

        // Opens the full transaction history; CLEAR_TOP reuses an existing instance in the task
        // instead of stacking another.
        headerView.findViewById<View>(R.id.tv_see_all).setOnClickListener {
            startActivity(Intent(fContext, RiwayatTransaksiActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("titlebar", "Riwayat Transaksi Topup"))
        }

        // Resets the range to today before the first dataHistoryTrx call, which reads date_from
        // and date_to from preferences.
        setupDefaultDates()

        // Must be assigned before dataFiturUtama and initviewcategory, which use it with !!.
        categoryView = headerView.findViewById(R.id.category)

        categoryView!!.itemAnimator = DefaultItemAnimator()
        homeListFitur = java.util.ArrayList()

        // Name view from the activity layout, filled from the fullname preference.
        fullname = (activity as Activity).findViewById<View>(R.id.fullname) as TextView
        val username = SharedPreferencesUtility(requireContext()).getValueString("fullname")
        // LOGIKA POTONG NAMA (Max 16 Karakter)
        val fullNameStr: String?
        val namaOriginal = username

        // Cuts long names to 16 characters: a 20-character name keeps its first 16, while null,
        // empty or short names pass through unchanged.
        if (!namaOriginal.isNullOrEmpty() && namaOriginal.length > 16) {
            fullNameStr = namaOriginal.take(16)
        } else {
            fullNameStr = namaOriginal
        }

        // Set Text
        fullname!!.text = fullNameStr
        // Badge from the activity layout, passed to LoadDataUser with the balance views.
        centangbiru = (activity as Activity).findViewById<View>(R.id.centangbiru) as ImageView

        // Inisialisasi View Saldo (Agar logic lain aman)
        poin = headerView.findViewById<View>(R.id.poin) as TextView
        // Balance view that the TextWatcher below guards. Any real text written to it is moved
        // into saldoAsli.
        saldoutama = headerView.findViewById<View>(R.id.saldoutama) as TextView
        saldobonus = headerView.findViewById<View>(R.id.saldobonus) as TextView
        // Eye icon that switches between the mask and the saved balance.
        val bukaTutup = headerView.findViewById<ImageView>(R.id.buka_tutup)

        // Atur Awal: Sembunyikan Saldo
        isSaldoTerlihat = false
        // Written before the watcher is attached, so this mask is never captured as a balance.
        saldoutama!!.text = "Rp•••••••"
        bukaTutup.setImageResource(R.drawable.ic_visibility)

        // Logic TextWatcher (Simpan saldo asli tanpa update UI saat API refresh)
        saldoutama!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // When LoadDataUser writes a real balance, this stores it in saldoAsli and, if the
            // balance is hidden, writes the mask straight back. The result is that a refresh never
            // reveals the balance by itself.
            override fun afterTextChanged(s: Editable?) {
                // Guard: Abaikan perubahan teks yang dibuat oleh kode sendiri
                if (isUpdatingText) return

                val newText = s.toString()

                // Jika teks yang masuk validitas angka asli (bukan bintang-bintang)
                if (newText != "Rp•••••••" && newText.isNotBlank()) {
                    // Any non-blank text other than the exact mask counts as a balance, so the
                    // mask string must match the one written elsewhere character for character.
                    saldoAsli = newText // Simpan di memori

                    // Jika saat ini sedang tertutup (false), pastikan tampilannya tetap bintang
                    if (!isSaldoTerlihat) {
                        // The flag makes the nested afterTextChanged caused by this write return
                        // at once; without it the mask write would re-enter this branch.
                        isUpdatingText = true
                        saldoutama!!.text = "Rp•••••••"
                        isUpdatingText = false
                    }
                }
            }
        })

        // Klik Mata (Membuka & Menutup saldo)
        bukaTutup.setOnClickListener {
            // Flips the state first, then writes the view to match the new state.
            isSaldoTerlihat = !isSaldoTerlihat
            val targetState = isSaldoTerlihat

            isUpdatingText = true // Matikan listener sementara agar saldo asli tidak berubah

            if (targetState) {
                // Membuka (Klik ke-1)
                saldoutama!!.text = saldoAsli
                // If setting the closed-eye drawable throws, a platform icon is shown instead.
                try {
                    bukaTutup.setImageResource(R.drawable.ic_visibility_off_24)
                } catch (e: Exception) {
                    bukaTutup.setImageResource(android.R.drawable.ic_menu_view)
                }
            } else {
                // Menutup (Klik ke-2)
                saldoutama!!.text = "Rp•••••••"
                bukaTutup.setImageResource(R.drawable.ic_visibility)
            }

            // Cleared after both branches, so later writes from LoadDataUser are captured again.
            isUpdatingText = false
        }

        // Updates the cart badge on the host activity; see loadCartCount.
        loadCartCount()
        // First balance load. Its text reaches saldoAsli through the watcher while the view stays
        // masked.
        LoadDataUser(fContext, saldoutama!!, saldobonus!!, poin!!, swiperefresh, centangbiru!!)

        // A pull re-runs every loader, including the prayer lookup. setupQuickMenuListeners runs
        // again here; View.setOnClickListener replaces the earlier listeners instead of adding
        // more, and the top-up pulse animation restarts.
        swiperefresh!!.setOnRefreshListener {
            loadCartCount()
            LoadDataUser(fContext, saldoutama!!, saldobonus!!, poin!!, swiperefresh!!, centangbiru!!)

            checkPendingTransaction()
            cekIzinDanAmbilLokasi()
            dataFiturUtama("")
            dataHistoryTrx("")

            loadBanners()

            fetchProdukBelanjaForDashboard()


            loadFlashSaleData()

            setupQuickMenuListeners(headerView, fContext)

            // Tutup pencarian
            val searchView = (activity as MainActivity).searchView
            // Casts the host to MainActivity, so this fragment assumes that host.
            searchView!!.closeSearch()
        }

        // Binds the quick-menu buttons in the header once at creation.
        setupQuickMenuListeners(headerView, fContext)

        // --- SETUP PRODUK BELANJA ---
        rvProdukBelanja = headerView.findViewById(R.id.rv_produk_belanja)
        // The adapter must exist before the products response arrives and calls
        // notifyDataSetChanged on it.
        setupProdukBelanjaRecyclerView()
        fetchProdukBelanjaForDashboard()

        // --- SETUP SLIDER BANNER ---
        viewPagerPromo = headerView.findViewById(R.id.view_pager_promo)
        dotsIndicator = headerView.findViewById(R.id.dots_indicator)
        // viewPagerPromo and dotsIndicator must be assigned before this call, because the banner
        // callback uses both.
        loadBanners()

        rvFlashSale = headerView.findViewById(R.id.rv_flash_sale)
        cardFlashSale = headerView.findViewById(R.id.card_flash_sale)
        tvJam = headerView.findViewById(R.id.tv_timer_jam)
        tvMenit = headerView.findViewById(R.id.tv_timer_menit)
        tvDetik = headerView.findViewById(R.id.tv_timer_detik)

        // The adapter and timer views must exist before loadFlashSaleData's response fills the
        // list and starts the countdown.
        setupFlashSaleRecyclerView()
        loadFlashSaleData()

        // 5. SETUP ADAPTER
        homeListModelClassArrayList1 = ArrayList()

        // Shares homeListModelClassArrayList1 with dataHistoryTrx, which clears and refills it in
        // place.
        bAdapter = MyTransactionPrepaidAdapterDashboard(fContext, homeListModelClassArrayList1!!)
        // Wraps the already-inflated header so it becomes position 0 of the main list.
        headerViewAdapter = HeaderViewAdapter(headerView)

        // Order matters: the header is added first, so the transactions appear below it.
        concatAdapter = ConcatAdapter(headerViewAdapter, bAdapter!!)
        rvMainDashboard.adapter = concatAdapter

        // Load Data Awal
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            // Posted to the main looper, so these three run after onCreateView has returned and
            // the view is attached.
            cekIzinDanAmbilLokasi()
            dataFiturUtama("")
            dataHistoryTrx("")
        }

        // Registers the double-back-to-exit handler tied to the view lifecycle; it is removed when
        // the view is destroyed.
        backPressed()
        return myFragment
    }

    // ====================================================================
    // LOGIKA 1: CEK IZIN GPS & AMBIL KOORDINAT
    // ====================================================================
    fun cekIzinDanAmbilLokasi() {
        // May run from a posted runnable or a permission result after the fragment is detached;
        // requireContext below would throw then.
        if (!isAdded || context == null) return

        // Either fine or coarse permission is enough. Only when both are missing does it ask,
        // requesting fine only under code 101, which onRequestPermissionsResult checks.
        if (androidx.core.app.ActivityCompat.checkSelfPermission(
                requireContext(),
                android.Manifest.permission.ACCESS_FINE_LOCATION
            ) != android.content.pm.PackageManager.PERMISSION_GRANTED &&
            androidx.core.app.ActivityCompat.checkSelfPermission(
                requireContext(),
                android.Manifest.permission.ACCESS_COARSE_LOCATION
            ) != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            // Returns without loading; the lookup runs again from onRequestPermissionsResult if
            // the user grants.
            requestPermissions(arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION), 101)
            return
        }

        // Tanpa lokasi, pakai koordinat bawaan
        fusedLocationClient.lastLocation.addOnSuccessListener { location ->
            if (location != null) {
                // Both the place label and the prayer times use the same coordinates.
                dapatkanNamaKabupaten(location.latitude, location.longitude)
                getJadwalSholat(location.latitude, location.longitude)
            } else {
                // No cached fix is available, so fixed fallback coordinates feed both lookups.
                dapatkanNamaKabupaten(-6.2088, 106.8456)
                getJadwalSholat(-6.2088, 106.8456)
            }
        }.addOnFailureListener {
            // A failed location task uses the same fallback coordinates as a null fix.
            dapatkanNamaKabupaten(-6.2088, 106.8456)
            getJadwalSholat(-6.2088, 106.8456)
        }
    }

    // ====================================================================
    // LOGIKA 2: TRANSLATE KOORDINAT KE NAMA KABUPATEN (ANTI CRASH)
    // ====================================================================
    private fun dapatkanNamaKabupaten(lat: Double, lon: Double) {
        // Geocoder.getFromLocation blocks, so it runs on a plain new thread and posts the label
        // back with runOnUiThread.
        Thread {
            try {
                // requireContext throws if the fragment detaches before this thread runs; the
                // catch below then sets the fallback label through the null-safe activity.
                val geocoder = android.location.Geocoder(requireContext(), java.util.Locale.getDefault())
                val list = geocoder.getFromLocation(lat, lon, 1)

                // An empty result leaves the label unchanged.
                if (!list.isNullOrEmpty()) {
                    val alamat = list[0]
                    // Prefers the sub-admin area, then the locality, and uses a fixed text when
                    // both are null.
                    val namaWilayah = alamat.subAdminArea ?: alamat.locality ?: "Lokasi Ditemukan"

                    activity?.runOnUiThread {
                        // Tanda ? wajib di sini karena kita berada di dalam Thread
                        tvLokasiSholat?.text = namaWilayah
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                activity?.runOnUiThread {
                    tvLokasiSholat?.text = "Titik Ditemukan"
                }
            }
        }.start()
    }

    // Menangani jawaban Pop-Up "Izinkan / Tolak" dari Android
    @Suppress("DEPRECATION")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // A denial changes nothing here; the next cekIzinDanAmbilLokasi call, for example from a
        // pull-to-refresh, asks again.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 101 && grantResults.isNotEmpty() && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            cekIzinDanAmbilLokasi()
        }
    }

    // ====================================================================
    // LOGIKA 3: TARIK API ALADHAN
    // ====================================================================
    private fun getJadwalSholat(lat: Double, lon: Double) {
        // The location callbacks can arrive after detach, so the guard runs before any request is
        // built.
        if (!isAdded || context == null) return

        // Config.PRAYER_TIMES_URL is the base URL and must end with a slash, because the path is
        // appended directly.
        val url = "${Config.PRAYER_TIMES_URL}v1/timings?latitude=$lat&longitude=$lon&method=20"

        val request = com.android.volley.toolbox.JsonObjectRequest(
            com.android.volley.Request.Method.GET, url, null,
            { response ->
                if (!isAdded || context == null) return@JsonObjectRequest
                try {
                    // Needs data.timings with all five keys; a missing key throws JSONException,
                    // which is caught, and the widget keeps its old text.
                    val timings = response.getJSONObject("data").getJSONObject("timings")
                    val subuh = timings.getString("Fajr")
                    val dzuhur = timings.getString("Dhuhr")
                    val ashar = timings.getString("Asr")
                    val maghrib = timings.getString("Maghrib")
                    val isya = timings.getString("Isha")

                    // Cari waktu sholat berikutnya
                    val (namaSholat, jamSholat) = dapatkanJadwalBerikutnya(subuh, dzuhur, ashar, maghrib, isya)

                    // Tampilkan ke UI dan Mulai Countdown
                    activity?.runOnUiThread {
                        // Volley delivers responses on the main thread, so runOnUiThread runs this
                        // block at once. The countdown starts from the same time string shown in
                        // the label.
                        tvNamaSholatNext?.text = namaSholat
                        tvJamSholatNext?.text = jamSholat
                        mulaiCountdownSholat(namaSholat, jamSholat)
                    }
                } catch (e: Exception) { e.printStackTrace() }
            },
            { error -> /* Biarkan default */ }
        )
        // Goes through the lazily created shared queue. On a network error the listener does
        // nothing, so the widget keeps whatever it showed.
        requestQueue?.add(request)
    }

    // ====================================================================
    // LOGIKA 4: PENCARI WAKTU SHOLAT BERIKUTNYA
    // ====================================================================
    private fun dapatkanJadwalBerikutnya(subuh: String, dzuhur: String, ashar: String, maghrib: String, isya: String): Pair<String, String> {
        // Picks the next prayer by comparing minutes since midnight on the device clock.
        val sekarangKalendar = java.util.Calendar.getInstance()
        val jamSekarang = sekarangKalendar.get(java.util.Calendar.HOUR_OF_DAY)
        val menitSekarang = sekarangKalendar.get(java.util.Calendar.MINUTE)
        // Example: 14:30 becomes 14 × 60 + 30 = 870.
        val totalMenitSekarang = jamSekarang * 60 + menitSekarang

        // Strips every character except digits and colons, then reads hours and minutes; " 04:35 "
        // gives 4 × 60 + 35 = 275. A value without a colon returns 0.
        fun konversiKeMenit(waktu: String): Int {
            val bersih = waktu.replace(Regex("[^0-9:]"), "").trim()
            val parts = bersih.split(":")
            if (parts.size < 2) return 0
            return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1])
        }

        val menitSubuh = konversiKeMenit(subuh)
        val menitDzuhur = konversiKeMenit(dzuhur)
        val menitAshar = konversiKeMenit(ashar)
        val menitMaghrib = konversiKeMenit(maghrib)
        val menitIsya = konversiKeMenit(isya)

        // The first prayer still later than now wins, so the five times must be in daily order.
        // Example: now 870 with Dhuhr 720 and Asr 910 gives Ashar. The comparison is strict, so at
        // exactly a prayer's minute the next prayer is chosen.
        return when {
            totalMenitSekarang < menitSubuh -> Pair("Subuh", subuh)
            totalMenitSekarang < menitDzuhur -> Pair("Dzuhur", dzuhur)
            totalMenitSekarang < menitAshar -> Pair("Ashar", ashar)
            totalMenitSekarang < menitMaghrib -> Pair("Maghrib", maghrib)
            totalMenitSekarang < menitIsya -> Pair("Isya", isya)
            else -> Pair("Subuh Besok", subuh) // Jika sudah lewat isya, targetkan subuh besok
        }
    }

    // ====================================================================
    // LOGIKA 5: HITUNG MUNDUR KE WAKTU SHOLAT BERIKUTNYA
    // ====================================================================
    private fun mulaiCountdownSholat(namaSholat: String, waktuSholat: String) {
        // Stops any previous countdown before this call builds a new one.
        sholatTimer?.cancel()
        try {
            val sekarang = java.util.Calendar.getInstance()
            val target = java.util.Calendar.getInstance()
            // Reads HH:mm from the raw string; if parsing throws, the catch leaves the countdown
            // label unchanged.
            val parts = waktuSholat.split(":")
            if (parts.size < 2) return

            // Target is today at that time with seconds set to zero.
            target.set(java.util.Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]))
            target.set(java.util.Calendar.MINUTE, Integer.parseInt(parts[1]))
            target.set(java.util.Calendar.SECOND, 0)

            // "Subuh Besok" berarti jadwal hari berikutnya
            if (namaSholat.contains("Besok", ignoreCase = true)) {
                // Moves the target to tomorrow only for the after-Isya case that
                // dapatkanJadwalBerikutnya labels with Besok.
                target.add(java.util.Calendar.DAY_OF_YEAR, 1)
            }

            // Example: now 20:00:30 with a Subuh Besok target of 04:30 gives tomorrow 04:30:00, a
            // difference of 8 h 29 m 30 s, or 30,570,000 ms.
            val selisih = target.timeInMillis - sekarang.timeInMillis
            // A zero or negative gap skips the timer and shows the arrival text at once.
            if (selisih > 0) {
                // Ticks once per second until the target time.
                sholatTimer = object : android.os.CountDownTimer(selisih, 1000) {
                    override fun onTick(millisUntilFinished: Long) {
                        // Hours are not wrapped at 24, while minutes and seconds are wrapped at
                        // 60; 30,570,000 ms shows as 08:29:30.
                        val jam = TimeUnit.MILLISECONDS.toHours(millisUntilFinished)
                        val menit = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % 60
                        val detik = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60

                        tvCountdownSholat?.text = String.format("%02d:%02d:%02d", jam, menit, detik)
                    }

                    // On finish the label keeps the arrival text until the next lookup starts a
                    // new countdown.
                    override fun onFinish() {
                        tvCountdownSholat?.text = "Waktu Sholat Tiba!"
                    }
                }.start()
            } else {
                tvCountdownSholat?.text = "Waktu Sholat Tiba!"
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // ==================== FLASH SALE LOGIC ====================

    private fun setupFlashSaleRecyclerView() {
        // Horizontal strip inside the flash-sale card.
        rvFlashSale.layoutManager =
            androidx.recyclerview.widget.LinearLayoutManager(context, androidx.recyclerview.widget.LinearLayoutManager.HORIZONTAL, false)

        // The adapter keeps a reference to flashSaleList, so loadFlashSaleData only changes that
        // list and notifies.
        flashSaleAdapter =
            FlashSaleAdapter(requireContext(), flashSaleList)

        rvFlashSale.adapter = flashSaleAdapter
    }

    /**
     * Fetches the current flash sale. It fills flashSaleList, shows or hides the card and starts
     * the countdown from the server's clock.
     */
    fun loadFlashSaleData() {
        val url = Constants.GET_DATA_FLASH_SALE

        val request = com.android.volley.toolbox.JsonObjectRequest(
            com.android.volley.Request.Method.GET,
            url,
            null,
            { response ->
                if (!isAdded || context == null) return@JsonObjectRequest
                try {
                    // Only status success is processed; any other status leaves the list, card and
                    // timer as they were.
                    val status = response.getString("status")

                    if (status == "success") {
                        val dataArray = response.getJSONArray("data")
                        // Server time is read so the countdown does not depend on the device
                        // clock.
                        val serverTime = response.getString("server_time")
                        var endTime = ""

                        // The old items are removed before the length check.
                        flashSaleList.clear()

                        // Jika ada isinya, baru tampilkan
                        if (dataArray.length() > 0) {
                            // The card is shown only when at least one product came back.
                            cardFlashSale.visibility = View.VISIBLE

                            // The end time of item 0 drives the single countdown for the whole
                            // card.
                            for (i in 0 until dataArray.length()) {
                                val obj = dataArray.getJSONObject(i)

                                // Waktu berakhir diambil dari produk pertama
                                if (i == 0) endTime = obj.getString("end_time")

                                // Every key is required; one missing key throws JSONException, and
                                // the catch below hides the card.
                                val item = FlashSaleModel(
                                    id = obj.getString("id"),
                                    productSku = obj.getString("product_sku"),
                                    productName = obj.getString("product_name"),
                                    flashPrice = obj.getDouble("flash_price"),
                                    originalPrice = obj.getDouble("original_price"),
                                    quota = obj.getInt("quota"),
                                    sold = obj.getInt("sold"),
                                    soldPercent = obj.getInt("sold_percent"),
                                    endTime = obj.getString("end_time"),
                                    iconUrl = obj.getString("icon_url"),
                                    targetGroup = obj.getString("target_group"),
                                    targetCategory = obj.getString("target_category"),
                                    targetBrand = obj.getString("target_brand"),
                                    targetType = obj.getString("target_type"),
                                    productId = obj.getInt("product_id"),
                                    normalPrice = obj.getDouble("normal_price")
                                )
                                flashSaleList.add(item)
                            }
                            // One full refresh after the loop, rather than one per item.
                            flashSaleAdapter.notifyDataSetChanged()

                            // Items exist here, so endTime comes from item 0.
                            if (endTime.isNotEmpty()) {
                                startFlashSaleTimer(serverTime, endTime)
                            }
                        } else {
                            // Sembunyikan Flash Sale kalau datanya kosong
                            cardFlashSale.visibility = View.GONE
                        }
                    }
                } catch (e: org.json.JSONException) {
                    e.printStackTrace()
                    // Any JSON error hides the whole card instead of showing partial data.
                    cardFlashSale.visibility = View.GONE // Aman: Sembunyikan jika JSON bermasalah
                }
            },
            { error ->
                // Volley Error / Koneksi Putus: Sembunyikan Flash Sale agar UI tak rusak
                cardFlashSale.visibility = View.GONE
            }
        )

        // Uses the shared lazily created queue.
        requestQueue?.add(request)
    }

    private fun startFlashSaleTimer(serverTimeStr: String, endTimeStr: String) {
        // Counts down the server-reported gap between server_time and end_time, then hides the
        // card when it reaches zero.
        try {
            val format = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:s", java.util.Locale.getDefault())
            val serverDate = format.parse(serverTimeStr)
            val endDate = format.parse(endTimeStr)

            if (serverDate != null && endDate != null) {
                // Example: server 10:00:00 and end 12:30:15 give 9,015,000 ms, shown as 02 : 30 :
                // 15.
                val diff = endDate.time - serverDate.time

                // An end time at or before server time starts no timer.
                if (diff > 0) {
                    // Only one flash-sale countdown runs at a time; the previous one is cancelled
                    // before this one starts.
                    if (countDownTimer != null) countDownTimer?.cancel()

                    countDownTimer = object : android.os.CountDownTimer(diff, 1000) {
                        override fun onTick(millisUntilFinished: Long) {
                            val jam = TimeUnit.MILLISECONDS.toHours(millisUntilFinished)
                            val menit = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % 60
                            val detik = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60

                            // Each unit is zero-padded to two digits; the hours are not wrapped at
                            // 24.
                            tvJam?.text = String.format("%02d", jam)
                            tvMenit?.text = String.format("%02d", menit)
                            tvDetik?.text = String.format("%02d", detik)
                        }

                        override fun onFinish() {
                            // The card disappears when the sale ends and stays hidden until the
                            // next successful load.
                            cardFlashSale.visibility = View.GONE
                        }
                    }.start()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Tanggal default filter riwayat: hari ini s/d hari ini
    private fun setupDefaultDates() {
        // 1. Update Tampilan Text
        val dateFormatDisplay = java.text.SimpleDateFormat("MMM dd yyyy")
        // Start and end are both today, so the range label shows the same day on both sides of the
        // dash.
        val startDateOfMonth = java.util.Calendar.getInstance() // Hari ini
        val todayDisplay = dateFormatDisplay.format(startDateOfMonth.time)

        val todayEnd = java.util.Calendar.getInstance() // Hari ini
        val todayDisplayEnd = dateFormatDisplay.format(todayEnd.time)

        tv_date_range!!.text = "$todayDisplay - $todayDisplayEnd"
        // Seeds the display start date for a range label built later.
        tempDateFromDisplay = todayDisplay

        // 2. Simpan ke Shared Preferences (Format API: yyyy-MM-dd)
        val calStart = java.util.Calendar.getInstance()
        // Writes date_from and date_to in the yyyy-MM-dd form that dataHistoryTrx sends to the
        // server.
        val sdfApi = java.text.SimpleDateFormat("yyyy-MM-dd")

        // SAVE: Tanggal Awal
        SharedPreferencesUtility(requireContext()).save("date_from", sdfApi.format(calStart.time))

        // SAVE: Tanggal Akhir (Hari ini)
        val calEnd = java.util.Calendar.getInstance()
        SharedPreferencesUtility(requireContext()).save("date_to", sdfApi.format(calEnd.time))
    }

    /**
     * First step of the range picker: marks the next onDateSet result as the start date and opens
     * a dialog set to today.
     */
    fun showDatePickerDialogFrom() {
        act_date_from = true
        act_date_to = false
        val c = java.util.Calendar.getInstance()
        val mYear = c[java.util.Calendar.YEAR]
        val mMonth = c[java.util.Calendar.MONTH]
        val mDay = c[java.util.Calendar.DAY_OF_MONTH]
        val datePickerDialog = activity?.let { DatePickerDialog(it, this, mYear, mMonth, mDay) }
        datePickerDialog!!.setTitle("Pilih Tanggal Awal")
        datePickerDialog.show()
    }

    private fun showDatePickerDialogTo() {
        // Second step: marks the next onDateSet result as the end date.
        act_date_to = true
        act_date_from = false
        val c = java.util.Calendar.getInstance()
        val mYear = c[java.util.Calendar.YEAR]
        val mMonth = c[java.util.Calendar.MONTH]
        val mDay = c[java.util.Calendar.DAY_OF_MONTH]
        val datePickerDialog = activity?.let { DatePickerDialog(it, this, mYear, mMonth, mDay) }
        datePickerDialog!!.setTitle("Pilih Tanggal Akhir")
        datePickerDialog.show()
    }

    /**
     * The fragment is the listener of both dialogs, and the act_date_from flag set by the opener
     * decides which end this result fills.
     */
    override fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        val c = java.util.Calendar.getInstance()
        // DatePicker months are 0-based like Calendar, so the value is stored without adjustment.
        c[Calendar.YEAR] = year
        c[Calendar.MONTH] = monthOfYear
        c[Calendar.DAY_OF_MONTH] = dayOfMonth

        // Format API (yyyy-MM-dd) untuk Backend
        val sdfApi = java.text.SimpleDateFormat("yyyy-MM-dd")
        // The same picked date is formatted twice: one form for the request, one for the label.
        val dateStrApi = sdfApi.format(c.time)

        // Format Display (MMM dd yyyy) untuk Tampilan UI
        val sdfDisplay = java.text.SimpleDateFormat("MMM dd yyyy")
        val dateStrDisplay = sdfDisplay.format(c.time)
        // Start date: keep it in memory only, then open the end picker.
        if (act_date_from == true) {
            tempDateFromApi = dateStrApi
            tempDateFromDisplay = dateStrDisplay
            Toast.makeText(context, "Sekarang pilih Tanggal Akhir", Toast.LENGTH_SHORT).show()
            // Opens the end picker after a 200 ms delay rather than straight from this callback.
            Handler(Looper.getMainLooper()).postDelayed({
                showDatePickerDialogTo()
            }, 200)

        } else {
            // SAVE: Tanggal Awal dan Akhir ke Shared Preferences (Format API: yyyy-MM-dd)
            activity?.let {
                // Both dates are saved together only after the end is chosen, using the start held
                // from the first step.
                SharedPreferencesUtility(it).save("date_from", tempDateFromApi)
                SharedPreferencesUtility(it).save("date_to", dateStrApi)
            }
            tv_date_range!!.text = "$tempDateFromDisplay - $dateStrDisplay"
            // Clears and redraws the list before reloading. dataHistoryTrx only repopulates when
            // the range has rows, so an empty range leaves the list empty.
            homeListModelClassArrayList1!!.clear()
            initview()
            dataHistoryTrx("")
        }
    }

    /**
     * Binds the quick-action buttons in the header. It is called at creation and again on every
     * pull-to-refresh; each call replaces the earlier listeners.
     */
    private fun setupQuickMenuListeners(headerView: View, context: Context) {
        // Tombol Mutasi
        val ivMutasi = headerView.findViewById<AppCompatImageView>(R.id.iv_mutasi)
        ivMutasi.setOnClickListener {
            // Same history screen as See all, opened with a different title.
            startActivity(Intent(context, RiwayatTransaksiActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("titlebar", "Histori mutasi deposit"))
        }

        // Tombol Transfer Bank
        val transferbank = headerView.findViewById<LinearLayout>(R.id.transferbank)
        transferbank.setOnClickListener {
            val ctx = requireContext()

            // Cek status upgrade user
            val prefUtil = SharedPreferencesUtility(ctx)
            // Only the exact preference value "1" unlocks bank transfer; null or any other value
            // shows the upgrade dialog.
            val levelUser = prefUtil.getValueString("upgrade")

            if (levelUser == "1") {
                // LOLOS: User sudah upgrade -> Masuk ke Form Transfer Bank
                startActivity(Intent(ctx, FormTransferBank::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("titlebar", "Form Transfer Bank")
                    .putExtra("action", "tampilkansemua")
                    .putExtra("category", "transfer")
                )
            } else {
                // TOLAK: User belum upgrade -> Suruh Upgrade
                showUpgradeDialog(ctx)
            }
        }

        // Tombol Kirim Deposit (Transfer Deposit)
        val iv_kirim = headerView.findViewById<AppCompatImageView>(R.id.iv_kirim)
        // Opens the deposit transfer form with an empty scanner_result extra.
        iv_kirim.setOnClickListener {
            startActivity(Intent(context, TransferDeposit::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("titlebar", "Form Transfer Deposit")
                .putExtra("scanner_result", ""))
        }

        // Tombol Scanner QR
        val scaner = headerView.findViewById<AppCompatImageView>(R.id.scaner)
        scaner.setOnClickListener {
            val act = activity
            // The scanner lives on the host activity, so other hosts get a toast instead.
            if (act is com.brinobex.ppob.MainActivity) {
                act.openQrScanner()
            } else {
                Toast.makeText(context, "Gagal membuka Scanner", Toast.LENGTH_SHORT).show()
            }
        }

        // Menu Poin
        headerView.findViewById<View>(R.id.box_cek_poin)!!.setOnClickListener {
            startActivity(Intent(context, PusatPoinActivity::class.java))
        }

        // Animasi Tombol Top Up Biru
        val btnTopup = headerView.findViewById<AppCompatImageView>(R.id.btn_topup_deposit)
        // The pulse starts on every call of this method, and the first tap stops it before opening
        // top-up.
        btnTopup.startAnimation(AnimationUtils.loadAnimation(context, R.anim.btn_pulse))
        btnTopup.setOnClickListener {
            btnTopup.clearAnimation()
            startActivity(Intent(context, TopupDeposit::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("titlebar", "Form Request Deposit"))
        }
    }

    // FUNGSI MENAMPILKAN DIALOG UPGRADE
    private fun showUpgradeDialog(context: Context) {
        val prefUtil = SharedPreferencesUtility(context)
        // Read once when the dialog is built and used by the positive button below.
        val levelUser = prefUtil.getValueString("level_user")
        val dialogBuilder = androidx.appcompat.app.AlertDialog.Builder(context)
        dialogBuilder.setTitle("Fitur Terkunci")
        dialogBuilder.setMessage("Fitur Transfer Antar Bank hanya tersedia untuk pengguna yang sudah melakukan verifikasi KTP (KYC) dan bergabung menjadi Agen.\n\nSilakan upgrade akun Anda sekarang untuk menikmati fitur ini.")

        dialogBuilder.setCancelable(true)

        // Tombol Upgrade
        dialogBuilder.setPositiveButton("Gabung Sekarang") { dialog, _ ->
            dialog.dismiss()
            // Any level other than masteragen goes to package selection; masteragen goes to
            // UpgradeActivity.
            if (levelUser != "masteragen") {
                context.startActivity(Intent(context, PackageSelectionActivity::class.java))
                Toast.makeText(context, "Mengarahkan ke halaman Upgrade...", Toast.LENGTH_SHORT).show()
            } else {
                val intent = Intent(context, UpgradeActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) // Pastikan tidak menumpuk
                context.startActivity(intent)

            }
        }

        // Tombol Batal
        dialogBuilder.setNegativeButton("Nanti Saja") { dialog, _ ->
            dialog.dismiss()
        }

        // Tampilkan Dialog
        val alertDialog = dialogBuilder.create()
        alertDialog.show()
    }

    // 1. Setup
    private fun setupProdukBelanjaRecyclerView() {
        // Adapter produk belanja
        produkDashboardAdapter = ProdukDashboardAdapter(produkBelanjaList)

        // Horizontal product strip inside the header.
        rvProdukBelanja.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(context, androidx.recyclerview.widget.LinearLayoutManager.HORIZONTAL, false)
        rvProdukBelanja.adapter = produkDashboardAdapter

        // Listener Klik: buka DetailProdukBelanja
        produkDashboardAdapter.setOnItemClickListener { produk ->
            val intent = android.content.Intent(activity, DetailProdukBelanja::class.java)

            // Parameter
            val KODE_PRODUK = produk.buyerSkuCode
            // Copies the tapped product's fields into the extras that DetailProdukBelanja reads.
            val NAMA_PRODUK = produk.productName
            val brandname = produk.brand
            // Price is sent as an Int under the key price.
            val PRICE = produk.price.toInt()
            val DISCOUNT = produk.discount
            val STOK = produk.totalStock
            val LABA = produk.laba
            val MARKUP = produk.markup

            // Map parameter ke variabel yang dibaca DetailProdukBelanja
            intent.putExtra("product_id", produk.product_id)

            intent.putExtra("kodeproduk", KODE_PRODUK)
            intent.putExtra("namaproduk", NAMA_PRODUK)
            intent.putExtra("brand", brandname)
            intent.putExtra("price", PRICE)

            intent.putExtra("discount", DISCOUNT)
            intent.putExtra("stok", STOK)
            intent.putExtra("laba", LABA)
            // The key is spelled markupy and must stay that way to match the reading side.
            intent.putExtra("markupy", MARKUP)

            startActivity(intent)
        }
    }

    // 2. Fetch
    private fun fetchProdukBelanjaForDashboard() {
        // Requests the product list with an empty JSON body.
        val url = Constants.METHOD_GET_DATA_PRODUK
        val postData = JSONObject()

        val request = JsonObjectRequest(
            Request.Method.POST, url, postData,
            { response ->
                if (!isAdded || context == null) return@JsonObjectRequest
                try {
                    val gson = Gson()
                    // Gson maps the whole response into ProdukResponse, and its data list replaces
                    // the backing list in place.
                    val produkResponse = gson.fromJson(response.toString(), ProdukResponse::class.java)

                    produkBelanjaList.clear()
                    produkBelanjaList.addAll(produkResponse.data)

                    produkDashboardAdapter.notifyDataSetChanged()

                } catch (e: Exception) {
                    // A parse failure is only logged, and the strip keeps whatever it showed.
                    // Network errors are ignored.
                    Log.e("Dashboard", "Error parsing produk: ${e.message}")
                }
            },
            { error ->

            }
        )

        requestQueue?.add(request)
    }

    /**
     * Builds a RestApiService from stored credentials and lets getDataIklan deliver the banner
     * list. A non-empty list replaces the slider adapter and restarts auto-sliding.
     */
    private fun loadBanners() {
        // 1. Buat instance RestApiService dengan Context, Username, dan Password
        // Username/Password: Ambil dari SharedPreferences
        val apiService = context?.let {

            // Both credentials are read with !!, so missing preferences throw here.
            val username = SharedPreferencesUtility(requireContext()).getValueString("username")!!
            val password = SharedPreferencesUtility(requireContext()).getValueString("password")!!

            RestApiService(it, username, password)
        }

        // 2. Panggil fungsi getDataIklan dengan callback daftar banner
        apiService!!.getDataIklan { list ->

            activity?.runOnUiThread {
                // Pastikan data tidak kosong sebelum update UI
                if (!list.isNullOrEmpty()) {
                    // Update Adapter Slider
                    sliderAdapter = SliderBannerAdapter(requireContext(), list)
                    // A new adapter is built for each non-empty list; an empty or null list leaves
                    // the current slider in place.
                    viewPagerPromo.adapter = sliderAdapter

                    // Hubungkan Dots
                    dotsIndicator.setViewPager2(viewPagerPromo)

                    // Panggil fungsi Auto Slide
                    setupAutoSlider(list.size)
                }
            }
        }
    }

    /**
     * Sets up the looping auto-advance and re-arms it after every page change.
     */
    private fun setupAutoSlider(itemCount: Int) {
        // Zero or one banner needs no sliding, and sliderRunnable then stays null.
        if (itemCount <= 1) return // Kalau cuma 1 gambar, gak perlu geser

        sliderRunnable = Runnable {
            val currentItem = viewPagerPromo.currentItem
            // Wraps from the last page to the first: with 3 banners the order is 0 → 1 → 2 → 0.
            val nextItem = if (currentItem == itemCount - 1) 0 else currentItem + 1
            // Geser pakai Animasi Smooth (true)
            viewPagerPromo.setCurrentItem(nextItem, true)
        }

        // Each selected page, whether swiped or auto-advanced, cancels the pending advance and
        // schedules the next one.
        viewPagerPromo.registerOnPageChangeCallback(object : androidx.viewpager2.widget.ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                sliderHandler.removeCallbacks(sliderRunnable!!)
                // removeCallbacks just before this keeps only one advance pending at a time.
                sliderHandler.postDelayed(sliderRunnable!!, 3000) // Geser setiap 3 detik
            }
        })
    }

    // --- LIFECYCLE ---

    override fun onPause() {
        // Pauses the slider and stops listening for broadcasts while not in the foreground.
        super.onPause()
        // Hentikan Auto Slide saat layar dikecilkan
        sliderRunnable?.let { sliderHandler.removeCallbacks(it) }

        try {
            // Throws if the receiver is not registered; the exception is caught and only printed.
            requireContext().unregisterReceiver(mHandleMessageReceiver1)
        } catch (e:  Exception) {
            e.printStackTrace()
        }
    }

    override fun onResume() {
        // Re-registers the receiver, re-checks the session and lock state, then reloads the
        // dashboard data.
        super.onResume()

        // Receives only broadcasts sent with exactly this action string.
        val filter = IntentFilter("com.bantenmedia.amanah.DISPLAY_MESSAGE")
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering to this receiver.
        androidx.core.content.ContextCompat.registerReceiver(
            requireContext(),
            mHandleMessageReceiver1,
            filter,
            androidx.core.content.ContextCompat.RECEIVER_NOT_EXPORTED
        )

        // 1. Cek USB Debugging & transaksi pending
        checkUsbSecurity()
        // Runs before the lock checks below, so the pending card refreshes even when a lock screen
        // is opened.
        checkPendingTransaction()

        // Lanjutkan Auto Slide saat layar dibuka kembali
        sliderRunnable?.let { sliderHandler.postDelayed(it, 3000) }

        // 2. Cek sesi: kembali ke splash jika username atau accesstoken kosong
        if (context != null) {
            val username = SharedPreferencesUtility(requireContext()).getValueString("username")
            // A blank username, or a blank accesstoken when a username exists, opens the splash
            // screen with issplash.
            if (username.isNullOrBlank()) {
                startActivity(Intent(context, SplashScreen::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("issplash", true))
            } else {
                val accessToken = SharedPreferencesUtility(requireContext()).getValueString("accesstoken")
                if (accessToken.isNullOrBlank()) {
                    startActivity(Intent(context, SplashScreen::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("issplash", true))
                }
            }
        }

        // 3. Muat ulang keranjang & data user
        context?.let {
            loadCartCount()
            // Reloads balances on every resume, again before the lock checks.
            LoadDataUser(it, saldoutama!!, saldobonus!!, poin!!, swiperefresh!!, centangbiru!!)
        }

        // 4. Security Lock Check
        doubleBackToExitPressedOnce = false


        // Lock checks follow; each one that redirects returns early, so the supporting and main
        // data below are not loaded then.
        val prefUtil = SharedPreferencesUtility(requireContext())

        // Cek Status Lock (PIN Wajib)
        if (prefUtil.getValueString("status_lock") == "no") {
            // status_lock "no" sends the user to set a PIN first.
            startActivity(Intent(context, SetPinLock::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("issplash", true))
            return // Berhenti eksekusi jika dialihkan
        }

        // Cek Lock Aplikasi
        if (prefUtil.getValueString("set_status_lock_app") == "yes" && prefUtil.getValueString("status_lock_app") == "yes") {
            // The app-lock screen opens only when the feature is on and the app is currently
            // marked locked; backPressed sets that mark when leaving.
            startActivity(Intent(context, pinLockApp::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("issplash", true))
            return
        }

        // 5. Load Data Pendukung
        context?.let { LoadDataBank(it) }
        // Supporting data loaders run only when neither lock redirected.
        context?.let { LoadDataPrefix(it) }
        context?.let { LoadDataPromo(it) }

        // 6. Load Data Utama
        dataFiturUtama("")
        // Reloads the feature grid from cached JSON and the transaction list for the saved range.
        dataHistoryTrx("")
    }

    /**
     * Asks the server whether this account has an unpaid package join. If it does, the details are
     * saved to preferences and the payment card is shown; otherwise the card is hidden and the
     * pending flag cleared.
     */
    private fun checkPendingTransaction() {
        val url = Constants.PENDING_PACKAGE_JOIN
        val params = JSONObject()

        // requireActivity throws if the fragment is not attached; every caller runs while it is.
        val prefUtil = SharedPreferencesUtility(requireActivity())
        params.put("accountId", prefUtil.getValueString("accountid"))

        val req = JsonObjectRequest(Request.Method.POST, url, params,
            { response ->
                if (!isAdded || context == null) return@JsonObjectRequest

                try {
                    // success true means an unpaid transaction exists, not that the request
                    // worked.
                    val success = response.getBoolean("success")

                    if (success) {
                        val dataObj = response.getJSONObject("data")

                        val refId = dataObj.getString("ref_id")
                        val packageId = dataObj.getString("package_id")
                        // The amount is kept as a double for display and the intent, but saved to
                        // preferences as the raw string.
                        val totalAmount = dataObj.getDouble("total_amount")
                        val bankName = dataObj.getString("bank_name")
                        val bankNumber = dataObj.getString("bank_number")
                        val bankHolder = dataObj.getString("bank_holder")

                        // Simpan data transaksi pending
                        SharedPreferencesUtility(
                            requireActivity()
                        ).save("pending_ref_id", dataObj.getString("ref_id"))
                        SharedPreferencesUtility(
                            requireActivity()
                        ).save("pending_amount", dataObj.getString("total_amount"))
                        SharedPreferencesUtility(
                            requireActivity()
                        ).save("pending_bank_name", dataObj.getString("bank_name"))
                        SharedPreferencesUtility(
                            requireActivity()
                        ).save("pending_bank_number", dataObj.getString("bank_number"))
                        SharedPreferencesUtility(
                            requireActivity()
                        ).save("pending_bank_holder", dataObj.getString("bank_holder"))
                        SharedPreferencesUtility(
                            requireActivity()
                        ).save("pending_package_id", dataObj.getString("package_id"))

                        // Tandai bahwa ada "utang" transaksi
                        SharedPreferencesUtility(requireActivity()).save("pending_status", "true")

                        // Format Rupiah
                        val format = java.text.NumberFormat.getCurrencyInstance(java.util.Locale("in", "ID"))

                        // Update UI Pendek
                        tvPendingAmount.text = "${format.format(totalAmount)} via $bankName"
                        // The amount is formatted with the Indonesian currency format and followed
                        // by the bank name.
                        cardPendingTrx.visibility = View.VISIBLE

                        // Setup Tombol
                        btnContinuePay.setOnClickListener {
                            // The listener captures this response's values, and each later success
                            // replaces it.
                            val intent = Intent(context, TransferInstructionActivity::class.java)

                            intent.putExtra("total_amount", totalAmount)
                            intent.putExtra("bank_name", bankName)
                            intent.putExtra("bank_number", bankNumber)
                            intent.putExtra("bank_holder", bankHolder)
                            intent.putExtra("ref_id", refId)

                            // Jika paket sudah dipilih (id ada), lanjut ke Sukses/KYC.
                            // Jika paket belum dipilih (package_id kosong/null), kembali ke Dashboard agar user pilih paket lagi.
                            if (packageId != "0" && packageId != "null") {
                                // A package_id of "0", or the text "null" (what getString returns
                                // for a JSON null), sends the flow back to the dashboard instead
                                // of KYC.
                                intent.putExtra("next_step", "kyc_upgrade")
                            } else {
                                intent.putExtra("next_step", "dashboard")
                            }

                            startActivity(intent)
                        }

                    } else {

                        // Hapus status pending agar tidak nyangkut merah terus
                        SharedPreferencesUtility(requireActivity()).save("pending_status", "false")
                        // Only the status and ref_id are cleared; the other pending_ keys keep
                        // their last values.
                        SharedPreferencesUtility(requireActivity()).save("pending_ref_id", "")
                        cardPendingTrx.visibility = View.GONE
                    }

                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            },
            { error ->
                if (!isAdded || context == null) return@JsonObjectRequest
                // A network failure also clears the pending status and hides the card.
                SharedPreferencesUtility(
                    requireActivity()
                ).save("pending_status", "false")
                cardPendingTrx.visibility = View.GONE
            })

        requestQueue?.add(req)
    }

    /**
     * Dismisses the security dialog when it is showing and USB debugging is off.
     */
    private fun checkUsbSecurity() {
        val fContext = context ?: return // Null safety: Jika context tidak ada, stop
        if (!isAdded) return // Safety: Jika fragment tidak aktif, stop

        // Cek status USB Debugging
        val isUsbDebuggingEnabled = SecurityUtil.isUsbDebuggingEnabled(fContext)

        if (!isUsbDebuggingEnabled) {
            // Tutup dialog peringatan jika USB debugging sudah mati
            if (securityDialog != null && securityDialog!!.isShowing) {
                securityDialog?.dismiss()
            }
        }
    }


    override fun onDestroyView() {
        // Timers write to header views, so they stop here to keep ticks off views that no longer
        // exist.
        super.onDestroyView()
        countDownTimer?.cancel()
        sholatTimer?.cancel()
        securityDialog?.dismiss()
    }

    // ==================== UTILITIES & ADAPTERS ====================

    fun <T> addToRequestQueue(req: Request<T>) {
        // Tags the request and sends it through the shared queue.
        req.tag = TAG
        requestQueue?.add(req)
    }

    /**
     * Creates the Volley queue from the current context on first access and caches it in
     * mRequestQueue, the same field requestQueueOk uses.
     */
    val requestQueue: RequestQueue?
        get() {
            if (mRequestQueue == null) {
                mRequestQueue = Volley.newRequestQueue(context)
            }
            return mRequestQueue
        }

    fun backPressed() {
        // Double-press to leave: the first press shows a hint and arms a flag for 1500 ms, and a
        // second press within that window goes to the home screen.
        activity?.onBackPressedDispatcher?.addCallback(
            viewLifecycleOwner,
            object : androidx.activity.OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    try {
                        // Example: a press at 0 s arms the flag, and a press at 1.2 s leaves; a
                        // press at 2 s only shows the hint again.
                        if (doubleBackToExitPressedOnce) {
                            // When app lock is enabled, leaving marks the app locked, so onResume
                            // opens the lock screen on return.
                            if (SharedPreferencesUtility(
                                    context!!
                                ).getValueString("set_status_lock_app") == "yes"
                            ) {
                                SharedPreferencesUtility(
                                    context!!
                                ).save("status_lock_app", "yes")
                            }
                            // Sends the user to the launcher instead of finishing the activity.
                            val startMain = Intent(Intent.ACTION_MAIN)
                            startMain.addCategory(Intent.CATEGORY_HOME)
                            startMain.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                            startActivity(startMain)
                            return
                        }
                        (activity as MainActivity).searchView!!.closeSearch()
                        Toast.makeText(context, "Klik sekali lagi untuk keluar.", Toast.LENGTH_SHORT).show()
                        doubleBackToExitPressedOnce = true
                        // Disarms the flag 1500 ms after the first press.
                        Handler(Looper.getMainLooper()).postDelayed({ doubleBackToExitPressedOnce = false }, 1500)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        )
    }

    // ==================== DATA LOADING: FITUR UTAMA ====================

    fun dataFiturUtama(search: String) {
        // Builds the feature grid from menu JSON cached in preferences; no request is made. A
        // search narrows the main menus, and every menu is also passed on to setupCuanAdapter.
        val prefUtil = SharedPreferencesUtility(requireContext())
        val currentMainMenu = prefUtil.getValueString("data_fitur_json")

        if (currentMainMenu !== null && !currentMainMenu.isEmpty()) {
            try {
                val feed = currentMainMenu.toString()
                val json = JSONObject(feed)
                // A missing menu_section key throws JSONException, which is caught, and the grid
                // stays as it was.
                val parentArray = json.getJSONArray("menu_section")

                if (parentArray.length() > 0) {
                    categoryView!!.visible()
                    // Cleared only once the cached JSON has at least one section.
                    homeListFitur!!.clear()

                    // Semua menu, disaring untuk Paket Cuan di setupCuanAdapter
                    val allMenuList = ArrayList<MyFiturModel>()

                    // Tambahkan Header "Menu Utama" Dummy
                    val dummyMain = MyFiturModel(
                        "", "", "", "", "", "", "",
                        "", "", "", "", "", "", "Menu Utama", "top_menu.png", "", "", true, "no"
                    )
                    // Built with true where every real menu passes false, so it forms a full-row
                    // header in the grid.
                    homeListFitur!!.add(dummyMain)

                    for (i in 0 until parentArray.length()) {
                        val sectionObj = parentArray[i] as JSONObject
                        // A missing section name or icon falls back to fixed text instead of
                        // throwing.
                        val section_name = if (sectionObj.has("section_name")) sectionObj.getString("section_name") else "Tanpa Section"
                        val section_icon = if (sectionObj.has("section_icon")) sectionObj.getString("section_icon") else "Tanpa Section Icon"
                        var is_utama: String

                        // Read as a string and parsed again. org.json's getString returns the text
                        // of a nested array, so both a nested array and a string-encoded array
                        // work.
                        val menu_fitur = sectionObj.getString("menu_fitur")
                        val childArray = JSONArray(menu_fitur)

                        for (j in 0 until childArray.length()) {
                            val dataObj = childArray[j] as JSONObject
                            // Every key except is_utama is required. One missing key throws and
                            // ends the whole parse, so initviewcategory and setupCuanAdapter are
                            // not called.
                            val idfitur = dataObj.getString("idfitur")
                            val fitur = dataObj.getString("fitur")
                            val logo = dataObj.getString("logo")
                            val banner = dataObj.getString("banner")
                            val category = dataObj.getString("category")
                            val groups = dataObj.getString("groups")
                            val titlebar = dataObj.getString("titlebar")
                            val label_input = dataObj.getString("label_input")
                            val hint_input = dataObj.getString("hint_input")
                            val action = dataObj.getString("action")
                            val type = dataObj.getString("type")
                            val brand = dataObj.getString("brand")
                            val label = dataObj.getString("label")
                            val modey = dataObj.getString("modey")
                            val link_url = dataObj.getString("link_url")
                            is_utama = if (dataObj.has("is_utama")) dataObj.getString("is_utama") else "no"

                            // Siapkan Objek
                            val listMenu = MyFiturModel(
                                idfitur, fitur, logo, banner, category, groups, titlebar,
                                label_input, hint_input, action, type, brand, label,
                                section_name, section_icon, modey, link_url, false, is_utama
                            )

                            // Every menu goes into this list whatever its is_utama value or the
                            // search, because Paket Cuan filters by section name instead.
                            allMenuList.add(listMenu)

                            // Filter menu utama & pencarian
                            var isadd: Boolean
                            // Only is_utama "yes" (any case) enters the grid. When searching, the
                            // menu name is lowercased and its dots removed before the contains
                            // check: fitur "Top.Up" matches search "topup".
                            if (dataObj.has("is_utama") && dataObj.getString("is_utama").equals("yes", ignoreCase = true)) {
                                isadd = if (search.isNotEmpty()) {
                                    fitur.lowercase().replace(".","").contains(search.lowercase())
                                } else {
                                    true
                                }
                            } else {
                                isadd = false
                            }
                            if (isadd) {
                                homeListFitur!!.add(listMenu)
                            }
                        }
                    }

                    // Lainnya is added only for the unsearched grid, so a search never shows the
                    // shortcut.
                    if (search.isEmpty()) {
                        // Tambahkan Menu Lainnya
                        val dummyLainnya = MyFiturModel(
                            "lainnya_id", "Lainnya", "menu_lainnya.png", "", "",
                            "lainnya", "Semua Menu", "", "", "", "", "", "",
                            "Menu Utama", "top_menu.png", "", "", false, "yes"
                        )
                        homeListFitur!!.add(dummyLainnya)
                    }

                    // Rebuilds the grid adapter from the refilled list.
                    initviewcategory()

                    // PANGGIL ADAPTER PAKET CUAN
                    setupCuanAdapter(allMenuList)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Adapter with exactly one item, the header view built in onCreateView, so the header scrolls
     * together with the transactions.
     */
    class HeaderViewAdapter(private val headerView: View) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            (headerView.parent as? ViewGroup)?.removeView(headerView)
            // The same view object is reused for every holder, so it is first detached from any
            // old parent; a view can have only one parent. Full width and wrap-content height are
            // then applied.
            headerView.layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            )
            return object : RecyclerView.ViewHolder(headerView) {}
        }
        override fun getItemCount(): Int = 1
        /**
         * Nothing to bind, because the header's views are filled directly through the fragment's
         * fields.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) { /* Header Kosong */ }
    }
    /**
     * Loads prepaid transactions for the saved date range and refills the list after the header.
     * phone narrows the query, and callers pass an empty string.
     */
    fun dataHistoryTrx(phone: String) {
        val url: String = Constants.METHOD_GET_DATA_HISTORY_TRANSAKSI_ALL_DASHBOARD
        val isConnected = context?.let { CheckConnectivity(it).isConnected }
        // No connection shows a warning toast and sends no request.
        if (isConnected!!) {
            val params = JSONObject()
            params.put("cmd", "prepaid")
            params.put("phone", phone)
            // The dates come from preferences written by setupDefaultDates or onDateSet.
            params.put("date_from", activity?.let { SharedPreferencesUtility(it).getValueString("date_from") })
            params.put("date_to", activity?.let { SharedPreferencesUtility(it).getValueString("date_to") })
            params.put("accesstoken", activity?.let { SharedPreferencesUtility(it).getValueString("accesstoken") })
            val request = JsonObjectRequest(
                Request.Method.POST,
                url,
                params,
                { response ->
                    if (!isAdded || context == null) return@JsonObjectRequest
                    try {
                        // The response must contain an error key to be parsed; a response without
                        // one shows the failure toast.
                        if (response.has("error") == false) {
                            activity?.let {
                                Toasty.error(it, "Tidak bisa memuat data!", Toast.LENGTH_SHORT, true).show()
                            }

                        } else {
                            val produk = response.getJSONArray("history_trx")
                            // An empty history array leaves the current list and adapter
                            // untouched.
                            if (produk.length() > 0) {
                                homeListModelClassArrayList1!!.clear()
                                val len = produk.length()
                                for (i in 0..<len) {
                                    val obj = produk[i] as JSONObject
                                    val brand = obj.getString("brand")
                                    // Brand Fisik and Bank each choose a drawable; every other
                                    // brand keeps index 0.
                                    var logo = iconImage[0]


                                    if (brand.equals("Fisik", ignoreCase = true)) {
                                        logo = R.drawable.mobile_1
                                    } else if (brand.equals("Bank", ignoreCase = true)) {
                                        logo = R.drawable.electricity_1
                                    }
                                    val logodebit = debitLogo[1]


                                    val product_name = obj.getString("product_name")
                                    val price = obj.getString("price")
                                    val customer_no = obj.getString("customer_no")
                                    val status = obj.getString("status")
                                    val ref_id = obj.getString("ref_id")
                                    // customer_nox reads the same customer_no key.
                                    val customer_nox = obj.getString("customer_no")
                                    val buyer_sku_code = obj.getString("buyer_sku_code")
                                    val messages = obj.getString("message")
                                    val rc = obj.getString("rc")
                                    val sn = obj.getString("sn")
                                    // buy_price reads the same price key as price.
                                    val buy_price = obj.getString("price")
                                    val tele = obj.getString("tele")
                                    val wa = obj.getString("wa")
                                    val date_trx = obj.getString("date_trx")
                                    val brands = obj.getString("brand")
                                    val h2h_name = obj.getString("h2h_name")
                                    val laba_upline = obj.getString("laba_upline")
                                    val saldo_awal = obj.getString("saldo_awal")
                                    val saldo_akhir = obj.getString("saldo_akhir")
                                    val tipe_trx =
                                        obj.getString("tipe_trx")
                                    val home = MyTransactionPrepaidModel(
                                        logo,
                                        logodebit,
                                        product_name,
                                        price,
                                        customer_no,
                                        status,
                                        ref_id,
                                        customer_nox,
                                        buyer_sku_code,
                                        messages,
                                        rc,
                                        sn,
                                        buy_price,
                                        tele,
                                        wa,
                                        date_trx,
                                        brands,
                                        h2h_name,
                                        laba_upline,
                                        saldo_awal,
                                        saldo_akhir,
                                        tipe_trx
                                    )

                                    homeListModelClassArrayList1!!.add(home)
                                }
                                // One adapter refresh after all rows are added.
                                initview()
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                },
                { error ->
                    Toast.makeText(activity, "Gagal memuat history transaksi.", 1).show()
                })
            // 30-second timeout, one retry, backoff multiplier 1.
            request.setRetryPolicy(
                DefaultRetryPolicy(
                    30000,
                    1,
                    1f
                )
            )
            // Adding request to request queue
            addToRequestQueueOk(request)
        } else {
            if (activity != null) Toasty.warning(activity!!, "Periksa koneksi internet Anda!", Toast.LENGTH_SHORT, true).show()
        }
    }

    /**
     * Same behaviour as addToRequestQueue, through the requestQueueOk getter.
     */
    fun <T> addToRequestQueueOk(req: Request<T>) {
        req.tag = TAG
        requestQueueOk?.add(req)
    }

    /**
     * Returns the same cached queue as requestQueue, creating it on first access.
     */
    val requestQueueOk: RequestQueue?
        get() {
            if (mRequestQueue == null) {
                mRequestQueue = Volley.newRequestQueue(context)
            }
            return mRequestQueue
        }
    private fun initview() {
        // Redraws the transaction rows from homeListModelClassArrayList1.
        bAdapter?.notifyDataSetChanged()
    }

    private fun initviewcategory() {
        // Also called from JSON parsing, which may finish after detach; requireContext below would
        // throw then.
        if (!isAdded || context == null) return

        // A new adapter and layout manager are built for each call.
        cAdapter = MyFiturAdapter(requireContext(), homeListFitur!!)
        // Four columns. Header entries take all 4, other items take 1, so after the header 8 menus
        // fill exactly two rows.
        val layoutManager = GridLayoutManager(context, 4)
        // Item section memakai lebar penuh (4 kolom)
        val spanSizeLookup: GridLayoutManager.SpanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Looks up homeListFitur by adapter position, so the list must not change without
                // this adapter being refreshed.
                return if (homeListFitur!![position].section) 4 else 1
            }
        }

        // Caches span positions because sizes depend only on each item's section flag.
        spanSizeLookup.setSpanGroupIndexCacheEnabled(true)
        spanSizeLookup.setSpanIndexCacheEnabled(true)

        layoutManager.setSpanSizeLookup(spanSizeLookup)
        categoryView!!.layoutManager = layoutManager
        categoryView!!.adapter = cAdapter
    }
    private fun loadCartCount() {
        // Builds the request on a background thread. Volley still delivers the response on the
        // main thread.
        Thread {
            try {
                val url = Constants.METHOD_GET_CART_USER
                val checkConnectivity = CheckConnectivity(requireContext())
                // No connection means no request and no change to the badge.
                if (checkConnectivity.isConnected) {

                    val params = JSONObject()
                    params.put(
                        "token_fcm",
                        SharedPreferencesUtility(requireContext()).getValueString("token_fcm")
                    )
                    params.put(
                        "username",
                        SharedPreferencesUtility(requireContext()).getValueString("username")
                    )
                    params.put(
                        "accesstoken",
                        SharedPreferencesUtility(requireContext()).getValueString("accesstoken")
                    )
                    params.put(
                        "password",
                        SharedPreferencesUtility(requireContext()).getValueString("password")
                    )

                    val request = JsonObjectRequest(
                        Request.Method.POST,
                        url,
                        params,
                        Response.Listener<JSONObject> { response ->
                            if (!isAdded || context == null) return@Listener
                            try {
                                val status = response.getString("error")
                                // Any error value other than the string "true" counts as success
                                // and updates the badge count.
                                if ((status != "true")) {

                                    (context as MainActivity).runOnUiThread({
                                        (context as MainActivity).setNotifCountCart(
                                            response.getString(
                                                "jumlah_cart"
                                            ).toInt()
                                        )
                                    })
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        },
                        Response.ErrorListener {
                        })

                    // 30-second timeout, one retry, backoff multiplier 1.
                    request.setRetryPolicy(
                        DefaultRetryPolicy(
                            30000,
                            1,
                            1f
                        )
                    )
                    // Tagged and sent through the shared queue.
                    addToRequestQueue(request)
                }
            } catch (e: Exception) {
                // requireContext throws if the fragment detaches before the thread runs; the
                // exception is only printed.
                e.printStackTrace()
            }

        }
            .start()
    }

    /**
     * Fills the Paket Cuan row from the full menu list, or hides the row when nothing matches.
     */
    private fun setupCuanAdapter(allMenus: List<MyFiturModel>) {
        // Ambil menu yang nama section-nya mengandung "Cuan"
        val listCuan = allMenus.filter {
            // Case-insensitive substring match on the section name, so "Paket Cuan Harian" and
            // "CUAN" both qualify.
            it.section_name.contains("Cuan", ignoreCase = true)
        }

        if (listCuan.isNotEmpty()) {
            rvPaketCuan.visibility = View.VISIBLE

            // Init Adapter: klik membuka halaman KodeBayarOmni
            val adapterPaketCuan = AdapterPaketCuan(requireContext(), listCuan, object : AdapterPaketCuan.OnItemClickListener {
                // A tap opens the menu's link_url in KodeBayarOmni under its titlebar.
                override fun onCuanClick(menu: MyFiturModel) {
                    val intent = Intent(context, KodeBayarOmni::class.java)
                    intent.putExtra("titlebar", menu.titlebar)
                    intent.putExtra("link_url", menu.link_url)
                    startActivity(intent)
                }
            })

            // A new adapter replaces the old one on every menu parse.
            rvPaketCuan.adapter = adapterPaketCuan
            adapterPaketCuan.notifyDataSetChanged()

        } else {
            // Sembunyikan agar UI tidak bolong
            rvPaketCuan.visibility = View.GONE
        }
    }
}
