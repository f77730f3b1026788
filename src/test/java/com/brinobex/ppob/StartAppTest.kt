package com.brinobex.ppob

import com.brinobex.ppob.intros.IntroNormal
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The app's start, as the README's start command runs it: the launcher activity (SplashScreen)
 * loads the menu from the backend stand-in and goes on to the intro (first run) or the login
 * screen. Prints the screen it settles on and writes a PNG of it.
 */
@RunWith(RobolectricTestRunner::class)
class StartAppTest {
    @Test
    fun launcherGoesOnToIntroOrLogin() {
        val splash = AppDriver.launch(SplashScreen::class.java)
        // the version that the manifest gives
        assertTrue(splash.findViewById<android.widget.TextView>(R.id.versi).text.startsWith("Versi 1.0-sampleclient\n"))
        val shown = AppDriver.until { (it is IntroNormal || it is LoginActivity) && !it.isFinishing }
        AppDriver.settle(2)
        val file = AppDriver.png(shown, File("target/screenshots/start.png"))
        println("START: the app shows ${AppDriver.describe(shown)}")
        println("START: picture of the screen: ${file.absolutePath}")
        assertTrue(file.length() > 0)
    }
}
