package com.brinobex.ppob.data.preference

/**
 * Renaming any value here orphans data already saved under the old key.
 */
object PrefKey {
    // Nama File Preference
    const val APP_PREF_NAME = "qr_bar"

    // Setting Kamera
    const val CAM_ID = "cam_id"
    const val FLASH = "flash"
    const val FOCUS = "focus"

    // Setting History
    const val RESULT_LIST = "result_list"
}
