/*
 * Shows an onboarding pager whose pages come from a GET request, falling back to four bundled
 * pages when the request fails, the JSON is broken or no pages arrive. onCreate hides the pager
 * and its controls, starts the request and wires the buttons; the Volley callbacks fill mList and
 * then call setupViewPager, which builds the adapter and reveals the pager. The pager, tab
 * indicator and buttons all read mList, and updateUIBasedOnPosition swaps Next, Skip and the tabs
 * for the Get Started button on the last page. Get Started stores a preferences flag and opens
 * LoginActivity.
 */
package com.brinobex.ppob.intros

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.tabs.TabLayout
import com.brinobex.ppob.LoginActivity
import com.brinobex.ppob.R
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.util.Keys
import org.json.JSONException
import org.json.JSONObject

class IntroNormal : AppCompatActivity() {

    private var screenPager: ViewPager? = null
    var introViewPagerAdapter: IntroViewPagerAdapter? = null
    var tabIndicator: TabLayout? = null
    var btnNext: Button? = null
    /**
     * Index the Next button moves to; it is reread from the pager on every click, so swipes never
     * leave it stale.
     */
    var position = 0
    var btnGetStarted: Button? = null
    var btnAnim: Animation? = null
    var tvSkip: TextView? = null
    var progressBar: ProgressBar? = null
    /**
     * Pages for the pager; filled by the response callbacks and passed to the adapter in
     * setupViewPager, which keeps reading this same list.
     */
    val mList: MutableList<ScreenItem> = ArrayList()
    private var requestQueue: RequestQueue? = null

    override fun onDestroy() {
        // Stops the queue created in fetchDynamicIntros so its dispatcher threads end with the
        // activity.
        requestQueue?.stop()
        requestQueue = null
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.intro_default)

        btnNext = findViewById(R.id.btn_next)
        btnGetStarted = findViewById(R.id.btn_get_started)
        tabIndicator = findViewById(R.id.tab_indicator)
        tvSkip = findViewById(R.id.tv_skip)
        screenPager = findViewById(R.id.screen_viewpager)
        progressBar = findViewById(R.id.progress_intro)

        btnAnim = AnimationUtils.loadAnimation(applicationContext, R.anim.button_animation)

        // Hide ViewPager and controls until the intro pages are loaded
        screenPager?.visibility = View.INVISIBLE
        tabIndicator?.visibility = View.INVISIBLE
        btnNext?.visibility = View.INVISIBLE
        tvSkip?.visibility = View.INVISIBLE

        // Fetch intro pages from the API
        fetchDynamicIntros()

        // Advances one page and never past the last: with four pages, index 2 goes to 3 and index
        // 3 stays put.
        btnNext!!.setOnClickListener {
            position = screenPager!!.currentItem
            if (position < mList.size - 1) {
                position++
                screenPager!!.currentItem = position
            }
        }

        // Once setupWithViewPager links the tabs to the pager, swipes, Next and Skip all select a
        // tab, so this one listener drives the control swap for every page change.
        tabIndicator!!.addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                updateUIBasedOnPosition(tab.position)
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }
        })

        // The empty check keeps this from setting index -1 before any pages are loaded.
        tvSkip!!.setOnClickListener {
            if (mList.isNotEmpty()) {
                screenPager!!.currentItem = mList.size - 1
            }
        }

        btnGetStarted!!.setOnClickListener {
            savePrefsData()
            // finish() right after the launch removes the intro from the back stack, so Back does
            // not return to it.
            startActivity(Intent(baseContext, LoginActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("loginActv", true))
            finish()
        }
    }

    // Volley request to fetch intros directly
    private fun fetchDynamicIntros() {
        // 1. Build the GET request with the API key header
        val stringRequest = object : StringRequest(Request.Method.GET, Constants.METHOD_GET_INTRO,
            Response.Listener { response ->
                try {
                    // HIDE LOADING SPINNER on success
                    progressBar?.visibility = View.GONE

                    val jsonObject = JSONObject(response)
                    // Only an "error" field whose string value is exactly "false" counts as
                    // success; a missing field or any other value uses the bundled pages.
                    if (jsonObject.has("error") && jsonObject.getString("error") == "false") {
                        val dataArray = jsonObject.getJSONArray("data")
                        val count = dataArray.length()
                        for (i in 0 until count) {
                            val obj = dataArray.getJSONObject(i)
                            // Remote pages carry drawable id 0 and rely on image_url in the
                            // adapter; a missing key throws JSONException, which sends the whole
                            // list to the fallback.
                            mList.add(ScreenItem(
                                obj.getString("title"),
                                obj.getString("description"),
                                0,
                                obj.getString("image_url")
                            ))
                        }
                        if (mList.isEmpty()) {
                            loadFallbackIntros() // Load local resources if API returns an empty list
                        }
                    } else {
                        loadFallbackIntros() // Load local resources if API returns no data
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    // loadFallbackIntros clears mList first, so pages parsed before the failure
                    // are dropped and not mixed with the bundled ones.
                    loadFallbackIntros() // Load local resources if JSON is broken
                }
                // Reached after every success-path outcome, so the pager appears whether remote or
                // bundled pages were loaded.
                setupViewPager() // Final step: Show the Intro UI
            },
            Response.ErrorListener { error ->
                Log.e("IntroNormal", "Volley Error: ${error.message}")
                loadFallbackIntros() // Load local resources if the request fails
                setupViewPager()
            }) {
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["x-api-key"] = Keys.apiKey
                return headers
            }
        }
        // 2. Increase timeout to 15 seconds
        stringRequest.setRetryPolicy(DefaultRetryPolicy(
            15000, // 15 seconds timeout
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))

        // 3. Send the request to the queue
        requestQueue = Volley.newRequestQueue(this)
        // The queue is kept in a field so onDestroy can stop it.
        requestQueue?.add(stringRequest)
    }

    /**
     * Replaces mList with four bundled pages that carry drawable ids and an empty URL, so the
     * adapter takes its local-image branch for them.
     */
    private fun loadFallbackIntros() {
        progressBar?.visibility = View.GONE
        mList.clear()
        mList.add(ScreenItem(resources.getString(R.string.title_intro_001), resources.getString(R.string.desc_intro_001), R.drawable.intro_1))
        mList.add(ScreenItem(resources.getString(R.string.title_intro_002), resources.getString(R.string.desc_intro_002), R.drawable.intro_2))
        mList.add(ScreenItem(resources.getString(R.string.title_intro_003), resources.getString(R.string.desc_intro_003), R.drawable.intro_3))
        mList.add(ScreenItem(resources.getString(R.string.title_intro_004), resources.getString(R.string.desc_intro_004), R.drawable.intro_4))
    }

    private fun setupViewPager() {
        if (mList.isEmpty()) return

        // The adapter is built only here, after loading ends; updateUIBasedOnPosition(0) is then
        // called directly so page 0's controls show without waiting for a tab event.
        introViewPagerAdapter = IntroViewPagerAdapter(this, mList)
        screenPager!!.adapter = introViewPagerAdapter
        tabIndicator!!.setupWithViewPager(screenPager)

        // Reveal UI only after data is set and initial position is handled
        updateUIBasedOnPosition(0)
        screenPager?.visibility = View.VISIBLE
    }

    private fun updateUIBasedOnPosition(currentPos: Int) {
        // On the last index Get Started replaces navigation: with four pages that is index 3, and
        // with one page index 0 already qualifies, so Next and Skip never appear.
        if (currentPos == mList.size - 1) {
            btnNext!!.visibility = View.INVISIBLE
            tvSkip!!.visibility = View.INVISIBLE
            tabIndicator!!.visibility = View.INVISIBLE
            btnGetStarted!!.visibility = View.VISIBLE
            btnGetStarted!!.animation = btnAnim
        } else {
            btnNext!!.visibility = View.VISIBLE
            tvSkip!!.visibility = View.VISIBLE
            tabIndicator!!.visibility = View.VISIBLE
            btnGetStarted!!.visibility = View.INVISIBLE
            // Stops the animation the button was given on the last page when the user moves back.
            btnGetStarted!!.clearAnimation()
        }
    }

    private fun savePrefsData() {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the flag is already set when the activity finishes.
        val pref = applicationContext.getSharedPreferences("myPrefs", Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.putBoolean("isIntroOpnend", true)
        editor.apply()
    }
}
