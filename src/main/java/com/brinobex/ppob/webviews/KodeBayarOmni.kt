/*
 * Shows the web page named by the "link_url" intent extra in a WebView, switching between splash,
 * progress, no-internet and web layouts based on a connectivity check. onCreate binds the views,
 * starts the load through requestForWebview, then registers a JavaScript bridge, and the retry
 * button repeats that request. After each page finishes, a script read from the app's assets is
 * injected into it. Through the bridge, page scripts can show toasts and open the bill-payment
 * order form with a payment code and brand. onActivityResult returns a picked file or camera photo
 * path to a pending file-chooser callback.
 */
package com.brinobex.ppob.webviews

import android.app.Activity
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
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

import com.brinobex.ppob.R
import com.brinobex.ppob.ppob.FormOrderProdukPpobPasca

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader

class KodeBayarOmni : AppCompatActivity() {
    private var mContext: Context? = null
    private var mWebView: WebView? = null
    private var layoutNoInternet: RelativeLayout? = null
    private var layoutSplash: RelativeLayout? = null
    private var btnTryAgain: Button? = null
    /**
     * Read by requestForWebview: when true, the page is only revealed; when false, a fresh load is
     * attempted.
     */
    internal var mLoaded = false
    private var layoutWebview: RelativeLayout? = null
    internal var doubleBackToExitPressedOnce = false
    private var prgs: ProgressBar? = null
    internal var URL = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kode_bayar_omni)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        // A missing extra comes back as null, and toString() turns it into the text "null", so URL
        // itself is never null.
        URL = intent.getStringExtra("link_url").toString()
        mContext = this
        mWebView = findViewById<View>(R.id.webview) as WebView
        prgs = findViewById<View>(R.id.progressBar) as ProgressBar
        btnTryAgain = findViewById<View>(R.id.btn_try_again) as Button
        layoutNoInternet = findViewById<View>(R.id.layout_no_internet) as RelativeLayout
        layoutSplash = findViewById<View>(R.id.layout_splash) as RelativeLayout
        requestForWebview()
        // Page scripts reach the methods of JavaScriptInterface through the global object
        // AndroidFunction.
        mWebView!!.addJavascriptInterface(JavaScriptInterface(this), "AndroidFunction")
        // The web view is hidden and the splash and progress are shown first, so a retry that
        // finds no connection ends on the no-internet layout again.
        btnTryAgain!!.setOnClickListener {
            mWebView!!.visibility = View.GONE
            prgs!!.visibility = View.VISIBLE
            layoutSplash!!.visibility = View.VISIBLE
            layoutNoInternet!!.visibility = View.GONE
            requestForWebview()
        }

    }

    private fun requestForWebview() {
        if (!mLoaded) {
            requestWebView()
        } else {
            mWebView!!.visibility = View.VISIBLE
            prgs!!.visibility = View.GONE
            layoutSplash!!.visibility = View.GONE
            layoutNoInternet!!.visibility = View.GONE
        }
    }

    private var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    private var mCameraPhotoPath: String? = null
    /**
     * The WebView is configured only when a connection is found; otherwise only the no-internet
     * layout is left visible.
     */
    private fun requestWebView() {
        if (internetCheck(mContext!!)) {
            mWebView!!.visibility = View.VISIBLE
            layoutNoInternet!!.visibility = View.GONE
            mWebView!!.loadUrl(URL)
            mWebView!!.isFocusable = true
            mWebView!!.isFocusableInTouchMode = true
            mWebView!!.settings.javaScriptEnabled = true
            mWebView!!.settings.mediaPlaybackRequiresUserGesture = true
            mWebView!!.settings.allowFileAccess = true
            mWebView!!.settings.cacheMode = WebSettings.LOAD_DEFAULT
            mWebView!!.settings.domStorageEnabled = true
            mWebView!!.settings.allowContentAccess = true
            mWebView!!.setWebChromeClient(WebChromeClient())
            mWebView!!.setWebViewClient(WebViewClient())
            mWebView!!.webViewClient = object : WebViewClient() {
                // Returning true keeps every link inside this WebView: the link is loaded here
                // when online and swaps to the no-internet layout when offline, and a null url
                // throws at the !! below.
                override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                    Log.d(TAG, "URL: " + url!!)
                    if (internetCheck(mContext!!)) {
                        view.loadUrl(url)
                    } else {
                        prgs!!.visibility = View.GONE
                        mWebView!!.visibility = View.GONE
                        layoutSplash!!.visibility = View.GONE
                        layoutNoInternet!!.visibility = View.VISIBLE
                    }
                    return true
                }

                override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    // The progress bar comes back for each new page, and onPageFinished hides it
                    // again.
                    if (prgs!!.visibility == View.GONE) prgs!!.visibility = View.VISIBLE
                }

                override fun onLoadResource(view: WebView, url: String) {
                    super.onLoadResource(view, url)
                }

                override fun onPageFinished(view: WebView, url: String) {
                    layoutSplash!!.visibility = View.GONE
                    prgs!!.visibility = View.GONE
                    // This runs on every finished page, including redirects, so the asset script
                    // is injected each time; if the asset can't be read, only the bare
                    // "javascript:" prefix is loaded.
                    view.loadUrl("javascript:" + ReadFromfile("script.js", mContext!!))
                }
            }
        } else {
            prgs!!.visibility = View.GONE
            mWebView!!.visibility = View.GONE
            layoutSplash!!.visibility = View.GONE
            layoutNoInternet!!.visibility = View.VISIBLE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Results for other request codes, or arriving when no callback is pending, go to the
        // superclass.
        if (requestCode == INPUT_FILE_REQUEST_CODE && mFilePathCallback != null) {
            var results: Array<Uri>? = null
            // A canceled pick leaves results null; an OK result prefers the returned data URI and
            // falls back to the camera path only when no intent came back.
            if (resultCode == Activity.RESULT_OK) {
                if (intent == null) {
                    if (mCameraPhotoPath != null) {
                        results = arrayOf(Uri.parse(mCameraPhotoPath))
                    }
                } else {
                    val dataString = intent.dataString
                    if (dataString != null) {
                        results = arrayOf(Uri.parse(dataString))
                    }
                }
            }
            mFilePathCallback!!.onReceiveValue(results)
            // Clearing the callback stops a second result from reaching a chooser that has already
            // been answered.
            mFilePathCallback = null
        } else {
            super.onActivityResult(requestCode, resultCode, intent)
        }
    }

    //    Read File from Asset
    fun ReadFromfile(fileName: String?, context: Context): String {
        // Returns the whole asset as one string; on any error the failure is logged and whatever
        // was read so far, possibly nothing, is returned.
        val returnString = StringBuilder()
        var fIn: InputStream? = null
        var isr: InputStreamReader? = null
        var input: BufferedReader? = null
        try {
            val assetManager = context.resources.assets
            fIn = assetManager.open(fileName!!)
            isr = InputStreamReader(fIn)
            input = BufferedReader(isr)
            var line: String?
            while (input.readLine().also { line = it } != null) {
                // readLine drops line endings and lines are joined with no separator, so the
                // script must not rely on line breaks, for example // comments.
                returnString.append(line)
            }
        } catch (e: Exception) {
            Log.e(
                "WebViewJS",
                "Error reading file: " + e.message
            )
        } finally {
            try {
                input?.close()
                isr?.close()
            } catch (e2: Exception) {
                e2.printStackTrace()
            }
        }
        return returnString.toString()
    }

    class JavaScriptInterface(var mContext: Context) {

        @JavascriptInterface
        fun getDataPrice(): String {
            // Every call reports a price of "0".
            return "0"
        }

        @JavascriptInterface
        fun showToast(toast: String?) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show()
        }

        @JavascriptInterface
        fun bayarSekarang(kodebayar: String?, brand: String?) {
            // Fixed labels and category go along with the page-supplied code and brand. CLEAR_TOP
            // brings an existing FormOrderProdukPpobPasca forward and drops the activities above
            // it.
            mContext.startActivity(
                Intent(mContext, FormOrderProdukPpobPasca::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("titlebar", "Form Bayar Tagihan")
                    .putExtra("label_input", "Masukan Kode Bayar")
                    .putExtra("hint_input", "1445334XXX")
                    .putExtra("action", "action")
                    .putExtra("type", "Umum")
                    .putExtra("category", "Pascabayar")
                    .putExtra("brand", brand)
                    .putExtra("kodebayar", kodebayar)
                    .putExtra("product_sku", "")
            )
        }

    }

    companion object {
        internal var TAG = "---MainActivity"
        /**
         * Request code that onActivityResult matches before it answers the file-chooser callback.
         */
        val INPUT_FILE_REQUEST_CODE = 1
        /**
         * Returns true as soon as any network reports CONNECTED, and false when none does or the
         * list is empty.
         */
        fun internetCheck(context: Context): Boolean {
            val cManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val info = cManager.allNetworkInfo
            for (anInfo in info) {
                if (anInfo.state == NetworkInfo.State.CONNECTED) {
                    return true
                }
            }
            return false
        }
    }
}
