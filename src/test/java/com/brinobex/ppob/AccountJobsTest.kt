/*
 * Robolectric tests that drive the account and agent screens as a user would. Each test logs a
 * seeded member in, opens the dashboard, and moves through tabs, rows and dialogs. It then checks
 * the screens, toasts, stored preferences and the fake backend's records. Waiting goes through
 * Member.until, given either a condition on the current activity or an activity class to reach.
 * Backend members are read through AppDriver.backend. Several tests keep the returned member
 * object and read it again after an action, so it reflects the changes the app made.
 */
package com.brinobex.ppob

import android.app.Dialog
import android.app.Instrumentation
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brinobex.ppob.ppob.ListDataDownline
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The member's own account and agent screens: profile, points, bonus, referral, downlines.
 * Jobs that change a member's state run as Rina (081355556666), whom no other area's tests use;
 * Budi's state stays as the other tests expect it.
 */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    private val rina = "081355556666"

    /**
     * Matches a substring of the latest toast only, so an earlier toast with the same text still
     * counts until another toast replaces it. For that reason tests reset ShadowToast before
     * repeating a save.
     */
    private fun toastUntil(text: String) = Member.until { ShadowToast.getTextOfLatestToast()?.toString()?.contains(text) == true }

    /**
     * Robolectric's most recent dialog. After each click that opens another dialog, the tests call
     * it again to get the new one.
     */
    private fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

    private fun row(a: android.app.Activity, text: String): View = Member.row(a, text)

    /**
     * Waits for the address the dashboard stores in preferences before switching to the account
     * tab, then returns the account screen once it is current.
     */
    private fun openAccount(phone: String): MyAccountActivity {
        Member.login(phone)
        val main = Member.openDashboard()
        Member.until { Member.prefs().getValueString("address") != null }
        main.bottomButton!!.selectedItemId = R.id.account
        return Member.until(MyAccountActivity::class.java)
    }

    /**
     * The crown at the start of the rank text shows that the agent tab is filled. The dashboard
     * activity hosts that tab, so it is what gets returned.
     */
    private fun openAgenTab(phone: String): MainActivity {
        Member.login(phone)
        val main = Member.openDashboard()
        Member.until { Member.prefs().getValueString("level_user") != null }
        main.bottomButton!!.selectedItemId = R.id.agen
        Member.until { it.findViewById<TextView>(R.id.tv_pangkat_agen)?.text?.startsWith("👑") == true }
        return main
    }

    @Test
    fun profileEditSavesNameEmailAndAddress() {
        val account = openAccount(rina)
        account.findViewById<View>(R.id.editprofile).performClick()
        val form = Member.until(FormEditProfile::class.java)
        assertEquals("Edit Profile", form.findViewById<TextView>(R.id.txt).text.toString())
        assertEquals(rina, form.findViewById<EditText>(R.id.phone).text.toString())
        assertEquals("Jl. Diponegoro 21, Semarang", form.findViewById<EditText>(R.id.address).text.toString())
        form.findViewById<EditText>(R.id.fullname).setText("Rina Marlina Putri")
        form.findViewById<EditText>(R.id.email).setText("rina.putri@example.com")
        form.findViewById<EditText>(R.id.address).setText("Jl. Pandanaran 7, Semarang")
        form.findViewById<View>(R.id.edit).performClick()
        toastUntil("Update profile berhasil")
        // The !! fails the test outright if the backend has no such member.
        val m = AppDriver.backend.member(rina)!!
        assertEquals("Rina Marlina Putri", m.fullname)
        assertEquals("rina.putri@example.com", m.email)
        assertEquals("Jl. Pandanaran 7, Semarang", m.address)
        // the app keeps the new profile (it reloads it from the server)
        Member.until { Member.prefs().getValueString("address") == "Jl. Pandanaran 7, Semarang" }
        assertEquals("rina.putri@example.com", Member.prefs().getValueString("email"))
        assertEquals("Rina Marlina Putri", Member.prefs().getValueString("fullname"))
    }

    @Test
    fun pointsExchangeTakesThePointsAndShowsInThePointsHistory() {
        Member.login(rina)
        val main = Member.openDashboard()
        // The dashboard's stored points must be loaded before the points centre opens.
        Member.until { Member.prefs().getValueInt("poin") > 0 }
        val before = AppDriver.backend.member(rina)!!.poin
        main.findViewById<View>(R.id.box_cek_poin).performClick()
        val pusat = Member.until(PusatPoinActivity::class.java)
        assertEquals("$before Pts", pusat.findViewById<TextView>(R.id.tv_total_poin).text.toString())
        pusat.findViewById<View>(R.id.menu_katalog_hadiah).performClick()
        val katalog = Member.until(KatalogHadiahActivity::class.java)
        Member.until { AppDriver.texts(it).contains("Voucher Pulsa 25.000") }
        // The stock text is read before the exchange so that the expected value after it can be
        // derived.
        val stok = row(katalog, "Voucher Pulsa 25.000").findViewById<TextView>(R.id.tv_stok).text.toString()
        row(katalog, "Voucher Pulsa 25.000").findViewById<View>(R.id.btn_tukar).performClick()
        val dialog = latestDialog()
        assertEquals("Anda akan menukar Voucher Pulsa 25.000 seharga 100 Pts.",
            dialog.findViewById<TextView>(R.id.tv_detail_hadiah).text.toString())
        assertEquals("Jl. Diponegoro 21, Semarang", dialog.findViewById<EditText>(R.id.et_alamat_pengiriman).text.toString())
        dialog.findViewById<View>(R.id.btn_konfirmasi_tukar).performClick()
        toastUntil("Penukaran Voucher Pulsa 25.000 berhasil")
        assertEquals(before - 100, AppDriver.backend.member(rina)!!.poin)
        // the catalogue reloads with one piece less in stock
        val less = "Stok: ${stok.removePrefix("Stok: ").toInt() - 1}"
        Member.until { AppDriver.texts(it).contains(less) }
        // back on the points centre (which the catalogue covered), the points left show
        katalog.finish()
        // Pausing and resuming the points centre runs the callbacks a return to it would, so it
        // loads the new total.
        Instrumentation().callActivityOnPause(pusat)
        Instrumentation().callActivityOnResume(pusat)
        Member.until { pusat.findViewById<TextView>(R.id.tv_total_poin).text.toString() == "${before - 100} Pts" }
        // the points history shows the exchange
        pusat.findViewById<View>(R.id.menu_riwayat_poin).performClick()
        val riwayat = Member.until(RiwayatPoinActivity::class.java)
        Member.until { AppDriver.texts(it).contains("Tukar hadiah Voucher Pulsa 25.000") }
        // Besides this exchange, the history also lists an earlier credit and an upgrade bonus
        // from the seeded data.
        assertTrue(AppDriver.texts(riwayat).containsAll(listOf("- 100 Pts", "+ 100 Pts", "Bonus poin upgrade agen")))
    }

    @Test
    fun pointsExchangeIsRefusedWhenThePointsAreShort() {
        Member.login(rina)
        Member.openDashboard()
        Member.until { Member.prefs().getValueInt("poin") > 0 }
        val before = AppDriver.backend.member(rina)!!.poin
        // The catalogue is launched directly; the dashboard visit above only ensures the points
        // are loaded.
        val katalog = AppDriver.launch(KatalogHadiahActivity::class.java)
        Member.until { AppDriver.texts(it).contains("Kaos Agen Nusantara") }
        // a sold-out gift can't be chosen at all
        assertTrue(!row(katalog, "Payung Lipat").findViewById<View>(R.id.btn_tukar).isEnabled)
        row(katalog, "Kaos Agen Nusantara").findViewById<View>(R.id.btn_tukar).performClick()
        latestDialog().findViewById<View>(R.id.btn_konfirmasi_tukar).performClick()
        toastUntil("Poin Anda tidak mencukupi")
        // A refused exchange leaves the backend points untouched.
        assertEquals(before, AppDriver.backend.member(rina)!!.poin)
    }

    @Test
    fun agentWithdrawsTheBonusToTheMainBalance() {
        val main = openAgenTab(rina)
        val m = AppDriver.backend.member(rina)!!
        val saldo = m.saldo
        val bonus = m.bonus
        assertTrue(bonus > 0)
        // Only digits are compared, so a shown Rp15.000 matches a bonus of 15000.
        Member.until { it.findViewById<TextView>(R.id.tv_saldo_bonus).text.toString().filter { c -> c.isDigit() } == bonus.toString() }
        main.findViewById<View>(R.id.btn_tarik_bonus).performClick()
        val dialog = latestDialog()
        assertEquals("Selamat bonus Anda saat ini sudah terkumpul", dialog.findViewById<TextView>(R.id.tvTitle).text.toString())
        // Withdrawal takes two steps: the bonus dialog's OK, then the positive button of the
        // confirmation that follows.
        dialog.findViewById<View>(R.id.btnOK).performClick()
        (latestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        toastUntil("berhasil dipindahkan ke saldo utama")
        // saldo and bonus were copied before the action; m is the live record, so its fields show
        // the transfer.
        assertEquals(saldo + bonus, m.saldo)
        assertEquals(0L, m.bonus)
        // nothing is left to withdraw
        main.bottomButton!!.selectedItemId = R.id.home
        Member.until { AppDriver.texts(it).contains("Lainnya") }
        main.bottomButton!!.selectedItemId = R.id.agen
        Member.until { it.findViewById<TextView>(R.id.tv_saldo_bonus)?.text?.toString()?.filter { c -> c.isDigit() } == "0" }
        main.findViewById<View>(R.id.btn_tarik_bonus).performClick()
        latestDialog().findViewById<View>(R.id.btnOK).performClick()
        (latestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // With nothing left, the same two steps end in a refusal, and the balance stays as it was
        // after the first withdrawal.
        toastUntil("Bonus Anda belum tersedia")
        assertEquals(saldo + bonus, m.saldo)
        // the bonus history shows the withdrawal
        main.findViewById<View>(R.id.menu_riwayat_bonus).performClick()
        Member.until(MutasiBonusActivity::class.java)
        Member.until { AppDriver.texts(it).contains("Tarik bonus ke saldo utama") }
    }

    @Test
    fun referralLinkShowsOwnCodeAndLinkToCopyAndShare() {
        val main = openAgenTab("081234567890")
        main.findViewById<View>(R.id.menu_link_referral).performClick()
        val ref = Member.until(LinkReferralActivity::class.java)
        // The expected store link carries the app's own package name and the member's referral
        // code.
        val link = "https://play.google.com/store/apps/details?id=${ref.packageName}&referrer=NSA1001"
        assertEquals("NSA1001", ref.findViewById<TextView>(R.id.tv_kode_referral).text.toString())
        assertEquals(link, ref.findViewById<TextView>(R.id.tv_link_referral).text.toString())
        ref.findViewById<View>(R.id.btn_salin_link).performClick()
        val clip = (ref.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(link, clip.getItemAt(0).text.toString())
        // Clearing the captured outgoing intents before sharing lets single() below require
        // exactly one.
        Member.outside.clear()
        ref.findViewById<View>(R.id.btn_bagikan_link).performClick()
        Member.step()
        // The share goes out wrapped in a chooser, whose EXTRA_INTENT holds the actual share
        // intent.
        val share = Member.outside.single().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val text = share.getStringExtra(Intent.EXTRA_TEXT)!!
        // The code is expected in asterisks inside the text, and the text doubles as the failure
        // message.
        assertTrue(text, text.contains(link) && text.contains("*NSA1001*"))
    }

    @Test
    fun downlineAddRegistersANewMemberUnderOwnReferral() {
        val account = openAccount(rina)
        account.findViewById<View>(R.id.box_list_downline).performClick()
        val list = Member.until(ListDataDownline::class.java)
        shadowOf(list).clickMenuItem(R.id.add_downline)
        val add = Member.until(AddDownlineActivity::class.java)
        // The form comes prefilled with the logged-in member's own referral code.
        assertEquals("NSA1005", add.findViewById<EditText>(R.id.referral_id).text.toString())
        add.findViewById<EditText>(R.id.signupUsername).setText("081377778888")
        add.findViewById<EditText>(R.id.signupFullname).setText("Joko Prasetyo")
        add.findViewById<EditText>(R.id.signupEmail).setText("joko@example.com")
        add.findViewById<EditText>(R.id.signupPassword).setText("joko2025")
        add.findViewById<View>(R.id.signupJoinBtn).performClick()
        toastUntil("Pendaftaran downline Anda Berhasil")
        // A successful registration finishes the form.
        assertTrue(add.isFinishing)
        val joko = AppDriver.backend.member("081377778888")!!
        assertEquals("Joko Prasetyo", joko.fullname)
        assertEquals("NSA1005", joko.upline)
        // a number that is already a member is refused
        val again = AppDriver.launch(AddDownlineActivity::class.java, Intent(Member.app, AddDownlineActivity::class.java).putExtra("adddownline", true))
        again.findViewById<EditText>(R.id.signupUsername).setText("081377778888")
        again.findViewById<EditText>(R.id.signupFullname).setText("Joko Lagi")
        again.findViewById<EditText>(R.id.signupPassword).setText("joko2025")
        again.findViewById<View>(R.id.signupJoinBtn).performClick()
        toastUntil("Nomor handphone sudah terdaftar")
        // A refusal keeps the form open.
        assertTrue(!again.isFinishing)
    }

    @Test
    fun leaderboardShowsOwnPlaceAndTheNetworkTop() {
        val main = openAgenTab("081234567890")
        main.findViewById<View>(R.id.menu_leaderboard).performClick()
        val board = Member.until(LeaderboardActivity::class.java)
        // The test waits for the member's own rank text before reading the rest of the board.
        Member.until { it.findViewById<TextView>(R.id.tv_my_rank).text.toString() == "#1" }
        assertEquals("Anda di puncak klasemen! Pertahankan.", board.findViewById<TextView>(R.id.tv_motivasi).text.toString())
        // Other members appear with masked names, so the row is found by its masked text.
        val top = row(board, "Budi S******")
        assertEquals("1", top.findViewById<TextView>(R.id.tv_rank_number).text.toString())
        // The network score must equal the size of the member's downline list in the store.
        val network = AppDriver.backend.store.downlines(AppDriver.backend.member("081234567890")!!).size
        assertEquals(network.toString(), top.findViewById<TextView>(R.id.tv_skor_jaringan).text.toString())
    }

    @Test
    fun teamSummaryCountsTheLevelsAndOpensTheTeamTransactions() {
        val main = openAgenTab("081234567890")
        main.findViewById<View>(R.id.menu_tiga_level).performClick()
        val tim = Member.until(RingkasanTimActivity::class.java)
        val budi = AppDriver.backend.member("081234567890")!!
        val level1 = AppDriver.backend.store.downlines(budi).size.toString()
        // The level-one count on the first tab must match the downlines the store holds.
        Member.until { it.findViewById<TextView>(R.id.tv_jml_l1).text.toString() == level1 }
        // the PPOB tab counts the transactions of the team; Siti (level 1) bought XL 10.000 today
        tim.findViewById<com.google.android.material.tabs.TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        Member.until { it.findViewById<TextView>(R.id.tv_judul_ringkasan).text.toString() == "Ringkasan Transaksi PPOB" }
        // toIntOrNull with a fallback of 0 keeps the wait going while the count is empty or not
        // yet numeric.
        Member.until { (it.findViewById<TextView>(R.id.tv_jml_l1).text.toString().toIntOrNull() ?: 0) >= 1 }
        tim.findViewById<View>(R.id.btn_detail_l1).performClick()
        val daftar = Member.until(DaftarTransaksiTimActivity::class.java)
        // The detail screen receives the transaction type through the JENIS_TRX extra.
        assertEquals("ppob", daftar.intent.getStringExtra("JENIS_TRX"))
        Member.until { AppDriver.texts(it).contains("XL 10.000") }
        assertTrue(AppDriver.texts(daftar).containsAll(listOf("Siti Aminah", "081799998888")))
    }

    @Test
    fun upgradeHistoryListsTheDownlinesUpgradesWithTheirBonus() {
        Member.login("081234567890")
        val main = Member.openDashboard()
        main.bottomButton!!.selectedItemId = R.id.history
        // The history tab opens a dialog of history kinds rather than a screen, and the upgrade
        // entry is chosen from it.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.h_upgrade).performClick()
        val riwayat = Member.until(RiwayatUpgradeActivity::class.java)
        Member.until { AppDriver.texts(it).contains("Siti Aminah") }
        assertTrue(AppDriver.texts(riwayat).containsAll(listOf("081298765432", "Upgrade ke Paket Q-Wallet", "+ Rp15.000")))
    }

    @Test
    fun markupForDownlinesIsSavedAndRefusedAboveTheLimit() {
        val account = openAccount(rina)
        account.findViewById<View>(R.id.box_laba_produk).performClick()
        val markup = Member.until(MyProductCategoryActivity::class.java)
        Member.until { AppDriver.texts(it).contains("Pulsa") }
        // the screen loads its list twice (onStart and onResume)
        Member.untilSettled(markup.findViewById(R.id.recyclerView))
        // Opens the Pulsa row's dialog, checks its title, enters the value and saves.
        fun edit(value: String) {
            row(markup, "Pulsa").performClick()
            val dialog = latestDialog()
            assertEquals("Produk Pulsa", dialog.findViewById<TextView>(R.id.category).text.toString())
            dialog.findViewById<EditText>(R.id.laba).setText(value)
            dialog.findViewById<View>(R.id.bt_save).performClick()
        }
        edit("750")
        toastUntil("Markup Pulsa Umum disimpan")
        Member.until { row(it, "Pulsa").findViewById<TextView>(R.id.markup).text.toString() == "Rp750" }
        edit("9000")
        // 9000 lies above the 5000 limit, so the save is refused.
        toastUntil("Markup harus angka 0 sampai Rp5.000")
        // One settle step gives a refused save the chance to change the row before the unchanged
        // Rp750 is checked.
        Member.settle(1)
        assertEquals("Rp750", row(markup, "Pulsa").findViewById<TextView>(R.id.markup).text.toString())
    }

    @Test
    fun adminReportShowsTodaysTotals() {
        val account = openAccount(rina)
        account.findViewById<View>(R.id.box_laporan).performClick()
        val laporan = Member.until(DataLaporan::class.java)
        val members = AppDriver.backend.store.members.size.toString()
        // The member count shown must match every member in the store.
        Member.until { it.findViewById<TextView>(R.id.tusers).text.toString() == members }
        // today's seeded transactions are done, so the total and the successful ones agree
        val total = laporan.findViewById<TextView>(R.id.jtotal).text.toString().toInt()
        assertTrue(total >= 2)
        // berhasil, pending and gagal together must make up the total.
        assertEquals(laporan.findViewById<TextView>(R.id.berhasil).text.toString().toInt() +
            laporan.findViewById<TextView>(R.id.pending).text.toString().toInt() +
            laporan.findViewById<TextView>(R.id.gagal).text.toString().toInt(), total)
        assertEquals("Rp5.000.000", laporan.findViewById<TextView>(R.id.saldodigi).text.toString())
    }

    @Test
    fun downlineDetailShowsStatusAndTodaysTransactions() {
        val account = openAccount("081234567890")
        account.findViewById<View>(R.id.box_list_downline).performClick()
        val list = Member.until(ListDataDownline::class.java)
        Member.until { AppDriver.texts(it).contains("Siti Aminah") }
        Member.clickText(list, "Siti Aminah")
        val detail = Member.until(DetailDataDownline::class.java)
        Member.until { it.findViewById<TextView>(R.id.status).text.toString() == "Aktif" }
        assertTrue(detail.findViewById<TextView>(R.id.message).text.toString().contains("XL 10.000"))
        Member.until { AppDriver.texts(it).contains("XL 10.000") }
        // The other product must not appear in the detail; the texts are passed as the message so
        // a failure shows them.
        assertTrue(AppDriver.texts(detail).toString(), "Telkomsel 10.000" !in AppDriver.texts(detail))
    }

    @Test
    fun referShowsOwnCodeAndSharesTheInviteLink() {
        val account = openAccount("081234567890")
        val budi = AppDriver.backend.member("081234567890")!!
        account.findViewById<View>(R.id.box_referral).performClick()
        val refer = Member.until(ReferActivity::class.java)
        assertEquals("NSA1001", refer.findViewById<EditText>(R.id.refercode).text.toString())
        // The invite text counts the member's downlines in the store.
        assertEquals("${AppDriver.backend.store.downlines(budi).size} Downline", refer.findViewById<TextView>(R.id.inviteFriendsText).text.toString())
        refer.findViewById<View>(R.id.imageCopy).performClick()
        val clip = (refer.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("NSA1001", clip.getItemAt(0).text.toString())
        // Stepping before clearing the captured intents keeps anything from the copy out of the
        // single intent checked below.
        Member.step()
        Member.outside.clear()
        refer.findViewById<View>(R.id.buttonShareCode).performClick()
        Member.step()
        val text = Member.outside.single().getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.startsWith("Klik untuk daftar di Koperasi Digital Nusantara: https://links.example"))
        // The URL follows the first colon and space in the text, and its link parameter carries
        // the referral query.
        val invite = android.net.Uri.parse(text.substringAfter(": "))
        val link = invite.getQueryParameter("link")!!
        assertTrue(link, link.endsWith("?ref=NSA1001"))
        // the link opens this app
        assertEquals(refer.packageName, invite.getQueryParameter("apn"))
        refer.findViewById<View>(R.id.buttonLihatDownline).performClick()
        Member.until(ListDataDownline::class.java)
        Member.until { AppDriver.texts(it).contains("Siti Aminah") }
    }

    @Test
    fun logoutClearsTheSessionAndReturnsToTheLogin() {
        val account = openAccount("081234567890")
        account.findViewById<View>(R.id.logout).performClick()
        (latestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // the app starts over as on a first run: the intro, or the login screen
        Member.until { (it is LoginActivity || it is com.brinobex.ppob.intros.IntroNormal) && !it.isFinishing }
        // Logout removes the token and the username from preferences.
        assertEquals(null, Member.prefs().getValueString("accesstoken"))
        assertEquals(null, Member.prefs().getValueString("username"))
    }

    @Test
    fun adminEditsAServerSettingAndTheApiKeyStaysHidden() {
        openAccount(rina)
        // no screen of the app opens the settings list: it is started as the admin would reach it
        val config = AppDriver.launch(MyConfigActivity::class.java, Intent(Member.app, MyConfigActivity::class.java).putExtra("titlebar", "Konfigurasi"))
        Member.until { AppDriver.texts(it).contains("Minimal deposit") }
        // the screen loads its list twice (onStart and onResume)
        Member.untilSettled(config.findViewById(R.id.recyclerView))
        // The stored key's text must not appear in the list, which shows a mask instead.
        assertTrue(AppDriver.texts(config).toString(), "dev-7f3a9c" !in AppDriver.texts(config))
        Member.click(Member.findText(config.window.decorView, "Minimal deposit")!!)
        val dialog = latestDialog()
        assertEquals("50000", dialog.findViewById<EditText>(R.id.valueconfig).text.toString())
        dialog.findViewById<EditText>(R.id.valueconfig).setText("75000")
        dialog.findViewById<View>(R.id.bt_save).performClick()
        toastUntil("Update berhasil")
        // The saved entry is found by name in the backend's server_config array.
        val saved = AppDriver.backend.store.array("server_config").map { it.asJsonObject }.first { it.get("name").asString == "minimal_deposit" }
        Member.until { saved.get("value").asString == "75000" }
        assertTrue(AppDriver.texts(config).contains("75000"))
        // the API key's dialog holds the stored key, not the mask that the list shows
        ShadowToast.reset()
        Member.click(Member.findText(config.window.decorView, "API key Digiflazz")!!)
        // Saving without editing sends whatever the dialog holds.
        latestDialog().findViewById<View>(R.id.bt_save).performClick()
        toastUntil("Update berhasil")
        val key = AppDriver.backend.store.array("server_config").map { it.asJsonObject }.first { it.get("name").asString == "api_key_digiflazz" }
        assertEquals("dev-7f3a9c", key.get("value").asString)
        // a save that the server refuses says so
        ShadowToast.reset()
        // An expired token makes the backend refuse the next save.
        Member.prefs().save("accesstoken", "expired")
        Member.click(Member.findText(config.window.decorView, "Minimal deposit")!!)
        latestDialog().findViewById<View>(R.id.bt_save).performClick()
        toastUntil("Akses ditolak.")
    }

    @Test
    fun shippingLocationIsPickedFromTheSearchAndSavedWithTheProfile() {
        // Another seeded member, whose profile starts with a shipping location.
        val agus = "081366667777"
        val account = openAccount(agus)
        account.findViewById<View>(R.id.editprofile).performClick()
        val form = Member.until(FormEditProfile::class.java)
        assertEquals("Kota Medan, Sumatera Utara", form.findViewById<EditText>(R.id.lokasirajaongkir).text.toString())
        form.findViewById<View>(R.id.lokasirajaongkir).performClick()
        val cari = Member.until(ListDataDestinationRajaOngkir::class.java)
        Member.until { AppDriver.texts(it).contains("Kota Semarang, Jawa Tengah") }
        val search = cari.findViewById<com.miguelcatalan.materialsearchview.MaterialSearchView>(R.id.search_view)
        search.showSearch()
        // The true argument submits the query, which narrows the list.
        search.setQuery("surabaya", true)
        Member.until { AppDriver.texts(it).contains("Kota Surabaya, Jawa Timur") && !AppDriver.texts(it).contains("Kota Semarang, Jawa Tengah") }
        Member.clickText(cari, "Kota Surabaya, Jawa Timur")
        assertTrue(cari.isFinishing)
        // the picked place comes back to the profile form as the screen's result
        val result = shadowOf(cari)
        // The result is handed back by hand: the form's recorded request is paired with the
        // picker's result code and data and delivered to the form.
        shadowOf(form).receiveResult(shadowOf(form).nextStartedActivityForResult.intent, result.resultCode, result.resultIntent)
        assertEquals("Kota Surabaya, Jawa Timur", form.findViewById<EditText>(R.id.lokasirajaongkir).text.toString())
        form.findViewById<View>(R.id.edit).performClick()
        toastUntil("Update profile berhasil")
        val m = AppDriver.backend.member(agus)!!
        // The backend stores the picked place's id along with its label.
        assertEquals("444", m.id_lokasi_rajaongkir)
        assertEquals("Kota Surabaya, Jawa Timur", m.label_lokasi_rajaongkir)
    }

    @Test
    fun accountShowsTheBalanceAndBonusAndWithdrawsTheBonus() {
        val budi = "081234567890"
        val account = openAccount(budi)
        val m = AppDriver.backend.member(budi)!!
        val saldo = m.saldo
        val bonus = m.bonus
        // Member.rupiah gives the formatting the screen uses for amounts.
        assertEquals(Member.rupiah(saldo), account.findViewById<TextView>(R.id.saldo).text.toString())
        assertEquals(Member.rupiah(bonus), account.findViewById<TextView>(R.id.bonus).text.toString())
        account.findViewById<View>(R.id.box_bonus).performClick()
        val dialog = latestDialog()
        assertEquals("Selamat bonus Anda saat ini sudah terkumpul", dialog.findViewById<TextView>(R.id.tvTitle).text.toString())
        assertEquals(Member.rupiah(bonus), dialog.findViewById<TextView>(R.id.tvMessage).text.toString())
        dialog.findViewById<View>(R.id.btnOK).performClick()
        (latestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        toastUntil("berhasil dipindahkan ke saldo utama")
        assertEquals(saldo + bonus, m.saldo)
        assertEquals(0L, m.bonus)
    }
}
