/*
 * Sends the stored username and password to the hotspot logout address inside a WebView, then
 * opens HotspotActivity once the page has loaded. onCreate sets up the views and checks
 * connectivity, and it sends the user to ErrorActivity without loading anything when offline.
 * webview() reads the credentials from shared preferences, builds the query URL, loads it and
 * installs a client that shows the progress bar, clears the refresh spinner and leaves the screen.
 * Pull-to-refresh calls webview() again with the same request.
 */
package com.brinobex.ppob.webviews

import com.brinobex.ppob.config.Config
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.brinobex.ppob.ErrorActivity
import com.brinobex.ppob.HotspotActivity
import com.brinobex.ppob.R
import com.brinobex.ppob.SharedPreferencesUtility
import com.brinobex.ppob.util.CheckConnectivity

class StatusLogoutWifi: AppCompatActivity() {
    private lateinit var webView: WebView
    var progressBar: ProgressBar? = null
    var title: TextView? = null
    var swiperefresh: SwipeRefreshLayout? = null
    var backButton: ImageButton? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_webview)

        title = findViewById(R.id.title)
        title!!.text = "LOGIN PAGE EXAMPLEWIFI"
        progressBar = findViewById(R.id.progressBar)
        progressBar!!.progress = 0

        backButton = findViewById(R.id.backButton)
        backButton!!.setOnClickListener {
            finish()
        }

        val bContext = baseContext

        //Internet Checking
        val checkInternet = CheckConnectivity(bContext)
        // When offline, the return below skips both webview() and the refresh listener, so no page
        // callback can touch the still-null swiperefresh.
        val isConnected: Boolean = checkInternet.isConnected()
        //End Internet Checking

        if (!isConnected){
            val errorActivityIntent = Intent(bContext,ErrorActivity::class.java)
            startActivity(errorActivityIntent)
            finish()
            return
        }

        webview()

        // This is set after loading starts, but before any page callback can run, because those
        // callbacks only fire after onCreate returns.
        swiperefresh = findViewById(R.id.swiperefresh)
        swiperefresh!!.setOnRefreshListener {
            webview()
        }

    }


    fun webview() {
        webView = findViewById(R.id.webView)

        //konek to API
        val bContext = baseContext
        val sharedPreferenceUtility = SharedPreferencesUtility(bContext)
        val username : String = sharedPreferenceUtility.getValueString("v_username") ?: ""
        val password : String = sharedPreferenceUtility.getValueString("v_password") ?: ""
        // This uses the same encoded query as the login screen, with only the path changed to
        // logout. For example, a password "p&q" is sent as password=p%26q.
        val myurl = "${Config.HOTSPOT_URL}logout?user=${Uri.encode(username)}&password=${Uri.encode(password)}"
        webView.loadUrl(myurl)
        webView.webViewClient = WebViewClient()
        val webSettings : WebSettings = webView.getSettings()

        webSettings.javaScriptEnabled = true


        // The plain client above is replaced before loading progresses, so these overrides receive
        // the page events.
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE

            }
            override fun onPageFinished(view: WebView, url: String?) {
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                swiperefresh!!.isRefreshing = false

                //return to hotspot screen:
                if (isFinishing) return
                // The isFinishing guard means a later onPageFinished, such as one after a
                // redirect, starts no second HotspotActivity. This intent carries no flags or
                // extras, unlike the one on the login screen.
                val intent = Intent(applicationContext,HotspotActivity::class.java)
                startActivity(intent)
                finish()
            }
        }
    }

    /**
     * This opens HotspotActivity on top of the stack and leaves this activity running, and it
     * returns true to consume the up event.
     */
    override fun onSupportNavigateUp(): Boolean {
        val intent = Intent(applicationContext,HotspotActivity::class.java)
        startActivity(intent)
        return true
    }
}
