/*
 * Shows a connection error screen whose button retries: when CheckConnectivity reports a
 * connection, MainActivity is opened and this screen finished, otherwise another ErrorActivity is
 * started on top.
 */
package com.brinobex.ppob

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.brinobex.ppob.util.CheckConnectivity

class ErrorActivity : AppCompatActivity() {
    var button: Button? = null
    private lateinit var error: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_error)
        // Lets the window lay out past the screen's usual limits.
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        error = findViewById(R.id.error_text)
        error.setText("Please check Internet Connection")
        button = findViewById(R.id.button1)
        button!!.setOnClickListener { retry() }
    }

    private fun retry() {
        if (CheckConnectivity(baseContext).isConnected) {
            startActivity(Intent(baseContext, MainActivity::class.java))
            finish()
        } else {
            // This instance is not finished, so pressing back from the new copy returns here.
            startActivity(Intent(baseContext, ErrorActivity::class.java))
        }
    }
}
