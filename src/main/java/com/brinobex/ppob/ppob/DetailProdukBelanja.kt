/*
 * Shows one shop product whose fields arrive as Intent extras: name, stock, a discounted price
 * built from base price, markupy and laba, and description and image pages loaded into two
 * WebViews from a server endpoint keyed by the product code. Both buttons post an add action to
 * the cart endpoint, and on success the buy button also opens checkout. A toolbar cart icon
 * carries a count badge that is refreshed from the server on resume, on pause and after each add;
 * setNotifCountCart stores the count and rebuilds the menu. Requests share one lazily created
 * Volley queue, and one progress dialog covers page loading and cart requests.
 */
package com.brinobex.ppob.ppob

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StrikethroughSpan
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.brinobex.ppob.CheckoutBelanjaActivity
import com.brinobex.ppob.R
import com.brinobex.ppob.SharedPreferencesUtility
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.customfonts.MyTextView_Roboto_Medium
import com.brinobex.ppob.customfonts.MyTextView_Roboto_Regular
import com.brinobex.ppob.util.CheckConnectivity
import es.dmoral.toasty.Toasty
import java.text.DecimalFormat
import org.json.JSONException
import org.json.JSONObject

/**
 * Missing int extras default to 0, so a product without a stok extra shows as sold out.
 */
class DetailProdukBelanja : AppCompatActivity() {

    /**
     * Read from the product_id extra (0 if absent) and sent as product_id in every cart add
     * request.
     */
    var product_id = 0
    /**
     * Tag given to requests queued through addToRequestQueue, and the log tag for cart errors.
     */
    val TAG = "DetailProdukBelanja"

    var backButton: ImageView? = null
    /**
     * Added to the base price together with laba in both shown prices; 0 when the extra is
     * missing.
     */
    private var markupy = 0
    var txt: TextView? = null
    /**
     * Created in initpDialog; the first WebView page to finish hides it even if the other page is
     * still loading.
     */
    private lateinit var pDialog: ProgressDialog
    private var laba = 0
    private var kodeproduk: String? = null
    private var fileVirtual: String? = null
    /**
     * Only the value virtual changes anything here: it relabels the buy button.
     */
    private var jenisProduk = "fisik"

    // ✅ Cart badge variables
    private var cartBadge: TextView? = null
    /**
     * Both views are built anew on each onCreateOptionsMenu call and stay null until the menu
     * first exists; animateAddToCart skips its animation while cartIcon is null.
     */
    private var cartIcon: ImageView? = null
    /**
     * Last count from the server, kept here so a menu rebuild can restore the badge and decide
     * whether the cart click opens checkout.
     */
    private var cartItemCount = 0
    /**
     * Created on first use by getRequestQueue and shared by all requests of the activity.
     */
    private var mRequestQueue: com.android.volley.RequestQueue? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.detail_produk_belanja)
        // The dialog must exist before it is shown and before either WebView can call hidepDialog.
        initpDialog()
        showpDialog()

        // Extras are read before the setup calls below, which use jenisProduk, markupy, laba and
        // kodeproduk.
        jenisProduk = intent.getStringExtra("jenis_produk") ?: "fisik"
        fileVirtual = intent.getStringExtra("file_virtual")
        product_id = intent.getIntExtra("product_id", 0)
        kodeproduk = intent.getStringExtra("kodeproduk")
        val namaproduk = intent.getStringExtra("namaproduk")
        val price = intent.getIntExtra("price", 0)
        laba = intent.getIntExtra("laba", 0)
        val stok = intent.getIntExtra("stok", 0)
        val discount = intent.getIntExtra("discount", 0)
        markupy = intent.getIntExtra("markupy", 0)

        initToolbar()
        setupProductDetails(namaproduk, price, stok, discount)
        setupDescWebView()
        setupProductImage()

        val formatter = DecimalFormat("#,###")
        //Tampilkan data user
        findViewById<TextView>(R.id.fullname).text = SharedPreferencesUtility(baseContext).getValueString("fullname")
        // The balance is stored as an Int and formatted with grouping, e.g. 1500000 becomes
        // 1,500,000 with the locale's separator.
        val saldoValue = formatter.format(SharedPreferencesUtility(baseContext).getValueInt("saldo").toLong())
        findViewById<MyTextView_Roboto_Regular>(R.id.saldo).text = "Rp $saldoValue"
    }

    private fun initToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        txt = findViewById(R.id.txt)
        txt!!.text = "Detail Produk"
        setSupportActionBar(toolbar)

        backButton = findViewById(R.id.backButton)
        backButton!!.setOnClickListener { finish() }
    }

    private fun setupProductDetails(namaproduk: String?, price: Int, stok: Int, discount: Int) {
        findViewById<TextView>(R.id.namaproduk).text = namaproduk
        val txtdiscount = findViewById<MyTextView_Roboto_Medium>(R.id.txdiscount)
        val txstok = findViewById<MyTextView_Roboto_Medium>(R.id.stok)

        // With stock 0 or less, both buttons are hidden and never get listeners.
        if (stok > 0) {
            txstok.text = "Stok: $stok"
            if (jenisProduk == "virtual") {
                findViewById<TextView>(R.id.confirm).text = "Download Produk"
            }
            findViewById<View>(R.id.confirm).setOnClickListener {
                // The act belilangsung makes a successful add go on to checkout; the add-to-cart
                // button passes an empty act and stays here.
                insertIntoCart(it, "belilangsung")
            }
            findViewById<View>(R.id.addtocart).setOnClickListener { insertIntoCart(it, "") }
        } else {
            txstok.text = "STOK HABIS"
            txstok.setTextColor(Color.RED)
            findViewById<View>(R.id.confirm).visibility = View.GONE
            findViewById<View>(R.id.addtocart).visibility = View.GONE
        }

        if (discount > 0) {
            txtdiscount.text = "Discount $discount%"
        } else {
            txtdiscount.visibility = View.GONE
        }

        val decimalFormat = DecimalFormat("#,###")
        // Integer arithmetic truncates the discount. Example: price 10000, discount 10, markupy
        // 500, laba 1000 gives discountAmount 1000, totalHarga1 11500 and totalHarga2 10500.
        val discountAmount = price * discount / 100
        val totalHarga1 = price + markupy + laba
        val totalHarga2 = price - discountAmount + markupy + laba

        // Without a discount the old price is empty, so fullText starts with a space and only the
        // final price shows.
        val hargaSebelumDiscount = if (discount > 0) "Rp" + decimalFormat.format(totalHarga1.toLong()) else ""
        val hargaFix2 = "Rp" + decimalFormat.format(totalHarga2.toLong())
        val fullText = "$hargaSebelumDiscount $hargaFix2"
        val spannable = SpannableString(fullText)

        if (discount > 0) {
            val startIndex = fullText.indexOf(hargaSebelumDiscount)
            // The old price, e.g. Rp11,500, is struck through and greyed; the final price after it
            // is coloured red.
            spannable.setSpan(StrikethroughSpan(), startIndex, startIndex + hargaSebelumDiscount.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannable.setSpan(ForegroundColorSpan(Color.GRAY), startIndex, startIndex + hargaSebelumDiscount.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        val startIndex2 = fullText.indexOf(hargaFix2)
        spannable.setSpan(ForegroundColorSpan(Color.RED), startIndex2, startIndex2 + hargaFix2.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        // The top price also has each Rp prefix shrunk, while the bottom price gets the plain
        // final text with no spans.
        findViewById<TextView>(R.id.price).text = kecilkanRpDalamText(spannable)
        findViewById<TextView>(R.id.price_bottom).text = hargaFix2
    }

    private fun setupDescWebView() {
        val webDesc = findViewById<WebView>(R.id.desc)
        // Both WebViews call the same endpoint with a different path and the product code as query
        // parameter; a null kodeproduk is appended as the text null.
        val urlDesc = (Constants.METHOD_REQUEST_DETAIL_PRODUK
                + "detail_desc_produk" + "?kode_produk="
                + kodeproduk)
        webDesc.settings.javaScriptEnabled = true
        webDesc.settings.domStorageEnabled = true
        webDesc.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // hidepDialog checks isShowing, so the second page to finish, or any later load,
                // does nothing more.
                hidepDialog()
            }
        }
        webDesc.loadUrl(urlDesc)
    }

    private fun setupProductImage() {
        val webImg = findViewById<WebView>(R.id.logoOperator)
        val url = (Constants.METHOD_REQUEST_DETAIL_PRODUK
                + "detail_img_produk" + "?kode_produk="
                + kodeproduk)
        webImg.settings.javaScriptEnabled = true
        webImg.settings.domStorageEnabled = true

        // Overview mode with a wide viewport zooms the page out to fit the view's width.
        webImg.settings.loadWithOverviewMode = true
        webImg.settings.useWideViewPort = true

        webImg.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                hidepDialog()
            }
        }
        webImg.loadUrl(url)
    }

    private fun insertIntoCart(fromView: View, act: String) {
        // Offline, only a warning toast appears; no request is sent and no dialog shown.
        var checkConnectivity = CheckConnectivity(this)
        if (!checkConnectivity.isConnected) {
            Toasty.warning(this, "Tidak ada koneksi internet", Toasty.LENGTH_SHORT, true).show()
            return
        }
        // Shown directly rather than through showpDialog; both response paths dismiss it first.
        pDialog.show()
        val url = Constants.METHOD_HANDLE_CART

        val stringRequest = object : StringRequest(
            Method.POST, url,
            { response ->
                pDialog.dismiss()
                try {
                    val json = JSONObject(response)
                    // A missing status or message throws JSONException, which is only logged, with
                    // no toast.
                    val status = json.getString("status")
                    val message = json.getString("message")

                    if (status == "success") {
                        Toasty.success(this, "Berhasil ditambahkan", Toasty.LENGTH_SHORT, true).show()

                        // The flying icon starts at the tapped view, so each button animates from
                        // its own position.
                        animateAddToCart(fromView, R.drawable.cart_white)

                        // The badge is refreshed from the server rather than incremented locally.
                        loadCartCount()
                        if (act == "belilangsung") {
                            val intent = Intent(this, CheckoutBelanjaActivity::class.java)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                .putExtra("titlebar", "Checkout")
                            startActivity(intent)
                        }
                    } else {
                        Toasty.error(this, message, Toasty.LENGTH_SHORT, true).show()
                    }
                } catch (e: JSONException) {
                    Log.e(TAG, "Error parsing cart response: ${e.message}")
                }
            },
            { error ->
                pDialog.dismiss()

                Log.e(TAG, "Volley error on cart action: ${error.message}")
                Toasty.error(this, "Gagal terhubung ke server ${error.message}", Toasty.LENGTH_SHORT, true).show()
            }
        ) {
            // Volley sends these as form fields of the POST body; a missing accountid is sent as
            // 0.
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                val userId = SharedPreferencesUtility(baseContext).getValueString("accountid") ?: "0"

                params["user_id"] = userId
                params["product_id"] = product_id.toString()
                params["action"] = "add"
                params["token"] = SharedPreferencesUtility(baseContext).getValueString("accesstoken").toString()
                return params
            }
        }

        // Queued without a tag, unlike requests sent through addToRequestQueue.
        getRequestQueue()?.add(stringRequest)
    }

    // ✅ Load cart count from server
    private fun loadCartCount() {
        try {
            val url = Constants.METHOD_GET_CART_USER
            val checkConnectivity = CheckConnectivity(baseContext)
            // Offline, the badge keeps its current value.
            if (checkConnectivity.isConnected) {
                val jsonObjReq = JsonObjectRequest(
                    Request.Method.POST, url, JSONObject().apply {
                        put("token_fcm",
                            SharedPreferencesUtility(baseContext).getValueString("token_fcm"))
                        put("username",
                            SharedPreferencesUtility(baseContext).getValueString("username"))
                        put("accesstoken",
                            SharedPreferencesUtility(baseContext).getValueString("accesstoken"))
                        put("password",
                            SharedPreferencesUtility(baseContext).getValueString("password"))

                    },
                    Response.Listener { response ->
                        try {
                            // getString returns the text of a JSON boolean too, so any error value
                            // other than true updates the badge; a missing key throws and is
                            // caught below.
                            val error = response.getString("error")
                            if (error != "true") {
                                // Volley delivers responses on the main thread, so this block runs
                                // at once and an exception from it reaches the catch below.
                                runOnUiThread {
                                    // ✅ Update notif cart count jika ada
                                    val jumlahCart = response.getString("jumlah_cart")
                                    // A jumlah_cart that is not a decimal integer leaves the
                                    // badge as it was.
                                    setNotifCountCart(jumlahCart.toInt())
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    },
                    Response.ErrorListener { error ->
                        Log.e("DataUser", "Malformed JSON: \"" + error.message + "\"")
                    })
                // 30-second timeout with Volley's default retry count and backoff multiplier.
                jsonObjReq.retryPolicy = DefaultRetryPolicy(
                    30000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
                addToRequestQueue(jsonObjReq)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun setNotifCountCart(count: Int) {
        // The stored count is what the rebuilt menu reads.
        cartItemCount = count
        cartBadge?.let { badge ->
            badge.text = count.toString()
            badge.visibility = if (count > 0) View.VISIBLE else View.GONE
        }
        // Makes onCreateOptionsMenu run again, building new icon and badge views from
        // cartItemCount.
        invalidateOptionsMenu()
    }

    // ✅ Setup cart icon di toolbar
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_cart, menu)
        val cartItem = menu.findItem(R.id.action_cart)
        // Expects menu_cart to give action_cart a FrameLayout action view; any other type throws
        // ClassCastException.
        val actionView = cartItem.actionView as FrameLayout

        val container = FrameLayout(this)
        // Sizes come from dimension resources, while the margins are raw pixels.
        val iconSize = resources.getDimensionPixelSize(R.dimen.cart_icon_size)
        val params = FrameLayout.LayoutParams(iconSize, iconSize)
        params.setMargins(0, 0, 30, 0)

        cartIcon = ImageView(this).apply {
            setImageResource(R.drawable.cart_white)
            layoutParams = params
        }

        val badgeSize = resources.getDimensionPixelSize(R.dimen.badge_size)
        val badgeParams = FrameLayout.LayoutParams(badgeSize, badgeSize, Gravity.END or Gravity.TOP)
        badgeParams.setMargins(0, 0, 30, 30)
        cartBadge = TextView(this).apply {
            layoutParams = badgeParams
            text = "0"
            setTextColor(Color.WHITE)
            textSize = 10f
            gravity = Gravity.CENTER
            background = ContextCompat.getDrawable(this@DetailProdukBelanja, R.drawable.badge_background)
        }

        cartBadge?.text = cartItemCount.toString()
        // The checkout click is attached only when the count is positive, so with an empty cart
        // tapping the icon does nothing.
        if (cartItemCount > 0) {

            actionView.setOnClickListener {

                val intent = Intent(baseContext, CheckoutBelanjaActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("titlebar", "Checkout")

                startActivity(intent)

            }

            cartBadge!!.visibility = View.VISIBLE
        } else {

            cartBadge!!.visibility = View.GONE

        }

        container.addView(cartIcon)
        container.addView(cartBadge)
        // Each call adds a fresh container to the action view.
        actionView.addView(container)

        return true
    }

    /**
     * Scales every Rp to rpSizeRatio of the text size and can recolour it, keeping the spans
     * already on hargaText. Example: in Rp11,500 Rp10,500 the spans cover indices 0 to 2 and 9 to
     * 11, end exclusive.
     */
    fun kecilkanRpDalamText(
        hargaText: Spanned,
        rpSizeRatio: Float = 0.7f,
        rpColor: Int? = null
    ): SpannableString {
        // Copying the Spanned keeps its strikethrough and colour spans.
        val spannable = SpannableString(hargaText)

        var startIndex = hargaText.indexOf("Rp")
        while (startIndex != -1) {
            spannable.setSpan(
                RelativeSizeSpan(rpSizeRatio),
                startIndex,
                startIndex + 2,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            if (rpColor != null)
                spannable.setSpan(
                    ForegroundColorSpan(rpColor),
                    startIndex,
                    startIndex + 2,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )

            // Searching from startIndex + 2 moves past the match, and the loop ends when no
            // further Rp follows.
            startIndex = hargaText.indexOf("Rp", startIndex + 2)
        }

        return spannable
    }

    override fun onResume() {
        super.onResume()
        // Refreshed on each return to the screen so the badge reflects the current cart.
        loadCartCount()
    }
    override fun onPause() {
        super.onPause()
        loadCartCount()
    }

    override fun onDestroy() {
        // insertIntoCart's requests carry no tag, so every request of the queue is cancelled.
        mRequestQueue?.cancelAll { true }
        mRequestQueue?.stop()
        super.onDestroy()
    }

    protected fun initpDialog() {
        // loading dialog, not cancelable
        pDialog = ProgressDialog(this, R.style.ProgressDialogStyle)
        pDialog.setMessage(getString(R.string.msg_loading))
        pDialog.setCancelable(false)
    }

    protected fun showpDialog() {
        // Both checks make repeated calls do nothing.
        if (::pDialog.isInitialized && !pDialog.isShowing) {
            pDialog.show()
        }
    }

    protected fun hidepDialog() {
        // Lets both WebView callbacks call this; only the first dismisses.
        if (::pDialog.isInitialized && pDialog.isShowing) {
            pDialog.dismiss()
        }
    }

    private fun animateAddToCart(fromView: View, drawableRes: Int) {
        // Without a menu cart icon there is no target, so no animation runs.
        if (cartIcon == null) return

        val cartImage = ImageView(this)
        cartImage.setImageResource(drawableRes) // bisa vector atau gambar
        val rootView = window.decorView.findViewById<ViewGroup>(android.R.id.content)
        // The 100 by 100 pixel copy is laid over the content root so it can cross the whole
        // screen.
        rootView.addView(cartImage, FrameLayout.LayoutParams(100, 100))

        // koordinat tombol
        val startRect = Rect()
        // Both positions are global rectangles and only their top-left corners are used.
        fromView.getGlobalVisibleRect(startRect)

        // koordinat target cart
        val endRect = Rect()
        cartIcon!!.getGlobalVisibleRect(endRect)

        cartImage.x = startRect.left.toFloat()
        cartImage.y = startRect.top.toFloat()

        // animator X
        val xAnim = ValueAnimator.ofFloat(startRect.left.toFloat(), endRect.left.toFloat()).apply {
            addUpdateListener { cartImage.x = it.animatedValue as Float }
        }

        // animator Y
        val yAnim = ValueAnimator.ofFloat(startRect.top.toFloat(), endRect.top.toFloat()).apply {
            addUpdateListener { cartImage.y = it.animatedValue as Float }
        }

        xAnim.duration = 700
        yAnim.duration = 700
        // Linear timing with equal durations on both axes moves the copy along a straight line.
        xAnim.interpolator = LinearInterpolator()
        yAnim.interpolator = LinearInterpolator()

        xAnim.start()
        yAnim.start()

        // hapus view animasi setelah animasi selesai
        yAnim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {
                rootView.removeView(cartImage)
            }
            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
    }

    fun <T> addToRequestQueue(req: Request<T>) {
        // The tag lets these requests be cancelled by tag.
        req.tag = TAG
        getRequestQueue()?.add(req)
    }

    fun getRequestQueue(): RequestQueue? {
        // Created lazily with this activity as context.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(this)
        }
        return mRequestQueue
    }
}
