package com.brinobex.ppob

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.app.LoadDataBank
import com.brinobex.ppob.app.LoadDataPrefix
import com.brinobex.ppob.ppob.CheckOutPasca
import com.brinobex.ppob.ppob.CheckOutPrepaid
import com.brinobex.ppob.ppob.CheckOutTransfer
import com.brinobex.ppob.ppob.DetailTransaksiPasca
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

/** What the transaction and history tests share: the logged-in member and the clicks a person makes. */
internal object TrxMember {
    const val PHONE = "081234567890"
    const val PASSWORD = "budi1234"
    const val PIN = "112233"

    private fun post(url: String, body: JSONObject): JSONObject {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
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
        post(signin, JSONObject().put("username", phone).put("password", password).put("action", "get_otp"))
        val answer = post(signin, JSONObject().put("username", phone).put("password", password)
            .put("action", "signin").put("kode_otp", backend.lastOtp(phone)))
        check(!answer.getBoolean("error")) { answer.toString() }
        val prefs = SharedPreferencesUtility(RuntimeEnvironment.getApplication())
        prefs.save("accesstoken", answer.getString("accessToken"))
        prefs.save("accountid", answer.getString("accountId"))
        prefs.save("user_id_y", answer.getString("accountId"))
        prefs.save("username", phone)
        prefs.save("password", password)
        refresh()
        // what the dashboard loads next: the bank list (FormTransferBank) and the operators' prefixes
        val app = RuntimeEnvironment.getApplication()
        LoadDataBank(app)
        LoadDataPrefix(app)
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
        val prefs = SharedPreferencesUtility(RuntimeEnvironment.getApplication())
        val user = post(Constants.METHOD_GET_DATA_USER, JSONObject().put("accesstoken", prefs.getValueString("accesstoken")))
        for (k in user.keys()) {
            if (k in setOf("saldo", "bonus", "poin")) prefs.save(k, user.getInt(k)) else prefs.save(k, user.getString(k))
        }
    }

    fun saldo(phone: String = PHONE): Long = AppDriver.backend.member(phone)!!.saldo
}

internal object TrxUi {
    fun views(root: View): List<View> {
        val out = ArrayList<View>()
        fun walk(v: View) {
            out.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    fun texts(root: View): String = views(root).filterIsInstance<TextView>().filter { it.isShown }.joinToString(" | ") { it.text.toString() }

    /** Steps until the list [id] of the current screen shows a row with [text], and clicks that row. */
    fun clickRow(id: Int, text: String) {
        val a = AppDriver.until { act ->
            val list = act.findViewById<RecyclerView>(id)
            list != null && (0 until list.childCount).any { texts(list.getChildAt(it)).contains(text) }
        }
        val list = a.findViewById<RecyclerView>(id)
        (0 until list.childCount).map { list.getChildAt(it) }.first { texts(it).contains(text) }.performClick()
    }

    /** The dialog (bottom sheet, alert) that the app shows last, once it shows. */
    fun dialog(): Dialog {
        AppDriver.until { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog()
    }

    /** Types the PIN into the app's PIN dialog and confirms it. */
    fun enterPin(pin: String) {
        val d = dialog() as android.app.AlertDialog
        views(d.window!!.decorView).filterIsInstance<EditText>().first().setText(pin)
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
    }

    fun untilToast(): String {
        ShadowToast.reset()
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
        val form = openPulsa()
        form.findViewById<EditText>(R.id.nomortujuan).setText(number)
        TrxUi.clickRow(R.id.listView, product)
        TrxUi.dialog().findViewById<View>(R.id.confirm).performClick()
        return AppDriver.until(CheckOutPrepaid::class.java)
    }

    @Test
    fun buyPrepaidProduct() {
        TrxMember.login()
        val before = TrxMember.saldo()
        val checkout = orderPulsa("081399990001", "Telkomsel 10.000")
        assertEquals("081399990001", TrxUi.text(checkout, R.id.nopelanggan))
        checkout.findViewById<View>(R.id.confirm).performClick()
        TrxUi.enterPin(TrxMember.PIN)
        val detail = AppDriver.until(DetailTransaksiPrepaid::class.java)
        AppDriver.until { TrxUi.text(it, R.id.status).contains("Sukses", true) }
        val ref = TrxUi.text(detail, R.id.ref_id)
        assertEquals(before - 10900 - 1500, TrxMember.saldo())
        // the form's menu "history" opens the prepaid history, which lists it
        AppDriver.launch(HistoriTransaksiPrepaid::class.java, Intent(RuntimeEnvironment.getApplication(), HistoriTransaksiPrepaid::class.java)
            .putExtra("titlebar", "History transaksi prepaid"))
        TrxUi.clickRow(R.id.recyclerView, "081399990001")
        assertEquals(ref, TrxUi.text(AppDriver.until(DetailTransaksiPrepaid::class.java), R.id.ref_id))
    }

    @Test
    fun payPostpaidBill() {
        TrxMember.login()
        val before = TrxMember.saldo()
        // the "PDAM" menu item (MyFiturAdapter, group postpaid)
        val form = AppDriver.launch(FormOrderProdukPpobPasca::class.java, Intent(RuntimeEnvironment.getApplication(), FormOrderProdukPpobPasca::class.java)
            .putExtra("titlebar", "Tagihan PDAM").putExtra("label_input", "ID Pelanggan").putExtra("hint_input", "Contoh: 0101234567")
            .putExtra("action", "pdam").putExtra("type", "Pascabayar").putExtra("brand", "PDAM").putExtra("category", "Pascabayar")
            .putExtra("kodebayar", "").putExtra("product_sku", ""))
        form.findViewById<EditText>(R.id.nomortujuan).setText("0101234567")
        TrxUi.clickRow(R.id.listView, "PDAM")
        val sheet = TrxUi.dialog()
        assertEquals("JOKO SUSILO", sheet.findViewById<TextView>(R.id.nama_pelanggan).text.toString())
        sheet.findViewById<View>(R.id.confirm).performClick()
        val checkout = AppDriver.until(CheckOutPasca::class.java)
        checkout.findViewById<View>(R.id.confirm).performClick()
        TrxUi.enterPin(TrxMember.PIN)
        val detail = AppDriver.until(DetailTransaksiPasca::class.java)
        AppDriver.until { TrxUi.text(it, R.id.status).contains("Sukses", true) }
        // bill 64.500 + admin 2.500 + service fee 1.500
        assertEquals(before - 68500, TrxMember.saldo())
        AppDriver.launch(HistoriTransaksiPasca::class.java, Intent(RuntimeEnvironment.getApplication(), HistoriTransaksiPasca::class.java)
            .putExtra("titlebar", "History transaksi pascabayar"))
        TrxUi.clickRow(R.id.recyclerView, "0101234567")
        assertEquals(TrxUi.text(detail, R.id.ref_id), TrxUi.text(AppDriver.until(DetailTransaksiPasca::class.java), R.id.ref_id))
    }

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
        val sheet = TrxUi.dialog()
        assertEquals("ANDI WIJAYA", sheet.findViewById<TextView>(R.id.account_name).text.toString())
        sheet.findViewById<View>(R.id.confirm).performClick()
        val checkout = AppDriver.until(CheckOutTransfer::class.java)
        checkout.findViewById<View>(R.id.confirm).performClick()
        TrxUi.enterPin(TrxMember.PIN)
        val detail = AppDriver.until(DetailTransaksiTransferBank::class.java)
        AppDriver.until { TrxUi.text(it, R.id.status).contains("Sukses", true) }
        // 50.000 + the bank's fee 2.500
        assertEquals(before - 52500, TrxMember.saldo())
        AppDriver.launch(HistoriTransaksiBank::class.java, Intent(RuntimeEnvironment.getApplication(), HistoriTransaksiBank::class.java)
            .putExtra("titlebar", "Riwayat Transfer Bank"))
        TrxUi.clickRow(R.id.recyclerView, "ANDI WIJAYA")
        assertEquals(TrxUi.text(detail, R.id.ref_id), TrxUi.text(AppDriver.until(DetailTransaksiTransferBank::class.java), R.id.ref_id))
    }

    @Test
    fun topUpDeposit() {
        TrxMember.login()
        val before = TrxMember.saldo()
        val form = AppDriver.launch(TopupDeposit::class.java, Intent(RuntimeEnvironment.getApplication(), TopupDeposit::class.java)
            .putExtra("titlebar", "Form Request Deposit"))
        form.findViewById<EditText>(R.id.jumlah).setText("100000")
        AppDriver.until { SharedPreferencesUtility(it).getValueString("jumlahdeposit") == "100000" }
        TrxUi.clickRow(R.id.recyclerView, "BCA")
        val checkout = AppDriver.until(CheckOutDeposit::class.java)
        checkout.findViewById<View>(R.id.confirm).performClick()
        val detail = AppDriver.until(DetailTransaksiDeposit::class.java)
        val ref = TrxUi.text(detail, R.id.ref_id)
        AppDriver.until { TrxUi.text(it, R.id.status).contains("Pending", true) }
        assertEquals(before, TrxMember.saldo())
        // the member's bank transfer arrives and the admin books it
        assertTrue(AppDriver.backend.confirmDeposit(ref))
        assertEquals(before + 100000, TrxMember.saldo())
        AppDriver.launch(HistoriDeposit::class.java, Intent(RuntimeEnvironment.getApplication(), HistoriDeposit::class.java)
            .putExtra("titlebar", "Riwayat Deposit"))
        TrxUi.clickRow(R.id.recyclerView, "Sukses")
        assertEquals(ref, TrxUi.text(AppDriver.until(DetailTransaksiDeposit::class.java), R.id.ref_id))
    }

    @Test
    fun transferBalanceToMember() {
        TrxMember.login()
        val before = TrxMember.saldo()
        val dewi = TrxMember.saldo(DEWI)
        val form = AppDriver.launch(TransferDeposit::class.java, Intent(RuntimeEnvironment.getApplication(), TransferDeposit::class.java)
            .putExtra("titlebar", "Form Transfer Deposit").putExtra("scanner_result", ""))
        form.findViewById<EditText>(R.id.phone).setText(DEWI)
        form.findViewById<EditText>(R.id.jumlah).setText("15000")
        form.findViewById<EditText>(R.id.keterangan).setText("Modal jualan")
        form.findViewById<View>(R.id.transfer).performClick()
        val sheet = TrxUi.dialog()
        assertEquals("Dewi Lestari", sheet.findViewById<TextView>(R.id.account_name).text.toString())
        sheet.findViewById<View>(R.id.confirm).performClick()
        val checkout = AppDriver.until(CheckOutTransferDeposit::class.java)
        checkout.findViewById<View>(R.id.confirm).performClick()
        val detail = AppDriver.until(DetailTransferDeposit::class.java)
        AppDriver.until { TrxUi.text(it, R.id.status).contains("Sukses", true) }
        assertEquals(before - 15000, TrxMember.saldo())
        assertEquals(dewi + 15000, TrxMember.saldo(DEWI))
        AppDriver.launch(HistoriTransferDeposit::class.java, Intent(RuntimeEnvironment.getApplication(), HistoriTransferDeposit::class.java)
            .putExtra("titlebar", "Riwayat Transfer"))
        TrxUi.clickRow(R.id.recyclerView, DEWI)
        assertEquals(TrxUi.text(detail, R.id.ref_id), TrxUi.text(AppDriver.until(DetailTransferDeposit::class.java), R.id.ref_id))
    }

    companion object {
        const val DEWI = "085711112222"
    }
}
