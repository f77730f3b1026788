/*
 * Drives the member's list screens under Robolectric against the in-process backend. Each test
 * logs in through TrxMember and sometimes first posts a purchase straight to the backend over
 * HTTP. It then opens a screen with an Intent carrying its title and waits for recycler rows with
 * the expected text. Finally it checks the rows, the empty box or a returned result. Search tests
 * open the toolbar search and submit a text through the keyboard's search action. When a child
 * screen is started for a result, its result code and Intent are read from its shadow and handed
 * back to the parent with receiveResult.
 */
package com.brinobex.ppob

import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.brinobex.ppob.ppob.FormOrderProdukPpobPrepaid
import com.brinobex.ppob.ppob.HistoriBonusLevelTrx
import com.brinobex.ppob.ppob.HistoriMutasiSaldo
import com.brinobex.ppob.ppob.HistoriTransaksiBelanja
import com.brinobex.ppob.ppob.ListDataDownline
import com.brinobex.ppob.ppob.ListDataFavorite
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

/**
 * The member's lists: the balance statement, the bonus per level, the downlines, the favourite
 * numbers and the shop orders, as the app shows them from the backend stand-in. (The histories of
 * the payments are opened at the end of each payment's test in TransactionJobsTest.)
 */
@RunWith(RobolectricTestRunner::class)
class HistoryJobsTest {

    /**
     * Starts [cls] through AppDriver.launch with an Intent carrying only the "titlebar" extra; the
     * tests use what it returns as the open Activity.
     */
    private fun open(cls: Class<out android.app.Activity>, title: String) =
        AppDriver.launch(cls, Intent(RuntimeEnvironment.getApplication(), cls).putExtra("titlebar", title))

    /** A purchase Budi made on another phone: straight to the stand-in, as the app's checkout sends it. */
    private fun boughtElsewhere(sku: String, number: String): String {
        // The access token is read from the app's own preferences, so the purchase is booked for
        // whichever member the test logged in first.
        val prefs = SharedPreferencesUtility(RuntimeEnvironment.getApplication())
        // The endpoint path is appended directly, so backend.url must already end with a slash.
        val c = URL(AppDriver.backend.url + "api/v3/ppob/proses_trx_prepaid_v2").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        // use closes the output stream once the JSON body is written, so the body is complete
        // before the response is read.
        c.outputStream.use {
            it.write(JSONObject().put("accesstoken", prefs.getValueString("accesstoken")).put("kodeproduk", sku)
                .put("nomortujuan", number).toString().toByteArray())
        }
        // Reading inputStream sends the request and waits for the reply; a status of 400 or above
        // makes it throw, which fails the test here.
        val answer = JSONObject(c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) })
        // The reference sits at response[0].data.ref_id; the tests then look for this value among
        // the history rows.
        return answer.getJSONArray("response").getJSONObject(0).getJSONObject("data").getString("ref_id")
    }

    @Test
    fun balanceStatementShowsEachMovement() {
        TrxMember.login()
        // The purchase is posted before the screen opens, so the screen's first load already
        // includes it.
        val ref = boughtElsewhere("ISAT10", "085600001111")
        // The balance after the purchase; the row's "Akhir:" text must show exactly this value as
        // TrxMember.saldo() formats it.
        val after = TrxMember.saldo()
        // the main screen's history sheet, "Riwayat Aktivitas Saldo"
        val screen = open(HistoriMutasiSaldo::class.java, "Riwayat Aktivitas Saldo")
        // untilRow waits for a row containing the reference; texts turns that row into one String,
        // which also serves as the assertion message.
        val row = TrxUi.texts(TrxUi.untilRow(R.id.recyclerView, ref))
        assertTrue(row, row.contains("Debit"))
        assertTrue(row, row.contains("Akhir: $after"))
        TrxUi.leave(screen)
    }

    /** Opens the screen's search from its toolbar and searches for [text]. */
    private fun search(screen: android.app.Activity, text: String) {
        // Clicking the toolbar item must open the MaterialSearchView; the next lines check that it
        // is open.
        screen.findViewById<View>(R.id.action_search).performClick()
        val searchView = screen.findViewById<com.miguelcatalan.materialsearchview.MaterialSearchView>(R.id.search_view)
        assertTrue(searchView.isSearchOpen)
        // The !! fails the test if no text field is found inside the search view.
        val field = Member.findEditText(searchView)!!
        field.setText(text)
        // The search is sent with the keyboard's search action, not just by setting the text.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    @Test
    fun balanceStatementSearchNarrowsToTheNumbersMovement() {
        TrxMember.login()
        // Two purchases for different numbers, so the search can be seen keeping one and dropping
        // the other.
        val first = boughtElsewhere("ISAT10", "085600002222")
        val second = boughtElsewhere("ISAT10", "085600003333")
        val screen = open(HistoriMutasiSaldo::class.java, "Riwayat Aktivitas Saldo")
        // Waits until the later reference is listed before searching.
        TrxUi.untilRow(R.id.recyclerView, second)
        AppDriver.settle(1)
        search(screen, "085600002222")
        // Passes only when the first reference is listed and the second is not, i.e. the list is
        // filtered by destination number.
        AppDriver.until { TrxUi.texts(it.findViewById(R.id.recyclerView)).let { rows -> rows.contains(first) && !rows.contains(second) } }
        // A number with no movements must leave the list empty and show the box_empty view.
        search(screen, "089900000000")
        AppDriver.until { it.findViewById<View>(R.id.box_empty).isShown }
        TrxUi.leave(screen)
    }

    @Test
    fun bonusPerLevelShowsTheDownlinesTransactions() {
        // Siti, Budi's direct downline, bought XL 10.000 today; Budi's share is Rp100
        TrxMember.login()
        val screen = open(HistoriBonusLevelTrx::class.java, "Riwayat Bonus Transaksi")
        // Waits for the downline's product row, then reads the list again from AppDriver.current,
        // the screen now in front.
        AppDriver.until { TrxUi.texts(it.findViewById(R.id.recyclerView)).contains("XL 10.000") }
        val rows = TrxUi.texts(AppDriver.current!!.findViewById(R.id.recyclerView))
        // The bonus share of 100 must appear somewhere in the rows' text.
        assertTrue(rows, rows.contains("100"))
        // a number none of them bought for leaves the list empty
        AppDriver.settle(1)
        search(screen, "089900000000")
        AppDriver.until { it.findViewById<View>(R.id.box_empty).isShown }
        TrxUi.leave(screen)
    }

    @Test
    fun downlineListShowsTheMembersBelow() {
        TrxMember.login()
        // Expected values come straight from the backend store: every member whose upline is that
        // id.
        val downlines = AppDriver.backend.store.members.filter { it.upline == "NSA1001" }
        open(ListDataDownline::class.java, "Data Downline")
        TrxUi.untilRow(R.id.recyclerView, "Siti Aminah")
        // Waits until the header's total equals the count of those members; the value returned is
        // used as the list screen.
        val list = AppDriver.until { it is ListDataDownline && TrxUi.text(it, R.id.total_users) == downlines.size.toString() }
        // The total deposit is compared with the plain toString of the downlines' summed saldo, so
        // the screen must show it unformatted.
        assertEquals(downlines.sumOf { it.saldo }.toString(), TrxUi.text(list, R.id.total_deposit))
        // The logged-in member must not appear among their own downlines.
        assertFalse(TrxUi.texts(list.findViewById(R.id.recyclerView)).contains("Budi Santoso"))
    }

    /** The "Pulsa" menu item's order form, with its products loaded. */
    private fun pulsaForm(): FormOrderProdukPpobPrepaid {
        val app = RuntimeEnvironment.getApplication()
        // Built by hand with the extras the form reads; empty brand and product_sku strings are
        // passed as they are.
        val form = AppDriver.launch(FormOrderProdukPpobPrepaid::class.java, Intent(app, FormOrderProdukPpobPrepaid::class.java)
            .putExtra("titlebar", "Isi Pulsa").putExtra("label_input", "Nomor Handphone")
            .putExtra("hint_input", "Contoh: 081234567890").putExtra("action", "pulsa")
            .putExtra("type", "Umum").putExtra("brand", "").putExtra("category", "Pulsa").putExtra("product_sku", ""))
        // Returns only after the product list has loaded, so callers can use the form straight
        // away.
        AppDriver.until { TrxUi.texts(it.findViewById(R.id.listView)).contains("Telkomsel 5.000") }
        return form as FormOrderProdukPpobPrepaid
    }

    @Test
    fun scannedCodeFillsTheNumberAndIsKeptInTheScanList() {
        TrxMember.login()
        // CAMERA is granted first so the scanner button is not held up by a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA)
        val form = pulsaForm()
        form.findViewById<View>(R.id.scanner).performClick()
        // The startActivityForResult Intent recorded by the shadow; it is needed later to hand the
        // scan result back to the form.
        val started = shadowOf(form).peekNextStartedActivityForResult()
        val scan = AppDriver.until(ScanActivity::class.java)
        // the camera reads a code (the scanner view's own result callback)
        val view = ScanActivity::class.java.getDeclaredField("scannerView").apply { isAccessible = true }.get(scan)!!
        val handler = view.javaClass.getDeclaredField("mResultHandler").apply { isAccessible = true }.get(view)
            as me.dm7.barcodescanner.zxing.ZXingScannerView.ResultHandler
        // A QR result whose text is the phone number; no raw bytes and no result points are given.
        handler.handleResult(com.google.zxing.Result("081399990007", null, null, com.google.zxing.BarcodeFormat.QR_CODE))
        // The scan screen must finish by itself once it has a result.
        assertTrue(scan.isFinishing)
        // Delivers the scan screen's result code and Intent to the form, as on returning from it.
        shadowOf(form).receiveResult(started.intent, shadowOf(scan).resultCode, shadowOf(scan).resultIntent)
        assertEquals("081399990007", form.findViewById<EditText>(R.id.nomortujuan).text.toString())
        // The scan is also appended to the "result_list" array in AppPreference; last() keeps the
        // check valid even when earlier scans are stored.
        assertEquals("081399990007", com.brinobex.ppob.data.preference.AppPreference.getInstance(scan)!!.getStringArray("result_list").last())
    }

    @Test
    fun favouriteNumberIsSavedAndPickedAgain() {
        TrxMember.login()
        val form = pulsaForm()
        val number = form.findViewById<EditText>(R.id.nomortujuan)
        number.setText("081399990005")
        // The favourite flow: save_favorite, then a label in keterangan, then save.
        form.findViewById<View>(R.id.save_favorite).performClick()
        form.findViewById<EditText>(R.id.keterangan).setText("Adik")
        // Clears earlier toasts so untilToast waits for the one this save shows.
        ShadowToast.reset()
        form.findViewById<View>(R.id.save).performClick()
        assertEquals("Nomor 081399990005 berhasil disimpan ke favorite.", TrxUi.untilToast())

        // later: the number field is empty, the member picks the number from the favourites
        number.setText("")
        // The favourite list is started for a result, like the scanner above.
        form.findViewById<View>(R.id.favorite).performClick()
        val started = shadowOf(form).peekNextStartedActivityForResult()
        val list = AppDriver.until(ListDataFavorite::class.java)
        AppDriver.until { TrxUi.texts(list.findViewById(R.id.recyclerView)).contains("Adik") }
        // Tapping the number's row picks it, and the list screen must then finish with it as its
        // result.
        TrxUi.clickRow(R.id.recyclerView, "081399990005")
        assertTrue(list.isFinishing)
        shadowOf(form).receiveResult(started.intent, shadowOf(list).resultCode, shadowOf(list).resultIntent)
        assertEquals("081399990005", number.text.toString())
    }

    @Test
    fun shopOrdersListOnlyTheMembersOwn() {
        TrxMember.login()
        open(HistoriTransaksiBelanja::class.java, "Riwayat Belanja")
        TrxUi.untilRow(R.id.recyclerView, "Beras Premium 5 kg")
        val rows = TrxUi.texts(AppDriver.current!!.findViewById(R.id.recyclerView))
        assertTrue(rows, rows.contains("Beras Premium 5 kg"))
        // An amount from an order that is not this member's must not be listed.
        assertFalse(rows, rows.contains("75.000"))
        val list = AppDriver.current!!.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView)
        // Clicks the first "Lihat Detail" text found among the list's views.
        TrxUi.views(list).filterIsInstance<TextView>().first { it.text.toString() == "Lihat Detail" }.performClick()
        val detail = AppDriver.until(DetailHistoriActivity::class.java)
        // The detail screen receives the order's reference in the "ref_id" extra.
        assertEquals("BLJ0501", detail.intent.getStringExtra("ref_id"))
    }
}
