/*
 * Tests how the Firebase messaging service handles pushes, and the timed popups of the dashboard.
 * push() builds a RemoteMessage from data pairs, hands it to a newly set-up service and steps the
 * looper, so that notifications and the broadcast to open screens are handled before the checks. A
 * notification's target is read from the intent saved in its PendingIntent's shadow, without
 * sending it. Alarms are read from the AlarmManager shadow and fired by starting their service by
 * hand with the saved intent. A test that edits the backend's remote config restores a copy in
 * finally.
 */
package com.brinobex.ppob

import android.app.AlarmManager
import android.app.Instrumentation
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.brinobex.ppob.notifikasi.MyFirebaseMessagingService
import com.brinobex.ppob.ppob.DetailTransaksiPrepaid
import com.brinobex.ppob.ppob.DetailTransaksiProdukLain
import com.brinobex.ppob.ppob.DetailTransaksiTransferBank
import com.brinobex.ppob.ppob.HistoriTransaksiPrepaid
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Push messages (MyFirebaseMessagingService.onMessageReceived with a message as the server sends
 * it): the notification and where it leads, and the broadcast that the open screens listen to.
 * Also the welcome banner that the dashboard shows after refreshing the member's data, and the
 * news popup that the fetched Remote Config schedules.
 */
@RunWith(RobolectricTestRunner::class)
class OtherJobsPushTest {
    private val budi = "081234567890"

    /**
     * Each call sets up a new service, so nothing carries over between pushes; the data pairs are
     * the whole message.
     */
    private fun push(vararg data: Pair<String, String>) {
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        val b = RemoteMessage.Builder("1234567890@fcm.googleapis.com")
        data.forEach { (k, v) -> b.addData(k, v) }
        service.onMessageReceived(b.build())
        Misc.step()
    }

    private fun lastNotification(): Notification {
        val nm = Misc.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // last() throws when nothing was posted, so a push must come first.
        return shadowOf(nm).allNotifications.last()
    }

    /**
     * The intent the PendingIntent was made with, read without sending it.
     */
    private fun opens(n: Notification): Intent = shadowOf(n.contentIntent).savedIntent

    @Test
    fun bonusPushShowsOnTheHotspotScreenAndItsNotificationOpensIt() {
        Misc.login(budi)
        Misc.joinHotspotWifi()
        Misc.launch(HotspotActivity::class.java)
        // The hotspot screen is open and registered for the broadcast when the push arrives.
        push("type" to "dapatbonus", "title" to "Bonus Masuk", "message" to "Selamat, Anda dapat bonus Rp5.000")
        // the open hotspot screen shows the bonus at once
        Misc.until(10, "the bonus dialog") { Misc.dialogTexts().contains("Selamat, Anda dapat bonus Rp5.000") }

        val n = lastNotification()
        assertEquals("Bonus Masuk", n.extras.getString(Notification.EXTRA_TITLE))
        // Bonus pushes have a channel of their own.
        assertEquals("channel_androidnotif_bonus", n.channelId)
        val target = opens(n)
        assertEquals(HotspotActivity::class.java.name, target.component!!.className)
        // The action extra tells the hotspot screen to show the bonus.
        assertEquals("notif_bonus", target.getStringExtra("action"))

        // tapping the notification opens the hotspot screen with the bonus
        Misc.launch(HotspotActivity::class.java, target)
        // Checked at once after the launch, without waiting.
        assertTrue(Misc.dialogTexts().toString(), Misc.dialogTexts().contains("Selamat, Anda dapat bonus Rp5.000"))
    }

    @Test
    fun transactionPushTellsTheOpenDetailAndLeadsToItsHistory() {
        Misc.login(budi)
        Misc.launch(DetailTransaksiPrepaid::class.java, Misc.detailOf(DetailTransaksiPrepaid::class.java, "TRX0001"))
        // Settling first keeps a dialog that the screen shows when it opens from being taken for
        // the push's dialog.
        Misc.settle(1500)
        assertFalse(Misc.anyDialogShows("Transaksi Sukses", "Lihat Struk"))
        push("type" to "prepaid", "title" to "Transaksi Sukses", "message" to "Telkomsel 10.000 ke 081311112222 Sukses")
        // the open detail of the transaction hears of it and says it succeeded
        Misc.until(10, "the success dialog") { Misc.anyDialogShows("Transaksi Sukses", "Lihat Struk") }

        val n = lastNotification()
        assertEquals("Transaksi Sukses", n.extras.getString(Notification.EXTRA_TITLE))
        val target = opens(n)
        assertEquals(HistoriTransaksiPrepaid::class.java.name, target.component!!.className)
        // The click and titlebar extras are what the history screen receives from the
        // notification.
        assertEquals("from_notif", target.getStringExtra("click"))
        assertEquals("History transaksi prepaid", target.getStringExtra("titlebar"))
        Misc.launch(HistoriTransaksiPrepaid::class.java, target)
        // The title shows once the history screen has loaded.
        Misc.until(20, "the history") { Misc.shows("History transaksi prepaid") }
    }

    /** How many receivers of [cls] listen to the push broadcast. */
    private fun listening(cls: Class<*>) = shadowOf(Misc.app).registeredReceivers.count {
        // Counts only receivers on the screens' broadcast action whose class is nested in cls
        // (named cls$...), so receivers of other screens are not counted.
        it.intentFilter.hasAction("com.bantenmedia.amanah.DISPLAY_MESSAGE") && it.broadcastReceiver.javaClass.name.startsWith(cls.name + "$")
    }

    @Test
    fun closedScreensStopListeningToPushes() {
        Misc.login(budi)
        Misc.joinHotspotWifi()
        // Built directly rather than through Misc.launch, so the test drives each lifecycle step
        // itself.
        val hotspot = Robolectric.buildActivity(HotspotActivity::class.java).setup()
        // A pause and a resume must leave exactly one receiver, not one per resume.
        hotspot.pause().resume()
        assertEquals(1, listening(HotspotActivity::class.java))
        // After destroy no receiver of the screen may remain.
        hotspot.pause().stop().destroy()
        assertEquals(0, listening(HotspotActivity::class.java))
        for (cls in listOf(DetailTransaksiPrepaid::class.java, DetailTransaksiTransferBank::class.java,
                DetailTransaksiProdukLain::class.java, DetailTransferDeposit::class.java)) {
            val intent = Misc.detailOf(cls, "TRX0001")
            // The transfer screens read these extras, so every class is given them and can be set
            // up from the same intent.
            for (name in listOf("account_number", "account_name", "namabank", "bank_code", "recipient_name", "timestamp", "amounts")) intent.putExtra(name, "-")
            Robolectric.buildActivity(cls, intent).setup().pause().stop().destroy()
            // The class name is the failure message, to tell which screen kept its receiver.
            assertEquals(cls.name, 0, listening(cls))
        }
    }

    @Test
    fun transactionPushOnTheDashboardReloadsTheBalance() {
        val m = Misc.login(budi)
        val main = Misc.launch(MainActivity::class.java)
        fun saldo() = main.findViewById<TextView>(R.id.saldoutama).text.toString()
        // The tap on buka_tutup comes before the wait, which then expects the balance text to show
        // the member's saldo, formatted.
        main.findViewById<View>(R.id.buka_tutup).performClick()
        Misc.until(20, "the balance") { saldo() == Member.rupiah(m.saldo) }
        // the balance changes on the server (the admin books a top-up), then its push arrives
        synchronized(AppDriver.backend.store) { m.saldo += 5000 }
        push("type" to "topup_deposit", "title" to "Deposit Masuk", "message" to "Deposit Rp5.000 berhasil")
        // Nothing but the push can refresh the balance here.
        Misc.until(20, "the new balance") { saldo() == Member.rupiah(m.saldo) }
    }

    @Test
    fun newsPopupShowsTheServedNewsAndOpensItsPage() {
        // The remote config served by the backend, edited in place.
        val served = AppDriver.backend.store.data.getAsJsonObject("remote_config")
        // A deep copy, so the edits below do not reach the saved value.
        val seed = served.deepCopy()
        // Locked, since the backend's handlers may read the config on other threads.
        synchronized(AppDriver.backend.store) {
            served.addProperty("status_news", "yes")
            // The minutes are served as a string; the alarm carries the 5 as EXTRA_MINUTES.
            served.addProperty("minutes_schedule_news_popup", "5")
            served.addProperty("title_news", "Info Tarif Baru")
            served.addProperty("short_desc_news", "Tarif transfer bank turun mulai besok.")
            served.addProperty("redirect_link_news", AppDriver.backend.url + "info/tarif-baru")
        }
        try {
            Misc.login(budi)
            Misc.launch(MainActivity::class.java)
            // the fetched config schedules the news alarm in its 5 minutes; the alarm goes off
            val alarms = shadowOf(Misc.app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
            // Unwraps each alarm's intent and keeps the one for MyIntentService with 5 minutes;
            // null until it is scheduled.
            fun news() = alarms.scheduledAlarms.map { shadowOf(it.operation).savedIntent }
                .firstOrNull { it.component!!.className == MyIntentService::class.java.name && it.getIntExtra("EXTRA_MINUTES", 0) == 5 }
            Misc.until(20, "the news alarm") { news() != null }
            // Fires the alarm by hand: create, then one start command with flags 0 and start id 1.
            Robolectric.buildService(MyIntentService::class.java, news()).create().startCommand(0, 1)
            Misc.until(10, "the news") { Misc.anyDialogShows("Tarif transfer bank turun mulai besok.") }
            // Several dialogs may have shown; the last one still showing with a news image is
            // tapped.
            ShadowDialog.getShownDialogs().last { it.isShowing && it.findViewById<View>(R.id.img_news) != null }
                .findViewById<View>(R.id.img_news).performClick()
            val page = Misc.until(com.brinobex.ppob.webviews.LandingPageNews::class.java)
            assertEquals("Info Tarif Baru", page.intent.getStringExtra("titlebar"))
            assertEquals(AppDriver.backend.url + "info/tarif-baru", page.intent.getStringExtra("link_news"))
        } finally {
            // The saved copy replaces the edited object.
            synchronized(AppDriver.backend.store) { AppDriver.backend.store.data.add("remote_config", seed) }
        }
    }

    @Test
    fun otherPushGoesToTheInbox() {
        Misc.login(budi)
        Misc.launch(MainInbox::class.java)
        // A type without handling of its own leads to the inbox.
        push("type" to "info", "title" to "Info Baru", "message" to "Jadwal pemeliharaan sistem malam ini")
        val n = lastNotification()
        // The message becomes the notification's text.
        assertEquals("Jadwal pemeliharaan sistem malam ini", n.extras.getString(Notification.EXTRA_TEXT))
        val target = opens(n)
        assertEquals(MainInbox::class.java.name, target.component!!.className)
        assertEquals("notif", target.getStringExtra("fromnotif"))
    }

    // ------------------------------------------------------------------ reminder (MainActivity.onPause, MyIntentServiceNotifBar)

    @Test
    fun leavingTheAppRemindsTheMemberFiveMinutesLaterThenDaily() {
        Misc.login(budi)
        val main = Misc.launch(MainActivity::class.java)
        // Settling first lets the startup work run before the pause.
        Misc.settle()
        val alarms = shadowOf(Misc.app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // single throws unless exactly one reminder alarm is scheduled, so every call also checks
        // that alarms are not stacked.
        fun reminder() = alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.component!!.className == MyIntentServiceNotifBar::class.java.name }
        // the member leaves the app
        Instrumentation().callActivityOnPause(main)
        val first = reminder()
        // Five minutes is 300 s; the lower bound leaves up to 10 s for the time spent between
        // scheduling and this check.
        assertTrue((first.triggerAtTime - System.currentTimeMillis()) / 1000 in 290..300)
        // the alarm fires: the reminder names the member, opens the app and comes again a day later
        Robolectric.buildService(MyIntentServiceNotifBar::class.java, shadowOf(first.operation).savedIntent).create().startCommand(0, 1)
        // Waits for any notification, since the service posts it asynchronously.
        Misc.until(10, "the reminder") { shadowOf(Misc.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.isNotEmpty() }
        val n = lastNotification()
        // The title is the company name from the backend's company data.
        assertEquals(AppDriver.backend.store.company.get("nama_perusahaan").asString, n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Hi Budi Santoso, Ayo tingkatkan lagi transaksi Anda.", n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(MainActivity::class.java.name, opens(n).component!!.className)
        // A day is 1440 minutes; integer division truncates, so 1439.9 counts as 1439, and 1435
        // leaves five minutes of slack.
        assertTrue((reminder().triggerAtTime - System.currentTimeMillis()) / 60_000 in 1435..1440)
        // back in the app, the reminder is called off
        Instrumentation().callActivityOnResume(main)
        // Resuming cancels the reminder alarm, so none remains.
        assertTrue(alarms.scheduledAlarms.none { shadowOf(it.operation).savedIntent.component!!.className == MyIntentServiceNotifBar::class.java.name })
    }

    // ------------------------------------------------------------------ welcome banner (dialog/WelcomeDialog)

    private fun welcome(): DialogFragment? =
        (Misc.current as? AppCompatActivity)?.supportFragmentManager?.findFragmentByTag("WelcomeDialog") as? DialogFragment

    @Test
    fun welcomeBannerShowsOnceAPeriodAndOpensItsPromo() {
        // Budi already has a package: only the promo banner is for him
        Misc.login(budi)
        // A time of 0 puts the last showing long in the past, so the cooldown is over.
        SharedPreferencesUtility(Misc.app).save("last_welcome_time", "0")
        Misc.launch(MainActivity::class.java)
        // Up to 30 s, since the banner follows a refresh of the member's data.
        Misc.until(30, "the welcome banner") { welcome()?.view?.visibility == View.VISIBLE }
        welcome()!!.requireView().findViewById<View>(R.id.iv_banner).performClick()
        Misc.step()
        // The link has no component, so Misc.step keeps it in Misc.outside.
        val link = Misc.outside.last { it.action == Intent.ACTION_VIEW }
        assertEquals(AppDriver.backend.url + "info/promo", link.dataString)
        Misc.until(10, "the banner closing") { welcome() == null }
        // The time the banner showed is saved in milliseconds as a string and must be under a
        // minute old.
        val shown = SharedPreferencesUtility(Misc.app).getValueString("last_welcome_time")!!.toLong()
        assertTrue(System.currentTimeMillis() - shown < 60_000)

        // within the cooldown the banner closes without showing
        Misc.launch(MainActivity::class.java)
        Misc.settle(4000)
        // The fragment may still exist, but its view must not be visible.
        assertNull(welcome()?.takeIf { it.view?.visibility == View.VISIBLE })
    }
}
