/*
 * Shows a web page in a WebView inside an activity, taking the address from the "link_news" intent
 * extra and the bar title from "titlebar". Visibility is switched between the web view, a splash
 * layout, a progress bar and a no-internet layout, depending on a connectivity check made before
 * each load. A custom WebViewClient hands non-HTTP links to other apps and keeps HTTP(S) links
 * inside the view. A JavaScript bridge named "AndroidFunction" lets page scripts show toasts.
 * onActivityResult passes a picked file Uri back to a pending WebView file callback.
 */
package com.brinobex.ppob.webviews

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

import com.brinobex.ppob.MainActivity
import com.brinobex.ppob.R

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader

class  LandingPageInbox : AppCompatActivity() {
    private lateinit var layoutWebview: RelativeLayout
    private lateinit var layoutNoInternet: RelativeLayout
    private lateinit var layoutSplash: RelativeLayout
    private lateinit var prgs: ProgressBar
    var txt : TextView? = null
    var backButton: ImageView? = null
    private lateinit var mContext : Context
    private lateinit var mWebView: WebView
    private lateinit var btnTryAgain: Button
    private var userAgent: String? = null
    private lateinit var viewSplash: View
    /**
     * When true, requestForWebview only reveals the existing web view and does not reload the
     * page.
     */
    internal var mLoaded: Boolean = false
    /**
     * Pending file-chooser callback; onActivityResult invokes it once and then clears it.
     */
    private var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    private var mCameraPhotoPath: String? = null
    internal var URL = ""
    internal var doubleBackToExitPressedOnce = true
    companion object {
         internal var TAG = "---MainActivity"
        val INPUT_FILE_REQUEST_CODE = 1

        /**
         * Returns true as soon as any network listed by allNetworkInfo reports CONNECTED, whether
         * or not it is Wi-Fi; with no networks it returns false.
         */
        fun internetCheck(context: Context): Boolean {
            val connectivityManager =context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            val network = connectivityManager.allNetworkInfo
            var haveConnectedWifi = false

            for (ni in network) {
                if (ni.state == NetworkInfo.State.CONNECTED)
                    haveConnectedWifi = true
            }
            return haveConnectedWifi
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview_news)
        txt = findViewById<TextView>(R.id.txt)
        backButton = findViewById<ImageView>(R.id.backButton)
        // SINGLE_TOP with CLEAR_TOP reuses an existing MainActivity and removes activities above
        // it instead of stacking a new copy, and the "activity" extra is set to true.
        backButton!!.setOnClickListener {
            startActivity(Intent(baseContext, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
                .putExtra("activity",true))
        }
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        // If the extra is absent, toString() turns null into the text "null", which is what would
        // then be loaded.
        URL = intent.getStringExtra("link_news").toString()
        txt!!.text = intent.getStringExtra("titlebar").toString()
        mContext = this
        mWebView = findViewById(R.id.webview)
        prgs = findViewById<ProgressBar>(R.id.progressBar)
        btnTryAgain = findViewById(R.id.btn_try_again)
        viewSplash = findViewById(R.id.view_splash)
        layoutWebview = findViewById(R.id.layout_webview)
        layoutNoInternet = findViewById(R.id.layout_no_internet)
        layoutSplash = findViewById(R.id.layout_splash)

        requestForWebview()
        // Page scripts reach the JavaScriptInterface methods under the name "AndroidFunction".
        mWebView.addJavascriptInterface(
            LandingPageInbox.JavaScriptInterface(this.mContext),
            "AndroidFunction"
        )
        // Retry puts the screen back into its splash and progress state before checking the
        // connection again.
        btnTryAgain.setOnClickListener {
            mWebView.visibility = View.GONE
            prgs.visibility = View.VISIBLE
            layoutSplash.visibility = View.VISIBLE
            layoutNoInternet.visibility = View.GONE
            requestForWebview()
        }
    }

    /**
     * Decides between a fresh load and just showing the already loaded view.
     */
    private fun requestForWebview() {
        if (!mLoaded)
            requestWebView()
        else {
            mWebView.visibility = View.VISIBLE
            prgs.visibility = View.GONE
            layoutSplash.visibility = View.GONE
            layoutNoInternet.visibility = View.GONE
        }
    }

    @SuppressLint(
        "SetJavaScriptEnabled",
        "WrongConstant",
        "JavascriptInterface"
    )
    private fun requestWebView() {
        // The connection is checked before loading, so an offline device gets the no-internet
        // layout instead of a WebView error page.
        if (internetCheck(this.mContext)) {
            mWebView.visibility = View.VISIBLE
            layoutNoInternet.visibility = View.GONE
            mWebView.loadUrl(URL)
            this.mWebView.isFocusable = true
            this.mWebView.isFocusableInTouchMode = true
            this.mWebView.settings.javaScriptEnabled = true
            this.mWebView.settings.mediaPlaybackRequiresUserGesture = true
            this.mWebView.settings.allowFileAccess = true
            this.mWebView.settings.cacheMode = 2
            this.mWebView.settings.domStorageEnabled = true
            this.mWebView.settings.allowContentAccess = true
            mWebView.webChromeClient = WebChromeClient()
            mWebView.webViewClient = WebViewClient()
            mWebView.webViewClient = object: WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                    Log.d(TAG, "URL: ${url!!}")
                    if (!url.startsWith("http://", ignoreCase = true) && !url.startsWith("https://", ignoreCase = true)) {
                        try {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        } catch (e: ActivityNotFoundException) {
                            Log.d(TAG, "No app to open: $url")
                        }
                        return true
                    }
                    if (internetCheck(mContext))
                        view.loadUrl(url)
                    else{
                        prgs.visibility = View.GONE
                        mWebView.visibility = View.GONE
                        layoutSplash.visibility = View.GONE
                        layoutNoInternet.visibility = View.VISIBLE
                    }
                    return true
                }

                // Brings the progress bar back for every new page, including ones opened by
                // tapping links.
                override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    if (prgs.visibility == View.GONE) prgs.visibility = View.VISIBLE
                }

                override fun onLoadResource(view: WebView, url: String) {
                    super.onLoadResource(view, url)
                }

                // Hiding the splash and progress here is what reveals the finished page; super is
                // not called.
                override fun onPageFinished(view: WebView, url: String) {
                    layoutSplash.visibility = View.GONE
                    prgs.visibility = View.GONE
                }
            }
        } else {
            prgs.visibility = View.GONE
            mWebView.visibility = View.GONE
            layoutSplash.visibility = View.GONE
            layoutNoInternet.visibility = View.VISIBLE
        }
    }

    /**
     * Handles only the file-chooser request, and only when a callback is waiting. A picked file
     * comes as the intent's dataString; when no intent is returned, the stored camera photo path
     * is used. Any other result code leaves result null, which tells the WebView that nothing was
     * chosen. All other requests go to super.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        var result: Array<Uri>? = null
        if (requestCode == LandingPageInbox.INPUT_FILE_REQUEST_CODE && this.mFilePathCallback != null) {
            if (resultCode == -1) {
                if (intent == null) {
                    if (this.mCameraPhotoPath != null)
                        result = arrayOf(Uri.parse(this.mCameraPhotoPath))
                } else {
                    val intentData = intent.dataString
                    if (intentData != null)
                        result = arrayOf(Uri.parse(intentData))
                }
            }
            // The callback is always answered, even with null, and then cleared so the page can
            // open the chooser again.
            this.mFilePathCallback!!.onReceiveValue(result)
            this.mFilePathCallback = null
            return
        }
        super.onActivityResult(requestCode, resultCode, intent)
    }

    // Reads an asset file into one string, without line breaks; errors are swallowed.
    fun ReadFromfile(fileName: String?, context: Context): String {
        val text = StringBuilder()

        // Backticks are needed because "is" is a Kotlin keyword.
        var `is`: InputStream? = null
        var isr: InputStreamReader? = null
        var br: BufferedReader? = null
        var receiveString = ""
        try {
            `is` = context.resources.assets.open(fileName!!, 1)
            isr = InputStreamReader(`is`)
            br = BufferedReader(isr)

            while (true) {
                // readLine returns null at the end of the stream, and the elvis operator turns
                // that into the loop exit.
                receiveString = br.readLine() ?: break
                text.append(receiveString)
            }

        } catch (e: Exception) {
            e.message
        } finally {
            // Closing runs in finally so the streams are released on both the success and the
            // error path.
            try {
                isr?.close()
                `is`?.close()
                br?.close()
            } catch (ex: Exception) {
                ex.message
            }

        }

        return text.toString()
    }


    class JavaScriptInterface(var mContext: Context) {
        @JavascriptInterface
        fun showToast(toast: String?) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show()
        }
    }



}
