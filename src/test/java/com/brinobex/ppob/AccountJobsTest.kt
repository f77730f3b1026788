package com.brinobex.ppob

import android.app.Dialog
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

    private fun toastUntil(text: String) = Member.until { ShadowToast.getTextOfLatestToast()?.toString()?.contains(text) == true }

    private fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

    /** The list row (a direct child of a RecyclerView) that shows [text]. */
    private fun row(a: android.app.Activity, text: String): View {
        var v: View = Member.findText(a.window.decorView, text) ?: throw AssertionError("no \"$text\" on ${AppDriver.describe(a)}")
        while (v.parent !is RecyclerView) v = v.parent as View
        return v
    }

    private fun openAccount(phone: String): MyAccountActivity {
        Member.login(phone)
        val main = Member.openDashboard()
        Member.until { Member.prefs().getValueString("address") != null }
        main.bottomButton!!.selectedItemId = R.id.account
        return Member.until(MyAccountActivity::class.java)
    }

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
        Member.until { Member.prefs().getValueInt("poin") > 0 }
        val before = AppDriver.backend.member(rina)!!.poin
        main.findViewById<View>(R.id.box_cek_poin).performClick()
        val pusat = Member.until(PusatPoinActivity::class.java)
        assertEquals("$before Pts", pusat.findViewById<TextView>(R.id.tv_total_poin).text.toString())
        pusat.findViewById<View>(R.id.menu_katalog_hadiah).performClick()
        val katalog = Member.until(KatalogHadiahActivity::class.java)
        Member.until { AppDriver.texts(it).contains("Voucher Pulsa 25.000") }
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
        // the points history shows the exchange
        katalog.finish()
        pusat.findViewById<View>(R.id.menu_riwayat_poin).performClick()
        val riwayat = Member.until(RiwayatPoinActivity::class.java)
        Member.until { AppDriver.texts(it).contains("Tukar hadiah Voucher Pulsa 25.000") }
        assertTrue(AppDriver.texts(riwayat).containsAll(listOf("- 100 Pts", "+ 100 Pts", "Bonus poin upgrade agen")))
    }

    @Test
    fun pointsExchangeIsRefusedWhenThePointsAreShort() {
        Member.login(rina)
        Member.openDashboard()
        Member.until { Member.prefs().getValueInt("poin") > 0 }
        val before = AppDriver.backend.member(rina)!!.poin
        val katalog = AppDriver.launch(KatalogHadiahActivity::class.java)
        Member.until { AppDriver.texts(it).contains("Kaos Agen Nusantara") }
        // a sold-out gift can't be chosen at all
        assertTrue(!row(katalog, "Payung Lipat").findViewById<View>(R.id.btn_tukar).isEnabled)
        row(katalog, "Kaos Agen Nusantara").findViewById<View>(R.id.btn_tukar).performClick()
        latestDialog().findViewById<View>(R.id.btn_konfirmasi_tukar).performClick()
        toastUntil("Poin Anda tidak mencukupi")
        assertEquals(before, AppDriver.backend.member(rina)!!.poin)
    }

    @Test
    fun agentWithdrawsTheBonusToTheMainBalance() {
        val main = openAgenTab(rina)
        val m = AppDriver.backend.member(rina)!!
        val saldo = m.saldo
        val bonus = m.bonus
        assertTrue(bonus > 0)
        Member.until { it.findViewById<TextView>(R.id.tv_saldo_bonus).text.toString().filter { c -> c.isDigit() } == bonus.toString() }
        main.findViewById<View>(R.id.btn_tarik_bonus).performClick()
        val dialog = latestDialog()
        assertEquals("Selamat bonus Anda saat ini sudah terkumpul", dialog.findViewById<TextView>(R.id.tvTitle).text.toString())
        dialog.findViewById<View>(R.id.btnOK).performClick()
        (latestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        toastUntil("berhasil dipindahkan ke saldo utama")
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
        toastUntil("Bonus Anda belum tersedia")
        assertEquals(saldo + bonus, m.saldo)
    }

    @Test
    fun referralLinkShowsOwnCodeAndLinkToCopyAndShare() {
        val main = openAgenTab("081234567890")
        main.findViewById<View>(R.id.menu_link_referral).performClick()
        val ref = Member.until(LinkReferralActivity::class.java)
        val link = "https://play.google.com/store/apps/details?id=${ref.packageName}&referrer=NSA1001"
        assertEquals("NSA1001", ref.findViewById<TextView>(R.id.tv_kode_referral).text.toString())
        assertEquals(link, ref.findViewById<TextView>(R.id.tv_link_referral).text.toString())
        ref.findViewById<View>(R.id.btn_salin_link).performClick()
        val clip = (ref.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(link, clip.getItemAt(0).text.toString())
        Member.outside.clear()
        ref.findViewById<View>(R.id.btn_bagikan_link).performClick()
        Member.step()
        val share = Member.outside.single().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val text = share.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.contains(link) && text.contains("*NSA1001*"))
    }

    @Test
    fun downlineAddRegistersANewMemberUnderOwnReferral() {
        val account = openAccount(rina)
        account.findViewById<View>(R.id.box_list_downline).performClick()
        val list = Member.until(ListDataDownline::class.java)
        shadowOf(list).clickMenuItem(R.id.add_downline)
        val add = Member.until(AddDownlineActivity::class.java)
        assertEquals("NSA1005", add.findViewById<EditText>(R.id.referral_id).text.toString())
        add.findViewById<EditText>(R.id.signupUsername).setText("081377778888")
        add.findViewById<EditText>(R.id.signupFullname).setText("Joko Prasetyo")
        add.findViewById<EditText>(R.id.signupEmail).setText("joko@example.com")
        add.findViewById<EditText>(R.id.signupPassword).setText("joko2025")
        add.findViewById<View>(R.id.signupJoinBtn).performClick()
        toastUntil("Pendaftaran downline Anda Berhasil")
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
        assertTrue(!again.isFinishing)
    }
}
