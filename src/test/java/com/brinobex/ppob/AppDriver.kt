package com.brinobex.ppob

import android.app.Activity
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.backend.BackendStub
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Runs the app the way a person does under Robolectric: starts an activity, lets the main looper
 * and the network (Volley replies arrive on the main looper) run, and follows every activity that
 * the app starts, until a condition holds or the app settles.
 */
object AppDriver {
    /** The backend stand-in, started once per JVM; the app reaches it through Config's setting. */
    val backend: BackendStub by lazy {
        BackendStub.start(0).also { stub ->
            for (name in listOf("backend", "prayer", "qrserver", "qrchart", "hotspot")) {
                System.setProperty("ppob.$name.url", stub.url)
            }
            System.setProperty("ppob.remoteconfig.url", stub.url + "remote_config")
        }
    }

    var current: Activity? = null
        private set

    private var providersStarted = false

    /**
     * On a phone the system creates the manifest's content providers (Firebase's and androidx
     * startup's initialisers) as the process starts; Robolectric creates them only on first use.
     * They set up process-wide singletons, so this runs once per JVM, as once per process.
     */
    private fun startProviders() {
        if (providersStarted) return
        providersStarted = true
        val app = RuntimeEnvironment.getApplication()
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS)
        for (p in info.providers.orEmpty().sortedByDescending { it.initOrder }) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(p.name) as Class<ContentProvider>, p.authority)
        }
    }

    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): Activity {
        backend
        startProviders()
        val i = intent ?: Intent(RuntimeEnvironment.getApplication(), cls)
        current = Robolectric.buildActivity(cls, i).setup().get()
        return current!!
    }

    /** One step: runs what is due on the main looper, lets 50 ms of app time pass, then follows a started activity. */
    fun step() {
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        looper.idleFor(50, TimeUnit.MILLISECONDS)
        Thread.sleep(10)
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return
        // A system screen (settings, a browser, a chooser) names no activity of the app: the
        // person answers it and comes back.
        if (next.component?.packageName != RuntimeEnvironment.getApplication().packageName) return
        val cls = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
        current = Robolectric.buildActivity(cls, next).setup().get()
    }

    /** Steps until [done] holds for the current activity (or [seconds] of real time pass); returns the activity. */
    fun until(seconds: Int = 20, done: (Activity) -> Boolean): Activity {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            step()
            if (done(current!!)) return current!!
        }
        throw AssertionError("not reached in ${seconds}s; the app shows ${describe(current!!)}")
    }

    fun <T : Activity> until(cls: Class<T>, seconds: Int = 20): T =
        cls.cast(until(seconds) { cls.isInstance(it) && !it.isFinishing })

    /** Steps for a while and returns the activity the app settles on. */
    fun settle(seconds: Int = 8): Activity {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) step()
        return current!!
    }

    /** The texts that the screen shows: every visible TextView (buttons and fields too) with text. */
    fun texts(activity: Activity): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView) {
                val t = v.text?.toString()?.trim().orEmpty()
                if (t.isNotEmpty()) out.add(t) else v.hint?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.let { out.add("[$it]") }
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }

    fun describe(activity: Activity) = "${activity.javaClass.name}: ${texts(activity)}"

    /** Draws the screen into a PNG (the tests run with native graphics). */
    fun png(activity: Activity, file: File): File {
        val root = activity.window.decorView
        val w = if (root.width > 0) root.width else 720
        val h = if (root.height > 0) root.height else 1280
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
