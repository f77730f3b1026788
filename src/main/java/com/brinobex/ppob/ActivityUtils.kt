/*
 * Starts the given activity class from a caller activity and, when shouldFinish is true, finishes
 * the caller so it leaves the back stack.
 */
package com.brinobex.ppob

import android.app.Activity
import android.content.Intent

class ActivityUtils {
    private var sActivityUtils: ActivityUtils? = null

    /**
     * Creates an instance on the first call and returns that same instance on later calls to this
     * object.
     */
    fun getInstance(): ActivityUtils? {
        if (sActivityUtils == null) sActivityUtils = ActivityUtils()
        return sActivityUtils
    }

    fun invokeActivity(activity: Activity, tClass: Class<*>?, shouldFinish: Boolean) {
        activity.startActivity(Intent(activity, tClass))
        if (shouldFinish) activity.finish()
    }

}
