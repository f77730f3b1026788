/*
 * A promotional banner dialog that stays invisible while it fetches banner data, then either
 * dismisses itself or shows one randomly picked banner. The response supplies a cooldown that is
 * kept in shared preferences with the last show time, so the banner appears at most once per
 * cooldown window. Package banners are filtered out for users who already hold a package. A tap
 * opens a link, the package selection screen, or a pending-payment screen, and every path ends in
 * the guarded closeDialogSafely.
 */
package com.brinobex.ppob.dialog

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.Toast

import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.brinobex.ppob.PackageSelectionActivity
import com.brinobex.ppob.R
import com.brinobex.ppob.SharedPreferencesUtility
import com.brinobex.ppob.TransferInstructionActivity
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.webviews.WebviewFix

import kotlin.random.Random

import org.json.JSONObject

class WelcomeDialog : DialogFragment() {

    /**
     * This is bound in onViewCreated before the request is sent, so the response callback and the
     * click listener can use it.
     */
    private lateinit var ivBanner: ImageView
    /**
     * These two are overwritten from the chosen banner and read only by handleBannerClick.
     */
    private var currentActionType = "package"
    private var currentActionUrl = ""
    /**
     * The queue is created on the first request and stopped and cleared in onDestroy.
     */
    private var requestQueue: RequestQueue? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The transparent background lets the layout's own shape show, and the title feature is
        // requested before the dialog's content is set.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        isCancelable = true

        return inflater.inflate(R.layout.dialog_welcome_package, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Sembunyikan konten agar tidak "flicker"
        view.visibility = View.INVISIBLE

        ivBanner = view.findViewById(R.id.iv_banner)

        // Langsung proses logika (Cek API -> Muncul)
        loadBannerFromApi()

        ivBanner.setOnClickListener {
            handleBannerClick()
        }
    }

    override fun onStart() {
        super.onStart()
        // For example, a 1080 px wide screen gives a 918 px wide dialog. The dim stays at 0 until
        // a banner is confirmed and is then raised to 0.6.
        val width = (resources.displayMetrics.widthPixels * 0.85).toInt()
        dialog?.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog?.window?.setDimAmount(0.0f)
    }

    override fun onDestroy() {
        // This stops the dispatchers of the queue this dialog created.
        requestQueue?.stop()
        requestQueue = null
        super.onDestroy()
    }

    /**
     * The dialog is dismissed only while it is attached to an activity that is not finishing.
     * State loss is allowed because this can run from a network callback after state is saved, and
     * any exception is logged instead of thrown.
     */
    private fun closeDialogSafely() {
        try {
            if (isAdded && activity != null && !requireActivity().isFinishing) {
                dismissAllowingStateLoss()
            }
        } catch (e: Exception) {
            Log.e("WelcomeDialog", "Gagal menutup dialog", e)
        }
    }

    private fun loadBannerFromApi() {
        val ctx = requireContext()
        val url = Constants.METHOD_GET_DATA_BANNER
        val utility = SharedPreferencesUtility(ctx)
        // A missing value is read as "0", which counts as having no package.
        val myPackageId = utility.getValueString("package_id") ?: "0"

        val request = JsonObjectRequest(Request.Method.GET, url, null, { response ->
            try {
                if (response.getBoolean("status")) {
                    // The default of 6 hours becomes 6*60*60*1000 = 21,600,000 ms.
                    val cooldownHours = response.optInt("cooldown_hours", 6)
                    utility.save("cooldown_hours", cooldownHours.toString())
                    val cooldownMillis = cooldownHours * 60 * 60 * 1000L

                    val lastShowTimeStr = utility.getValueString("last_welcome_time") ?: "0"
                    // An unparsable stored time becomes 0, so the cooldown counts as elapsed.
                    val lastShowTime = try { lastShowTimeStr.toLong() } catch (e: Exception) { 0L }
                    val currentTime = System.currentTimeMillis()

                    // For example, a banner shown 2 hours ago with a 6-hour cooldown gives
                    // 7,200,000 < 21,600,000, so the dialog closes without showing anything.
                    if (currentTime - lastShowTime < cooldownMillis) {
                        closeDialogSafely()
                        return@JsonObjectRequest
                    }

                    val dataArray = response.getJSONArray("data")
                    val validBanners = ArrayList<JSONObject>()

                    for (i in 0 until dataArray.length()) {
                        val item = dataArray.getJSONObject(i)
                        val actionType = item.optString("action_type", "package")

                        // Pengguna yang sudah punya paket tidak ditawari banner paket lagi
                        val shouldShow = if (myPackageId == "0" || myPackageId == "1" || myPackageId == "null" || myPackageId.isEmpty()) {
                            true
                        } else {
                            actionType.lowercase() != "package"
                        }

                        if (shouldShow) {
                            validBanners.add(item)
                        }
                    }

                    if (validBanners.isNotEmpty()) {
                        // The cooldown starts only when a banner has been picked, so empty or
                        // fully filtered responses leave it untouched. The time is saved before
                        // the attachment check below.
                        utility.save("last_welcome_time", currentTime.toString())
                        // One banner is picked uniformly at random from those that qualify.
                        val randomIndex = Random.nextInt(validBanners.size)
                        val data = validBanners[randomIndex]

                        // If image_url is missing, getString throws, and the catch below closes
                        // the dialog.
                        val imageUrl = data.getString("image_url")
                        currentActionType = data.optString("action_type", "package")
                        currentActionUrl = data.optString("action_url", "")

                        // The response can arrive after the dialog is detached, and requireView
                        // would then throw.
                        if (isAdded && context != null) {
                            requireView().visibility = View.VISIBLE
                            dialog?.window?.setDimAmount(0.6f)

                            // The image fades in over 500 ms with corners rounded at a 40 px
                            // radius.
                            Glide.with(this)
                                .load(imageUrl)
                                .transition(DrawableTransitionOptions.withCrossFade(500))
                                .apply(RequestOptions.bitmapTransform(RoundedCorners(40)))
                                .into(ivBanner)
                        }
                    } else {
                        closeDialogSafely()
                    }
                } else {
                    closeDialogSafely()
                }
            } catch (e: Exception) {
                // Any JSON error, such as a missing "status" or "data" field, ends here and closes
                // the dialog.
                closeDialogSafely()
            }
        }, { _ ->
            closeDialogSafely()
        })

        // One queue is kept per dialog and stopped at destroy. Volley delivers the callbacks on the main thread.
        val queue = requestQueue ?: Volley.newRequestQueue(ctx).also { requestQueue = it }
        queue.add(request)
    }

    private fun handleBannerClick() {
        val ctx = requireContext()
        // The action type is lowercased. Five link-like types open the URL, and "package" or any
        // unknown type goes to the package flow.
        when (currentActionType.lowercase()) {
            "web", "link", "url", "desc", "description" -> {

                // An empty URL opens nothing, but the dialog is still closed.
                if (currentActionUrl.isNotEmpty()) {
                    openWebBanner(currentActionUrl, "Detail Promo")
                }

                // Tutup dialog Welcome setelah link dibuka
                closeDialogSafely()
            }
            "package" -> {
                prosesKeHalamanPaket(ctx)
            }
            else -> {
                prosesKeHalamanPaket(ctx)
            }
        }
    }
    private fun openWebBanner(urlWeb: String, title: String) {
        val context = requireContext()
        // The link opens in a custom tab with the app's primary colour on the toolbar. If building
        // or launching throws, it opens in the WebviewFix activity instead, with the title and URL
        // passed as extras.
        try {
            val builder = CustomTabsIntent.Builder()
            val colorPrimary = ContextCompat.getColor(context, R.color.colorPrimary)
            val params = CustomTabColorSchemeParams.Builder()
                .setToolbarColor(colorPrimary)
                .build()
            builder.setDefaultColorSchemeParams(params)
            builder.setShowTitle(true)
            val customTabsIntent = builder.build()
            customTabsIntent.launchUrl(context, Uri.parse(urlWeb))
        } catch (e: Exception) {
            val i = Intent(context, WebviewFix::class.java)
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            i.putExtra("titlebar", title)
            i.putExtra("link_url", urlWeb)
            context.startActivity(i)
        }
    }
    private fun prosesKeHalamanPaket(ctx: Context) {
        val utility = SharedPreferencesUtility(ctx)

        // A pending_status of "true" means a transfer is still outstanding. Its details come from
        // preferences, and an unparsable amount is sent as 0.0.
        if (utility.getValueString("pending_status") == "true") {
            Toast.makeText(ctx, "Selesaikan pembayaran Anda dulu.", Toast.LENGTH_LONG).show()

            val intent = Intent(ctx, TransferInstructionActivity::class.java)
            intent.putExtra("ref_id", utility.getValueString("pending_ref_id"))
            intent.putExtra("total_amount", utility.getValueString("pending_amount")?.toDoubleOrNull() ?: 0.0)
            intent.putExtra("bank_name", utility.getValueString("pending_bank_name"))
            intent.putExtra("bank_number", utility.getValueString("pending_bank_number"))
            intent.putExtra("bank_holder", utility.getValueString("pending_bank_holder"))

            val secPkg = utility.getValueString("pending_package_id")
            // For example, a pending_package_id of "3" gives "kyc_upgrade", while "0", "null",
            // empty or missing gives "dashboard".
            val nextAction = if (secPkg != "0" && secPkg != "null" && !secPkg.isNullOrEmpty()) "kyc_upgrade" else "dashboard"

            intent.putExtra("next_step", nextAction)
            // The activity is launched with CLEAR_TOP and NEW_TASK, and the dialog closes right
            // after.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            closeDialogSafely()
            return
        }

        // Buka halaman paket
        val intent = Intent(ctx, PackageSelectionActivity::class.java)
        // This uses the fragment's startActivity, which needs the dialog to be attached, and the
        // dialog closes after the launch.
        startActivity(intent)
        closeDialogSafely()
    }
}
