/*
 * Drives the dashboard and the screens reached from it under Robolectric as a logged-in member,
 * then checks what the screens show and what BackendStub's store holds afterwards. Member saves a
 * login into shared preferences using a token from the stub's store. It then wraps AppDriver's
 * stepping so that intents meant for other apps are collected in its outside list instead of being
 * dropped. The store lives for the whole JVM, so tests change it under its lock, and the cart
 * helper and the promo test replace or empty what they touch. Every test calls login before
 * opening any screen, because SplashScreen reads the saved preferences.
 */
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
    /**
     * A getter rather than a stored value, so each use reads the application that Robolectric set
     * up for the running test.
     */
    val app: Context get() = RuntimeEnvironment.getApplication()
    fun prefs() = SharedPreferencesUtility(app)

    /** Logs the member in as OtpActivity leaves it (after LoginActivity saved the password); returns the token. */
    fun login(phone: String = "081234567890"): String {
        // Reading backend also starts the stub the first time and sets the app's URL properties to
        // it, so this must come before any screen is launched.
        val backend = AppDriver.backend
        // The !! fails the test at once when the stub has no member with that phone.
        val m = backend.member(phone)!!
        // Issued under the store's lock, like every other change to the store in these tests.
        val token = synchronized(backend.store) { backend.store.issueToken(m) }
        val p = prefs()
        p.save("password", m.password)
        // Both user_id_y and accountid are given the member's id.
        p.save("user_id_y", m.id)
        p.save("accesstoken", token)
        p.save("accountid", m.id)
        p.save("username", m.username)
        p.save("fullname", m.fullname)
        p.save("referral_id", m.referral_id)
        p.save("masteradmin", m.masteradmin)
        // commit, unlike apply, writes at once, so the flag is stored before the next launched
        // activity reads it.
        app.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putBoolean("isFirstRun", false).commit()
        return token
    }

    /** The intents the app handed to other apps (no component of this app). */
    val outside = ArrayList<Intent>()

    /**
     * Before each AppDriver step, takes started intents that name no component or another package
     * off the queue and keeps them in outside. AppDriver.step would otherwise take them and drop
     * them. The loop only peeks at the first intent of the app's own package and leaves it queued
     * for AppDriver.step to open. For example, a queue of [browser VIEW, DetailHistoriActivity]
     * moves the VIEW into outside, and AppDriver then opens the detail screen.
     */
    fun step() {
        val sh = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val next = sh.peekNextStartedActivity() ?: break
            if (next.component?.packageName == app.packageName) break
            outside.add(sh.nextStartedActivity)
        }
        AppDriver.step()
    }

    /**
     * Works like AppDriver.until but steps through Member.step, so outside intents are recorded
     * while waiting. The limit is real time, not app time. On timeout it throws with the current
     * screen's texts.
     */
    fun until(seconds: Int = 20, done: (Activity) -> Boolean): Activity {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            step()
            if (done(AppDriver.current!!)) return AppDriver.current!!
        }
        throw AssertionError("not reached in ${seconds}s; the app shows ${AppDriver.describe(AppDriver.current!!)}")
    }

    /** Steps until the list's adapter has stayed the same for a second (screens that load their list twice). */
    fun untilSettled(rv: RecyclerView) {
        // Counts the calls in a row on which the adapter is the same instance, and resets to zero
        // when a new adapter appears. It ends after 20 such calls, which at 50 ms of app time per
        // step is one second. Example: if the adapter is replaced on call 10, same is 0 there and
        // reaches 20 on call 30.
        var last = rv.adapter
        var same = 0
        until { if (rv.adapter === last) same++ else { last = rv.adapter; same = 0 }; same >= 20 }
    }

    /** Steps for a while (the app's replies arrive meanwhile). */
    fun settle(seconds: Int) {
        // Unlike until, this checks no condition and always runs for the full time.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) step()
    }

    /**
     * A finishing instance does not count, so an activity that is closing is not taken for the one
     * being waited for.
     */
    fun <T : Activity> until(cls: Class<T>, seconds: Int = 20): T =
        cls.cast(until(seconds) { cls.isInstance(it) && !it.isFinishing })

    /** The app's start with a logged-in member: SplashScreen loads the menu and opens MainActivity. */
    fun openDashboard(): MainActivity {
        // Needs a saved login first; the wait ends at the first MainActivity that is not
        // finishing.
        AppDriver.launch(SplashScreen::class.java)
        return until(MainActivity::class.java)
    }

    /**
     * Groups with dots and has no space or decimals, e.g. 102500 gives "Rp102.500".
     */
    fun rupiah(n: Long): String = "Rp" + NumberFormat.getInstance(Locale("id", "ID")).format(n)

    /**
     * isShown also requires every ancestor to be visible, so a view inside a hidden container
     * gives null.
     */
    fun visible(a: Activity, id: Int): View? = a.window.decorView.findViewById<View>(id)?.takeIf { it.isShown }

    /** Clicks the nearest clickable view around the visible text [text] (a list row, a menu cell). */
    fun clickText(a: Activity, text: String) =
        click(findText(a.window.decorView, text) ?: throw AssertionError("no \"$text\" on ${AppDriver.describe(a)}"))

    /** Clicks [v] or the nearest clickable view around it. */
    fun click(v: View) {
        // Climbs the parent chain to the first view with a click listener. A text inside a list
        // row therefore clicks the row. When the chain leaves the View tree without finding one,
        // the test fails.
        var x: View? = v
        while (x != null && !x.hasOnClickListeners()) x = x.parent as? View
        (x ?: throw AssertionError("$v is not clickable")).performClick()
    }

    /** The list row (a direct child of a RecyclerView) that shows [text]. */
    fun row(a: Activity, text: String): View {
        // Climbs from the matching text until the parent is the RecyclerView. For a text outside
        // any list, the cast fails when the chain reaches a parent that is not a View.
        var v: View = findText(a.window.decorView, text) ?: throw AssertionError("no \"$text\" on ${AppDriver.describe(a)}")
        while (v.parent !is RecyclerView) v = v.parent as View
        return v
    }

    /**
     * Depth-first search in child order that returns the first EditText. Unlike findText, it
     * ignores visibility.
     */
    fun findEditText(root: View): android.widget.EditText? {
        if (root is android.widget.EditText) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) findEditText(root.getChildAt(i))?.let { return it }
        return null
    }

    /**
     * Exact match after trimming, depth-first. It skips INVISIBLE and GONE subtrees and never
     * matches hints, which AppDriver.texts reports in brackets.
     */
    fun findText(root: View, text: String): View? {
        if (root.visibility != View.VISIBLE) return null
        if (root is TextView && root.text?.toString()?.trim() == text) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) findText(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /** Scrolls the dashboard's list down row by row until [text] shows (the recent transactions sit under the header). */
    fun scrollTo(a: Activity, text: String): View {
        // For each adapter position it scrolls there, runs the looper and lays the list out again
        // at its own size, so rows for that position are attached. It then searches those rows and
        // returns the first match. A miss at every position throws, which lets a test prove that a
        // text is absent.
        val rv = a.findViewById<RecyclerView>(R.id.rv_main_dashboard)
        for (i in 0 until (rv.adapter?.itemCount ?: 0)) {
            rv.scrollToPosition(i)
            shadowOf(android.os.Looper.getMainLooper()).idle()
            // Measuring EXACTLY at the current width and height and laying out within the same
            // bounds binds the rows for the new scroll position before they are searched.
            rv.measure(View.MeasureSpec.makeMeasureSpec(rv.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(rv.height, View.MeasureSpec.EXACTLY))
            rv.layout(rv.left, rv.top, rv.right, rv.bottom)
            for (j in 0 until rv.childCount) {
                // Position 0 is the dashboard header, so texts in the header are never taken for a
                // transaction row.
                if (rv.getChildAdapterPosition(rv.getChildAt(j)) == 0) continue
                findText(rv.getChildAt(j), text)?.let { return it }
            }
        }
        throw AssertionError("no \"$text\" among the dashboard's transactions")
    }

    /** Lays a list out in full height, so every row is bound (a screen shows them by scrolling). */
    fun layoutAll(rv: RecyclerView) {
        // AT_MOST 20000 lets the list grow to its content height, so every row up to 20000 px of
        // height is bound at a width of 1080.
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
        // Login must come before the dashboard opens, because SplashScreen reads the saved login.
        Member.login()
        val main = Member.openDashboard()
        val budi = AppDriver.backend.member("081234567890")!!
        // the balance stays hidden until the eye is tapped
        Member.until { Member.prefs().getValueString("level_user") == "masteragen" }
        // The level_user value checked above is only saved once the profile reply is in, so the
        // masked text is checked on a loaded screen.
        assertEquals("Rp•••••••", main.findViewById<TextView>(R.id.saldoutama).text.toString())
        main.findViewById<View>(R.id.buka_tutup).performClick()
        // After the eye toggle the balance shows in rupiah() form, e.g. a saldo of 150000 must
        // read "Rp150.000".
        assertEquals(Member.rupiah(budi.saldo), main.findViewById<TextView>(R.id.saldoutama).text.toString())
        assertEquals(Member.rupiah(budi.bonus), main.findViewById<TextView>(R.id.saldobonus).text.toString())
        assertEquals("${budi.poin} Poin", main.findViewById<TextView>(R.id.poin).text.toString())
        assertEquals("Budi Santoso", main.findViewById<TextView>(R.id.fullname).text.toString())
        // Budi's account is upgraded (verified): the badge shows beside his name
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.centangbiru).visibility)
        // today's transactions of the member (and only his) are listed under the header
        Member.until { main.findViewById<RecyclerView>(R.id.rv_main_dashboard).adapter!!.itemCount > 1 }
        // scrollTo throws if the member's own transaction number is not among the rows under the
        // header.
        Member.scrollTo(main, "081311112222")
        // The other number belongs to a transaction that must not be listed, so scrollTo is
        // expected to throw here.
        assertTrue(runCatching { Member.scrollTo(main, "081799998888") }.isFailure)
    }

    @Test
    fun startShowsTheServersFullscreenPromosOneByOneBeforeTheDashboard() {
        // The live array in the store, so entries added here are what the app receives on its next
        // request.
        val popups = AppDriver.backend.store.array("promo_popup")
        // Two popups make the counter read "1/2" and then "2/2".
        synchronized(AppDriver.backend.store) { for (i in 1..2) popups.add(stub.backend.jsonOf("image_url" to "{base}images/popup/$i.png")) }
        // The finally block runs even when an assertion fails, so later tests in the same JVM
        // start without popups.
        try {
            Member.login()
            AppDriver.launch(SplashScreen::class.java)
            val promo = Member.until(PromoFullscreenActivity::class.java)
            val next = promo.findViewById<TextView>(R.id.btn_promo_next)
            // The first popup says "Selanjutnya" to move on; the last says "Tutup" to close.
            assertEquals("1/2", promo.findViewById<TextView>(R.id.tv_promo_counter).text.toString())
            assertEquals("Selanjutnya", next.text.toString())
            next.performClick()
            assertEquals("2/2", promo.findViewById<TextView>(R.id.tv_promo_counter).text.toString())
            assertEquals("Tutup", next.text.toString())
            next.performClick()
            // Closing the last popup leads to the dashboard, and the promo screen must be
            // finishing.
            Member.until(MainActivity::class.java)
            assertTrue(promo.isFinishing)
        } finally {
            // Removes every entry, not only the two added above, until the array is empty.
            synchronized(AppDriver.backend.store) { while (popups.size() > 0) popups.remove(0) }
        }
    }

    @Test
    fun featureMenuLainnyaOpensAllFeaturesAndAFeatureOpensItsForm() {
        Member.login()
        Member.openDashboard()
        // the dashboard shows the main features only, then "Lainnya"
        val dash = Member.until { AppDriver.texts(it).contains("Lainnya") }
        val shown = AppDriver.texts(dash)
        assertTrue(shown.toString(), shown.containsAll(listOf("Pulsa", "Token PLN", "BPJS")))
        // PDAM is not a main feature, so it is only reachable through "Lainnya".
        assertTrue(shown.toString(), "PDAM" !in shown)
        Member.clickText(dash, "Lainnya")
        val semua = Member.until(SemuaFiturActivity::class.java)
        // The full feature list loads after the screen opens.
        Member.until { AppDriver.texts(it).contains("PDAM") }
        assertTrue(AppDriver.texts(semua).containsAll(listOf("Menu Utama", "Tagihan", "Pulsa", "PDAM", "Internet")))
        Member.clickText(semua, "PDAM")
        val form = Member.until(com.brinobex.ppob.ppob.FormOrderProdukPpobPasca::class.java)
        // The form learns which bill to serve from its extras, so these two values are the whole
        // link from the menu.
        assertEquals("Tagihan PDAM", form.intent.getStringExtra("titlebar"))
        assertEquals("PDAM", form.intent.getStringExtra("brand"))
    }

    @Test
    fun menuSearchNarrowsTheMainFeatures() {
        Member.login()
        val main = Member.openDashboard()
        Member.until { AppDriver.texts(it).contains("Lainnya") }
        main.findViewById<View>(R.id.action_search).performClick()
        // The search field is nested inside the searchView, and setting its text starts the
        // filter.
        val field = Member.findEditText(main.searchView!!)!!
        field.setText("pln")
        // Waits for a wanted item and for an unwanted one to be gone, so the old, unfiltered list
        // is not read.
        val shown = AppDriver.texts(Member.until { AppDriver.texts(it).contains("PLN Pascabayar") && !AppDriver.texts(it).contains("Pulsa") })
        assertTrue(shown.toString(), shown.contains("Token PLN"))
        assertTrue(shown.toString(), "Lainnya" !in shown && "BPJS" !in shown)
    }

    @Test
    fun inboxBadgeOpensOwnMessagesAndAMessageOpensItsPage() {
        // The token is kept because the message page URL must carry it.
        val token = Member.login()
        val main = Member.openDashboard()
        // one unread message waits for Budi
        Member.until { it.findViewById<TextView>(R.id.count_notif_badge_inbox)?.let { b -> b.isShown && b.text.toString() == "1" } == true }
        main.findViewById<View>(R.id.count_notif_badge_inbox).performClick()
        val inbox = Member.until(MainInbox::class.java)
        Member.until { AppDriver.texts(it).contains("Promo pulsa") }
        assertTrue(AppDriver.texts(inbox).containsAll(listOf("Selamat datang", "Cashback 5% untuk pulsa Telkomsel 10rb.")))
        // Emptied first, so single() sees only the intent from this click.
        Member.outside.clear()
        Member.clickText(inbox, "Promo pulsa")
        // One step moves the browser intent into outside.
        Member.step()
        val page = Member.outside.single().data.toString()
        // The page is opened outside the app with message id 2 and the member's own token.
        assertTrue(page, page.endsWith("pages/inbox?id=2&accesstoken=$token"))
    }

    @Test
    fun packageJoinPaymentWaitsForTheTransferAndCanBeCancelled() {
        val agus = "081366667777"
        Member.login(agus)
        val main = Member.openDashboard()
        // Waits until this member's upgrade value "0" is saved, so the transfer tap runs on the
        // loaded state.
        Member.until { Member.prefs().getValueString("upgrade") == "0" }
        // a free member who wants the bank transfer is asked to join a package first
        main.findViewById<View>(R.id.transferbank).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val paket = Member.until(PackageSelectionActivity::class.java)
        Member.until { AppDriver.texts(it).contains("Paket Agen") }
        // btn_pilih is searched inside the row of "Paket Agen", not across the whole screen.
        Member.row(paket, "Paket Agen").findViewById<View>(R.id.btn_pilih).performClick()
        val pay = Member.until(PaymentActivity::class.java)
        // next_step tells the payment screen where to go after the package is paid.
        assertEquals("kyc_upgrade", pay.intent.getStringExtra("next_step"))
        Member.until { AppDriver.texts(it).contains("BCA") }
        Member.clickText(pay, "BCA")
        val button = pay.findViewById<TextView>(R.id.btn_pay_now)
        // The pay button carries the amount, "102.500" in rupiah grouping.
        assertTrue(button.text.toString(), button.text.toString().startsWith("BAYAR") && button.text.contains("102.500"))
        button.performClick()
        val ins = Member.until(TransferInstructionActivity::class.java)
        assertEquals("102.500", ins.findViewById<TextView>(R.id.tv_total_transfer).text.toString())
        assertEquals("BCA", ins.findViewById<TextView>(R.id.tv_bank_name).text.toString())
        assertEquals("8830123456", ins.findViewById<TextView>(R.id.tv_rekening).text.toString())
        // The last join the store recorded for member "1006".
        val join = AppDriver.backend.store.joins.last { it.member == "1006" }
        // Choosing the bank leaves the join unpaid, with the amount expected in the transfer.
        assertEquals("pending", join.status)
        assertEquals(102_500L, join.total_amount)
        // back on the dashboard the unpaid package waits with its amount
        ins.onBackPressed()
        // Waits for the pending card on a dashboard, because it only shows once the pending join
        // is loaded.
        val home = Member.until { it is MainActivity && it.findViewById<View>(R.id.card_pending_trx)?.isShown == true }
        assertTrue(home.findViewById<TextView>(R.id.tv_pending_amount).text.toString().let { it.contains("102.500") && it.endsWith("via BCA") })
        home.findViewById<View>(R.id.btn_continue_pay).performClick()
        val again = Member.until(TransferInstructionActivity::class.java)
        // Continuing the payment must reopen the same join, identified by its ref_id.
        assertEquals(join.ref_id, again.intent.getStringExtra("ref_id"))
        // the member cancels it
        again.findViewById<View>(R.id.btn_batal).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The toast carries the join's ref_id.
        Member.until { ShadowToast.getTextOfLatestToast()?.toString() == "Transaksi ${join.ref_id} dibatalkan." }
        assertTrue(again.isFinishing)
        // join is the store's own record, so it shows the server-side change.
        assertEquals("cancel", join.status)
    }

    /** Puts goods in the member's cart on the server, as the product screen's "add to cart" leaves it. */
    private fun cart(phone: String, vararg lines: Pair<String, Int>) {
        // Replaces the member's whole cart under the store's lock. The username here is the phone
        // number. Each pair is a product id and a quantity. For example, ("2" to 2, "3" to 1)
        // makes two lines and a cart count of 3.
        val store = AppDriver.backend.store
        synchronized(store) {
            val m = store.memberByUsername(phone)!!
            m.cart.clear()
            for ((id, qty) in lines) m.cart.add(stub.backend.jsonOf("product_id" to id, "qty" to qty))
        }
    }

    /** From the dashboard's cart button to the checkout, with the courier chosen where goods are shipped. */
    private fun openCheckout(main: MainActivity, items: Int): CheckoutBelanjaActivity {
        // cartItemCount is the sum of the quantities, e.g. 3 for lines of 2 and 1.
        Member.until { main.cartItemCount == items }
        // The cart button is the action view of the menu item, so the click goes to that view.
        main.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.findItem(R.id.action_cart).actionView!!.performClick()
        val checkout = Member.until(CheckoutBelanjaActivity::class.java)
        Member.until { AppDriver.texts(it).contains("Pilih Opsi Pengiriman") }
        // the screen loads the cart twice (onCreate and onResume); the courier is chosen on the list that stays
        Member.untilSettled(checkout.findViewById(R.id.rvShipmentGroups))
        Member.clickText(checkout, "Pilih Opsi Pengiriman")
        // The latest dialog at this point is the courier picker opened by the click above.
        val dialog = ShadowDialog.getLatestDialog()
        var option: View? = null
        // option is set inside the condition, so the wait ends with the found view in hand.
        Member.until { option = Member.findText(dialog.window!!.decorView, "JNE (REG) - Rp18.000,00"); option != null }
        // Climbs to the clickable ancestor of the option's text, as click() does.
        var x = option
        while (x != null && !x.hasOnClickListeners()) x = x.parent as? View
        x!!.performClick()
        return checkout
    }

    @Test
    fun shopCheckoutPaysFromTheBalanceAndTheOrdersCanBeFollowed() {
        val rina = "081355556666"
        // 2 x cooking oil (36.000 less 5% plus 1.500 profit) from the Bandung warehouse, 1 e-book (25.000 + 5.000)
        cart(rina, "2" to 2, "3" to 1)
        Member.login(rina)
        val main = Member.openDashboard()
        val m = AppDriver.backend.member(rina)!!
        // The balance is taken before paying, so the debit can be checked against m afterwards.
        val saldo = m.saldo
        // Element 1 of produk_belanja is the product whose stock must fall by the 2 oils ordered.
        val stok = AppDriver.backend.store.array("produk_belanja")[1].asJsonObject.get("total_stock").asInt
        val checkout = openCheckout(main, 3)
        assertTrue(AppDriver.texts(checkout).contains("Produk Digital (Tanpa Ongkir)"))
        // Per oil: 36.000 less 5% is 34.200, plus 1.500 makes 35.700. Two oils make 71.400, and
        // with 18.000 shipping 89.400. Adding the e-book's 30.000 gives 119.400.
        assertEquals("Rp119.400,00", checkout.findViewById<TextView>(R.id.totalText).text.toString())
        checkout.findViewById<View>(R.id.bayarsekarang).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Member.until(com.brinobex.ppob.ppob.HistoriTransaksiBelanja::class.java)
        // The toast shows the total without decimals.
        assertTrue(ShadowToast.showedToast("Pembayaran berhasil! Total belanja Rp119.400."))
        // the shop history lists the two orders: one a warehouse, the digital one apart
        Member.until { AppDriver.texts(it).containsAll(listOf("Minyak Goreng 2 L", "E-book Panduan Agen")) }
        // Exactly the checkout total is taken from the balance.
        assertEquals(saldo - 119_400, m.saldo)
        assertTrue(m.cart.isEmpty())
        // Stock falls by the shipped quantity only.
        assertEquals(stok - 2, AppDriver.backend.store.array("produk_belanja")[1].asJsonObject.get("total_stock").asInt)
        // the dashboard lists both orders; the shipped one shows its parcel's way
        val home = Member.openDashboard()
        // More than 2 items means the header plus at least two rows.
        Member.until { home.findViewById<RecyclerView>(R.id.rv_main_dashboard).adapter!!.itemCount > 2 }
        Member.click(Member.scrollTo(home, "Belanja Minyak Goreng 2 L"))
        val detail = Member.until(DetailHistoriActivity::class.java)
        // The status arrives after the screen opens.
        Member.until { it.findViewById<TextView>(R.id.tvDetailStatus).text.toString() == "Dikirim" }
        // The shipped order's total includes its 18.000 shipping (71.400 + 18.000).
        assertEquals("Rp89.400", detail.findViewById<TextView>(R.id.tvDetailTotal).text.toString())
        assertEquals("Rp18.000", detail.findViewById<TextView>(R.id.tvOngkosKirimValue).text.toString())
        assertTrue(detail.findViewById<TextView>(R.id.tvDetailResi).text.toString().startsWith("Resi: JNE"))
        // Tracking steps load after the status and are checked by their text.
        Member.until { AppDriver.texts(it).contains("Paket diterima di Gudang Bandung") }
        // the e-book is done at once and its file is downloaded in the browser
        val again = Member.openDashboard()
        Member.until { again.findViewById<RecyclerView>(R.id.rv_main_dashboard).adapter!!.itemCount > 2 }
        Member.click(Member.scrollTo(again, "Belanja E-book Panduan Agen"))
        val ebook = Member.until(DetailHistoriActivity::class.java)
        // For a digital order the tracking button reads "Download File" instead.
        Member.until { it.findViewById<TextView>(R.id.btnLacak).let { b -> b.isShown && b.text.toString() == "Download File" } }
        assertEquals("Selesai", ebook.findViewById<TextView>(R.id.tvDetailStatus).text.toString())
        Member.outside.clear()
        ebook.findViewById<View>(R.id.btnLacak).performClick()
        Member.step()
        // The download is opened outside the app, and its URL names the product and the member.
        val url = Member.outside.single().data!!
        assertEquals("3", url.getQueryParameter("product_id"))
        assertEquals(m.id, url.getQueryParameter("user_id"))
    }

    @Test
    fun shopCheckoutIsRefusedWhenTheBalanceIsShort() {
        val agus = "081366667777"
        // two sacks of rice come to 150.000 and shipping, more than Agus has
        cart(agus, "1" to 2)
        Member.login(agus)
        val main = Member.openDashboard()
        val m = AppDriver.backend.member(agus)!!
        val saldo = m.saldo
        val checkout = openCheckout(main, 2)
        checkout.findViewById<View>(R.id.bayarsekarang).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The refusal only shows after the server replies, so the test waits for the toast.
        Member.until { ShadowToast.getTextOfLatestToast()?.toString()?.startsWith("Saldo Anda tidak mencukupi") == true }
        // A refused payment leaves the member on the checkout.
        assertTrue(AppDriver.current is CheckoutBelanjaActivity)
        assertEquals(saldo, m.saldo)
        // The cart keeps its single line with quantity 2.
        assertEquals(2, m.cart.single().get("qty").asInt)
    }

    @Test
    fun bannersSeeAllListsEveryPromoAndOpensItsPage() {
        Member.login()
        val main = Member.openDashboard()
        main.findViewById<View>(R.id.tv_see_all_promo).performClick()
        val semua = Member.until(SemuaBannerActivity::class.java)
        // The list arrives later, so the test waits for one of its titles.
        Member.until { AppDriver.texts(it).contains("Gabung Jadi Agen") }
        assertTrue(AppDriver.texts(semua).containsAll(listOf("Diskon Token PLN", "Paket Data Murah")))
        Member.outside.clear()
        Member.clickText(semua, "Diskon Token PLN")
        Member.step()
        // A banner's page is the stub's URL plus the banner's path, opened outside the app.
        assertEquals(AppDriver.backend.url + "info/banner1", Member.outside.single().data.toString())
    }

    @Test
    fun flashSaleShowsTheRunningSaleAndOpensItsProduct() {
        Member.login()
        val main = Member.openDashboard()
        // The card and its product both arrive after the dashboard opens.
        Member.until { it.findViewById<View>(R.id.card_flash_sale)?.isShown == true && AppDriver.texts(it).contains("Telkomsel 10.000") }
        // the sale ends some hours after the stand-in started, so the countdown shows hours left
        val hours = main.findViewById<TextView>(R.id.tv_timer_jam).text.toString().toInt()
        // Allows for the real time that has passed since the stub started.
        assertTrue("$hours", hours in 0..5)
        val rv = main.findViewById<RecyclerView>(R.id.rv_flash_sale)
        Member.click(Member.findText(rv, "Telkomsel 10.000")!!)
        val form = Member.until(com.brinobex.ppob.ppob.FormOrderProdukPpobPrepaid::class.java)
        // The tapped product's SKU and the sale's title reach the form as extras.
        assertEquals("TSEL10", form.intent.getStringExtra("product_sku"))
        assertEquals("Flash Sale Pulsa", form.intent.getStringExtra("titlebar"))
    }

    @Test
    fun transactionHistorySeeAllListsTodaysOwnTransactions() {
        Member.login()
        val main = Member.openDashboard()
        main.findViewById<View>(R.id.tv_see_all).performClick()
        val riwayat = Member.until(RiwayatTransaksiActivity::class.java)
        // Waits for the member's own number, then checks that the other number is absent.
        Member.until { AppDriver.texts(it).contains("081311112222") }
        assertTrue(AppDriver.texts(riwayat).toString(), "081799998888" !in AppDriver.texts(riwayat))
    }

    @Test
    fun transactionHistorySeeAllOpensABankTransferAndAShopOrderInTheirOwnDetail() {
        // The token lets the test post the transfer directly, as another phone would.
        val token = Member.login()
        // a bank transfer made on another phone today: the account's inquiry, then the transfer
        val inq = TrxMember.post(com.brinobex.ppob.api.Constants.METHOD_GET_CEK_NAMA_AKUN_BANK, org.json.JSONObject()
            .put("accesstoken", token).put("bank_code", "014").put("account_number", "1234567890").put("nominal", "20000"))
        // The transfer names the inquiry through the id_transaksi_inq from the inquiry's data.
        TrxMember.post(AppDriver.backend.url + "api/v3/ppob/proses_transfer_bank", org.json.JSONObject()
            .put("accesstoken", token).put("id_transaksi_inq", inq.getJSONObject("data").getString("id_transaksi_inq")))
        val main = Member.openDashboard()
        main.findViewById<View>(R.id.tv_see_all).performClick()
        // The transfer row is found by its account number.
        Member.clickText(Member.until { it is RiwayatTransaksiActivity && AppDriver.texts(it).contains("1234567890") }, "1234567890")
        val transfer = Member.until(com.brinobex.ppob.ppob.DetailTransaksiTransferBank::class.java)
        assertEquals("1234567890", transfer.intent.getStringExtra("account_number"))

        // Budi's shop order of two days ago, in the range from then to today
        val riwayat = AppDriver.launch(RiwayatTransaksiActivity::class.java)
        // Opens the start-date picker first.
        riwayat.findViewById<View>(R.id.layout_filter_date).performClick()
        val from = ShadowDialog.getLatestDialog() as android.app.DatePickerDialog
        val twoDaysAgo = java.util.Calendar.getInstance().apply { add(java.util.Calendar.DAY_OF_MONTH, -2) }
        // Calendar.MONTH counts from 0, as the picker's month does. add() moves across month ends,
        // e.g. two days before the 1st is in the previous month.
        from.updateDate(twoDaysAgo.get(java.util.Calendar.YEAR), twoDaysAgo.get(java.util.Calendar.MONTH), twoDaysAgo.get(java.util.Calendar.DAY_OF_MONTH))
        from.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The end-date picker opens once the start date is accepted; its default is kept.
        Member.until { ShadowDialog.getLatestDialog() !== from }
        (ShadowDialog.getLatestDialog() as android.app.DatePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Member.clickText(Member.until { AppDriver.texts(it).contains("Belanja Beras Premium 5 kg") }, "Belanja Beras Premium 5 kg")
        val order = Member.until(DetailHistoriActivity::class.java)
        // The row leads to the detail of the order it shows.
        assertEquals("BLJ0501", order.intent.getStringExtra("ref_id"))
        Member.until { order.findViewById<TextView>(R.id.tvDetailLokasiPengirim).text.toString() == "Dikirim dari: Gudang Bandung" }
    }

    @Test
    fun offlineScreenRetriesUntilTheNetworkIsBack() {
        Member.login()
        val cm = Member.app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
        // Kept so that the network can be restored later.
        val online = cm.activeNetworkInfo
        // With no active network the app sees itself as offline.
        shadowOf(cm).setActiveNetworkInfo(null)
        val error = AppDriver.launch(ErrorActivity::class.java)
        assertEquals("Please check Internet Connection", error.findViewById<TextView>(R.id.error_text).text.toString())
        // Retrying while still offline opens a new error screen.
        error.findViewById<View>(R.id.button1).performClick()
        // Must be a different instance from the first error screen.
        val again = Member.until { it is ErrorActivity && it !== error }
        shadowOf(cm).setActiveNetworkInfo(online)
        // With the network back, retrying leads to the dashboard.
        again.findViewById<View>(R.id.button1).performClick()
        Member.until(MainActivity::class.java)
        assertTrue(again.isFinishing)
    }

    /** Opens the dashboard's QR scanner and has the camera read [text] (the scanner's own result callback). */
    private fun scan(main: MainActivity, text: String) {
        // Granted first, so the scanner is not blocked by the camera permission.
        shadowOf(Member.app as android.app.Application).grantPermissions(android.Manifest.permission.CAMERA)
        main.findViewById<View>(R.id.scaner).performClick()
        Member.until { it.findViewById<View>(R.id.view_qr)?.visibility == View.VISIBLE }
        // Reads the private scanner field of MainActivity by reflection.
        val scanner = MainActivity::class.java.getDeclaredField("zXingScannerView").apply { isAccessible = true }.get(main)!!
        // mResultHandler is the callback the scanner calls with a decoded code.
        val handler = scanner.javaClass.getDeclaredField("mResultHandler").apply { isAccessible = true }.get(scanner)
            as me.dm7.barcodescanner.zxing.ZXingScannerView.ResultHandler
        // Calling it directly hands over the text as a QR result, with no raw bytes or points, so
        // no camera is needed.
        handler.handleResult(com.google.zxing.Result(text, null, null, com.google.zxing.BarcodeFormat.QR_CODE))
    }

    @Test
    fun scanningAMembersQrOpensTheBalanceTransferToThem() {
        Member.login()
        val main = Member.openDashboard()
        scan(main, "081298765432")
        val form = Member.until(TransferDeposit::class.java)
        // The scanned phone number reaches the transfer form as scanner_result.
        assertEquals("081298765432", form.intent.getStringExtra("scanner_result"))
    }

    @Test
    fun scanningAWebLoginCodeApprovesThatWebSession() {
        Member.login()
        val main = Member.openDashboard()
        val key = "WEBLOGIN-7f3c2a9e41d84b6c"
        // The key is scanned as it stands.
        scan(main, key)
        Member.until { ShadowToast.showedToast("Silahkan tunggu proses login...") }
        // After the scan the scanner view is gone and the member stays on the dashboard.
        assertEquals(View.GONE, main.findViewById<View>(R.id.view_qr).visibility)
        assertTrue(AppDriver.current is MainActivity)
        // web_sessions maps the scanned key to the id of the member who approved it.
        assertEquals(AppDriver.backend.member("081234567890")!!.id, AppDriver.backend.store.data.getAsJsonObject("web_sessions").get(key).asString)
    }

    @Test
    fun cartInTheCheckoutIsChangedAndStockIsRespected() {
        val agus = "081366667777"
        // Read first, so the cart can hold exactly the whole stock.
        val stock = AppDriver.backend.store.array("produk_belanja")[1].asJsonObject.get("total_stock").asInt
        // the whole stock of cooking oil is already in the cart
        cart(agus, "2" to stock)
        Member.login(agus)
        val main = Member.openDashboard()
        val m = AppDriver.backend.member(agus)!!
        // The count equals the stock, because the cart has one line of that quantity.
        Member.until { main.cartItemCount == stock }
        main.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.findItem(R.id.action_cart).actionView!!.performClick()
        val checkout = Member.until(CheckoutBelanjaActivity::class.java)
        Member.until { AppDriver.texts(it).contains("Minyak Goreng 2 L") }
        // Reads the first cart line from the store each time, and gives 0 once the cart is empty.
        fun qty() = m.cart.firstOrNull()?.get("qty")?.asInt ?: 0
        // Adding past the stock is refused with a toast, and the quantity stays the same.
        checkout.findViewById<View>(R.id.btnPlus).performClick()
        Member.until { ShadowToast.getTextOfLatestToast()?.toString() == "Stok Minyak Goreng 2 L tidak mencukupi." }
        assertEquals(stock, qty())
        // Removing one lowers both the shown quantity and the server's quantity.
        checkout.findViewById<View>(R.id.btnMinus).performClick()
        Member.until { checkout.findViewById<TextView>(R.id.checkoutQty)?.text?.toString() == (stock - 1).toString() }
        assertEquals(stock - 1, qty())
        // Deleting the only line, after the confirm dialog, leaves the cart empty.
        checkout.findViewById<View>(R.id.delete).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // an empty cart closes the checkout
        Member.until { checkout.isFinishing }
        // The server's cart is empty too.
        assertTrue(m.cart.isEmpty())
        assertTrue(ShadowToast.showedToast("Keranjang Anda kosong atau gagal dimuat."))
    }
}
