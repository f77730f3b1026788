package com.brinobex.ppob

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.NumberFormat
import java.util.Locale

/**
 * The logged-in member's state, as OtpActivity saves it after a login, with a token that the
 * backend stand-in issued; and a way to follow the app that also lets it hand intents to other
 * apps (browser, settings, share sheet), which AppDriver cannot follow.
 */
internal object Member {
    val app: Context get() = RuntimeEnvironment.getApplication()
    fun prefs() = SharedPreferencesUtility(app)

    /** Logs the member in as OtpActivity leaves it (after LoginActivity saved the password); returns the token. */
    fun login(phone: String = "081234567890"): String {
        val backend = AppDriver.backend
        val m = backend.member(phone)!!
        val token = synchronized(backend.store) { backend.store.issueToken(m) }
        val p = prefs()
        p.save("password", m.password)
        p.save("user_id_y", m.id)
        p.save("accesstoken", token)
        p.save("accountid", m.id)
        p.save("username", m.username)
        p.save("fullname", m.fullname)
        p.save("referral_id", m.referral_id)
        p.save("masteradmin", m.masteradmin)
        app.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putBoolean("isFirstRun", false).commit()
        return token
    }

    /** The intents the app handed to other apps (no component of this app). */
    val outside = ArrayList<Intent>()

    fun step() {
        val sh = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val next = sh.peekNextStartedActivity() ?: break
            if (next.component?.packageName == app.packageName) break
            outside.add(sh.nextStartedActivity)
        }
        AppDriver.step()
    }

    fun until(seconds: Int = 20, done: (Activity) -> Boolean): Activity {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            step()
            if (done(AppDriver.current!!)) return AppDriver.current!!
        }
        throw AssertionError("not reached in ${seconds}s; the app shows ${AppDriver.describe(AppDriver.current!!)}")
    }

    /** Steps for a while (the app's replies arrive meanwhile). */
    fun settle(seconds: Int) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) step()
    }

    fun <T : Activity> until(cls: Class<T>, seconds: Int = 20): T =
        cls.cast(until(seconds) { cls.isInstance(it) && !it.isFinishing })

    /** The app's start with a logged-in member: SplashScreen loads the menu and opens MainActivity. */
    fun openDashboard(): MainActivity {
        AppDriver.launch(SplashScreen::class.java)
        return until(MainActivity::class.java)
    }

    fun rupiah(n: Long): String = "Rp" + NumberFormat.getInstance(Locale("id", "ID")).format(n)

    fun visible(a: Activity, id: Int): View? = a.window.decorView.findViewById<View>(id)?.takeIf { it.isShown }

    /** Clicks the nearest clickable view around the visible text [text] (a list row, a menu cell). */
    fun clickText(a: Activity, text: String) {
        val v = findText(a.window.decorView, text) ?: throw AssertionError("no \"$text\" on ${AppDriver.describe(a)}")
        var x: View? = v
        while (x != null && !x.hasOnClickListeners()) x = x.parent as? View
        (x ?: throw AssertionError("\"$text\" is not clickable")).performClick()
    }

    /** The list row (a direct child of a RecyclerView) that shows [text]. */
    fun row(a: Activity, text: String): View {
        var v: View = findText(a.window.decorView, text) ?: throw AssertionError("no \"$text\" on ${AppDriver.describe(a)}")
        while (v.parent !is RecyclerView) v = v.parent as View
        return v
    }

    fun findEditText(root: View): android.widget.EditText? {
        if (root is android.widget.EditText) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) findEditText(root.getChildAt(i))?.let { return it }
        return null
    }

    fun findText(root: View, text: String): View? {
        if (root.visibility != View.VISIBLE) return null
        if (root is TextView && root.text?.toString()?.trim() == text) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) findText(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /** Lays a list out in full height, so every row is bound (a screen shows them by scrolling). */
    fun layoutAll(rv: RecyclerView) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
        rv.layout(0, 0, rv.measuredWidth, rv.measuredHeight)
    }
}

/**
 * The dashboard (MainActivity with FragmentDashboard) of a logged-in member and the screens that
 * hang off it: the feature menu, banners, flash sale, shop products, the recent history.
 */
@RunWith(RobolectricTestRunner::class)
class DashboardJobsTest {

    @Test
    fun dashboardShowsOwnBalanceBonusPointsAndTodaysTransactions() {
        Member.login()
        val main = Member.openDashboard()
        val budi = AppDriver.backend.member("081234567890")!!
        // the balance stays hidden until the eye is tapped
        Member.until { Member.prefs().getValueString("level_user") == "masteragen" }
        assertEquals("Rp•••••••", main.findViewById<TextView>(R.id.saldoutama).text.toString())
        main.findViewById<View>(R.id.buka_tutup).performClick()
        assertEquals(Member.rupiah(budi.saldo), main.findViewById<TextView>(R.id.saldoutama).text.toString())
        assertEquals(Member.rupiah(budi.bonus), main.findViewById<TextView>(R.id.saldobonus).text.toString())
        assertEquals("${budi.poin} Poin", main.findViewById<TextView>(R.id.poin).text.toString())
        assertEquals("Budi Santoso", main.findViewById<TextView>(R.id.fullname).text.toString())
        // today's transactions of the member (and only his) are listed under the header
        Member.until { AppDriver.texts(it).contains("Telkomsel 10.000") }
        val shown = AppDriver.texts(main)
        assertTrue(shown.toString(), "XL 10.000" !in shown)
    }

    @Test
    fun featureMenuLainnyaOpensAllFeaturesAndAFeatureOpensItsForm() {
        Member.login()
        Member.openDashboard()
        // the dashboard shows the main features only, then "Lainnya"
        val dash = Member.until { AppDriver.texts(it).contains("Lainnya") }
        val shown = AppDriver.texts(dash)
        assertTrue(shown.toString(), shown.containsAll(listOf("Pulsa", "Token PLN", "BPJS")))
        assertTrue(shown.toString(), "PDAM" !in shown)
        Member.clickText(dash, "Lainnya")
        val semua = Member.until(SemuaFiturActivity::class.java)
        Member.until { AppDriver.texts(it).contains("PDAM") }
        assertTrue(AppDriver.texts(semua).containsAll(listOf("Menu Utama", "Tagihan", "Pulsa", "PDAM", "Internet")))
        Member.clickText(semua, "PDAM")
        val form = Member.until(com.brinobex.ppob.ppob.FormOrderProdukPpobPasca::class.java)
        assertEquals("Tagihan PDAM", form.intent.getStringExtra("titlebar"))
        assertEquals("PDAM", form.intent.getStringExtra("brand"))
    }

    @Test
    fun menuSearchNarrowsTheMainFeatures() {
        Member.login()
        val main = Member.openDashboard()
        Member.until { AppDriver.texts(it).contains("Lainnya") }
        main.findViewById<View>(R.id.action_search).performClick()
        val field = Member.findEditText(main.searchView!!)!!
        field.setText("pln")
        val shown = AppDriver.texts(Member.until { AppDriver.texts(it).contains("PLN Pascabayar") && !AppDriver.texts(it).contains("Pulsa") })
        assertTrue(shown.toString(), shown.contains("Token PLN"))
        assertTrue(shown.toString(), "Lainnya" !in shown && "BPJS" !in shown)
    }

    @Test
    fun inboxBadgeOpensOwnMessagesAndAMessageOpensItsPage() {
        val token = Member.login()
        val main = Member.openDashboard()
        // one unread message waits for Budi
        Member.until { it.findViewById<TextView>(R.id.count_notif_badge_inbox)?.let { b -> b.isShown && b.text.toString() == "1" } == true }
        main.findViewById<View>(R.id.count_notif_badge_inbox).performClick()
        val inbox = Member.until(MainInbox::class.java)
        Member.until { AppDriver.texts(it).contains("Promo pulsa") }
        assertTrue(AppDriver.texts(inbox).containsAll(listOf("Selamat datang", "Cashback 5% untuk pulsa Telkomsel 10rb.")))
        Member.outside.clear()
        Member.clickText(inbox, "Promo pulsa")
        Member.step()
        val page = Member.outside.single().data.toString()
        assertTrue(page, page.endsWith("pages/inbox?id=2&accesstoken=$token"))
    }

    @Test
    fun packageJoinPaymentWaitsForTheTransferAndCanBeCancelled() {
        val agus = "081366667777"
        Member.login(agus)
        val main = Member.openDashboard()
        Member.until { Member.prefs().getValueString("upgrade") == "0" }
        // a free member who wants the bank transfer is asked to join a package first
        main.findViewById<View>(R.id.transferbank).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val paket = Member.until(PackageSelectionActivity::class.java)
        Member.until { AppDriver.texts(it).contains("Paket Agen") }
        Member.row(paket, "Paket Agen").findViewById<View>(R.id.btn_pilih).performClick()
        val pay = Member.until(PaymentActivity::class.java)
        assertEquals("kyc_upgrade", pay.intent.getStringExtra("next_step"))
        Member.until { AppDriver.texts(it).contains("BCA") }
        Member.clickText(pay, "BCA")
        val button = pay.findViewById<TextView>(R.id.btn_pay_now)
        assertTrue(button.text.toString(), button.text.toString().startsWith("BAYAR") && button.text.contains("102.500"))
        button.performClick()
        val ins = Member.until(TransferInstructionActivity::class.java)
        assertEquals("102.500", ins.findViewById<TextView>(R.id.tv_total_transfer).text.toString())
        assertEquals("BCA", ins.findViewById<TextView>(R.id.tv_bank_name).text.toString())
        assertEquals("8830123456", ins.findViewById<TextView>(R.id.tv_rekening).text.toString())
        val join = AppDriver.backend.store.joins.last { it.member == "1006" }
        assertEquals("pending", join.status)
        assertEquals(102_500L, join.total_amount)
        // back on the dashboard the unpaid package waits with its amount
        ins.onBackPressed()
        val home = Member.until { it is MainActivity && it.findViewById<View>(R.id.card_pending_trx)?.isShown == true }
        assertTrue(home.findViewById<TextView>(R.id.tv_pending_amount).text.toString().let { it.contains("102.500") && it.endsWith("via BCA") })
        home.findViewById<View>(R.id.btn_continue_pay).performClick()
        val again = Member.until(TransferInstructionActivity::class.java)
        assertEquals(join.ref_id, again.intent.getStringExtra("ref_id"))
        // the member cancels it
        again.findViewById<View>(R.id.btn_batal).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Member.until { ShadowToast.getTextOfLatestToast()?.toString() == "Transaksi ${join.ref_id} dibatalkan." }
        assertTrue(again.isFinishing)
        assertEquals("cancel", join.status)
    }
}
