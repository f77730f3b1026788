/*
 * Drives the sign-in screens under Robolectric. Each test starts an activity through AppDriver,
 * types into its fields, clicks buttons, then polls with reach until a condition on the current
 * activity, the latest toast or the latest dialog holds. Results are checked against the member
 * records in AppDriver.backend and the values stored through SharedPreferencesUtility. Those
 * member records outlive a single test, so tests that change a password put it back in a finally
 * block, and the PIN test clears the PIN first. The helpers chain: login calls toOtp, then types
 * the code the backend last issued; typePin and dialogText read the keypad and dialogs that reach
 * waits for.
 */
package com.brinobex.ppob

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.andrognito.pinlockview.PinLockView
import com.brinobex.ppob.intros.IntroNormal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The app's start through login to the dashboard, against the backend stand-in: the intro's way to
 * the login screen, the login with password and one-time code, its refusals, the first PIN and the
 * app lock, the Portalku login and the forced e-mail verification.
 */
@RunWith(RobolectricTestRunner::class)
class LoginFlowTest {

    /**
     * Phone numbers of seeded members; they are the keys passed to AppDriver.backend.member and
     * lastOtp.
     */
    private val budi = "081234567890"
    private val siti = "081298765432"
    private val dewi = "085711112222"

    @Test
    fun introLeadsToLoginScreen() {
        AppDriver.launch(SplashScreen::class.java)
        // The skip control is clicked only once it is visible, so the wait matches on both the
        // activity type and that visibility.
        val intro = reach { it is IntroNormal && it.findViewById<View>(R.id.tv_skip).visibility == View.VISIBLE }
        intro.findViewById<View>(R.id.tv_skip).performClick()
        val start = intro.findViewById<Button>(R.id.btn_get_started)
        // The condition ignores the activity and only polls until the get-started button has
        // become visible after the skip.
        reach { start.visibility == View.VISIBLE }
        start.performClick()
        // !isFinishing keeps an instance that is already closing from satisfying the wait.
        val login = reach { it is LoginActivity && !it.isFinishing }
        assertNotNull(login.findViewById<EditText>(R.id.signinUsername))
    }

    @Test
    fun loginWithPasswordAndCodeShowsDashboard() {
        val main = login(budi, "budi1234")
        val member = AppDriver.backend.member(budi)!!
        assertEquals(member.fullname, main.findViewById<TextView>(R.id.fullname).text.toString())
        // the balance stays hidden until the eye is tapped
        val saldo = main.findViewById<TextView>(R.id.saldoutama)
        // Right after login the balance text shows only the masked form, whatever the amount.
        assertEquals("Rp•••••••", saldo.text.toString())
        main.findViewById<View>(R.id.buka_tutup).performClick()
        // The expected text uses Indonesian grouping, so a balance of 1500000 must read
        // "Rp1.500.000".
        assertEquals("Rp" + java.text.NumberFormat.getInstance(java.util.Locale("id", "ID")).format(member.saldo),
            saldo.text.toString())
    }

    @Test
    fun wrongPasswordAndWrongCodeAreRefused() {
        // Launched straight, without the splash and intro, since only the login screen's answers
        // are under test.
        val login = AppDriver.launch(LoginActivity::class.java)
        login.findViewById<EditText>(R.id.signinUsername).setText(budi)
        login.findViewById<EditText>(R.id.signinPassword).setText("salah123")
        // The last code issued before the click; the equality check below shows that a refused
        // password issues no new code.
        val before = AppDriver.backend.lastOtp(budi)
        login.findViewById<View>(R.id.signinBtn).performClick()
        reach { ShadowToast.getTextOfLatestToast()?.toString() == "Password yang Anda masukkan salah!" }
        // Identity (===) proves the app stayed on this same login instance and did not move on.
        assertTrue(AppDriver.current === login && !login.isFinishing)
        assertEquals(before, AppDriver.backend.lastOtp(budi))

        val otp = toOtp(login, budi, "budi1234")
        val code = AppDriver.backend.lastOtp(budi)!!
        // The wrong code is always different from the real one: if the real code is "000000",
        // "000001" is typed instead.
        otp.findViewById<EditText>(R.id.kode_otp).setText(if (code == "000000") "000001" else "000000")
        reach { ShadowToast.getTextOfLatestToast()?.toString() == "Kode OTP salah!" }
        assertTrue(AppDriver.current === otp && !otp.isFinishing)
    }

    @Test
    fun firstPinIsCreatedWhenMemberHasNone() {
        // Siti has no PIN in the seed data; other tests of this JVM may not have given her one
        AppDriver.backend.member(siti)!!.pin = null
        // After the PIN was cleared, this login has to end with "no" stored under status_lock
        // before the restart.
        login(siti, "siti5678")
        reach { prefs().getValueString("status_lock") == "no" }
        // the member opens the app again: the start goes to the PIN screen
        AppDriver.launch(SplashScreen::class.java)
        // With no PIN on the member, the restart ends on SetPinLock instead of the dashboard.
        val setPin = reach { it is SetPinLock && !it.isFinishing }
        typePin(setPin, "246810")
        typePin(setPin, "135790")
        // The second entry differs from the first, so the confirmation is refused with a dialog,
        // not a toast.
        reach { dialogText() == "Gagal membuat pin app Anda. Konfirmasi pin tidak sama dengan yang pertama." }
        clickOk()
        // After the refusal is dismissed the same SetPinLock instance stays open for a new
        // attempt.
        assertTrue(AppDriver.current === setPin && !setPin.isFinishing)
        typePin(setPin, "246810")
        typePin(setPin, "246810")
        reach { dialogText()?.startsWith("Selamat! PIN aplikasi Anda berhasil dibuat.") == true }
        // The backend holds the PIN only after a matching first and second entry.
        assertEquals("246810", AppDriver.backend.member(siti)!!.pin)
        clickOk()
        // the PIN is made: the member logs in again
        reach { (it is IntroNormal || it is LoginActivity) && !it.isFinishing }
    }

    @Test
    fun appLockAsksForPinAgain() {
        val main = login(budi, "budi1234")
        main.findViewById<View>(R.id.account).performClick()
        val account = reach { it is MyAccountActivity && !it.isFinishing }
        account.findViewById<View>(R.id.pintrx).performClick()
        // the member opens the app again: the dashboard asks for the app PIN
        AppDriver.launch(SplashScreen::class.java)
        // The relaunch after the tap on pintrx in the account screen must land on pinLockApp.
        val lock = reach { it is pinLockApp && !it.isFinishing }
        typePin(lock, "999999")
        reach { ShadowToast.getTextOfLatestToast()?.toString() == "PIN yang Anda masukkan salah!" }
        assertTrue(AppDriver.current === lock && !lock.isFinishing)
        // The first attempt with "999999" was refused; this PIN is accepted, as the wait for
        // MainActivity shows.
        typePin(lock, "112233")
        reach { it is MainActivity && !it.isFinishing }
        assertEquals("no", prefs().getValueString("status_lock_app"))
        // the member swipes the app away: the service the dashboard started locks it again
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Pulls started services off the queue until one targets AppKilledService; first() throws
        // if the queue runs out (the sequence ends at null) without one.
        val killed = generateSequence { app.nextStartedService }.first { it.component?.className == AppKilledService::class.java.name }
        // The service is built from the very intent the dashboard sent and gets the task-removed
        // call a swipe away would give it.
        org.robolectric.Robolectric.buildService(AppKilledService::class.java, killed).create().get().onTaskRemoved(null)
        assertEquals("yes", prefs().getValueString("status_lock_app"))
        // offline, the PIN is not checked and the lock screen is not left blocked by its loader
        AppDriver.launch(SplashScreen::class.java)
        // it !== lock makes sure a new lock screen was opened, not the old instance found again.
        val again = reach { it is pinLockApp && !it.isFinishing && it !== lock }
        val cm = RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
        // A null active network makes the app see no connection.
        shadowOf(cm).setActiveNetworkInfo(null)
        typePin(again, "112233")
        reach { ShadowToast.getTextOfLatestToast()?.toString() == "Periksa koneksi internet Anda!" }
        // The loader dialog must be closed again after the refusal, and the lock flag stays "yes".
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals("yes", prefs().getValueString("status_lock_app"))
    }

    @Test
    fun portalkuLogin() {
        val login = AppDriver.launch(LoginActivity::class.java)
        // Opens the second sign-in screen, which has its own password: the app password "budi1234"
        // is refused there and "portal123" is accepted.
        login.findViewById<View>(R.id.signinMadigitalBtn).performClick()
        val sso = reach { it is LoginMadigitalActivity }
        sso.findViewById<EditText>(R.id.madigitalUsername).setText(budi)
        sso.findViewById<EditText>(R.id.madigitalPassword).setText("budi1234")
        sso.findViewById<View>(R.id.submitMadigitalBtn).performClick()
        reach { ShadowToast.getTextOfLatestToast()?.toString() == "Nomor HP atau password Portalku salah!" }
        sso.findViewById<EditText>(R.id.madigitalPassword).setText("portal123")
        sso.findViewById<View>(R.id.submitMadigitalBtn).performClick()
        // A value under status_lock shows that the login has finished storing its data, not just
        // that the dashboard opened.
        val main = reach { it is MainActivity && !it.isFinishing && prefs().getValueString("status_lock") != null }
        assertEquals("Budi Santoso", main.findViewById<TextView>(R.id.fullname).text.toString())
    }

    @Test
    fun unverifiedEmailIsVerifiedWithCode() {
        val member = AppDriver.backend.member(dewi)!!
        // With email_verified set to "0", a correct code leads to ForceVerifyEmailActivity instead
        // of the dashboard.
        member.email_verified = "0"
        val otp = toOtp(AppDriver.launch(LoginActivity::class.java), dewi, "dewi2024")
        otp.findViewById<EditText>(R.id.kode_otp).setText(AppDriver.backend.lastOtp(dewi))
        val verify = reach { it is ForceVerifyEmailActivity && !it.isFinishing }
        val email = "dewi@example.com"
        verify.findViewById<EditText>(R.id.inputEmail).setText(email)
        verify.findViewById<View>(R.id.btnKirimOtp).performClick()
        // Waits for both a code recorded under the e-mail address itself and the code field being
        // shown.
        reach { AppDriver.backend.lastOtp(email) != null && verify.findViewById<View>(R.id.layoutOtp).visibility == View.VISIBLE }
        verify.findViewById<EditText>(R.id.inputOtp).setText(AppDriver.backend.lastOtp(email))
        verify.findViewById<View>(R.id.btnVerifikasi).performClick()
        reach { it is MainActivity && !it.isFinishing }
        assertEquals("1", member.email_verified)
        assertEquals(email, member.email)
    }

    @Test
    fun demoAccountMustChangeItsPassword() {
        val demo = "0987654321"
        val member = AppDriver.backend.member(demo)!!
        // The password change is undone in finally, so a failed assertion still leaves the seed
        // password for later tests.
        try {
            // outside Indonesia the login screen comes filled with the demo account
            val login = AppDriver.launch(LoginActivity::class.java)
            assertEquals(demo, login.findViewById<EditText>(R.id.signinUsername).text.toString())
            login.findViewById<View>(R.id.signinBtn).performClick()
            val otp = reach { it is OtpActivity && !it.isFinishing }
            otp.findViewById<EditText>(R.id.kode_otp).setText(AppDriver.backend.lastOtp(demo))
            val update = reach { it is UpdatePasswordActivity && !it.isFinishing }
            // The seed password is "123456", so "654321" must be refused as the old password.
            update.findViewById<EditText>(R.id.passwordlama).setText("654321")
            update.findViewById<View>(R.id.selanjutnya).performClick()
            reach { ShadowToast.getTextOfLatestToast()?.toString() == "Password lama salah!" }
            update.findViewById<EditText>(R.id.passwordlama).setText("123456")
            update.findViewById<View>(R.id.selanjutnya).performClick()
            // Only a correct old password makes the button for the new password visible.
            reach { update.findViewById<View>(R.id.updatepassword).visibility == View.VISIBLE }
            update.findViewById<EditText>(R.id.newpass).setText("demo2025")
            update.findViewById<EditText>(R.id.repass).setText("demo2025")
            update.findViewById<View>(R.id.updatepassword).performClick()
            // The name check waits until the dashboard has loaded the member's data, not just
            // started.
            reach { it is MainActivity && !it.isFinishing && it.findViewById<TextView>(R.id.fullname).text.isNotEmpty() }
            assertEquals("demo2025", member.password)
            // The new password must also be stored locally, not only in the backend.
            assertEquals("demo2025", prefs().getValueString("password"))
        } finally {
            member.password = "123456" // the seed, for the other tests of this JVM
        }
    }

    @Test
    fun forgottenPasswordIsResetWithCode() {
        val member = AppDriver.backend.member(dewi)!!
        try {
            val reset = AppDriver.launch(ResetPasswordActivity::class.java)
            reset.findViewById<EditText>(R.id.input_account).setText(dewi)
            reset.findViewById<View>(R.id.kirimotp).performClick()
            // Sending the code shows the update button, which the wait uses as its sign.
            reach { reset.findViewById<View>(R.id.updatepassword).visibility == View.VISIBLE }
            val code = AppDriver.backend.lastOtp(dewi)!!
            // Same trick as the login test: the typed code always differs from the issued one.
            reset.findViewById<EditText>(R.id.kode_otp).setText(if (code == "000000") "000001" else "000000")
            reset.findViewById<EditText>(R.id.newpass).setText("dewi2025")
            reset.findViewById<EditText>(R.id.repass).setText("dewi2025")
            reset.findViewById<View>(R.id.updatepassword).performClick()
            reach { ShadowToast.getTextOfLatestToast()?.toString() == "Kode OTP salah!" }
            // A refused code leaves the password unchanged.
            assertEquals("dewi2024", member.password)
            reset.findViewById<EditText>(R.id.kode_otp).setText(code)
            reset.findViewById<View>(R.id.updatepassword).performClick()
            // After the reset, any of the app's start screens counts as done.
            reach { it is SplashScreen || it is IntroNormal || it is LoginActivity }
            assertEquals("dewi2025", member.password)
        } finally {
            member.password = "dewi2024" // the seed, for the other tests of this JVM
        }
    }

    @Test
    fun signupGoesOnToFirstPin() {
        val phone = "081355550001"
        // every phone has an ANDROID_ID (SignupActivity sends it); Robolectric's device has none
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        // Without this value the signup screen would have no device id to send.
        android.provider.Settings.Secure.putString(resolver, android.provider.Settings.Secure.ANDROID_ID, "5e1f0c2a9b7d3e44")
        // an invite link that the member opened earlier fills in its referral code
        val code = AppDriver.backend.member(budi)!!.referral_id
        // The deep link carries the code in its ref parameter; the screen must fill its referral
        // field from it.
        prefs().save("get_deep_link", "https://ppob.example/daftar?ref=$code&utm_source=wa")
        val signup = AppDriver.launch(SignupActivity::class.java)
        assertEquals(code, signup.findViewById<EditText>(R.id.referral_id).text.toString())
        signup.findViewById<EditText>(R.id.signupUsername).setText(budi)
        signup.findViewById<EditText>(R.id.signupFullname).setText("Rina Wati")
        signup.findViewById<EditText>(R.id.signupEmail).setText("rina@example.com")
        signup.findViewById<EditText>(R.id.address).setText("Jl. Melati 3")
        signup.findViewById<EditText>(R.id.city).setText("Bandung")
        signup.findViewById<EditText>(R.id.signupPassword).setText("rina1234")
        signup.findViewById<EditText>(R.id.referral_id).setText(AppDriver.backend.member(budi)!!.referral_id)
        signup.findViewById<View>(R.id.signupJoinBtn).performClick()
        // An already registered number is refused before any new member is made.
        reach { ShadowToast.getTextOfLatestToast()?.toString() == "Nomor handphone sudah terdaftar!" }
        signup.findViewById<EditText>(R.id.signupUsername).setText(phone)
        signup.findViewById<View>(R.id.signupJoinBtn).performClick()
        reach { it is SetPinLock && !it.isFinishing }
        val member = AppDriver.backend.member(phone)!!
        assertEquals("Rina Wati", member.fullname)
        // The new member's upline is the referral code that was used.
        assertEquals(AppDriver.backend.member(budi)!!.referral_id, member.upline)
        assertEquals(phone, prefs().getValueString("username"))
    }

    // ------------------------------------------------------------------ helpers

    private fun prefs() = SharedPreferencesUtility(RuntimeEnvironment.getApplication())

    /** On LoginActivity: types the phone and password, signs in and waits for the code screen. */
    private fun toOtp(login: Activity, phone: String, password: String): Activity {
        login.findViewById<EditText>(R.id.signinUsername).setText(phone)
        login.findViewById<EditText>(R.id.signinPassword).setText(password)
        login.findViewById<View>(R.id.signinBtn).performClick()
        val otp = reach { it is OtpActivity && !it.isFinishing }
        // The code screen must carry the phone number typed on the login screen.
        assertEquals(phone, otp.findViewById<EditText>(R.id.phone).text.toString())
        return otp
    }

    /** Logs in through the login and code screens and waits for the dashboard with the member's data. */
    private fun login(phone: String, password: String): Activity {
        val otp = toOtp(AppDriver.launch(LoginActivity::class.java), phone, password)
        otp.findViewById<EditText>(R.id.kode_otp).setText(AppDriver.backend.lastOtp(phone))
        // Same end condition as the single-screen login test: dashboard open and status_lock
        // stored.
        return reach { it is MainActivity && !it.isFinishing && prefs().getValueString("status_lock") != null }
    }

    /** The text of the AlertDialog the screen shows last, or null. */
    private fun dialogText(): String? {
        // as? gives null both when no dialog was shown and when the latest one is not an
        // AlertDialog.
        val d = ShadowDialog.getLatestDialog() as? AlertDialog ?: return null
        // A dismissed dialog counts as none, so a wait cannot match an old message.
        return if (d.isShowing) d.findViewById<TextView>(android.R.id.message)?.text?.toString() else null
    }

    /**
     * Presses the positive button of the latest dialog; the cast throws if that dialog is not an
     * AlertDialog.
     */
    private fun clickOk() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /** Taps the digits of [pin] on the screen's PIN keypad. */
    private fun typePin(activity: Activity, pin: String) {
        // Each digit is found again on every tap, so a redrawn keypad is still found.
        val pad = activity.findViewById<PinLockView>(R.id.pin_lock_view)
        for (d in pin) {
            // Takes the first button whose label equals the digit; throws if none matches.
            keys(pad).first { it.text.toString() == d.toString() }.performClick()
        }
    }

    /**
     * Walks the view tree depth first in child order and collects every Button, descending into
     * ViewGroups only.
     */
    private fun keys(v: View): List<Button> = when (v) {
        is Button -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { keys(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * AppDriver.until, and a person's answer to a system screen that the app opens by an implicit
     * intent (MainActivity asks to leave battery optimisation): AppDriver follows the app's own
     * activities only, so such a screen is answered (dropped) here and the app carries on.
     */
    private fun reach(seconds: Int = 30, done: (Activity) -> Boolean): Activity {
        // The deadline is wall-clock time: with the default 30 s it is now plus 30,000 ms.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            // Dropped both before and after the step, so a system screen opened during the step
            // cannot be taken as the current activity.
            answerSystemScreens()
            AppDriver.step()
            answerSystemScreens()
            // Requires a current activity; the condition is checked on it after every step.
            if (done(AppDriver.current!!)) return AppDriver.current!!
        }
        // The failure message names the screen shown and the last toast.
        throw AssertionError("not reached in ${seconds}s; the app shows ${AppDriver.describe(AppDriver.current!!)}" +
            ", last toast: ${ShadowToast.getTextOfLatestToast()}")
    }

    private fun answerSystemScreens() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            // Stops at the first explicit intent, leaving it for AppDriver to follow.
            val next = app.peekNextStartedActivity() ?: return
            // An intent with a component is one of the app's own activities; only intents without
            // one are dropped.
            if (next.component != null) return
            // Consumes the implicit intent, as if the system screen had been answered and closed.
            app.nextStartedActivity
        }
    }
}
