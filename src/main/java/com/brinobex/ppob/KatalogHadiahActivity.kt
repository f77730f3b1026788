/*
 * Shows the reward catalog, lets the user exchange points for a reward, and reloads the catalog
 * after a successful exchange. onCreate wires the RecyclerView to an adapter that shares
 * listKatalog, then calls fetchDataKatalog. That POST refills listKatalog in place and notifies
 * the adapter. An item's exchange click opens a confirmation dialog that asks for a shipping
 * address and then calls prosesTembakApiTukar. Both requests send the stored access token in the
 * JSON body and the x-api-key header, and they go through one Volley queue that onDestroy stops.
 */
package com.brinobex.ppob

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.brinobex.ppob.adapter.KatalogHadiahAdapter
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.model.KatalogHadiahModel
import com.brinobex.ppob.util.Keys

import es.dmoral.toasty.Toasty

import java.text.NumberFormat
import java.util.Locale

import org.json.JSONObject

class KatalogHadiahActivity : AppCompatActivity() {

    private lateinit var rvKatalog: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var adapter: KatalogHadiahAdapter
    /**
     * The adapter holds this same list instance, so fetchDataKatalog must change it in place and
     * then notify the adapter, rather than assign a new list.
     */
    private val listKatalog = ArrayList<KatalogHadiahModel>()
    /**
     * The queue is created on first use, which is the fetchDataKatalog call in onCreate, and both
     * requests reuse it.
     */
    private val katalogQueue by lazy { Volley.newRequestQueue(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_katalog_hadiah)

        rvKatalog = findViewById(R.id.rv_katalog)
        progressBar = findViewById(R.id.progress_bar)

        findViewById<ImageView>(R.id.btn_back)?.setOnClickListener { finish() }

        rvKatalog.layoutManager = LinearLayoutManager(this)
        // An exchange click on a row only opens the confirmation dialog. No request is sent until
        // the user confirms with an address.
        adapter = KatalogHadiahAdapter(this, listKatalog, object : KatalogHadiahAdapter.OnItemClickListener {
            override fun onTukarClick(hadiah: KatalogHadiahModel) {
                showDialogKonfirmasiTukar(hadiah)
            }
        })
        rvKatalog.adapter = adapter

        fetchDataKatalog()
    }

    override fun onDestroy() {
        // Stops the queue's dispatchers before the activity is torn down, so queued requests are
        // not processed after that.
        katalogQueue.stop()
        super.onDestroy()
    }

    /**
     * The progress bar stays visible until the success or error listener runs, and both listeners
     * hide it. A response whose error flag is false replaces the list with the data array.
     * Otherwise the server's keterangan text is shown in an error toast.
     */
    private fun fetchDataKatalog() {
        progressBar.visibility = View.VISIBLE
        val endpoint = Constants.METHOD_GET_KATALOG_HADIAH

        val params = JSONObject()
        val accesstoken = SharedPreferencesUtility(this).getValueString("accesstoken")
        params.put("accesstoken", accesstoken)

        val request = object : JsonObjectRequest(
            Request.Method.POST, endpoint, params,
            { response ->
                progressBar.visibility = View.GONE
                try {
                    val error = response.getBoolean("error")
                    if (!error) {
                        // The list is cleared before it is refilled, so a reload after an exchange
                        // does not add duplicate rows.
                        listKatalog.clear()
                        val dataArray = response.getJSONArray("data")
                        for (i in 0 until dataArray.length()) {
                            val item = dataArray.getJSONObject(i)
                            listKatalog.add(
                                KatalogHadiahModel(
                                    id = item.getString("id"),
                                    nama_hadiah = item.getString("nama_hadiah"),
                                    deskripsi = item.getString("deskripsi"),
                                    poin_dibutuhkan = item.getInt("poin_dibutuhkan"),
                                    gambar_url = item.getString("gambar_url"),
                                    stok = item.getInt("stok")
                                )
                            )
                        }
                        // A full data-set notification is used because every row may have changed,
                        // including stock after an exchange.
                        adapter.notifyDataSetChanged()
                    } else {
                        // When the server flags an error, the displayed list is left as it was.
                        Toasty.error(this@KatalogHadiahActivity, response.getString("keterangan"), Toasty.LENGTH_SHORT, true).show()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            },
            {
                progressBar.visibility = View.GONE
                Toasty.error(this@KatalogHadiahActivity, "Koneksi gagal", Toasty.LENGTH_SHORT, true).show()
            }
        ) {
            // Both requests attach the API key as a header, while the access token goes in the
            // JSON body.
            override fun getHeaders(): Map<String, String> {
                val headers = HashMap<String, String>()
                headers["x-api-key"] = Keys.apiKey
                return headers
            }
        }

        katalogQueue.add(request)
    }

    /**
     * Builds a custom dialog from dialog_tukar_hadiah. Its transparent window background lets the
     * layout's own background show.
     */
    private fun showDialogKonfirmasiTukar(hadiah: KatalogHadiahModel) {
        val builder = AlertDialog.Builder(this)
        val inflater = LayoutInflater.from(this)
        val view = inflater.inflate(R.layout.dialog_tukar_hadiah, null)
        builder.setView(view)

        val dialog = builder.create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The dialog cannot be dismissed with back or an outside tap, so it only closes through
        // Batal or a valid confirmation.
        dialog.setCancelable(false)

        val tvDetailHadiah = view.findViewById<TextView>(R.id.tv_detail_hadiah)
        val etAlamatPengiriman = view.findViewById<EditText>(R.id.et_alamat_pengiriman)
        val btnBatal = view.findViewById<AppCompatButton>(R.id.btn_batal)
        val btnKonfirmasiTukar = view.findViewById<AppCompatButton>(R.id.btn_konfirmasi_tukar)

        // Indonesian grouping uses dots, so a reward needing 15000 points reads "seharga 15.000
        // Pts.".
        val formatId = NumberFormat.getInstance(Locale("id", "ID"))
        tvDetailHadiah.text = "Anda akan menukar ${hadiah.nama_hadiah} seharga ${formatId.format(hadiah.poin_dibutuhkan)} Pts."

        // The address field is prefilled from the stored address when one exists, and the user can
        // still edit it.
        val address = SharedPreferencesUtility(this).getValueString("address")
        if (!address.isNullOrEmpty()) {
            etAlamatPengiriman.setText(address)
        }

        btnBatal.setOnClickListener {
            dialog.dismiss()
        }

        btnKonfirmasiTukar.setOnClickListener {
            val alamatInput = etAlamatPengiriman.text.toString().trim()
            // The input is trimmed, so an address of only spaces counts as empty. The field shows
            // an error, and the dialog stays open without sending anything.
            if (alamatInput.isEmpty()) {
                etAlamatPengiriman.error = "Alamat wajib diisi"
                etAlamatPengiriman.requestFocus()
                return@setOnClickListener
            }
            // The dialog is closed before the request starts, so the progress bar on the activity
            // shows while the exchange runs.
            dialog.dismiss()
            prosesTembakApiTukar(hadiah.id, alamatInput)
        }

        dialog.show()
    }

    /**
     * Sends the reward id and the confirmed address. The server's keterangan text is shown as a
     * success or error toast, and a response that cannot be parsed gets a generic error toast.
     */
    private fun prosesTembakApiTukar(idHadiah: String, alamat: String) {
        progressBar.visibility = View.VISIBLE
        val endpoint = Constants.METHOD_TUKAR_HADIAH_KATALOG

        val params = JSONObject()
        val accesstoken = SharedPreferencesUtility(this).getValueString("accesstoken")
        params.put("accesstoken", accesstoken)
        params.put("id_hadiah", idHadiah)
        params.put("alamat_pengiriman", alamat)

        val request = object : JsonObjectRequest(
            Request.Method.POST, endpoint, params,
            { response ->
                progressBar.visibility = View.GONE
                try {
                    val error = response.getBoolean("error")
                    val keterangan = response.getString("keterangan")

                    if (!error) {
                        // Menggunakan Toasty Success untuk notifikasi sukses
                        Toasty.success(this@KatalogHadiahActivity, keterangan, Toasty.LENGTH_LONG, true).show()
                        // A successful exchange triggers a new catalog fetch so that stock
                        // reflects the exchange. That fetch shows the progress bar again.
                        fetchDataKatalog() // Muat ulang data katalog
                    } else {
                        Toasty.error(this@KatalogHadiahActivity, keterangan, Toasty.LENGTH_LONG, true).show()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toasty.error(this@KatalogHadiahActivity, "Terjadi kesalahan respon dari server.", Toasty.LENGTH_SHORT, true).show()
                }
            },
            {
                progressBar.visibility = View.GONE
                Toasty.error(this@KatalogHadiahActivity, "Gagal terhubung ke server.", Toasty.LENGTH_SHORT, true).show()
            }
        ) {
            override fun getHeaders(): Map<String, String> {
                val headers = HashMap<String, String>()
                headers["x-api-key"] = Keys.apiKey
                return headers
            }
        }

        katalogQueue.add(request)
    }
}
