/*
 * onCreate sets the title, reads URL from the extra named by the constructor and calls
 * requestWebView. That either loads URL in the WebView, with a spinner shown by onPageStarted and
 * hidden by onPageFinished, or shows the no-internet panel, whose retry button calls
 * requestWebView again. Back first walks the WebView's own history.
 */
package com.brinobex.ppob.webviews

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.brinobex.ppob.R
import com.brinobex.ppob.util.CheckConnectivity

/**
 * In-app browser: loads extra link_url (or the link extra a subclass names), with extra titlebar as
 * the title.
 */
open class WebviewFix(private val linkExtra: String = "link_url") : AppCompatActivity() {
    private lateinit var mWebView: WebView
    private lateinit var prgs: ProgressBar
    private lateinit var layoutNoInternet: LinearLayout
    private lateinit var btnTryAgain: Button
    internal var URL = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview_fix)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = intent.getStringExtra("titlebar") ?: ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }

        // linkExtra comes from the constructor, so subclasses such as ChatTelegram reuse this line
        // with their own extra.
        URL = intent.getStringExtra(linkExtra).toString()
        mWebView = findViewById(R.id.webview)
        prgs = findViewById(R.id.progressBar)
        layoutNoInternet = findViewById(R.id.layout_no_internet)
        btnTryAgain = findViewById(R.id.btn_try_again)
        // Retry reruns the whole check-and-load.
        btnTryAgain.setOnClickListener { requestWebView() }
        requestWebView()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun requestWebView() {
        // Checked on every call, so retry after the network comes back swaps the panel for the
        // page.
        if (CheckConnectivity(this).isConnected) {
            layoutNoInternet.visibility = View.GONE
            mWebView.visibility = View.VISIBLE
            prgs.visibility = View.VISIBLE
            // JavaScript and DOM storage are on for the loaded pages; settings and both clients
            // are set again on each retry, replacing the earlier ones.
            mWebView.settings.javaScriptEnabled = true
            mWebView.settings.domStorageEnabled = true
            mWebView.webChromeClient = WebChromeClient()
            mWebView.webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    prgs.visibility = View.VISIBLE
                }

                override fun onPageFinished(view: WebView, url: String) {
                    prgs.visibility = View.GONE
                }
            }
            mWebView.loadUrl(URL)
        } else {
            prgs.visibility = View.GONE
            mWebView.visibility = View.GONE
            layoutNoInternet.visibility = View.VISIBLE
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Steps back in page history first and leaves the screen only when no earlier page exists.
        if (mWebView.canGoBack()) mWebView.goBack() else super.onBackPressed()
    }
}
