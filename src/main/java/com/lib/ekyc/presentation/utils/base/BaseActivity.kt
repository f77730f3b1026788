package com.lib.ekyc.presentation.utils.base

import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

enum class PERMISSION_RESULT {
    GRANTED,
    DENIED
}

open class BaseActivity : AppCompatActivity() {

    private var permissionCallback: ((PERMISSION_RESULT) -> Unit)? = null

    // Registered with the activity itself, so checkPermission may be called from onCreate.
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            permissionCallback?.invoke(if (granted) PERMISSION_RESULT.GRANTED else PERMISSION_RESULT.DENIED)
        }

    // Answers at once when the permission is already held, otherwise after the user's choice.
    fun checkPermission(permission: String, callback: (PERMISSION_RESULT) -> Unit) {
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            callback(PERMISSION_RESULT.GRANTED)
        } else {
            permissionCallback = callback
            permissionLauncher.launch(permission)
        }
    }

    fun showError(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }
}
