/*
 * Groups date formatting, Glide image loading and a Play Core in-app update check. The update
 * manager and install listener live in object fields, so the listener and the success callback can
 * still reach them after checkGooglePlayUpdate returns. Each call replaces both fields.
 */
package com.brinobex.ppob.util

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.IntentSender
import android.widget.ImageView

import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.brinobex.ppob.R

import java.text.SimpleDateFormat
import java.util.Date

object Tools {
    private var appUpdateManager: AppUpdateManager? = null
    private var installStateUpdatedListener: InstallStateUpdatedListener? = null

    @SuppressLint("SimpleDateFormat")
    fun getFormattedDateSimple(dateTime: Long?): String {
        // Full month name, two-digit day and four-digit year, in the default locale.
        val newFormat = SimpleDateFormat("MMMM dd, yyyy")
        return newFormat.format(Date(dateTime!!))
    }

    fun displayImageOriginalCache(ctx: Context?, img: ImageView?, url: String) {
        try {
            // Uses Glide's default caching. Any exception, including one from a null context or
            // view, is caught and ignored.
            val imgName = Glide.with(ctx!!)
                .load(url)
            imgName.into(img!!)
        } catch (ignored: Exception) {
        }
    }

    fun displayImageOriginal(ctx: Context?, img: ImageView?, url: String) {
        try {
            // Skips both the memory and disk caches, so each call loads the url again, and shows
            // no_image while loading.
            val imgName = Glide.with(ctx!!)
                .load(url)
                .placeholder(ContextCompat.getDrawable(ctx, R.drawable.no_image))
                .apply(RequestOptions.skipMemoryCacheOf(true))
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
            imgName.into(img!!)
        } catch (ignored: Exception) {
        }
    }

    fun checkGooglePlayUpdate(activity: Activity) {

        // On DOWNLOADED, shows an indefinite snackbar whose Install action calls completeUpdate.
        // On INSTALLED, the listener unregisters itself.
        installStateUpdatedListener = InstallStateUpdatedListener { installState ->
            if (installState.installStatus() == InstallStatus.DOWNLOADED) {
                val snackbar = Snackbar.make(
                    activity.findViewById(android.R.id.content),
                    "Pembaruan aplikasi baru sudah siap!",
                    Snackbar.LENGTH_INDEFINITE,
                )
                snackbar.setAction(
                    "Install",
                ) { appUpdateManager?.completeUpdate() }
                snackbar.show()
            } else if (installState.installStatus() == InstallStatus.INSTALLED) {
                if (appUpdateManager != null && installStateUpdatedListener != null) {
                    appUpdateManager!!.unregisterListener(installStateUpdatedListener!!)
                }
            }
        }

        appUpdateManager = AppUpdateManagerFactory.create(activity)
        val appUpdateInfoTask = appUpdateManager!!.appUpdateInfo
        // Registered before the info task completes, so install state changes from the flow
        // started below reach the listener.
        appUpdateManager!!.registerListener(installStateUpdatedListener!!)

        // Starts an immediate update flow, with request code 200, only when an update is available
        // and allows the IMMEDIATE type.
        appUpdateInfoTask.addOnSuccessListener {appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                try {
                    appUpdateManager!!.startUpdateFlowForResult(
                        // Pass the info returned by 'getAppUpdateInfo()'.
                        appUpdateInfo,
                        // Or 'AppUpdateType.FLEXIBLE' for flexible updates.
                        AppUpdateType.IMMEDIATE,
                        // The current activity making the update request.
                        activity,
                        // Include a request code to later monitor this update request.
                        200
                    )
                } catch (e: IntentSender.SendIntentException) {
                    e.printStackTrace()
                }
            } else {
                // With no update flow, the listener is dropped so it never shows the snackbar.
                installStateUpdatedListener?.let { appUpdateManager?.unregisterListener(it) }
                installStateUpdatedListener = null
            }
        }
    }
}
