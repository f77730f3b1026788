/*
 * Runs member-facing screens end to end under Robolectric. Each test logs a member in through
 * Misc, launches a screen and polls with Misc.until until the asynchronous answer has reached the
 * views, then asserts on text and visibility. Most expected values are fixed strings tied to the
 * seeded member data. The binary-tree tests instead fetch the same endpoint the screen calls and
 * format its stats the way the screen should. Screens opened from the one under test are reached
 * through Misc.current, Misc.latest or Misc.held, and their results are fed back with
 * receiveResult or Misc.returnResult.
 */
package com.brinobex.ppob

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.brinobex.ppob.binary.BinaryTreeActivity
import com.brinobex.ppob.binary.views.BinaryTreeView
import com.brinobex.ppob.ppob.DetailTransaksiPrepaid
import com.brinobex.ppob.ppob.ListDataDownline
import com.brinobex.ppob.tiketpesawat.MaskapaiActivity
import com.lib.ekyc.presentation.ui.document.ExtractDocumentActivity
import com.lib.ekyc.presentation.ui.face.FaceDetectionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The other jobs (receipt, member network views, upgrade missions, the full menu), run as a
 * member uses them against the backend stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class OtherJobsTest {
    /**
     * Login phone of the member whose team is read as member 1001 and whose name, BUDI SANTOSO,
     * fills the receipt's name field.
     */
    private val budi = "081234567890"
    /**
     * Login phone of a second member, used only by the upgrade-mission test.
     */
    private val siti = "081298765432"

    // ------------------------------------------------------------------ receipt (StrukActivity, PrintBt)

    @Test
    fun receiptOfAPlnTokenPurchaseIsShownAndSentToPrinting() {
        Misc.login(budi)
        // Both the permission and the enabled adapter are set before anything opens the print
        // screen.
        shadowOf(Misc.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // the history's row opens the transaction's detail; its print button opens the receipt
        Misc.launch(DetailTransaksiPrepaid::class.java, Misc.detailOf(DetailTransaksiPrepaid::class.java, "TRX0000"))
        // Timestamp of the last print tap, so the polling block taps at most once per 700 ms
        // instead of on every pass.
        var tapped = 0L
        Misc.until(20, "the receipt") {
            // The tap is repeated because an early one can land before the transaction has loaded.
            // The loop ends as soon as StrukActivity is the current screen.
            if (Misc.current is DetailTransaksiPrepaid && System.currentTimeMillis() - tapped > 700) {
                tapped = System.currentTimeMillis()
                Misc.view<View>(R.id.print).performClick()
            }
            Misc.current is StrukActivity
        }
        // The cast cannot fail, because the loop above only exits once the current screen is a
        // StrukActivity.
        val struk = Misc.current as StrukActivity
        // PLN: the serial number "token/name/tariff/power/kWh" is shown in its parts
        assertEquals("1234-5678-9012-3456-7890", struk.findViewById<TextView>(R.id.token).text.toString())
        assertEquals("BAMBANG HERMAWAN", struk.findViewById<TextView>(R.id.namanya).text.toString())
        assertEquals("13.2", struk.findViewById<TextView>(R.id.sn).text.toString())
        assertEquals("BUDI SANTOSO", struk.findViewById<EditText>(R.id.nama).text.toString())
        // the price paid splits into the product's price and the service fee (biaya_layanan 1500)
        val f = java.text.DecimalFormat("#,###")
        assertEquals("Rp" + f.format(20800), struk.findViewById<TextView>(R.id.total_bayar_prepaid).text.toString())
        assertEquals("Rp" + f.format(19300), struk.findViewById<TextView>(R.id.harga_asli).text.toString())
        // A prepaid receipt hides the postpaid block entirely.
        assertEquals(View.GONE, struk.findViewById<View>(R.id.struk_postpaid).visibility)

        // sharing the receipt hands its picture to the share sheet
        Robolectric.setupContentProvider(Misc.PhoneMediaStore::class.java, MediaStore.AUTHORITY)
        shadowOf(struk).clickMenuItem(R.id.action_share)
        // Misc.outside holds the intents sent out of the app; sharing is only done once a chooser
        // intent shows up there.
        Misc.until(10, "the share sheet") { Misc.outside.any { it.action == Intent.ACTION_CHOOSER } }
        assertNotNull(Misc.sharedPicture())

        shadowOf(struk).clickMenuItem(R.id.print)
        // the print screen opens the list of paired printers at once
        val devices = Misc.until(DeviceListActivity::class.java)
        val print = Misc.latest(PrintBt::class.java)
        val text = print.findViewById<TextView>(R.id.tv_struk).text.toString()
        // The condition text == text.uppercase() holds only if the printable receipt contains no
        // lowercase letter at all.
        assertTrue(text, text.contains("TRX0000") && text.contains("KOPERASI DIGITAL NUSANTARA") && text == text.uppercase())
        // no printer is paired with this phone: the list stays empty and nothing is printed
        assertEquals(View.VISIBLE, devices.findViewById<View>(R.id.android_empty).visibility)
        // Returns the device list's result, with no printer picked, to PrintBt. The status line
        // then says no printer is chosen, and the print button only shows a toast.
        Misc.returnResult(devices, print)
        assertEquals("Printer belum dipilih", print.findViewById<TextView>(R.id.tv_status_printer).text.toString())
        print.findViewById<View>(R.id.btn_cetak).performClick()
        assertEquals("Pilih printer terlebih dahulu", Misc.toast())
    }

    // ------------------------------------------------------------------ own QR code (MainActivity)

    @Test
    fun ownQrCodeIsSharedAsAPicture() {
        Misc.login(budi)
        shadowOf(Misc.app).grantPermissions(Manifest.permission.CAMERA)
        Robolectric.setupContentProvider(Misc.PhoneMediaStore::class.java, MediaStore.AUTHORITY)
        Misc.launch(MainActivity::class.java)
        Misc.view<View>(R.id.scaner).performClick()
        // The scanner tab must be visible before its QR button can be tapped.
        Misc.until(10, "the scanner") { Misc.view<View>(R.id.view_qr).visibility == View.VISIBLE }
        Misc.view<View>(R.id.click_view_qr_code).performClick()
        Misc.settle(500)
        // The member's own QR code encodes exactly the login phone number.
        assertEquals(budi, Misc.view<TextView>(R.id.qr_text).text.toString())
        Misc.view<View>(R.id.share_qr_code).performClick()
        Misc.step()
        assertNotNull(Misc.sharedPicture())
    }

    // ------------------------------------------------------------------ member network (TigaLevelActivity)

    @Test
    fun teamNetworkShowsEachLevelAndAMembersOwnTeam() {
        Misc.login(budi)
        // FILTER_BULAN is today's date formatted with Locale.US, so the digits and separators stay
        // ASCII whatever the default locale is.
        Misc.launch(TigaLevelActivity::class.java, Intent(Misc.app, TigaLevelActivity::class.java)
            .putExtra("TARGET_LEVEL", 1).putExtra("FILTER_BULAN", SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())))
        val rv = Misc.view<RecyclerView>(R.id.rv_downline)
        Misc.until(20, "level 1 team") { (rv.adapter?.itemCount ?: 0) > 0 }
        val store = AppDriver.backend.store
        // Reads the expected team while holding the store's monitor, so the read does not
        // interleave with other code that synchronizes on the same store.
        val team = synchronized(store) { store.downlines(store.memberById("1001")!!).map { it.fullname } }
        val names = Misc.rows(rv).map { Misc.textsOf(it) }
        // Checks the same number of rows and that every team name appears in some row, so no
        // member is missing and none is extra.
        assertEquals(names.toString(), team.size, names.size)
        assertTrue(names.toString(), team.all { n -> names.any { it.contains(n) } })
        assertTrue(names.toString(), names.any { r -> r.contains("Siti Aminah") && r.contains("ID: 1002") && r.contains("Aktif") })

        // the second level of Budi's team is empty
        Misc.view<View>(R.id.tab_level_2).performClick()
        Misc.until(20, "level 2") { Misc.view<View>(R.id.tv_empty).visibility == View.VISIBLE }
        assertEquals("Belum ada tim di Level 2.", Misc.view<TextView>(R.id.tv_empty).text.toString())
        assertEquals(0, rv.adapter!!.itemCount)

        // a member of the first level opens that member's own team
        Misc.view<View>(R.id.tab_level_1).performClick()
        // Waiting for the full level-1 count keeps tapRow from searching the still-empty level-2
        // list.
        Misc.until(20, "level 1 again") { rv.adapter!!.itemCount == team.size }
        Misc.tapRow(rv, "Siti Aminah")
        // TARGET_USER_ID 1002 on the new intent tells Siti's screen apart from Budi's. Her empty
        // first level confirms her own team was loaded.
        Misc.until(20, "Siti's team") { Misc.current.intent.getStringExtra("TARGET_USER_ID") == "1002" && Misc.view<View>(R.id.tv_empty).visibility == View.VISIBLE }
        assertEquals("Tim: Siti Aminah", (Misc.current as TigaLevelActivity).supportActionBar?.title)
        assertEquals("Belum ada tim di Level 1.", Misc.view<TextView>(R.id.tv_empty).text.toString())
    }

    // ------------------------------------------------------------------ binary network (BinaryTreeActivity)

    private fun drawn(tree: BinaryTreeView): BinaryTreeView {
        // A view that has not been laid out has width 0, and Bitmap.createBitmap throws on a zero
        // size. So the view is first measured unconstrained and laid out at its measured size.
        if (tree.width == 0) {
            tree.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            tree.layout(0, 0, tree.measuredWidth, tree.measuredHeight)
        }
        // Draws once into an offscreen bitmap, so the tree has been rendered before the caller
        // taps on it.
        tree.draw(Canvas(Bitmap.createBitmap(tree.width, tree.height, Bitmap.Config.ARGB_8888)))
        return tree
    }

    /**
     * Order is left count, right count, left turnover, right turnover, matching expectedStats.
     */
    private fun stats(): List<String> = listOf(R.id.tvTotalKiri, R.id.tvTotalKanan, R.id.tvOmsetKiri, R.id.tvOmsetKanan)
        .map { Misc.view<TextView>(it).text.toString() }

    /** The stats line the screen should show for a member, from the stand-in's answer for that member. */
    private fun expectedStats(query: String): List<String> {
        // Fetches the same endpoint the screen uses with the given query. For example, total_left
        // 3 yields "3 Anggota", and omset_left 150000 yields "Omset: 150,000" under a US default
        // locale.
        val o = org.json.JSONObject(Misc.fetch(com.brinobex.ppob.api.Constants.METHOD_GET_BINARY_TREE + "?" + query))
        val s = o.getJSONObject("stats")
        val nf = NumberFormat.getInstance()
        return listOf("${s.getInt("total_left")} Anggota", "${s.getInt("total_right")} Anggota",
            "Omset: " + nf.format(s.getInt("omset_left")), "Omset: " + nf.format(s.getInt("omset_right")))
    }

    @Test
    fun binaryNetworkShowsBothLegsAndMovesDownAndUp() {
        Misc.login(budi)
        val list = Misc.launch(ListDataDownline::class.java)
        shadowOf(list).clickMenuItem(R.id.binary_tree)
        val tree = Misc.until(BinaryTreeActivity::class.java)
        // Budi's legs: Siti (and who was placed below her) on the left, Akun Demo on the right
        val budiStats = expectedStats("id=1001")
        Misc.until(20, "Budi's tree") { stats() == budiStats }
        // Guards against all-zero data, where the stats comparison would pass without the tree
        // having loaded anything.
        assertTrue(budiStats.toString(), budiStats[0] != "0 Anggota" && budiStats[1] != "0 Anggota" && budiStats[2] != "Omset: 0")
        // At the member's own root there is nothing above, so the upline arrow is hidden.
        assertEquals(View.GONE, Misc.view<View>(R.id.uplineButton).visibility)

        // tapping the left member's card makes her the root; the arrow leads back up
        Misc.tap(drawn(tree.findViewById(R.id.binaryTreeView)), 380f, 600f)
        val sitiStats = expectedStats("id=1002")
        Misc.until(20, "Siti's tree") { stats() == sitiStats && Misc.view<View>(R.id.uplineButton).visibility == View.VISIBLE }
        Misc.view<View>(R.id.uplineButton).performClick()
        // The upline arrow returns to Budi's stats and hides again, confirming the screen went
        // back to the root.
        Misc.until(20, "Budi's tree again") { stats() == budiStats && Misc.view<View>(R.id.uplineButton).visibility == View.GONE }

        // an empty slot (below Akun Demo) adds nobody here
        Misc.tap(drawn(tree.findViewById(R.id.binaryTreeView)), 1140f + 190f, 900f + 160f)
        // The toast is read right after the tap, with no waiting.
        assertEquals("Tambah Anggota hanya bisa melalui member area.", Misc.toast())

        // search by name
        tree.findViewById<SearchView>(R.id.searchView).setQuery("Dewi", true)
        // The expected stats come from the same search query, so the test does not hard-code which
        // member Dewi is.
        val dewiStats = expectedStats("search=Dewi")
        Misc.until(20, "Dewi's tree") { stats() == dewiStats && Misc.view<View>(R.id.uplineButton).visibility == View.VISIBLE }
    }

    @Test
    fun binaryNetworkSearchForAnUnknownMemberKeepsTheTree() {
        Misc.login(budi)
        Misc.launch(BinaryTreeActivity::class.java)
        val budiStats = expectedStats("id=1001")
        Misc.until(20, "Budi's tree") { stats() == budiStats }
        Misc.view<SearchView>(R.id.searchView).setQuery("Tidak Ada Orangnya", true)
        // An unknown name only produces a toast containing "tidak ditemukan". The next line checks
        // that the shown stats stay exactly Budi's.
        Misc.untilToast("tidak ditemukan")
        assertEquals(budiStats, stats())
        // at the top of the network, tapping the root says so
        Misc.tap(drawn(Misc.view(R.id.binaryTreeView)), 760f, 180f)
        assertEquals("Anda sudah berada di puncak jaringan", Misc.toast())
    }

    // ------------------------------------------------------------------ upgrade missions (UpgradeActivity)

    private fun photo(file: File): File {
        // Creates missing folders first, because outputStream fails when the parent directory does
        // not exist.
        file.parentFile!!.mkdirs()
        // Writes a small flat-colored JPEG, which is enough for an image to load and upload.
        val b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
        b.eraseColor(Color.rgb(200, 160, 120))
        file.outputStream().use { b.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file
    }

    @Test
    fun upgradeMissionsUploadTheSelfieAndTheIdCardThenLeadToTheForm() {
        // The logged-in member m is kept so its id can look up the recorded KYC uploads.
        val m = Misc.login(siti)
        // Both eKYC screens are put on Misc.hold; the intents that would start them are then
        // picked up from Misc.held and answered by hand.
        Misc.hold.add(FaceDetectionActivity::class.java)
        Misc.hold.add(ExtractDocumentActivity::class.java)
        val up = Misc.launch(UpgradeActivity::class.java)
        assertTrue(Misc.texts().toString(), Misc.shows("Upgrade ke Agen untuk menikmati bonus jaringan."))
        assertEquals(View.GONE, up.findViewById<View>(R.id.next).visibility)

        // the selfie mission: the liveness camera returns the folder of its image.png
        up.findViewById<View>(R.id.faceDetectionContainer).performClick()
        Misc.step()
        val face = Misc.held.single { it.component?.className == FaceDetectionActivity::class.java.name }
        val selfieDir = photo(File(Misc.app.filesDir, "face/image.png")).parentFile!!
        // The result carries the selfie folder's path under the key "image.png", not the file
        // itself.
        shadowOf(up).receiveResult(face, Activity.RESULT_OK, Intent().putExtra("image.png", selfieDir.path))
        Misc.until(20, "the selfie upload") { Misc.misc.kyc[m.id]?.selfie != null }
        assertEquals(View.VISIBLE, up.findViewById<View>(R.id.cek1).visibility)
        assertTrue(up.findViewById<ImageView>(R.id.selfie).drawable != null)
        // One finished mission is not enough, so next stays hidden.
        assertEquals(View.GONE, up.findViewById<View>(R.id.next).visibility)

        // the ID card mission: the document scanner returns the photo's path
        up.findViewById<View>(R.id.extractDocumentContainer).performClick()
        Misc.step()
        val doc = Misc.held.single { it.component?.className == ExtractDocumentActivity::class.java.name }
        val ktp = photo(File(Misc.app.filesDir, "ktp/ktp.jpg"))
        shadowOf(up).receiveResult(doc, Activity.RESULT_OK, Intent().putExtra("image_url", ktp.path))
        Misc.until(20, "the ID card upload") { Misc.misc.kyc[m.id]?.ktp != null }
        assertEquals(View.VISIBLE, up.findViewById<View>(R.id.cek2).visibility)
        // The selfie-with-ID photo stays null, yet next appears below, so only the selfie and the
        // ID card are needed to go on.
        assertNull(Misc.misc.kyc[m.id]!!.selfiektp)

        assertEquals(View.VISIBLE, up.findViewById<View>(R.id.next).visibility)
        up.findViewById<View>(R.id.next).performClick()
        Misc.until(FormKyc::class.java)
    }

    @Test
    fun upgradeMissionLeftUnfinishedKeepsNextHiddenAndUploadsNothing() {
        // Uses a third member, so no KYC data from other tests is mixed in for m.id.
        val m = Misc.login("085711112222")
        Misc.hold.add(FaceDetectionActivity::class.java)
        val up = Misc.launch(UpgradeActivity::class.java)
        up.findViewById<View>(R.id.faceDetectionContainer).performClick()
        Misc.step()
        // single() also asserts that exactly one launch was held. The cancel arrives with no data
        // intent.
        shadowOf(up).receiveResult(Misc.held.single(), Activity.RESULT_CANCELED, null)
        // Gives any pending work time to run, so the checks below would catch an upload or a tick
        // that came late.
        Misc.settle(1000)
        assertEquals(View.GONE, up.findViewById<View>(R.id.cek1).visibility)
        assertEquals(View.GONE, up.findViewById<View>(R.id.next).visibility)
        assertNull(Misc.misc.kyc[m.id]?.selfie)
    }

    // ------------------------------------------------------------------ the full menu (SemuaFiturActivity)

    @Test
    fun fullMenuListsEverySectionFindsAFeatureAndOpensIt() {
        Misc.login(budi)
        Misc.launch(SemuaFiturActivity::class.java)
        val rv = Misc.view<RecyclerView>(R.id.recycler_view_semua_fitur)
        Misc.until(20, "the menu") { (rv.adapter?.itemCount ?: 0) > 0 }
        val all = Misc.rows(rv).flatMap { Misc.textsOf(it) }
        assertTrue(all.toString(), all.containsAll(listOf("Menu Utama", "Tagihan", "Paket Cuan", "Pulsa", "Tiket Pesawat", "Kode Bayar")))
        // The full list has 16 adapter rows. The empty-query step below must restore the same
        // count.
        assertEquals(16, rv.adapter!!.itemCount)

        val search = Misc.view<SearchView>(R.id.search_view)
        // Filtering happens while typing, without submit. "pln" matches both PLN features in any
        // letter case, and leaves no section title among the rows.
        search.setQuery("pln", false)
        assertEquals(listOf("Token PLN", "PLN Pascabayar"), Misc.rows(rv).flatMap { Misc.textsOf(it) })
        search.setQuery("tidak ada", false)
        // With no match, the empty-state text replaces the list instead of showing an empty list.
        assertEquals(View.VISIBLE, Misc.view<View>(R.id.tv_no_data).visibility)
        assertEquals(View.GONE, rv.visibility)
        search.setQuery("", false)
        assertEquals(16, rv.adapter!!.itemCount)

        // Tapping a feature row opens that feature's screen, here the airline list.
        Misc.tapRow(rv, "Tiket Pesawat")
        Misc.until(MaskapaiActivity::class.java)
    }
}
