/*
 * Collects know-your-customer details: text fields, a birth date from a picker, a gender spinner
 * and four cascading Indonesian region spinners filled from JSON files on the backend. Choosing a
 * province loads its kabupaten list, a kabupaten its kecamatan list, and a kecamatan its kelurahan
 * list, and each choice clears every level below it. Chosen names live in fields such as
 * provinsinya, while each level's id and name lists stay index-aligned with its spinner's adapter.
 * Pressing the edit button shows the progress dialog and hands all values to postDataKyc.
 */
package com.brinobex.ppob

import android.app.ProgressDialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.AdapterView.OnItemSelectedListener
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.brinobex.ppob.app.postDataKyc
import com.brinobex.ppob.config.Config
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException

class FormKyc : AppCompatActivity() {
    private var namatoko: AppCompatEditText? = null
    private var namaktp: AppCompatEditText? = null
    private var ibukandung: AppCompatEditText? = null
    private var alamatktp: AppCompatEditText? = null

    private var provinsi: Spinner? = null
    private var kabupaten: Spinner? = null
    private var kecamatan: Spinner? = null
    private var kelurahan: Spinner? = null

    /**
     * Selected region and gender names; they stay null until a real entry is picked, and
     * clearLevel resets the region ones to null.
     */
    private var kelurahannya: String? = null
    private var kecamatannya: String? = null
    private var kabupatennya: String? = null
    private var provinsinya: String? = null
    private var jeniskelaminnya: String? = null

    /**
     * Ids of the chosen regions, used to build the URL of the next level down.
     */
    private var id_kelurahan: String? = null
    private var id_kecamatan: String? = null
    private var id_kabupatennya: String? = null
    private var id_provinsinya: String? = null

    private var tgllahir: AppCompatEditText? = null
    private var dateFormatterview: SimpleDateFormat? = null
    private lateinit var context: Context
    private var pDialog: ProgressDialog? = null
    private lateinit var requestQueue: RequestQueue

    /**
     * Each Id/Name pair is replaced together by loadSpinnerData, so index i in both lists
     * describes the same spinner row, with the placeholder at index 0.
     */
    private lateinit var ProvinsiId: ArrayList<String>
    private lateinit var ProvinsiName: ArrayList<String>

    private lateinit var KabupatenId: ArrayList<String>
    private lateinit var KabupatenName: ArrayList<String>

    private lateinit var KecamatanId: ArrayList<String>
    private lateinit var KecamatanName: ArrayList<String>

    private lateinit var KelurahanId: ArrayList<String>
    private lateinit var KelurahanName: ArrayList<String>
    /**
     * Top of the cascade; the lower levels use the same base path plus the parent id and .json.
     */
    private val URL_PROVINSI = Config.BACKEND_URL + "api/v3/data_indonesia_json/provinsi.json"


    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_form_kyc)
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for the status and navigation bar colours
        // below to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#D84315")
        window.navigationBarColor = Color.parseColor("#FFB74D")
        context = this
        // One queue for the activity; requests are tagged by level so they can be cancelled per
        // level, and the queue is stopped in onDestroy.
        requestQueue = Volley.newRequestQueue(this)
        // Views must be bound first, since the following steps dereference them with !!.
        initViews()
        initDataPickers()
        setupSpinners()
        initpDialog()

        findViewById<Button>(R.id.edit).setOnClickListener(
            View.OnClickListener {
                showpDialog()
                // Each local shadows its view field; inside its own initializer the name still
                // refers to the field.
                val namatoko = namatoko!!.text.toString()
                val namaktp = namaktp!!.text.toString()
                val ibukandung = ibukandung!!.text.toString()
                // A region that was never chosen, or was cleared, is null here, and toString turns
                // it into the text "null".
                val provinsi = provinsinya.toString()
                val kabupaten = kabupatennya.toString()
                val kecamatan = kecamatannya.toString()
                val kelurahan = kelurahannya.toString()
                val alamatktp = alamatktp!!.text.toString()
                val tgllahir = tgllahir!!.text.toString()
                val jeniskelamin = jeniskelaminnya.toString()

                // The three literal "null" strings fill the first three parameters; the dialog
                // shown above is passed along, and nothing in this class dismisses it.
                postDataKyc(
                    context,
                    pDialog!!,
                    "null",
                    "null",
                    "null",
                    namatoko,
                    namaktp,
                    ibukandung,
                    provinsi,
                    kabupaten,
                    kecamatan,
                    kelurahan,
                    alamatktp,
                    tgllahir,
                    jeniskelamin
                )
            })
    }

    private fun initViews() {
        namatoko = findViewById(R.id.namatoko)
        namaktp = findViewById(R.id.namaktp)
        ibukandung = findViewById(R.id.ibukandung)
        alamatktp = findViewById(R.id.alamatktp)

        tgllahir = findViewById(R.id.tgllahir)

        provinsi = findViewById(R.id.provinsi)
        kabupaten = findViewById(R.id.kabupaten)
        kecamatan = findViewById(R.id.kecamatan)
        kelurahan = findViewById(R.id.kelurahan)
    }

    private fun initDataPickers() {
        // Birth dates appear as, for example, 05 Mar 1990, with US month abbreviations.
        dateFormatterview = SimpleDateFormat("dd MMM yyyy", Locale.US)
        tgllahir!!.setOnClickListener(
            View.OnClickListener {
                showTanggal()
            })

    }

    private fun setupSpinners() {
        // The lists start empty so the lateinit fields are set before any listener or response
        // reads them.
        ProvinsiId = ArrayList()
        ProvinsiName = ArrayList()

        KabupatenId = ArrayList()
        KabupatenName = ArrayList()

        KecamatanId = ArrayList()
        KecamatanName = ArrayList()

        KelurahanId = ArrayList()
        KelurahanName = ArrayList()

        // Only the province list is fetched up front; the other levels load as choices are made.
        loadSpinnerData(URL_PROVINSI, "provinsi")

        provinsi!!.onItemSelectedListener = object : OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                // Index 0 is the "Pilih ..." placeholder, so selecting it changes nothing and
                // leaves the levels below as they are.
                if (i > 0) {
                    provinsinya = ProvinsiName[i]
                    id_provinsinya = ProvinsiId[i]
                    // All three lower levels are emptied before the new kabupaten request, so
                    // names or ids from the previous province cannot be submitted.
                    clearLevel("kabupaten", kabupaten)
                    clearLevel("kecamatan", kecamatan)
                    clearLevel("kelurahan", kelurahan)
                    loadSpinnerData(
                        Config.BACKEND_URL + "api/v3/data_indonesia_json/kabupaten/" + id_provinsinya + ".json",
                        "kabupaten"
                    )
                }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        }

        kabupaten!!.onItemSelectedListener = object : OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                if (i > 0) {
                    kabupatennya = KabupatenName[i]
                    id_kabupatennya = KabupatenId[i]
                    clearLevel("kecamatan", kecamatan)
                    clearLevel("kelurahan", kelurahan)
                    loadSpinnerData(
                        Config.BACKEND_URL + "api/v3/data_indonesia_json/kecamatan/" + id_kabupatennya + ".json",
                        "kecamatan"
                    )
                }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        }

        kecamatan!!.onItemSelectedListener = object : OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                if (i > 0) {
                    kecamatannya = KecamatanName[i]
                    id_kecamatan = KecamatanId[i]
                    clearLevel("kelurahan", kelurahan)
                    loadSpinnerData(
                        Config.BACKEND_URL + "api/v3/data_indonesia_json/kelurahan/" + id_kecamatan + ".json",
                        "kelurahan"
                    )
                }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        }

        kelurahan!!.onItemSelectedListener = object : OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                // Last level: a choice only records the name and id, with no further request.
                if (i > 0) {
                    kelurahannya = KelurahanName[i]
                    id_kelurahan = KelurahanId[i]
                }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        }

        // The gender spinner has no placeholder, so the entry at any selected position, including
        // 0, becomes the value.
        val jeniskelamin = resources.getStringArray(R.array.jeniskelamin)
        val jeniskelaminspin = findViewById<Spinner>(R.id.jeniskelamin)
        val adapter2 = ArrayAdapter(
            this,
            R.layout.spiner_item_white, jeniskelamin
        )
        adapter2.setDropDownViewResource(R.layout.spiner_item_white)
        jeniskelaminspin.adapter = adapter2
        jeniskelaminspin.onItemSelectedListener = object : OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                jeniskelaminnya = jeniskelamin[pos]
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        }
    }


    /**
     * Fetches a JSON array of objects with id and nama fields and turns it into the adapter for
     * the spinner named by type; any other type value parses the data but assigns it nowhere.
     */
    private fun loadSpinnerData(url: String, type: String) {
        val stringRequest = StringRequest(Request.Method.GET, url,
            Response.Listener { s: String ->
                try {
                    val jsonArray = JSONArray(s)
                    val list = ArrayList<String>()
                    val list2 = ArrayList<String>()

                    // For type "kabupaten" the prompt becomes "Pilih Kabupaten", and its id slot
                    // is "0".
                    val newname =
                        type.replaceFirstChar { it.uppercase(Locale.ROOT) }
                    list.add("Pilih " + newname)
                    list2.add("0")
                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.getJSONObject(i)
                        list2.add(jsonObject.getString("id"))
                        // A missing id or nama throws JSONException, which drops the whole
                        // response and leaves the spinner's previous adapter in place.
                        list.add(jsonObject.getString("nama").uppercase(Locale.ROOT))
                    }

                    val adapter = ArrayAdapter(
                        this,
                        R.layout.spiner_item_white, list
                    )
                    adapter.setDropDownViewResource(R.layout.spiner_item_white)
                    // Lists and adapter are swapped together so the listeners' index lookups match
                    // what the spinner shows.
                    when (type) {
                        "provinsi" -> {
                            ProvinsiId = list2
                            ProvinsiName = list
                            provinsi!!.adapter = adapter
                        }

                        "kabupaten" -> {
                            KabupatenId = list2
                            KabupatenName = list
                            kabupaten!!.adapter = adapter
                        }

                        "kecamatan" -> {
                            KecamatanId = list2
                            KecamatanName = list
                            kecamatan!!.adapter = adapter
                        }

                        "kelurahan" -> {
                            KelurahanId = list2
                            KelurahanName = list
                            kelurahan!!.adapter = adapter
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            },
            Response.ErrorListener { volleyError -> volleyError.printStackTrace() }
        )
        // Each attempt gets 30 seconds, with Volley's default retry count and backoff multiplier.
        stringRequest.retryPolicy = DefaultRetryPolicy(
            30000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        // Cancelling the same tag before adding means that, when a parent is reselected quickly,
        // only the newest request of this level delivers a response.
        stringRequest.setTag(type)
        requestQueue.cancelAll(type)
        requestQueue.add(stringRequest)
    }

    private fun showTanggal() {
        val dpd: DatePickerDialog =
            DatePickerDialog.newInstance({ view: DatePickerDialog?, year, monthOfYear, dayOfMonth ->
                val calendar = Calendar.getInstance()
                // Sets year, month and day on the current calendar; monthOfYear is zero-based as
                // Calendar expects, and the time of day is kept but not shown.
                calendar[year, monthOfYear] = dayOfMonth
                tgllahir!!.setText(dateFormatterview!!.format(calendar.timeInMillis))
            })
        dpd.accentColor = Color.parseColor("#D84315")
        dpd.show(supportFragmentManager, "Datepickerdialog")
    }


    private fun initpDialog() {
        // Built once and reused; the user cannot cancel it, so it stays up until code dismisses
        // it.
        pDialog = ProgressDialog(this, R.style.ProgressDialogStyle)
        pDialog!!.setMessage(getString(R.string.msg_loading))
        pDialog!!.setCancelable(false)
    }

    /**
     * Cancels any pending request for this level, shows an empty list, and forgets the level's
     * lists and chosen name and id.
     */
    private fun clearLevel(type: String, spinner: Spinner?) {
        requestQueue.cancelAll(type)
        spinner!!.adapter = ArrayAdapter(this, R.layout.spiner_item_white, ArrayList<String>())
        when (type) {
            "kabupaten" -> { KabupatenId = ArrayList(); KabupatenName = ArrayList(); kabupatennya = null; id_kabupatennya = null }
            "kecamatan" -> { KecamatanId = ArrayList(); KecamatanName = ArrayList(); kecamatannya = null; id_kecamatan = null }
            "kelurahan" -> { KelurahanId = ArrayList(); KelurahanName = ArrayList(); kelurahannya = null; id_kelurahan = null }
        }
    }

    override fun onDestroy() {
        // Stops the queue's dispatchers so pending region requests no longer deliver to this
        // activity.
        requestQueue.stop()
        super.onDestroy()
    }

    private fun showpDialog() {
        // Guarded so repeated taps on the button do not show the dialog twice.
        if (!pDialog!!.isShowing) pDialog!!.show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        // Only the home item is handled below; other items fall through to the superclass.
        inflater.inflate(R.menu.menu_done, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Home closes the form without submitting.
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
