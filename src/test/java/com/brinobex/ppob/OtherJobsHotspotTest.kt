/*
 * Tests the hotspot voucher screens: buying a package that is paid from the member's balance,
 * logging in at the router with the voucher and logging out. Each test logs in through Misc, and
 * all but the Wi-Fi test give the phone an address in the hotspot range before opening a screen.
 * Balances and package expiry are set directly on the backend's member records under the store's
 * lock, and a test that changes shared data restores it in finally. Pages that the screens load
 * into WebViews are fetched and their script calls run by Misc.browse, because the WebView itself
 * loads nothing here.
 */
package com.brinobex.ppob

import android.content.DialogInterface
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.GridView
import androidx.appcompat.app.AlertDialog
import com.brinobex.ppob.config.Config
import com.brinobex.ppob.webviews.StatusLoginWifi
import com.brinobex.ppob.webviews.StatusLogoutWifi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.net.URLEncoder

/**
 * Hotspot vouchers: buying a package from the balance, logging the phone in at the hotspot router
 * with the voucher, logging out. The router's pages (Config.HOTSPOT_URL) and the app's server are
 * the backend stand-in; the phone is on the hotspot's Wi-Fi.
 */
@RunWith(RobolectricTestRunner::class)
class OtherJobsHotspotTest {
    /**
     * The member's phone number, which is also the username of the app login and the voucher.
     */
    private val budi = "081234567890"

    /**
     * The package grid fills asynchronously, and index taps later need its cards, so this waits up
     * to 20 s for a non-empty adapter.
     */
    private fun packages(): GridView {
        val grid = Misc.view<GridView>(R.id.listView)
        Misc.until(20, "the packages") { (grid.adapter?.count ?: 0) > 0 }
        return grid
    }

    /** Taps the package at [index] of the grid, as a person taps its card. */
    private fun tapPackage(grid: GridView, index: Int) {
        // The card comes fresh from the adapter, so the click reaches whatever listener getView
        // set on it; step then runs what the click posted.
        grid.adapter.getView(index, null, grid).performClick()
        Misc.step()
    }

    private fun activate(phone: String, minutes: Long) {
        val store = AppDriver.backend.store
        // Expiry counts from the store's clock: 60 minutes gives now() + 3,600,000 ms, and -1 puts
        // it one minute in the past. The lock is taken because the backend reads the store on its
        // own threads.
        synchronized(store) { store.memberByUsername(phone)!!.hotspot_until = store.now() + minutes * 60_000L }
    }

    @Test
    fun hotspotPackageIsBoughtFromTheBalance() {
        // m keeps the login whose username and password become the voucher.
        val m = Misc.login(budi)
        // Without this address the screen asks the member to join the Wi-Fi instead of selling.
        Misc.joinHotspotWifi()
        val before = AppDriver.backend.member(budi)!!.saldo
        Misc.launch(HotspotActivity::class.java)
        val grid = packages()
        // Exactly three packages are served.
        assertEquals(3, grid.adapter.count)

        tapPackage(grid, 1) // Hotspot 1 Hari, Rp5.000
        // The order dialog that the tap opened; its texts are checked before it is confirmed.
        val order = ShadowDialog.getLatestDialog()
        assertTrue(Misc.dialogTexts().toString(), Misc.dialogTexts().contains("Internet 24 jam"))
        order.findViewById<View>(R.id.btnOK).performClick()
        // The same dialog slot shows the result, so this waits for its success text.
        Misc.until(20, "the purchase") { Misc.dialogTexts().contains("Pembelian Berhasil") }
        assertTrue(Misc.dialogTexts().toString(), Misc.dialogTexts().any { it.contains("Hotspot 1 Hari aktif sampai") })

        val after = AppDriver.backend.member(budi)!!
        // Exactly the 5000 price is taken from the balance.
        assertEquals(before - 5000, after.saldo)
        // hotspot_until is written by the backend, yet compared with the device clock here.
        assertTrue(after.hotspot_until > System.currentTimeMillis())
        // the app's own login becomes the voucher
        val prefs = SharedPreferencesUtility(Misc.app)
        // The voucher credentials are stored under these keys.
        assertEquals(m.username, prefs.getValueString("v_username"))
        assertEquals(m.password, prefs.getValueString("v_password"))
    }

    @Test
    fun hotspotPurchaseIsRefusedWhenTheBalanceIsShort() {
        // A second member, so the shared member's balance never changes in this test.
        Misc.login("085711112222")
        Misc.joinHotspotWifi()
        val store = AppDriver.backend.store
        val m = AppDriver.backend.member("085711112222")!!
        // Reads the seeded balance and sets 3000 in one locked step; finally puts the old value
        // back for later tests.
        val saldo = synchronized(store) { m.saldo.also { m.saldo = 3000 } }
        try {
            // the phone still shows the balance of its last refresh (75.000); the server knows better
            Misc.launch(HotspotActivity::class.java)
            // The 25,000 price exceeds the 3000 the server holds.
            tapPackage(packages(), 2) // Hotspot 7 Hari, Rp25.000
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnOK).performClick()
            Misc.untilToast("Saldo Anda tidak mencukupi")
            // A refused purchase leaves the balance at 3000.
            assertEquals(3000, AppDriver.backend.member("085711112222")!!.saldo)
        } finally {
            synchronized(store) { m.saldo = saldo }
        }
    }

    @Test
    fun hotspotPackagesNeedTheHotspotWifi() {
        Misc.login(budi)
        val before = AppDriver.backend.member(budi)!!.saldo
        // not on the hotspot's network: the screen asks to join it instead of selling
        Misc.launch(HotspotActivity::class.java)
        // Any card will do; the first one opens the Wi-Fi warning.
        tapPackage(packages(), 0)
        val warning = ShadowDialog.getLatestDialog()
        assertTrue(warning.isShowing)
        // The close button opens the Wi-Fi settings; that intent names no component, so Misc.step
        // keeps it in Misc.outside rather than starting it.
        warning.findViewById<View>(R.id.bt_close_2).performClick()
        Misc.step()
        assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, Misc.outside.last().action)
        // Nothing was sold.
        assertEquals(before, AppDriver.backend.member(budi)!!.saldo)
    }

    @Test
    fun hotspotLoginWithTheVoucherConnectsThePhone() {
        val m = Misc.login(budi)
        Misc.joinHotspotWifi()
        // An hour of active package, so the login can only fail on the router side.
        activate(budi, 60)
        // the router has no session of this phone yet
        Misc.fetch(Config.HOTSPOT_URL + "logout?user=" + m.username + "&password=" + URLEncoder.encode(m.password, "UTF-8"))
        val hotspot = Misc.launch(HotspotActivity::class.java)
        // browse runs the status page's script calls, and the login button's visibility is
        // asserted right after them.
        Misc.browse(hotspot.findViewById(R.id.webViewStatusHotspot))
        assertEquals(View.VISIBLE, hotspot.findViewById<View>(R.id.loginhotspot).visibility)

        hotspot.findViewById<View>(R.id.loginhotspot).performClick()
        val login = Misc.until(LoginHotspotActivity::class.java)
        // The voucher is the app login of the member, so these must be that member's seeded
        // credentials.
        login.findViewById<EditText>(R.id.username).setText("081234567890")
        login.findViewById<EditText>(R.id.password).setText("budi1234")
        login.findViewById<View>(R.id.buttonMasukHotspot).performClick()
        // The success toast is read once the status screen is current.
        val status = Misc.until(StatusLoginWifi::class.java)
        assertTrue(Misc.toast(), Misc.toast()!!.contains("Login hotspot berhasil"))

        // the router's login page, then back on the hotspot screen, which shows the login as active
        val page = Misc.browse(status.findViewById(R.id.webView))
        // startsWith, because more query parameters follow the user.
        assertTrue(page.url, page.url.startsWith(Config.HOTSPOT_URL + "login?user=081234567890"))
        assertTrue(page.text(), page.text().contains("Anda sudah terhubung"))
        // The status screen leads back to the hotspot screen on its own, and until waits for that.
        val back = Misc.until(HotspotActivity::class.java)
        // The screen is reopened with the hotspot extra set to true.
        assertTrue(back.intent.getBooleanExtra("hotspot", false))
        val statusPage = Misc.browse(back.findViewById(R.id.webViewStatusHotspot))
        assertTrue(statusPage.text(), statusPage.text().contains("login aktif"))
        // With a session active the login button is hidden.
        assertEquals(View.GONE, back.findViewById<View>(R.id.loginhotspot).visibility)
    }

    @Test
    fun hotspotLoginIsRefusedForAWrongVoucherOrAnExpiredPackage() {
        Misc.login(budi)
        Misc.joinHotspotWifi()
        // The package is active, so the first refusal can only be the wrong password.
        activate(budi, 60)
        Misc.launch(LoginHotspotActivity::class.java)
        Misc.view<EditText>(R.id.username).setText("081234567890")
        Misc.view<EditText>(R.id.password).setText("salah")
        Misc.view<View>(R.id.buttonMasukHotspot).performClick()
        Misc.untilToast("Password voucher salah.")
        assertTrue(Misc.current is LoginHotspotActivity)

        // Expires the package a minute ago, so with the right password the refusal must now come
        // from the package.
        activate(budi, -1)
        Misc.view<EditText>(R.id.password).setText("budi1234")
        Misc.view<View>(R.id.buttonMasukHotspot).performClick()
        Misc.untilToast("Paket hotspot Anda tidak aktif")
        // Stepping half a second shows that the screen does not move on after the refusal.
        Misc.settle(500)
        assertTrue(Misc.current is LoginHotspotActivity)
    }

    @Test
    fun hotspotLogoutEndsTheRouterSession() {
        val m = Misc.login(budi)
        Misc.joinHotspotWifi()
        activate(budi, 60)
        val prefs = SharedPreferencesUtility(Misc.app)
        // Seeds the voucher as a purchase would save it.
        prefs.save("v_username", m.username)
        prefs.save("v_password", m.password)
        // the phone logged in at the router earlier
        Misc.fetch(Config.HOTSPOT_URL + "login?user=" + m.username + "&password=" + URLEncoder.encode(m.password, "UTF-8"))

        val hotspot = Misc.launch(HotspotActivity::class.java)
        val status = Misc.browse(hotspot.findViewById<WebView>(R.id.webViewStatusHotspot))
        assertEquals(View.GONE, hotspot.findViewById<View>(R.id.loginhotspot).visibility)
        // Runs the onclick calls of the page's Logout link, which end in the confirmation dialog.
        status.click("Logout")
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming starts the logout status screen, whose page is fetched next.
        val logout = Misc.until(StatusLogoutWifi::class.java)
        val page = Misc.browse(logout.findViewById(R.id.webView))
        assertTrue(page.text(), page.text().contains("Anda sudah logout"))

        val back = Misc.until(HotspotActivity::class.java)
        val after = Misc.browse(back.findViewById(R.id.webViewStatusHotspot))
        // Back on the hotspot screen the status page no longer lists a session, and the login
        // button shows again.
        assertTrue(after.text(), after.text().contains("belum login"))
        assertEquals(View.VISIBLE, back.findViewById<View>(R.id.loginhotspot).visibility)
    }
}
