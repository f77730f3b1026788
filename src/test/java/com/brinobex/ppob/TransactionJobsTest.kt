/*
 * Drives the app's payment and history screens under Robolectric the way a member would, against
 * the backend reached through AppDriver.backend. TrxMember logs a member in over HTTP and fills
 * the app's shared preferences, and TrxUi finds views, list rows, dialogs and toasts. Each test
 * calls TrxMember.login first, reads the balance, walks a form, a confirm sheet, a checkout and
 * the PIN alert to a detail screen, and checks the balance and the history list. The balance is
 * always read from the backend's member record, not from the app's preferences.
 */
package com.brinobex.ppob

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.speech.tts.TextToSpeech
import android.hardware.biometrics.BiometricManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.app.LoadDataBank
import com.brinobex.ppob.app.LoadDataPrefix
import com.brinobex.ppob.ppob.CheckOutPasca
import com.brinobex.ppob.ppob.CheckOutPrepaid
import com.brinobex.ppob.ppob.CheckOutTransfer
import com.brinobex.ppob.ppob.DetailProdukBelanja
import com.brinobex.ppob.ppob.DetailTransaksiPasca
import com.brinobex.ppob.ppob.DetailTransaksiProdukLain
import com.brinobex.ppob.ppob.FormOrderProdukBelanja
import com.brinobex.ppob.ppob.DetailTransaksiTransferBank
import com.brinobex.ppob.ppob.FormOrderProdukPpobPasca
import com.brinobex.ppob.ppob.FormTransferBank
import com.brinobex.ppob.ppob.HistoriDeposit
import com.brinobex.ppob.ppob.HistoriTransaksiBank
import com.brinobex.ppob.ppob.HistoriTransaksiPasca
import com.brinobex.ppob.ppob.HistoriTransaksiPrepaid
import com.brinobex.ppob.ppob.HistoriTransferDeposit
import com.brinobex.ppob.ppob.DetailTransaksiPrepaid
import com.brinobex.ppob.ppob.FormOrderProdukPpobPrepaid
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

/** What the transaction and history tests share: the logged-in member and the clicks a person makes. */
internal object TrxMember {
    /**
     * The member's phone, password and transaction PIN; PIN is what enterPin types on the happy
     * paths.
     */
    const val PHONE = "081234567890"
    const val PASSWORD = "budi1234"
    const val PIN = "112233"

    /**
     * Sends body as a JSON POST and parses the reply as one JSON object; there is no status check,
     * and HttpURLConnection's inputStream throws an IOException for an error status.
     */
    fun post(url: String, body: JSONObject): JSONObject {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        // Kotlin's toByteArray encodes as UTF-8, matching the charset in the header.
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        return JSONObject(c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) })
    }

    /**
     * Budi logs in against the stand-in (password, then the one-time code it sent) and the app's
     * preferences get what the login (OtpActivity) and the member's data (LoadDataUser) keep.
     */
    fun login(phone: String = PHONE, password: String = PASSWORD) {
        val backend = AppDriver.backend
        val signin = backend.url + "api/v3/method/signin_v2_1"
        // The first call only asks the backend to issue a one-time code; its reply is ignored.
        post(signin, JSONObject().put("username", phone).put("password", password).put("action", "get_otp"))
        // The second call signs in with the code the backend last issued for this phone.
        val answer = post(signin, JSONObject().put("username", phone).put("password", password)
            .put("action", "signin").put("kode_otp", backend.lastOtp(phone)))
        // A refused sign-in stops the test with the backend's full answer as the message.
        check(!answer.getBoolean("error")) { answer.toString() }
        val prefs = SharedPreferencesUtility(RuntimeEnvironment.getApplication())
        // accountid and user_id_y both get the same accountId from the sign-in answer.
        prefs.save("accesstoken", answer.getString("accessToken"))
        prefs.save("accountid", answer.getString("accountId"))
        prefs.save("user_id_y", answer.getString("accountId"))
        prefs.save("username", phone)
        prefs.save("password", password)
        // Must run after accesstoken is saved, since refresh sends it.
        refresh()
        // what the dashboard loads next: the bank list (FormTransferBank) and the operators' prefixes
        val app = RuntimeEnvironment.getApplication()
        // These constructors start the loads; the loop below waits for their results in
        // preferences.
        LoadDataBank(app)
        LoadDataPrefix(app)
        // A 20-second wall-clock deadline; each pass calls AppDriver.step so the loaders' pending
        // work can run.
        val end = System.currentTimeMillis() + 20_000
        while (prefs.getValueString("data_bank_json") == null || prefs.getValueString("prefix") == null) {
            check(System.currentTimeMillis() < end) { "bank list and prefixes not loaded" }
            AppDriver.step()
        }
        // this phone has no fingerprint: the checkouts ask for the transaction PIN
        Shadow.extract<ShadowBiometricManager>(RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
    }

    /** The member's data as LoadDataUser keeps it (saldo, bonus and poin as numbers). */
    fun refresh() {
        // Posts the saved access token and copies every key of the answer into preferences.
        val prefs = SharedPreferencesUtility(RuntimeEnvironment.getApplication())
        val user = post(Constants.METHOD_GET_DATA_USER, JSONObject().put("accesstoken", prefs.getValueString("accesstoken")))
        for (k in user.keys()) {
            // saldo, bonus and poin are stored with getInt, so a non-integer value there makes
            // getInt throw a JSONException; every other key is stored as a string.
            if (k in setOf("saldo", "bonus", "poin")) prefs.save(k, user.getInt(k)) else prefs.save(k, user.getString(k))
        }
    }

    /**
     * Reads the balance from the backend's own member record; the !! throws a NullPointerException
     * for a phone the backend does not know.
     */
    fun saldo(phone: String = PHONE): Long = AppDriver.backend.member(phone)!!.saldo
}

/**
 * View helpers the tests click and read through; they poll with AppDriver.until rather than assume
 * the UI is ready.
 */
internal object TrxUi {
    /**
     * Depth-first, root first, parents before their children, so views(root).first() is root
     * itself.
     */
    fun views(root: View): List<View> {
        val out = ArrayList<View>()
        fun walk(v: View) {
            out.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    /**
     * Only views with isShown count; EditText is a TextView, so typed text is included. Texts are
     * joined with " | ", e.g. a row with a name and a price gives "name | price".
     */
    fun texts(root: View): String = views(root).filterIsInstance<TextView>().filter { it.isShown }.joinToString(" | ") { it.text.toString() }

    /** Steps until the list [id] of the current screen shows a row with [text]; returns that row. */
    fun untilRow(id: Int, text: String): View {
        // A RecyclerView's children are only the rows laid out at the moment, so a row outside the
        // laid-out range is not found.
        val a = AppDriver.until { act ->
            val list = act.findViewById<RecyclerView>(id)
            list != null && (0 until list.childCount).any { texts(list.getChildAt(it)).contains(text) }
        }
        // The list is looked up again on the activity that until returned, and the matching row is
        // picked from it.
        val list = a.findViewById<RecyclerView>(id)
        return (0 until list.childCount).map { list.getChildAt(it) }.first { texts(it).contains(text) }
    }

    /** Clicks the row of the list [id] that shows [text], once it shows. */
    fun clickRow(id: Int, text: String) {
        untilRow(id, text).performClick()
    }

    /** The last dialog that the app shows and that [match] accepts (the progress dialog passes by first). */
    fun dialog(match: (Dialog) -> Boolean): Dialog {
        // lastOrNull picks the newest matching dialog; isShowing drops dialogs already dismissed,
        // such as a finished progress dialog.
        fun find() = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && match(it) }
        AppDriver.until { find() != null }
        // find is called again because until only waits; the !! holds while the dialog is still
        // showing.
        return find()!!
    }

    /** The bottom sheet with the confirm button the app shows. */
    fun sheet(): Dialog = dialog { it.findViewById<View>(R.id.confirm) != null }

    /** The app's question (an alert, not the progress dialog). */
    fun alert(): android.app.AlertDialog = dialog { it is android.app.AlertDialog && it !is android.app.ProgressDialog } as android.app.AlertDialog

    /** Types the PIN into the app's PIN dialog and confirms it. */
    fun enterPin(pin: String) {
        val d = alert()
        // Types into the first EditText in the alert's view tree, then presses its positive
        // button.
        views(d.window!!.decorView).filterIsInstance<EditText>().first().setText(pin)
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
    }

    /**
     * True while any dialog the app has shown is still showing.
     */
    fun dialogShowing(): Boolean = ShadowDialog.getShownDialogs().any { it.isShowing }

    /** The member presses back on [a] (a screen under the current one): it closes. */
    fun leave(a: Activity) {
        // Asserts the screen started finishing once back was pressed.
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    /** The next toast (reset ShadowToast before the action that shows it). */
    fun untilToast(): String {
        // getTextOfLatestToast is null after ShadowToast.reset until a toast shows; without a
        // reset an older toast would end the wait at once.
        AppDriver.until { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    fun text(a: Activity, id: Int): String = a.findViewById<TextView>(id).text.toString()
}

/**
 * The member's payments as a person makes them: a prepaid product, a postpaid bill, a bank
 * transfer, a deposit top-up and a balance transfer, from the order form through the PIN to the
 * transaction's detail, against the backend stand-in; and the rules they rest on.
 */
@RunWith(RobolectricTestRunner::class)
class TransactionJobsTest {

    /** The "Pulsa" menu item (MyFiturAdapter) opens the order form with the menu's extras. */
    private fun openPulsa(): Activity = AppDriver.launch(FormOrderProdukPpobPrepaid::class.java,
        Intent(RuntimeEnvironment.getApplication(), FormOrderProdukPpobPrepaid::class.java)
            .putExtra("titlebar", "Isi Pulsa").putExtra("label_input", "Nomor Handphone")
            .putExtra("hint_input", "Contoh: 081234567890").putExtra("action", "pulsa")
            .putExtra("type", "Umum").putExtra("brand", "").putExtra("category", "Pulsa")
            .putExtra("product_sku", ""))

    /** Types [number], picks [product] in the list and confirms the order sheet: the checkout opens. */
    private fun orderPulsa(number: String, product: String): CheckOutPrepaid {
        // The number is typed before the product row is clicked, and the sheet's confirm opens the
        // checkout.
        val form = openPulsa()
        form.findViewById<EditText>(R.id.nomortujuan).setText(number)
        TrxUi.clickRow(R.id.listView, product)
        TrxUi.sheet().findViewById<View>(R.id.confirm).performClick()
        return AppDriver.until(CheckOutPrepaid::class.java)
    }

    /** Confirms the open checkout with the member's PIN; returns the detail screen once it says Sukses. */
    private fun <T : Activity> payWithPin(checkout: Activity, detail: Class<T>): T {
        // The checkout's confirm opens the PIN alert that enterPin fills.
        checkout.findViewById<View>(R.id.confirm).performClick()
        TrxUi.enterPin(TrxMember.PIN)
        val shown = AppDriver.until(detail)
        // The detail may open before its status arrives; contains with true ignores case, so
        // "SUKSES" also matches.
        AppDriver.until { TrxUi.text(it, R.id.status).contains("Sukses", true) }
        return shown
    }

    /** Opens the history [history] titled [title]; its row showing [row] opens a [detail] of the transaction [ref]. */
    private fun <H : Activity> assertListed(history: Class<H>, title: String, row: String, detail: Class<out Activity>, ref: String) {
        // The history's row opens a detail whose ref_id must equal the reference shown right after
        // payment; the list is then closed with back.
        val list = AppDriver.launch(history, Intent(RuntimeEnvironment.getApplication(), history).putExtra("titlebar", title))
        TrxUi.clickRow(R.id.recyclerView, row)
        assertEquals(ref, TrxUi.text(AppDriver.until(detail), R.id.ref_id))
        TrxUi.leave(list)
    }

    /**
     * Price 10,900 plus service fee 1,500: the balance falls by 12,400.
     */
    @Test
    fun buyPrepaidProduct() {
        TrxMember.login()
        val before = TrxMember.saldo()
        val checkout = orderPulsa("081399990001", "Telkomsel 10.000")
        assertEquals("081399990001", TrxUi.text(checkout, R.id.nopelanggan))
        val detail = payWithPin(checkout, DetailTransaksiPrepaid::class.java)
        assertEquals(before - 10900 - 1500, TrxMember.saldo())
        // the form's menu "history" opens the prepaid history, which lists it
        assertListed(HistoriTransaksiPrepaid::class.java, "History transaksi prepaid", "081399990001", DetailTransaksiPrepaid::class.java, TrxUi.text(detail, R.id.ref_id))
    }

    /** The "PDAM" menu item's form (MyFiturAdapter, group postpaid). */
    private fun pdamForm(): Activity =
        AppDriver.launch(FormOrderProdukPpobPasca::class.java, Intent(RuntimeEnvironment.getApplication(), FormOrderProdukPpobPasca::class.java)
            .putExtra("titlebar", "Tagihan PDAM").putExtra("label_input", "ID Pelanggan").putExtra("hint_input", "Contoh: 0101234567")
            .putExtra("action", "pdam").putExtra("type", "Pascabayar").putExtra("brand", "PDAM").putExtra("category", "Pascabayar")
            .putExtra("kodebayar", "").putExtra("product_sku", ""))

    /**
     * The missing number is spoken only while the voice setting is on.
     */
    @Test
    fun missingNumberIsSaidAloudUntilTheMemberSwitchesTheVoiceOff() {
        TrxMember.login()
        // the phone's speech engine has Indonesian and starts once asked for
        ShadowTextToSpeech.addLanguageAvailability(java.util.Locale("id", "ID"))
        pdamForm()
        // The product row is clicked with the number field left empty, so the form asks for a
        // number.
        val pdam = TrxUi.untilRow(R.id.listView, "PDAM")
        pdam.performClick()
        // Reads VoiceAssistant's static field tts by reflection (get(null) works for a static
        // field) and wraps it in its Robolectric shadow.
        val tts = shadowOf(com.brinobex.ppob.util.VoiceAssistant::class.java.getDeclaredField("tts").apply { isAccessible = true }.get(null) as TextToSpeech)
        // The test reports a successful engine start itself; the spoken text is checked right
        // after.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("Masukan ID Pelanggan atau nomor tujuan!", tts.lastSpokenText)
        // My Account's switch turns the voice off
        val account = AppDriver.launch(MyAccountActivity::class.java, Intent(RuntimeEnvironment.getApplication(), MyAccountActivity::class.java).putExtra("titlebar", "My Account"))
        // The switch is turned off on the My Account screen, not on the order form.
        account.findViewById<android.widget.CompoundButton>(R.id.switchSuara).isChecked = false
        // Clears the last spoken text so that a null afterwards means the second click spoke
        // nothing.
        tts.clearLastSpokenText()
        pdam.performClick()
        assertEquals(null, tts.lastSpokenText)
    }

    /**
     * The sheet shows the customer name looked up for the number; the balance falls by 64,500 +
     * 2,500 + 1,500 = 68,500.
     */
    @Test
    fun payPostpaidBill() {
        TrxMember.login()
        val before = TrxMember.saldo()
        val form = pdamForm()
        form.findViewById<EditText>(R.id.nomortujuan).setText("0101234567")
        TrxUi.clickRow(R.id.listView, "PDAM")
        val sheet = TrxUi.sheet()
        assertEquals("JOKO SUSILO", sheet.findViewById<TextView>(R.id.nama_pelanggan).text.toString())
        sheet.findViewById<View>(R.id.confirm).performClick()
        val detail = payWithPin(AppDriver.until(CheckOutPasca::class.java), DetailTransaksiPasca::class.java)
        // bill 64.500 + admin 2.500 + service fee 1.500
        assertEquals(before - 68500, TrxMember.saldo())
        assertListed(HistoriTransaksiPasca::class.java, "History transaksi pascabayar", "0101234567", DetailTransaksiPasca::class.java, TrxUi.text(detail, R.id.ref_id))
    }

    /**
     * The sheet shows the account holder's name looked up for the typed account number before
     * anything is paid.
     */
    @Test
    fun transferToBankAccount() {
        TrxMember.login()
        val before = TrxMember.saldo()
        // the dashboard's "Transfer Bank" button
        val form = AppDriver.launch(FormTransferBank::class.java, Intent(RuntimeEnvironment.getApplication(), FormTransferBank::class.java)
            .putExtra("titlebar", "Form Transfer Bank").putExtra("action", "tampilkansemua").putExtra("category", "transfer"))
        form.findViewById<EditText>(R.id.rekening).setText("1234567890")
        form.findViewById<EditText>(R.id.jumlah).setText("50000")
        form.findViewById<EditText>(R.id.berita).setText("Bayar kos")
        TrxUi.clickRow(R.id.rv_all_banks, "BCA")
        val sheet = TrxUi.sheet()
        assertEquals("ANDI WIJAYA", sheet.findViewById<TextView>(R.id.account_name).text.toString())
        sheet.findViewById<View>(R.id.confirm).performClick()
        // The detail's ref_id is read here and later compared with the one the bank history opens.
        val detail = payWithPin(AppDriver.until(CheckOutTransfer::class.java), DetailTransaksiTransferBank::class.java)
        // 50.000 + the bank's fee 2.500
        assertEquals(before - 52500, TrxMember.saldo())
        assertListed(HistoriTransaksiBank::class.java, "Riwayat Transfer Bank", "ANDI WIJAYA", DetailTransaksiTransferBank::class.java, TrxUi.text(detail, R.id.ref_id))
    }

    /**
     * A top-up stays pending and leaves the balance alone until the backend confirms it.
     */
    @Test
    fun topUpDeposit() {
        TrxMember.login()
        val before = TrxMember.saldo()
        val form = AppDriver.launch(TopupDeposit::class.java, Intent(RuntimeEnvironment.getApplication(), TopupDeposit::class.java)
            .putExtra("titlebar", "Form Request Deposit"))
        form.findViewById<EditText>(R.id.jumlah).setText("100000")
        // Waits until the typed amount is stored under jumlahdeposit in preferences before the
        // bank row is clicked.
        AppDriver.until { SharedPreferencesUtility(it).getValueString("jumlahdeposit") == "100000" }
        TrxUi.clickRow(R.id.recyclerView, "BCA")
        val checkout = AppDriver.until(CheckOutDeposit::class.java)
        checkout.findViewById<View>(R.id.confirm).performClick()
        val detail = AppDriver.until(DetailTransaksiDeposit::class.java)
        val ref = TrxUi.text(detail, R.id.ref_id)
        AppDriver.until { TrxUi.text(it, R.id.status).contains("Pending", true) }
        // the countdown runs from the 24 hours left to pay
        val left = AppDriver.until { TrxUi.text(it, R.id.textViewTime).let { t -> t.matches(Regex("\\d+:\\d\\d:\\d\\d")) && t != "00:00:00" } }
        // In "23:59:58" the part before the first colon is 23, which passes the < 24 check.
        assertTrue(TrxUi.text(left, R.id.textViewTime), TrxUi.text(left, R.id.textViewTime).substringBefore(':').toInt() < 24)
        // Pending, so the balance is still the same as before the request.
        assertEquals(before, TrxMember.saldo())
        // the member's bank transfer arrives and the admin books it
        assertTrue(AppDriver.backend.confirmDeposit(ref))
        assertEquals(before + 100000, TrxMember.saldo())
        // The history row is matched by "Sukses", so the confirmed deposit must show that status
        // in the list.
        assertListed(HistoriDeposit::class.java, "Riwayat Deposit", "Sukses", DetailTransaksiDeposit::class.java, ref)
    }

    /**
     * The sender's balance falls by exactly the 15,000 sent and the receiver's rises by it, with
     * no fee in between.
     */
    @Test
    fun transferBalanceToMember() {
        TrxMember.login()
        val before = TrxMember.saldo()
        // Saldo of the receiving member, read before the transfer.
        val dewi = TrxMember.saldo(DEWI)
        val form = AppDriver.launch(TransferDeposit::class.java, Intent(RuntimeEnvironment.getApplication(), TransferDeposit::class.java)
            .putExtra("titlebar", "Form Transfer Deposit").putExtra("scanner_result", ""))
        form.findViewById<EditText>(R.id.phone).setText(DEWI)
        form.findViewById<EditText>(R.id.jumlah).setText("15000")
        form.findViewById<EditText>(R.id.keterangan).setText("Modal jualan")
        form.findViewById<View>(R.id.transfer).performClick()
        val sheet = TrxUi.sheet()
        // The sheet shows the receiver's name looked up from the phone number.
        assertEquals("Dewi Lestari", sheet.findViewById<TextView>(R.id.account_name).text.toString())
        sheet.findViewById<View>(R.id.confirm).performClick()
        val checkout = AppDriver.until(CheckOutTransferDeposit::class.java)
        // Unlike the other checkouts, this one goes to the detail without the PIN alert.
        checkout.findViewById<View>(R.id.confirm).performClick()
        val detail = AppDriver.until(DetailTransferDeposit::class.java)
        AppDriver.until { TrxUi.text(it, R.id.status).contains("Sukses", true) }
        assertEquals(before - 15000, TrxMember.saldo())
        assertEquals(dewi + 15000, TrxMember.saldo(DEWI))
        assertListed(HistoriTransferDeposit::class.java, "Riwayat Transfer", DEWI, DetailTransferDeposit::class.java, TrxUi.text(detail, R.id.ref_id))
        // closed before its status arrives (the server answers once it is closed), the detail shows no dialog
        AppDriver.settle(3)
        val shown = ShadowDialog.getShownDialogs().size
        // The second detail is created, paused, stopped and destroyed while this thread holds the
        // monitor of backend.store.
        synchronized(AppDriver.backend.store) {
            Robolectric.buildActivity(DetailTransferDeposit::class.java, detail.intent).setup().pause().stop().destroy()
        }
        AppDriver.settle(3)
        // Destroying the screen before its status arrives must add no dialog to the shown list.
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }

    /**
     * The player id is checked before payment; the sheet shows the player name and the balance
     * falls by 24,000 + 1,500 = 25,500.
     */
    @Test
    fun buyGameVoucherForAPlayerId() {
        TrxMember.login()
        val before = TrxMember.saldo()
        // the "Voucher Game" menu item (MyFiturAdapter, group prepaid, category Lainnya)
        val form = AppDriver.launch(FormOrderProdukPpobPrepaid::class.java, Intent(RuntimeEnvironment.getApplication(), FormOrderProdukPpobPrepaid::class.java)
            .putExtra("titlebar", "Voucher Game").putExtra("label_input", "ID Pemain").putExtra("hint_input", "Contoh: 123456789")
            .putExtra("action", "game").putExtra("type", "Umum").putExtra("brand", "").putExtra("category", "Lainnya")
            .putExtra("product_sku", ""))
        form.findViewById<EditText>(R.id.nomortujuan).setText("123456789")
        TrxUi.clickRow(R.id.listView, "Mobile Legends 86 Diamond")
        val sheet = TrxUi.sheet()
        assertEquals("PENDEKAR.NUSANTARA", sheet.findViewById<TextView>(R.id.nama_pelanggan).text.toString())
        sheet.findViewById<View>(R.id.confirm).performClick()
        val detail = payWithPin(AppDriver.until(CheckOutPrepaid::class.java), DetailTransaksiProdukLain::class.java)
        // the reference of the player-id check is the transaction's
        assertEquals(SharedPreferencesUtility(detail).getValueString("reff_id"), TrxUi.text(detail, R.id.ref_id))
        assertEquals(before - 24000 - 1500, TrxMember.saldo())
    }

    @Test
    fun putAShopProductIntoTheCart() {
        TrxMember.login()
        // Sums qty over every cart entry whose product_id is "1", so duplicate entries count
        // together.
        fun inCart() = AppDriver.backend.member(TrxMember.PHONE)!!.cart.filter { it.get("product_id").asString == "1" }.sumOf { it.get("qty").asInt }
        val before = inCart()
        // the main screen's shop button
        AppDriver.launch(FormOrderProdukBelanja::class.java, Intent(RuntimeEnvironment.getApplication(), FormOrderProdukBelanja::class.java)
            .putExtra("titlebar", "Belanja Produk").putExtra("label_input", "").putExtra("hint_input", "").putExtra("action", "")
            .putExtra("type", "All").putExtra("brand", "All").putExtra("category", ""))
        TrxUi.clickRow(R.id.listView, "Beras Premium 5 kg")
        val detail = AppDriver.until(DetailProdukBelanja::class.java)
        assertEquals("Beras Premium 5 kg", TrxUi.text(detail, R.id.namaproduk))
        // the two WebViews load the product's pages from the server; the loading dialog closes when they finish
        for (id in listOf(R.id.desc, R.id.logoOperator)) {
            val web = detail.findViewById<WebView>(id)
            // The URL each WebView last loaded is fetched directly with HttpURLConnection, so the
            // page must exist on the server.
            val url = shadowOf(web).lastLoadedUrl
            val page = (URL(url).openConnection() as HttpURLConnection).inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            if (id == R.id.desc) assertTrue(page, page.contains("Beras putih premium pulen."))
            // onPageFinished is called by hand for each WebView; the loading dialog closes when
            // both have finished.
            shadowOf(web).webViewClient.onPageFinished(web, url)
        }
        // The dialog must be gone before the cart click.
        AppDriver.until { !TrxUi.dialogShowing() }
        ShadowToast.reset()
        detail.findViewById<View>(R.id.addtocart).performClick()
        assertEquals("Berhasil ditambahkan", TrxUi.untilToast())
        // One click adds exactly one unit to the counted quantity.
        assertEquals(before + 1, inCart())
        // opened from a feature that names a brand, the shop shows that brand's products only
        val sembako = AppDriver.launch(FormOrderProdukBelanja::class.java, Intent(RuntimeEnvironment.getApplication(), FormOrderProdukBelanja::class.java)
            .putExtra("titlebar", "Sembako").putExtra("label_input", "").putExtra("hint_input", "").putExtra("action", "")
            .putExtra("type", "All").putExtra("brand", "Sembako").putExtra("category", ""))
        // Waits for the product to show, then checks that a product of another brand is absent.
        AppDriver.until { AppDriver.texts(sembako).contains("Beras Premium 5 kg") }
        assertTrue(AppDriver.texts(sembako).toString(), "E-book Panduan Agen" !in AppDriver.texts(sembako))
    }

    /**
     * A wrong PIN shows a toast, keeps the checkout open and charges nothing.
     */
    @Test
    fun wrongPinIsRefused() {
        TrxMember.login()
        val before = TrxMember.saldo()
        val checkout = orderPulsa("081399990003", "Telkomsel 5.000")
        checkout.findViewById<View>(R.id.confirm).performClick()
        // Reset before the PIN so untilToast waits for the refusal, not an earlier toast.
        ShadowToast.reset()
        TrxUi.enterPin("000000")
        assertEquals("PIN Transaksi Salah!", TrxUi.untilToast())
        assertTrue(AppDriver.current is CheckOutPrepaid)
        assertEquals(before, TrxMember.saldo())
    }

    /**
     * Balance 50,000 against 150,000 + 2,500 + 1,500 = 154,000: the checkout refuses before any
     * PIN dialog.
     */
    @Test
    fun shortBalanceIsRefusedBeforeThePin() {
        // Siti has Rp50.000; her BPJS bill comes to 150.000 + admin 2.500 + service fee 1.500
        TrxMember.login(SITI, "siti5678")
        val before = TrxMember.saldo(SITI)
        val form = AppDriver.launch(FormOrderProdukPpobPasca::class.java, Intent(RuntimeEnvironment.getApplication(), FormOrderProdukPpobPasca::class.java)
            .putExtra("titlebar", "BPJS Kesehatan").putExtra("label_input", "Nomor VA Keluarga").putExtra("hint_input", "Contoh: 8888801234567890")
            .putExtra("action", "bpjs").putExtra("type", "Pascabayar").putExtra("brand", "BPJS KESEHATAN").putExtra("category", "Pascabayar")
            .putExtra("kodebayar", "").putExtra("product_sku", ""))
        form.findViewById<EditText>(R.id.nomortujuan).setText("8888801234567890")
        TrxUi.clickRow(R.id.listView, "BPJS")
        TrxUi.sheet().findViewById<View>(R.id.confirm).performClick()
        val checkout = AppDriver.until(CheckOutPasca::class.java)
        // Dialog count before confirm; the same count afterwards shows that no PIN alert opened.
        val shown = ShadowDialog.getShownDialogs().size
        checkout.findViewById<View>(R.id.confirm).performClick()
        // Read right after the click without waiting, so the toast must come during the click
        // itself.
        assertEquals("Maaf! Sisa saldo Anda tidak cukup. Total tagihan Rp 154,000.", ShadowToast.getTextOfLatestToast())
        assertEquals("no PIN asked", shown, ShadowDialog.getShownDialogs().size)
        assertEquals(before, TrxMember.saldo(SITI))
    }

    /**
     * Logs in as another member, whose transaction PIN is the one entered below; 500,000 is above
     * that member's balance.
     */
    @Test
    fun bankTransferBeyondTheBalanceIsRefused() {
        // CheckOutTransfer has no balance check of its own: the server refuses, the app shows its message
        TrxMember.login(DEWI, "dewi2024")
        val before = TrxMember.saldo(DEWI)
        val form = AppDriver.launch(FormTransferBank::class.java, Intent(RuntimeEnvironment.getApplication(), FormTransferBank::class.java)
            .putExtra("titlebar", "Form Transfer Bank").putExtra("action", "tampilkansemua").putExtra("category", "transfer"))
        form.findViewById<EditText>(R.id.rekening).setText("1310012345678")
        form.findViewById<EditText>(R.id.jumlah).setText("500000")
        TrxUi.clickRow(R.id.rv_all_banks, "Bank Mandiri")
        TrxUi.sheet().findViewById<View>(R.id.confirm).performClick()
        AppDriver.until(CheckOutTransfer::class.java).findViewById<View>(R.id.confirm).performClick()
        ShadowToast.reset()
        TrxUi.enterPin("445566")
        assertTrue(TrxUi.untilToast().startsWith("Saldo Anda tidak mencukupi."))
        // The checkout stays the current screen and the balance is unchanged.
        assertTrue(AppDriver.current is CheckOutTransfer)
        assertEquals(before, TrxMember.saldo(DEWI))
    }

    /**
     * A second purchase of the same product for the same number on the same day asks first; the
     * negative answer buys nothing.
     */
    @Test
    fun samePurchaseTwiceAsksBeforeBuyingAgain() {
        TrxMember.login()
        fun buy() {
            val checkout = orderPulsa("081399990002", "Telkomsel 5.000")
            checkout.findViewById<View>(R.id.confirm).performClick()
            TrxUi.enterPin(TrxMember.PIN)
        }
        buy()
        // The first purchase must reach its detail before the balance after it is read.
        AppDriver.until(DetailTransaksiPrepaid::class.java)
        val once = TrxMember.saldo()
        buy()
        val ask = TrxUi.alert()
        assertTrue(TrxUi.texts(ask.window!!.decorView).contains("Transaksi Telkomsel 5.000 ke 081399990002 sudah dilakukan hari ini."))
        // The negative button declines; after settling, the current screen is finishing and the
        // balance equals the one after the first purchase.
        ask.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick()
        AppDriver.settle(1)
        assertTrue(AppDriver.current!!.isFinishing)
        assertEquals(once, TrxMember.saldo())
    }

    /**
     * 5,000 is below the 10,000 minimum; 3,000,000,000 is above the 32-bit Int limit of
     * 2,147,483,647. Both leave the form open and the balance unchanged.
     */
    @Test
    fun balanceTransferBelowTheMinimumIsRefused() {
        TrxMember.login()
        val before = TrxMember.saldo()
        val form = AppDriver.launch(TransferDeposit::class.java, Intent(RuntimeEnvironment.getApplication(), TransferDeposit::class.java)
            .putExtra("titlebar", "Form Transfer Deposit").putExtra("scanner_result", ""))
        form.findViewById<EditText>(R.id.phone).setText(DEWI)
        form.findViewById<EditText>(R.id.jumlah).setText("5000")
        ShadowToast.reset()
        form.findViewById<View>(R.id.transfer).performClick()
        assertEquals("Mohon maaf minimal transfer sebesar Rp10000!.", TrxUi.untilToast())
        assertTrue(AppDriver.current is TransferDeposit)
        assertEquals(before, TrxMember.saldo())
        // an amount beyond what the form can count is refused too, without closing the form
        form.findViewById<EditText>(R.id.jumlah).setText("3000000000")
        ShadowToast.reset()
        form.findViewById<View>(R.id.transfer).performClick()
        assertEquals("Jumlah transfer deposit tidak valid!", TrxUi.untilToast())
        assertTrue(AppDriver.current is TransferDeposit)
        assertEquals(before, TrxMember.saldo())
    }

    /**
     * 20,000 is below the 50,000 minimum; the toast is read right after the click, and the form
     * stays the current screen.
     */
    @Test
    fun depositBelowTheMinimumIsRefused() {
        TrxMember.login()
        val form = AppDriver.launch(TopupDeposit::class.java, Intent(RuntimeEnvironment.getApplication(), TopupDeposit::class.java)
            .putExtra("titlebar", "Form Request Deposit"))
        form.findViewById<EditText>(R.id.jumlah).setText("20000")
        AppDriver.until { SharedPreferencesUtility(it).getValueString("jumlahdeposit") == "20000" }
        ShadowToast.reset()
        TrxUi.clickRow(R.id.recyclerView, "BCA")
        assertEquals("Ketikan nominal deposit Anda, minimal deposit sebesar Rp50,000", ShadowToast.getTextOfLatestToast())
        AppDriver.settle(1)
        assertTrue(AppDriver.current is TopupDeposit)
    }

    /**
     * Phones of two more members the backend knows: SITI is a login for the low-balance test, DEWI
     * a login and the receiver of balance transfers.
     */
    companion object {
        const val SITI = "081298765432"
        const val DEWI = "085711112222"
    }
}
