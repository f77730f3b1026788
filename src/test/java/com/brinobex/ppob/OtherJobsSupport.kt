package com.brinobex.ppob

import android.app.Activity
import android.app.Application
import android.app.DatePickerDialog
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Environment
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.webkit.WebView
import android.widget.AutoCompleteTextView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brinobex.ppob.config.Config
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo
import stub.backend.HandlersMisc
import stub.backend.Member
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * Helpers of the other jobs' tests (OtherJobs*Test). Like AppDriver it follows the activities
 * the app starts, and besides: it keeps the intents meant for other apps (browser, share sheet,
 * settings) in [outside] instead of starting them, and leaves the classes in [hold] unstarted
 * (the camera screens of the eKYC library), so that a test answers for them.
 */
object Misc {
    val app: Application get() = RuntimeEnvironment.getApplication()

    lateinit var current: Activity
        private set

    /** every screen started since the test's launch, in order */
    val screens = mutableListOf<Activity>()

    /** The last screen of [cls] started. */
    fun <T : Activity> latest(cls: Class<T>): T = cls.cast(screens.last { cls.isInstance(it) })

    /** intents for other apps, in order */
    val outside = mutableListOf<Intent>()

    /** activity classes that are not started; their intents land in [held] */
    val hold = mutableSetOf<Class<*>>()
    val held = mutableListOf<Intent>()

    val misc: HandlersMisc get() = HandlersMisc.of(AppDriver.backend.store)!!

    /** Seeds the state a member's phone has after logging in (as OtpActivity and LoadDataUser save it). */
    fun login(phone: String): Member {
        hold.clear()
        com.brinobex.ppob.Member.login(phone)
        val m = AppDriver.backend.member(phone)!!
        val company = AppDriver.backend.store.company
        val p = SharedPreferencesUtility(app)
        p.save("email", m.email)
        p.save("saldo", m.saldo.toInt())
        p.save("bonus", m.bonus.toInt())
        p.save("poin", m.poin.toInt())
        p.save("level_user", m.level_user)
        p.save("upgrade", m.upgrade)
        p.save("package_id", m.package_id)
        p.save("status_lock", if (m.pin == null) "no" else "yes")
        for (k in listOf("biaya_layanan", "nama_perusahaan", "infoupgrade", "cswa", "cstele", "cskomplainnwa")) {
            p.save(k, company.get(k)?.asString ?: "")
        }
        return m
    }

    /** The extras a history row gives a transaction's detail screen (MyTransactionPrepaidAdapter), for a recorded transaction. */
    fun detailOf(cls: Class<out Activity>, refId: String): Intent {
        val store = AppDriver.backend.store
        val t = synchronized(store) { store.trx.first { it.ref_id == refId } }
        return Intent(app, cls).putExtra("titlebar", "Detail Transaksi").putExtra("ref_id", t.ref_id)
            .putExtra("customer_no", t.customer_no).putExtra("buyer_sku_code", t.buyer_sku_code)
            .putExtra("product_name", t.product_name).putExtra("message", t.message).putExtra("status", t.status)
            .putExtra("brand", t.brand).putExtra("rc", t.rc).putExtra("sn", t.sn).putExtra("price", "Rp " + t.price)
            .putExtra("tele", store.company.get("cstele")?.asString).putExtra("wa", store.company.get("cswa")?.asString)
            .putExtra("date_trx", java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).format(java.util.Date(t.time)))
    }

    /** The phone joins the hotspot's Wi-Fi: an address that starts with Config.PREFIX_IP. */
    fun joinHotspotWifi() {
        val wm = app.getSystemService(Application.WIFI_SERVICE) as WifiManager
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setInetAddress(InetAddress.getByName(Config.PREFIX_IP + "8.0.20"))
        shadowOf(wm).setConnectionInfo(info)
    }

    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T {
        outside.clear()
        held.clear()
        screens.clear()
        current = AppDriver.launch(cls, intent ?: Intent(app, cls))
        screens.add(current)
        return cls.cast(current)
    }

    /** Runs what is due on the main looper, lets 50 ms pass, and follows the activities started. */
    fun step() {
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        looper.idleFor(50, TimeUnit.MILLISECONDS)
        Thread.sleep(10)
        val shadowApp = shadowOf(app)
        while (true) {
            val next = shadowApp.nextStartedActivity ?: return
            val name = next.component?.className
            if (name == null) {
                outside.add(next)
                continue
            }
            val cls = Class.forName(name).asSubclass(Activity::class.java)
            if (cls in hold) {
                held.add(next)
                continue
            }
            current = Robolectric.buildActivity(cls, next).setup().get()
            screens.add(current)
        }
    }

    fun until(seconds: Int = 20, what: String = "", done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            step()
            if (done()) return
        }
        throw AssertionError("$what not reached in ${seconds}s; the app shows ${AppDriver.describe(current)}; toast: ${toast()}")
    }

    fun <T : Activity> until(cls: Class<T>, seconds: Int = 20): T {
        until(seconds, cls.simpleName) { cls.isInstance(current) && !current.isFinishing }
        return cls.cast(current)
    }

    /** Steps for [millis] of real time (for a screen that should stay as it is). */
    fun settle(millis: Long = 1500) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) step()
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun untilToast(text: String, seconds: Int = 20) = until(seconds, "toast \"$text\"") { toast()?.contains(text) == true }

    fun texts(): List<String> = AppDriver.texts(current)

    fun shows(text: String): Boolean = texts().any { it.contains(text) }

    fun <V : View> view(id: Int): V = current.findViewById(id)

    /** The texts of the dialog shown last (while it shows). */
    fun dialogTexts(): List<String> {
        val d = ShadowDialog.getLatestDialog() ?: return emptyList()
        if (!d.isShowing) return emptyList()
        return d.window?.decorView?.let { textsOf(it) } ?: emptyList()
    }

    /** Whether one of the dialogs on screen shows all of [texts]. */
    fun anyDialogShows(vararg texts: String): Boolean = ShadowDialog.getShownDialogs().any { d ->
        d.isShowing && (d.window?.decorView?.let { textsOf(it) } ?: emptyList()).let { shown -> texts.all { t -> shown.any { it.contains(t) } } }
    }

    /** Lays a list out (tall enough for every row) and gives the view of row [position]. */
    fun row(rv: RecyclerView, position: Int): View {
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
        rv.layout(0, 0, 720, rv.measuredHeight)
        return rv.findViewHolderForAdapterPosition(position)?.itemView ?: throw AssertionError("row $position of ${rv.adapter?.itemCount} not shown")
    }

    /** Every row view of a list, laid out. */
    fun rows(rv: RecyclerView): List<View> = (0 until (rv.adapter?.itemCount ?: 0)).map { row(rv, it) }

    fun textsOf(v: View): List<String> {
        val out = ArrayList<String>()
        fun walk(x: View) {
            if (x.visibility != View.VISIBLE) return
            if (x is TextView && x.text.isNotBlank()) out.add(x.text.toString())
            if (x is ViewGroup) for (i in 0 until x.childCount) walk(x.getChildAt(i))
        }
        walk(v)
        return out
    }

    /** Taps the row of a list that shows [text]. */
    fun tapRow(rv: RecyclerView, text: String) {
        val r = rows(rv).firstOrNull { row -> textsOf(row).any { it.contains(text) } }
            ?: throw AssertionError("no row shows \"$text\": ${rows(rv).map { textsOf(it) }}")
        r.performClick()
    }

    /** A tap (down and up) at a point of a view. */
    fun tap(v: View, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    /**
     * Picks, as a person does, the suggestion of an AutoCompleteTextView that contains [text]: types
     * it, lets the suggestions filter, and taps the matching one of the drop-down list.
     */
    fun choose(field: AutoCompleteTextView, text: String) {
        field.requestFocus()
        field.setText(text)
        settle(300)
        val adapter = field.adapter ?: throw AssertionError("no suggestions for $text")
        val pos = (0 until adapter.count).firstOrNull { adapter.getItem(it).toString().contains(text) }
            ?: throw AssertionError("no suggestion with $text")
        val list = android.widget.ListView(field.context).also { it.adapter = adapter }
        field.setText(adapter.getItem(pos).toString(), false)
        field.onItemClickListener.onItemClick(list, null, pos, adapter.getItemId(pos))
        step()
    }

    /** Answers the date picker that a tap on [field] opens with the date of [cal]. */
    fun pickDate(field: View, cal: Calendar): Calendar {
        field.performClick()
        val d = ShadowDialog.getLatestDialog() as DatePickerDialog
        d.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        step()
        return cal
    }

    /** Ends a screen started for a result and hands its result to the screen that waits for it. */
    fun returnResult(child: Activity, parent: Activity) {
        val forResult = shadowOf(parent).peekNextStartedActivityForResult()
        child.finish()
        val r = shadowOf(child)
        shadowOf(parent).receiveResult(child.intent, r.resultCode, r.resultIntent)
        current = parent
        step()
        assertTrue(forResult == null || forResult.intent.component == child.intent.component)
    }

    fun setCurrent(a: Activity) {
        current = a
    }

    /**
     * The phone's media store, which Robolectric has none of: a picture inserted into it becomes a
     * file in the public directory it names. Like the phone's, it refuses a MIME type that it knows
     * no file extension for.
     */
    class PhoneMediaStore : ContentProvider() {
        private val files = HashMap<Uri, File>()
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            val mime = values!!.getAsString(MediaStore.MediaColumns.MIME_TYPE)
            requireNotNull(MimeTypeMap.getSingleton().getExtensionFromMimeType(mime)) { "Unsupported MIME type $mime" }
            val dir = Environment.getExternalStoragePublicDirectory(values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)).apply { mkdirs() }
            return ContentUris.withAppendedId(uri, files.size + 1L).also { files[it] = File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)) }
        }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(files[uri]!!, ParcelFileDescriptor.parseMode(mode))
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    /** The picture that the last share sheet handed on (the stream of the chooser's intent). */
    fun sharedPicture(): Bitmap? {
        val send = outside.last { it.action == Intent.ACTION_CHOOSER }.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(send.type!!, send.type!!.startsWith("image/"))
        val stream = RuntimeEnvironment.getApplication().contentResolver.openInputStream(send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!)
        return stream!!.use { BitmapFactory.decodeStream(it) }
    }

    // ---------------------------------------------------------------- a small browser

    /** A page as a WebView of the app shows it. */
    class Page(val web: WebView, val url: String, val html: String) {
        /** Taps a link or button of the page: runs its onclick calls into the app's JavaScript interfaces. */
        fun click(label: String) {
            val m = Regex("onclick=\"([^\"]*)\"[^>]*>\\s*" + Regex.escape(label) + "\\s*<").find(html)
                ?: throw AssertionError("no \"$label\" on $url: $html")
            runCalls(web, m.groupValues[1].replace("&#39;", "'"))
        }

        fun text(): String = html.replace(Regex("<script>.*?</script>", RegexOption.DOT_MATCHES_ALL), "")
            .replace(Regex("<[^>]+>"), " ").replace(Regex("\\s+"), " ").trim()
    }

    /**
     * Robolectric's WebView loads nothing, so this does what the phone's WebView does with the
     * page a screen asked for: tells the screen's WebViewClient the page started, fetches it from
     * the stand-in, runs the page's calls into the app's JavaScript interfaces, and tells the
     * client the page finished.
     */
    fun browse(web: WebView): Page {
        val sw = shadowOf(web)
        val url = sw.lastLoadedUrl ?: throw AssertionError("the WebView loaded nothing")
        assertTrue("the page $url is not on the stand-in ${AppDriver.backend.url}", url.startsWith(AppDriver.backend.url))
        val client = sw.webViewClient
        client?.onPageStarted(web, url, null)
        val html = fetch(url)
        for (s in Regex("<script>(.*?)</script>", RegexOption.DOT_MATCHES_ALL).findAll(html)) runCalls(web, s.groupValues[1])
        client?.onPageFinished(web, url)
        step()
        return Page(web, url, html)
    }

    fun fetch(url: String): String {
        val c = URL(url.substringBefore('#')).openConnection() as HttpURLConnection
        return try {
            (if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().readText()
        } finally {
            c.disconnect()
        }
    }

    private fun runCalls(web: WebView, js: String) {
        for (m in Regex("(\\w+)\\.(\\w+)\\(\\s*((?:'[^']*'\\s*,?\\s*)*)\\)").findAll(js)) {
            val target = shadowOf(web).getJavascriptInterface(m.groupValues[1]) ?: continue
            val args = Regex("'([^']*)'").findAll(m.groupValues[3]).map { it.groupValues[1] }.toList()
            val method = target.javaClass.methods.firstOrNull {
                it.name == m.groupValues[2] && it.parameterCount == args.size && it.isAnnotationPresent(JavascriptInterface::class.java)
            } ?: continue
            onBridgeThread { method.invoke(target, *args.toTypedArray()) }
        }
    }

    /** The phone's WebView calls the app's JavaScript interfaces on its own looper thread, not on the main one. */
    private fun onBridgeThread(call: () -> Unit) {
        var failure: Throwable? = null
        val bridge = Thread({
            Looper.prepare()
            try { call() } catch (e: Throwable) { failure = (e as? java.lang.reflect.InvocationTargetException)?.targetException ?: e }
        }, "JavaBridge")
        bridge.start()
        bridge.join()
        failure?.let { throw it }
        step()
    }
}
