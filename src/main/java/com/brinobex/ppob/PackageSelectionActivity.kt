/*
 * Fetches the package list with a Volley GET, shows it in a RecyclerView, and opens
 * PaymentActivity for the package the user taps. The stored user level filters the list before it
 * is shown. Each payment intent carries the amount, name and id, plus a next step chosen from the
 * package's theme and price.
 */
package com.brinobex.ppob

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.brinobex.ppob.adapter.PackageAdapter
import com.brinobex.ppob.adapter.PackageModel
import com.brinobex.ppob.api.Constants
import java.util.ArrayList
import java.util.Locale

class PackageSelectionActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_package_selection)

        val window = window
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for the statusBarColor on the next line to
        // take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimaryDark)

        val rv = findViewById<RecyclerView>(R.id.rv_packages)
        rv.layoutManager = LinearLayoutManager(this)
        
        loadPackages(rv)
    }

    private fun loadPackages(rv: RecyclerView) {
        val url = Constants.METHOD_GET_DATA_PACKAGE
        // When no level is stored, the user is treated as "free", so nothing is filtered out.
        val userLevel = SharedPreferencesUtility(this).getValueString("level_user") ?: "free"

        val request = JsonObjectRequest(Request.Method.GET, url, null, { response ->
            if (response.getBoolean("success")) {
                val array = response.getJSONArray("data")
                val list = ArrayList<PackageModel>()
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    val packageId = obj.getInt("id")
                    val packageName = obj.getString("name")
                    val nameLower = packageName.lowercase(Locale.getDefault())
                    
                    // Filtering based on user level
                    if (userLevel == "agen" && (nameLower.contains("wallet") || nameLower.contains("q-wallet"))) {
                        continue
                    }
                    
                    // Each getX call throws a JSONException if its field is missing from an item.
                    list.add(PackageModel(
                        packageId, packageName, obj.getDouble("price"),
                        obj.getString("description"), obj.getString("features"),
                        obj.getString("theme"), obj.getInt("is_best_value")
                    ))
                }
                rv.adapter = PackageAdapter(this, list) { pkg ->
                    val intent = Intent(this, PaymentActivity::class.java)
                    intent.putExtra("amount", pkg.price)
                    intent.putExtra("package_name", pkg.name)
                    intent.putExtra("package_id", pkg.id)
                    // Either condition is enough: a "gold" package at 25000 goes to kyc_upgrade, a
                    // "silver" package at 50000 also goes to kyc_upgrade, and a "silver" package
                    // at 49999 goes to dashboard.
                    if (pkg.theme == "gold" || pkg.price >= 50000) {
                        intent.putExtra("next_step", "kyc_upgrade")
                    } else {
                        intent.putExtra("next_step", "dashboard")
                    }
                    startActivity(intent)
                }
            }
        }, { error ->
            Toast.makeText(this, "Gagal memuat paket: ${error.message}", Toast.LENGTH_SHORT).show()
        })
        // A new request queue is created on every call to loadPackages.
        Volley.newRequestQueue(this).add(request)
    }
}
