/*
 * Drives the account upgrade under Robolectric, starting each test from a member made unverified
 * in the backend store, with the matching session in SharedPreferences. Tests walk
 * UpgradeActivity's photo missions, the eKYC library's face, document and chip-data screens, and
 * the FormKyc form. Where phone hardware would answer, the test calls the receiving callback
 * itself: a picture through CameraView's callback dispatcher, faces into onFacesDetected, and text
 * into onExtractionSuccess. Finished child screens are handed back to their parent with
 * returnResult. Outcomes are read from the store's KYC record and the member's upgrade flag, which
 * @After resets so each test sees the same starting store.
 */
package com.brinobex.ppob

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.ml.vision.face.FirebaseVisionFace
import com.google.mlkit.vision.text.Text
import com.lib.ekyc.presentation.ui.document.ExtractDocumentActivity
import com.lib.ekyc.presentation.ui.document.ExtractDocumentResultActivity
import com.lib.ekyc.presentation.ui.document.FotoSelfieKtpActivity
import com.lib.ekyc.presentation.ui.face.FaceDetectionActivity
import com.lib.ekyc.presentation.ui.nfc.GetDataForNFCEncryptionActivity
import com.lib.ekyc.presentation.utils.face.common.CameraSourcePreview
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.controls.Facing
import com.otaliastudios.cameraview.controls.PictureFormat
import com.otaliastudios.cameraview.size.Size
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stub.backend.HandlersMisc
import stub.backend.Member
import java.io.ByteArrayOutputStream
import java.io.File
import com.lib.ekyc.R as EkycR

/**
 * The member's KYC (account upgrade): the photo missions of UpgradeActivity (selfie, ID card,
 * selfie holding the ID card) through the eKYC screens, each photo uploaded to the stand-in at
 * once; the data form FormKyc (region lists, birth date picker) sent to the stand-in, after which
 * the app shows that the upgrade waits for approval. The camera, face detection and text
 * recognition are the phone's devices: the test hands the picture, the faces or the text to the
 * app's own callbacks, and the app's code after that point runs for real.
 */
@RunWith(RobolectricTestRunner::class)
class KycJobsTest {
    /**
     * The username the seeded member is looked up by.
     */
    private val phone = "081234567890"
    private lateinit var member: Member
    /**
     * The member's upgrade value before the test, put back by restoreMember.
     */
    private var upgradeBefore = ""

    /** Budi, logged in, not verified yet (his seed is verified: restored afterwards). */
    @Before
    fun seedLoggedInMember() {
        val backend = AppDriver.backend
        // Store changes happen under the store's lock, the same lock every other access in this
        // class takes.
        val token = synchronized(backend.store) {
            member = backend.store.memberByUsername(phone)!!
            upgradeBefore = member.upgrade
            // Upgrade "0" and no KYC record is the unverified state every test starts from.
            member.upgrade = "0"
            kycRecords().remove(member.id)
            // issueToken's result is the value of the synchronized block, the access token saved
            // below.
            backend.store.issueToken(member)
        }
        val app = RuntimeEnvironment.getApplication()
        val prefs = SharedPreferencesUtility(app)
        // These keys form the session the app reads for a logged-in member; the token must be the
        // one just issued by the store.
        prefs.save("username", phone)
        prefs.save("password", member.password)
        prefs.save("accesstoken", token)
        prefs.save("accountid", member.id)
        prefs.save("user_id_y", member.id)
        prefs.save("fullname", member.fullname)
        prefs.save("referral_id", member.referral_id)
        prefs.save("level_user", member.level_user)
        // Kept equal to the store's "0" so the app and the backend agree the member is unverified.
        prefs.save("upgrade", "0")
        // The camera screens need this permission already granted.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }

    @After
    fun restoreMember() {
        // Undoes the seeding so later tests sharing AppDriver's backend store see the member as it
        // was.
        val store = AppDriver.backend.store
        synchronized(store) {
            member.upgrade = upgradeBefore
            kycRecords().remove(member.id)
        }
    }

    // ------------------------------------------------------------------ jobs

    @Test
    fun upgradeFromMyAccountTakesSelfieAndIdCardThenOpensTheForm() {
        // Started with the same flags and title as the bottom navigation, see myAccountIntent.
        val account = AppDriver.launch(MyAccountActivity::class.java, myAccountIntent())
        click(account, R.id.upgrade)
        val upgrade = AppDriver.until(UpgradeActivity::class.java)
        val next = upgrade.findViewById<Button>(R.id.next)

        takeSelfie(upgrade)
        // The upload is checked at the backend: the KYC record's selfie bytes are set.
        AppDriver.until { kyc()?.selfie != null }
        assertEquals(View.VISIBLE, upgrade.findViewById<View>(R.id.cek1).visibility)
        assertNotNull(upgrade.findViewById<ImageView>(R.id.selfie).drawable)
        // After only the selfie, the next button is still hidden.
        assertFalse("Next waits for the ID card", next.visibility == View.VISIBLE)

        // The text contains a NIK line, which the result screen needs before it offers confirming;
        // see idCardTextWithoutNikCanOnlyBeScannedAgain.
        scanIdCard(upgrade, "PROVINSI JAWA BARAT\nKOTA BANDUNG\nNIK : 3273010101900001\nNama : BUDI SANTOSO")
        AppDriver.until { kyc()?.ktp != null }
        assertEquals(View.VISIBLE, upgrade.findViewById<View>(R.id.cek2).visibility)
        assertEquals(View.VISIBLE, next.visibility)
        // Photos upload on their own; the form data is only sent from FormKyc.
        assertNull("no form sent yet", kyc()!!.form)

        next.performClick()
        AppDriver.until(FormKyc::class.java)
    }

    @Test
    fun selfieHoldingIdCardMissionUploadsThePhoto() {
        val upgrade = AppDriver.launch(UpgradeActivity::class.java)
        click(upgrade, R.id.selfiePlusPegangKtp)
        val shot = AppDriver.until(FotoSelfieKtpActivity::class.java)
        click(shot, EkycR.id.captureBtn)
        // The colour only makes the picture non-empty; its content is not checked.
        deliverPicture(shot.findViewById(EkycR.id.camera), picture(Color.rgb(200, 160, 120)))
        AppDriver.until { shot.findViewById<View>(EkycR.id.nextBtn).visibility == View.VISIBLE }
        click(shot, EkycR.id.nextBtn)
        returnResult(upgrade, shot)

        // This photo is stored under selfiektp in the member's KYC record.
        AppDriver.until { kyc()?.selfiektp != null }
        assertEquals(View.VISIBLE, upgrade.findViewById<View>(R.id.cek3).visibility)
        assertNotNull(upgrade.findViewById<ImageView>(R.id.selfiektp).drawable)
    }

    @Test
    fun kycFormSendsTheDataAndShowsWaitingForApproval() {
        // FormKyc refuses to send without the selfie and ID-card photos, so they are placed in the
        // store first.
        seedPhotos()
        val form = AppDriver.launch(FormKyc::class.java)
        form.findViewById<EditText>(R.id.namatoko).setText("Budi Cell")
        form.findViewById<EditText>(R.id.namaktp).setText("BUDI SANTOSO")
        form.findViewById<EditText>(R.id.ibukandung).setText("SITI RAHAYU")
        form.findViewById<EditText>(R.id.alamatktp).setText("Jl. Braga 12")
        // Regions are picked top to bottom, and pick waits for each spinner's list to arrive
        // before choosing from it.
        pick(form, R.id.provinsi, "JAWA BARAT")
        pick(form, R.id.kabupaten, "KOTA BANDUNG")
        pick(form, R.id.kecamatan, "SUMUR BANDUNG")
        pick(form, R.id.kelurahan, "BRAGA")
        // The month is 0-based: 2 is March, so the field shows "05 Mar 1990".
        pickBirthDate(form, 1990, 2, 5)
        assertEquals("05 Mar 1990", form.findViewById<EditText>(R.id.tgllahir).text.toString())
        val gender = form.findViewById<Spinner>(R.id.jeniskelamin)
        // Picks the last gender entry without animation; its label is read back to compare with
        // what is sent.
        gender.setSelection(gender.adapter.count - 1, false)
        AppDriver.step()
        val genderChosen = gender.selectedItem.toString()

        // The edit button submits the form.
        click(form, R.id.edit)
        val waiting = AppDriver.until(UpgradeProsesActivity::class.java)
        assertEquals("Data upgrade berhasil dikirim..", ShadowToast.getTextOfLatestToast())
        // Upgrade "2" is the pending state, set both in the app's preferences and on the store's
        // member.
        assertEquals("2", SharedPreferencesUtility(waiting).getValueString("upgrade"))
        assertEquals("2", member.upgrade)
        // The sent fields are read from the JSON form kept in the member's KYC record.
        val sent = kyc()!!.form!!
        assertEquals("BUDI SANTOSO", sent.get("namaktp").asString)
        assertEquals("JAWA BARAT", sent.get("provinsi").asString)
        assertEquals("KOTA BANDUNG", sent.get("kabupaten").asString)
        assertEquals("SUMUR BANDUNG", sent.get("kecamatan").asString)
        assertEquals("BRAGA", sent.get("kelurahan").asString)
        assertEquals("05 Mar 1990", sent.get("tgllahir").asString)
        assertEquals(genderChosen, sent.get("jeniskelamin").asString)
    }

    // ------------------------------------------------------------------ rules and branches

    @Test
    fun kycFormWithoutThePhotosIsRefused() {
        // Only two fields are filled and the store holds no photos.
        val form = AppDriver.launch(FormKyc::class.java)
        form.findViewById<EditText>(R.id.namatoko).setText("Budi Cell")
        form.findViewById<EditText>(R.id.namaktp).setText("BUDI SANTOSO")
        click(form, R.id.edit)
        // Waits for the toast about the photo missions, then lets pending work run before checking
        // that nothing was started.
        AppDriver.until { ShadowToast.getTextOfLatestToast()?.contains("misi foto") == true }
        AppDriver.settle(1)

        assertTrue(AppDriver.current is FormKyc)
        // No screen was started from the application after the refusal.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        // Both the preferences and the store still hold "0", and no form was recorded.
        assertEquals("0", SharedPreferencesUtility(form).getValueString("upgrade"))
        assertEquals("0", member.upgrade)
        assertNull(kyc()?.form)
    }

    @Test
    fun idCardTextWithoutNikCanOnlyBeScannedAgain() {
        val upgrade = AppDriver.launch(UpgradeActivity::class.java)
        click(upgrade, R.id.extractDocumentContainer)
        val doc = AppDriver.until(ExtractDocumentActivity::class.java)
        val cropped = captureIdCard(doc)
        // The text has no NIK line.
        doc.onExtractionSuccess(cropped, Text("KARTU PELAJAR\nNama : BUDI SANTOSO"))
        val result = AppDriver.until(ExtractDocumentResultActivity::class.java)
        // The confirm button is hidden, so scanning again is the only way forward.
        assertEquals(View.INVISIBLE, result.findViewById<View>(EkycR.id.confirmResult).visibility)

        // scanAgain finishes the result screen; the document screen stays open, ready for a new
        // capture with next hidden.
        click(result, EkycR.id.scanAgain)
        returnResult(doc, result)
        assertFalse(doc.isFinishing)
        assertEquals(View.VISIBLE, doc.findViewById<View>(EkycR.id.captureBtn).visibility)
        assertEquals(View.GONE, doc.findViewById<View>(EkycR.id.nextBtn).visibility)
        AppDriver.settle(1)
        // UpgradeActivity's ID-card check stays hidden and nothing was uploaded.
        assertEquals(View.GONE, upgrade.findViewById<View>(R.id.cek2).visibility)
        assertNull(kyc()?.ktp)
    }

    @Test
    fun faceGuidanceTellsWhetherTheFaceFitsTheFrame() {
        val upgrade = AppDriver.launch(UpgradeActivity::class.java)
        click(upgrade, R.id.faceDetectionContainer)
        val face = AppDriver.until(FaceDetectionActivity::class.java)
        val overlay = face.findViewById<View>(EkycR.id.faceOverlay)
        val frame = face.findViewById<ProgressBar>(EkycR.id.faceFrame)
        val message = face.findViewById<TextView>(EkycR.id.message)
        // An empty bitmap with the overlay's size, passed as the camera frame.
        val camera = Bitmap.createBitmap(overlay.width, overlay.height, Bitmap.Config.ARGB_8888)
        // The frame's centre in overlay coordinates: e.g. frame left 100 and right 500 with
        // overlay left 20 give cx = 300 - 20 = 280.
        val cx = (frame.left + frame.right) / 2 - overlay.left
        val cy = (frame.top + frame.bottom) / 2 - overlay.top
        // A face box of 2w by 2h, about two thirds of the frame's width and height, centred on the
        // frame.
        val w = frame.width / 3
        val h = frame.height / 3

        face.onFacesDetected(camera, listOf(FirebaseVisionFace(Rect(cx - w, cy - h, cx + w, cy + h))))
        // Screenshots are written under target/screenshots for a visual check.
        AppDriver.png(face, File("target/screenshots/kyc-face-in-frame.png"))
        assertEquals("Wajah sudah pas, silakan ambil foto", message.text.toString())
        assertEquals(100, frame.progress)

        // A box of the same size at the overlay's top-left corner lies outside the frame, so
        // progress drops back to 0.
        face.onFacesDetected(camera, listOf(FirebaseVisionFace(Rect(0, 0, 2 * w, 2 * h))))
        AppDriver.png(face, File("target/screenshots/kyc-face-out-of-frame.png"))
        assertEquals("Posisikan wajah di dalam bingkai", message.text.toString())
        assertEquals(0, frame.progress)

        // With no faces, only the message is checked.
        face.onFacesDetected(camera, emptyList())
        assertEquals("Wajah tidak terdeteksi", message.text.toString())
    }

    @Test
    fun pendingUpgradeOpensTheWaitingScreenInsteadOfTheMissions() {
        // Upgrade "2" in preferences marks a pending upgrade, so the upgrade button must open
        // UpgradeProsesActivity.
        SharedPreferencesUtility(RuntimeEnvironment.getApplication()).save("upgrade", "2")
        val account = AppDriver.launch(MyAccountActivity::class.java, myAccountIntent())
        click(account, R.id.upgrade)
        AppDriver.until(UpgradeProsesActivity::class.java)
    }

    @Test
    fun chipDataScreenReturnsDocumentNumberAndDatesOnlyWhenComplete() {
        // Cast so chooseDate can reach supportFragmentManager.
        val chip = AppDriver.launch(GetDataForNFCEncryptionActivity::class.java) as AppCompatActivity
        chip.findViewById<EditText>(EkycR.id.documentNumber).setText("3273010101900001")
        click(chip, EkycR.id.birthday)
        // Only the birth date is set, so next shows the toast and the screen stays open.
        chooseDate(chip, "BIRTHDATE", 1990, 2, 5)
        click(chip, EkycR.id.nextBtn)
        assertEquals("Lengkapi nomor dokumen, tanggal lahir dan tanggal berlaku", ShadowToast.getTextOfLatestToast())
        assertFalse(chip.isFinishing)

        click(chip, EkycR.id.expiry)
        // Month 11 is December: the result reads 31/12/2030, day/month/year with a 1-based month.
        chooseDate(chip, "EXPIRY", 2030, 11, 31)
        click(chip, EkycR.id.nextBtn)
        assertTrue(chip.isFinishing)
        // The screen returns RESULT_OK with the document number and both dates as extras.
        val data = shadowOf(chip).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(chip).resultCode)
        assertEquals("3273010101900001", data.getStringExtra("document_number"))
        assertEquals("05/03/1990", data.getStringExtra("birthdate"))
        assertEquals("31/12/2030", data.getStringExtra("expiry"))
    }

    // ------------------------------------------------------------------ helpers

    /** MyAccountActivity as MainActivity's bottom navigation starts it. */
    private fun myAccountIntent() = Intent(RuntimeEnvironment.getApplication(), MyAccountActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        .putExtra("titlebar", "My Account")

    /** What the stand-in keeps of each member's KYC (HandlersMisc answers METHOD_POST_KYC). */
    private fun kycRecords(): MutableMap<String, HandlersMisc.Kyc> = HandlersMisc.of(AppDriver.backend.store)!!.kyc

    /**
     * Reads the member's record under the store lock; null until something has been uploaded.
     */
    private fun kyc(): HandlersMisc.Kyc? = synchronized(AppDriver.backend.store) { kycRecords()[member.id] }

    /** The state after the photo missions: the selfie and the ID card already uploaded. */
    private fun seedPhotos() {
        // One grey frame as JPEG bytes, stored as both the selfie and the ID card.
        val jpeg = jpeg(picture(Color.GRAY))
        synchronized(AppDriver.backend.store) {
            // getOrPut creates the record when the member has none yet.
            val rec = kycRecords().getOrPut(member.id) { HandlersMisc.Kyc() }
            rec.selfie = jpeg
            rec.ktp = jpeg
        }
    }

    private fun click(activity: Activity, id: Int) {
        // performClick returns true only when a click listener ran, so a view without one fails
        // the test; AppDriver.step() runs afterwards.
        assertTrue(activity.findViewById<View>(id).performClick())
        AppDriver.step()
    }

    /** Selfie mission: the face screen, a picture from the camera, "Gunakan Foto", back to UpgradeActivity. */
    private fun takeSelfie(upgrade: UpgradeActivity) {
        click(upgrade, R.id.faceDetectionContainer)
        val face = AppDriver.until(FaceDetectionActivity::class.java)
        click(face, EkycR.id.captureBtn)
        // The picture goes to the CameraView held inside the library's CameraSourcePreview.
        deliverPicture(face.findViewById<CameraSourcePreview>(EkycR.id.camera).cameraView, picture(Color.rgb(230, 190, 150)))
        // The library's "button" view becomes visible once the picture has been handled.
        AppDriver.until { face.findViewById<View>(EkycR.id.button).visibility == View.VISIBLE }
        click(face, EkycR.id.button)
        returnResult(upgrade, face)
    }

    /** ID-card mission: the document screen, a picture, the text read from it, confirmed, back to UpgradeActivity. */
    private fun scanIdCard(upgrade: UpgradeActivity, text: String) {
        click(upgrade, R.id.extractDocumentContainer)
        val doc = AppDriver.until(ExtractDocumentActivity::class.java)
        val cropped = captureIdCard(doc)
        doc.onExtractionSuccess(cropped, Text(text))
        val result = AppDriver.until(ExtractDocumentResultActivity::class.java)
        // The result screen must show the text exactly as given and the card image as a
        // BitmapDrawable.
        assertEquals(text, result.findViewById<TextView>(EkycR.id.result).text.toString())
        assertNotNull(result.findViewById<ImageView>(EkycR.id.document).drawable as? BitmapDrawable)
        click(result, EkycR.id.confirmResult)
        // Two hops back: the result screen's result to the document screen, then the document
        // screen's to UpgradeActivity.
        returnResult(doc, result)
        returnResult(upgrade, doc)
    }

    /**
     * Takes the card's picture and presses "Lanjut": the app crops it and asks the phone's text
     * recognition, which a phone without it answers with a failure; returns the cropped card that
     * the recognition would read.
     */
    private fun captureIdCard(doc: ExtractDocumentActivity): Bitmap {
        click(doc, EkycR.id.captureBtn)
        val card = picture(Color.rgb(120, 170, 220))
        deliverPicture(doc.findViewById(EkycR.id.camera), card)
        AppDriver.until { doc.findViewById<View>(EkycR.id.nextBtn).visibility == View.VISIBLE }
        // The picture must have been saved to the file path the screen reports.
        assertTrue(File(doc.getFilePath()).isFile)
        click(doc, EkycR.id.nextBtn)
        // Keeps the middle 80%: for 320x240 it starts at (32, 24) and is 256x192.
        return Bitmap.createBitmap(card, card.width / 10, card.height / 10, card.width * 8 / 10, card.height * 8 / 10)
    }

    /** A camera frame: a coloured picture with a lighter shape in the middle. */
    private fun picture(color: Int): Bitmap {
        // A 320x240 frame with a white rectangle from (80, 60) to (240, 180), half the width and
        // height, centred.
        val b = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        c.drawColor(color)
        c.drawRect(80f, 60f, 240f, 180f, Paint().apply { this.color = Color.WHITE })
        return b
    }

    /**
     * JPEG at quality 90: the bytes a snapshot carries and the store keeps.
     */
    private fun jpeg(b: Bitmap): ByteArray =
        ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()

    /**
     * The picture a snapshot gives, handed to the CameraView's own dispatch (what its camera engine
     * calls when a snapshot is taken): the app's CameraListener then runs as on a phone.
     */
    private fun deliverPicture(camera: CameraView, bitmap: Bitmap) {
        // PictureResult's nested Stub class is reached by reflection and filled in field by field,
        // as a snapshot would be.
        val stubClass = Class.forName("com.otaliastudios.cameraview.PictureResult\$Stub")
        val stub = stubClass.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        // Snapshot, no rotation and the bitmap's size describe the JPEG bytes set below; facing
        // falls back to BACK when the view reports none.
        stubClass.getField("isSnapshot").setBoolean(stub, true)
        stubClass.getField("rotation").setInt(stub, 0)
        stubClass.getField("size").set(stub, Size(bitmap.width, bitmap.height))
        stubClass.getField("facing").set(stub, camera.facing ?: Facing.BACK)
        stubClass.getField("format").set(stub, PictureFormat.JPEG)
        stubClass.getField("data").set(stub, jpeg(bitmap))
        // The view's private mCameraCallbacks object is asked to dispatch the result, as after a
        // real snapshot.
        val callbacks = CameraView::class.java.getDeclaredField("mCameraCallbacks").apply { isAccessible = true }.get(camera)
        callbacks.javaClass.getMethod("dispatchOnPictureTaken", stubClass).apply { isAccessible = true }.invoke(callbacks, stub)
    }

    /** The child screen has finished: its result goes back to the screen that started it for a result. */
    private fun returnResult(parent: Activity, child: Activity) {
        // Waits for the child to finish so its result code and Intent are final.
        AppDriver.until { child.isFinishing }
        val s = shadowOf(child)
        // The child's own Intent is passed as the starting Intent; ShadowActivity uses it to find
        // the request code of the earlier start.
        shadowOf(parent).receiveResult(child.intent, s.resultCode, s.resultIntent)
        AppDriver.step()
    }

    /** Waits for the spinner's list from the stand-in and picks [name], as a person does. */
    private fun pick(form: Activity, id: Int, name: String) {
        val spinner = form.findViewById<Spinner>(id)
        // Scans the adapter for an item whose toString equals the name; -1 while the adapter is
        // missing or lacks the item.
        fun indexOf(): Int = spinner.adapter?.let { a -> (0 until a.count).firstOrNull { a.getItem(it).toString() == name } } ?: -1
        AppDriver.until { indexOf() >= 0 }
        // Looked up again after the wait, since the list may only now hold the name.
        val index = indexOf()
        // the two-argument form: Robolectric's one-argument setSelection calls the listener at once
        // and the real layout calls it again, which a phone does not
        spinner.setSelection(index, false)
        AppDriver.step()
        // Confirms the spinner really shows the chosen name.
        assertEquals(name, spinner.selectedItem.toString())
    }

    private fun pickBirthDate(form: Activity, year: Int, month: Int, day: Int) {
        click(form, R.id.tgllahir)
        // FormKyc shows its birth-date picker under the tag "Datepickerdialog".
        chooseDate(form as AppCompatActivity, "Datepickerdialog", year, month, day)
    }

    /** The date picker the screen shows under [tag]: a day is tapped (month 0-based), then OK. */
    private fun chooseDate(activity: Activity, tag: String, year: Int, month: Int, day: Int) {
        val fm = (activity as AppCompatActivity).supportFragmentManager
        // Waits for the dialog fragment to be added, then looks it up again to cast it to
        // DatePickerDialog.
        val dialog = AppDriver.until { fm.findFragmentByTag(tag) != null }
            .let { fm.findFragmentByTag(tag) as DatePickerDialog }
        AppDriver.step()
        // Selecting the day sets the picker's date; the month is 0-based here.
        dialog.onDayOfMonthSelected(year, month, day)
        // performClick must return true on the picker's OK button, which passes the date on to the
        // screen.
        assertTrue(dialog.requireView().findViewById<View>(R.id.mdtp_ok).performClick())
        AppDriver.step()
    }
}
