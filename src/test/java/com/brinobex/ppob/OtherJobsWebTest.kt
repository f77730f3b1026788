/*
 * Opens each in-app web page from the screen a member would use, loads it with Misc.browse, and
 * checks the URL and the page text. Two tests turn on Robolectric's activity checking, so that
 * starting an intent nothing on the device handles fails; with that set, the link is expected to
 * open in an in-app WebView screen. Page URLs are expected to carry the access token stored in
 * SharedPreferencesUtility at login. The Omni test reads the page's JavaScript call to learn which
 * bill code and brand the payment form must receive.
 */
package com.brinobex.ppob

import android.content.Intent
import android.view.View
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.ppob.DetailTransaksiProdukLain
import com.brinobex.ppob.ppob.FormOrderProdukPpobPasca
import com.brinobex.ppob.webviews.ChatTelegram
import com.brinobex.ppob.webviews.KodeBayarOmni
import com.brinobex.ppob.webviews.LandingPageInbox
import com.brinobex.ppob.webviews.LandingPageNews
import com.brinobex.ppob.webviews.WebviewFix
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The pages the app shows in its own WebViews: a menu link on a phone without a browser, the
 * privacy page, an inbox message, the complaint chat and the Omni payment-code page that hands a
 * bill to the payment form. The pages come from the backend stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class OtherJobsWebTest {
    private val budi = "081234567890"

    /**
     * Launches the full menu and waits until its adapter has rows, so callers can tap a feature at
     * once.
     */
    private fun menu(): RecyclerView {
        Misc.launch(SemuaFiturActivity::class.java)
        val rv = Misc.view<RecyclerView>(R.id.recycler_view_semua_fitur)
        Misc.until(20, "the menu") { (rv.adapter?.itemCount ?: 0) > 0 }
        return rv
    }

    @Test
    fun menuLinkOpensInTheAppWhenThePhoneHasNoBrowser() {
        Misc.login(budi)
        shadowOf(Misc.app).checkActivities(true) // no app on this phone opens web links
        Misc.tapRow(menu(), "Info Agen")
        val web = Misc.until(WebviewFix::class.java)
        // The link is the backend base URL plus the "info/agen" path, passed to WebviewFix as
        // link_url.
        assertEquals(AppDriver.backend.url + "info/agen", web.intent.getStringExtra("link_url"))
        val page = Misc.browse(web.findViewById(R.id.webview))
        assertTrue(page.text(), page.text().contains("Daftarkan toko Anda sebagai agen"))
        // The progress bar is hidden once the page has finished loading.
        assertEquals(View.GONE, web.findViewById<View>(R.id.progressBar).visibility)
    }

    @Test
    fun privacyPageOpensForTheLoggedInMember() {
        Misc.login(budi)
        // MainActivity's account tab opens it so
        Misc.launch(MyAccountActivity::class.java, Intent(Misc.app, MyAccountActivity::class.java).putExtra("titlebar", "My Account"))
        Misc.view<View>(R.id.privacy).performClick()
        val news = Misc.until(LandingPageNews::class.java)
        assertEquals("Privacy & Policy", news.supportActionBar?.title)
        val page = Misc.browse(news.findViewById(R.id.webview))
        // The page is addressed by id=1 and ends with the member's access token, so it is
        // requested for the logged-in session.
        assertTrue(page.url, page.url.startsWith(Constants.LINK_WEBVIEW_PAGES + "?id=1&accesstoken="))
        assertTrue(page.text(), page.text().contains("Kebijakan Privasi"))
    }

    @Test
    fun inboxMessageOpensInTheAppWhenThePhoneHasNoBrowser() {
        Misc.login(budi)
        shadowOf(Misc.app).checkActivities(true)
        Misc.launch(MainInbox::class.java)
        val rv = Misc.view<RecyclerView>(R.id.recyclerView)
        Misc.until(20, "the inbox") { (rv.adapter?.itemCount ?: 0) > 0 }
        // a message already read (opening it marks it read)
        Misc.rows(rv).first { r -> Misc.textsOf(r).contains("Promo pulsa") }.findViewById<View>(R.id.lyt_parent).performClick()
        val inbox = Misc.until(LandingPageInbox::class.java)
        assertEquals("Promo pulsa", inbox.findViewById<android.widget.TextView>(R.id.txt).text.toString())
        val page = Misc.browse(inbox.findViewById(R.id.webview))
        // The same token read back from preferences must end the inbox URL for message id 2.
        assertTrue(page.url, page.url.endsWith("pages/inbox?id=2&accesstoken=" + SharedPreferencesUtility(Misc.app).getValueString("accesstoken")))
        assertTrue(page.text(), page.text().contains("Cashback 5% untuk pulsa Telkomsel 10rb."))
    }

    @Test
    fun complaintChatOpensForAPendingTransaction() {
        Misc.login(budi)
        Misc.launch(DetailTransaksiProdukLain::class.java, Misc.detailOf(DetailTransaksiProdukLain::class.java, "TRX0001"))
        // the complaint link is built from the loaded transaction (its CS contact among it)
        val tele = DetailTransaksiProdukLain::class.java.getDeclaredField("tele").apply { isAccessible = true }
        Misc.until(20, "the transaction") { tele.get(Misc.current) != null }
        Misc.view<View>(R.id.komplen).performClick()
        val chat = Misc.until(ChatTelegram::class.java)
        assertEquals("KOMPLEN", chat.supportActionBar?.title)
        val link = chat.intent.getStringExtra("link_chat")!!
        // The chat link names the transaction's CS contact in p and carries a message parameter
        // that includes the destination number.
        assertTrue(link, link.startsWith(AppDriver.backend.url + "chat/#/im?p=cs_nusantara&pesan=") && link.contains("ke 081311112222"))
        val page = Misc.browse(chat.findViewById(R.id.webview))
        assertTrue(page.text(), page.text().contains("Customer service cs_nusantara siap membantu."))
    }

    @Test
    fun omniPaymentCodeGoesToTheBillPaymentForm() {
        Misc.login(budi)
        Misc.tapRow(menu(), "Kode Bayar")
        val omni = Misc.until(KodeBayarOmni::class.java)
        val page = Misc.browse(omni.findViewById<WebView>(R.id.webview))
        assertTrue(page.text(), page.text().contains("JOKO SUSILO"))
        // the page's first unpaid bill: AndroidFunction.bayarSekarang('<code>','<brand>')
        val call = Regex("bayarSekarang\\('([^']*)','([^']*)'\\)").find(page.html)!!
        page.click("Bayar")
        val form = Misc.until(FormOrderProdukPpobPasca::class.java)
        // Tapping Bayar must pass the same two arguments to the postpaid form as kodebayar and
        // brand.
        assertEquals(call.groupValues[1], form.intent.getStringExtra("kodebayar"))
        assertEquals(call.groupValues[2], form.intent.getStringExtra("brand"))
        assertEquals("Form Bayar Tagihan", form.intent.getStringExtra("titlebar"))
        // The form also displays the received payment code.
        assertTrue(Misc.texts().toString(), Misc.shows(call.groupValues[1]))
    }
}
