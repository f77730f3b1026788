/*
 * Runs a transaction-report screen with a from/to date range. onCreate finds the report views,
 * stores today as both ends of the range in preferences under date_from and date_to, shows it in
 * the two labels, then builds a LaporanTransaksi from the context, the views and the refresh
 * layout. Tapping a date row opens a date picker; choosing a date saves that end of the range,
 * updates its label and builds a new LaporanTransaksi. A swipe refresh builds another one from the
 * same views.
 */
package com.brinobex.ppob

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.brinobex.ppob.app.LaporanTransaksi
import com.brinobex.ppob.util.Tools
import com.lib.ekyc.databinding.ActivityGetDataForNfcEncryptionBinding
import com.lib.ekyc.presentation.ui.nfc.GetDataForNFCEncryptionActivity
import com.lib.ekyc.presentation.utils.base.DateUtil
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog

import es.dmoral.toasty.Toasty

import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Is its own refresh, click and date-set listener. The pickers opened here use lambdas instead, so
 * onDateSet is not the handler for them.
 */
class DataLaporan : AppCompatActivity(), SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
    DatePickerDialog.OnDateSetListener {

    /**
     * Every lateinit view is assigned in onCreate; reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var pending: TextView
    private lateinit var gagal: TextView
    private lateinit var jtotal: TextView
    private lateinit var berhasil: TextView
    private lateinit var prepaid: TextView
    private lateinit var pasca: TextView
    private lateinit var tbonus: TextView
    private lateinit var saldodigi: TextView
    private lateinit var tbpasca: TextView
    private lateinit var tsaldouser: TextView
    private lateinit var tusers: TextView
    private lateinit var thbonus: TextView
    private lateinit var txt_date_to: TextView
    private lateinit var txt_date_from: TextView
    private lateinit var layout_date_from: LinearLayout
    private lateinit var layout_date_to: LinearLayout
    private lateinit var swiperefresh: SwipeRefreshLayout
    private lateinit var context: Context

    /**
     * Read only by onDateSet.
     */
    private lateinit var binding: ActivityGetDataForNfcEncryptionBinding


    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_data_laporan)
        context = this
        initToolbar()

        pending = findViewById(R.id.pending)
        gagal = findViewById(R.id.gagal)
        jtotal = findViewById(R.id.jtotal)
        berhasil = findViewById(R.id.berhasil)

        prepaid = findViewById(R.id.pulsa)
        pasca = findViewById(R.id.ppob)
        tbonus = findViewById(R.id.tbonus)
        tbpasca = findViewById(R.id.tbpasca)
        saldodigi = findViewById(R.id.saldodigi)

        layout_date_to = findViewById(R.id.layout_date_to)
        layout_date_from = findViewById(R.id.layout_date_from)

        txt_date_to = findViewById(R.id.txt_date_to)
        txt_date_from = findViewById(R.id.txt_date_from)

        swiperefresh = findViewById(R.id.swiperefresh)
        swiperefresh.setOnRefreshListener(this)

        val date = Calendar.getInstance()
        // Without a Locale this pattern uses the device default, so the month abbreviation follows
        // the device language.
        val simpleCaldroidTitleDateFormat = SimpleDateFormat("MMM dd yyyy")
        val date_to: String = simpleCaldroidTitleDateFormat.format(date.time)
        txt_date_from.text = date_to

        val date2 = Calendar.getInstance()
        val simpleCaldroidTitleDateFormat2 = SimpleDateFormat("MMM dd yyyy")
        val date_to2: String = simpleCaldroidTitleDateFormat2.format(date2.time)
        txt_date_to.text = date_to2

        val date3 = Calendar.getInstance()
        val simpleCaldroidTitleDateFormat3 = SimpleDateFormat("yyyy-MM-dd")
        val date_to3: String = simpleCaldroidTitleDateFormat3.format(date3.time)
        // Preferences hold yyyy-MM-dd while the labels show MMM dd yyyy. The stored range starts
        // and ends on today.
        SharedPreferencesUtility(baseContext).save("date_from", date_to3)

        val date4 = Calendar.getInstance()
        val simpleCaldroidTitleDateFormat4 = SimpleDateFormat("yyyy-MM-dd")
        val date_to4: String = simpleCaldroidTitleDateFormat4.format(date4.time)
        SharedPreferencesUtility(baseContext).save("date_to", date_to4)

        layout_date_from.setOnClickListener(this)
        layout_date_to.setOnClickListener(this)

        // These three lookups come after the listeners are set but still before LaporanTransaksi
        // is built, which needs them.
        tsaldouser = findViewById(R.id.tsaldousers)
        tusers = findViewById(R.id.tusers)
        thbonus = findViewById(R.id.thbonus)

        LaporanTransaksi(baseContext, tbonus, pasca, prepaid, saldodigi, tsaldouser, tusers, thbonus, tbpasca, pending, berhasil, gagal, jtotal, swiperefresh)

    }

    private fun initToolbar() {
        val toolbar =
            findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        // The double-bang is safe because setSupportActionBar has just installed the toolbar as
        // the action bar.
        supportActionBar!!.title = "Laporan Transaksi"
        toolbar.setTitleTextColor(resources.getColor(R.color.White))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

    }

    /**
     * Starts MainActivity with CLEAR_TOP, which removes the activities above an existing
     * MainActivity in the task, and passes issplash = true. Returning true marks the up navigation
     * as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        startActivity(Intent(baseContext, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(
            Intent.FLAG_ACTIVITY_NO_ANIMATION
        ).putExtra("issplash", true))
        return true
    }

    /**
     * Despite its name, this sets the end of the range and uses a light theme, since isThemeDark
     * is false.
     */
    private fun dialogDatePickerDark() {

        val calendar = Calendar.getInstance()
        val dpd = DatePickerDialog.newInstance({ view, year, monthOfYear, dayOfMonth ->

            val dt = Calendar.getInstance()
            dt[Calendar.YEAR] = year
            dt[Calendar.MONTH] = monthOfYear
            dt[Calendar.DAY_OF_MONTH] = dayOfMonth
            val target_time = dt.timeInMillis

            val simpleCaldroidTitleDateFormat = SimpleDateFormat("yyyy-MM-dd")
            val date_to: String = simpleCaldroidTitleDateFormat.format(dt.time)
            // Shows the stored yyyy-MM-dd string in an error-styled toast.
            Toasty.error(applicationContext, date_to, Toast.LENGTH_SHORT, true).show()
            // The new end date is saved before the LaporanTransaksi below is constructed.
            SharedPreferencesUtility(baseContext).save("date_to", date_to)

            txt_date_to.text = Tools.getFormattedDateSimple(target_time)

            LaporanTransaksi(baseContext, tbonus, pasca, prepaid, saldodigi, tsaldouser, tusers, thbonus, tbpasca, pending, berhasil, gagal, jtotal, swiperefresh)

        }, calendar[Calendar.YEAR], calendar[Calendar.MONTH], calendar[Calendar.DAY_OF_MONTH])

        dpd.isThemeDark = false
        dpd.accentColor = resources.getColor(R.color.colorAccent)
        // The picker cannot go past the moment it was opened, so both ends stop at today. There is
        // no check that from comes before to.
        dpd.maxDate = calendar

        dpd.show(supportFragmentManager, "Datepickerdialog")

    }

    /**
     * Sets the start of the range and mirrors dialogDatePickerDark, except it shows no toast and
     * writes date_from and txt_date_from.
     */
    private fun dialogDatePickerLight() {

        val calendar = Calendar.getInstance()
        val dpd = DatePickerDialog.newInstance({ view, year, monthOfYear, dayOfMonth ->

            val dt = Calendar.getInstance()
            dt[Calendar.YEAR] = year
            dt[Calendar.MONTH] = monthOfYear
            dt[Calendar.DAY_OF_MONTH] = dayOfMonth
            val target_time = dt.timeInMillis

            val simpleCaldroidTitleDateFormat = SimpleDateFormat("yyyy-MM-dd")
            val date_from: String = simpleCaldroidTitleDateFormat.format(dt.time)
            SharedPreferencesUtility(baseContext).save("date_from", date_from)

            txt_date_from.text = Tools.getFormattedDateSimple(target_time)

            LaporanTransaksi(baseContext, tbonus, pasca, prepaid, saldodigi, tsaldouser, tusers, thbonus, tbpasca, pending, berhasil, gagal, jtotal, swiperefresh)

        }, calendar[Calendar.YEAR], calendar[Calendar.MONTH], calendar[Calendar.DAY_OF_MONTH])

        dpd.isThemeDark = false
        dpd.accentColor = resources.getColor(R.color.colorAccent)
        dpd.maxDate = calendar

        dpd.show(supportFragmentManager, "Datepickerdialog")

    }


    /**
     * The From row opens dialogDatePickerLight and the To row opens dialogDatePickerDark. Other
     * ids are ignored.
     */
    override fun onClick(v: View) {

        when (v.id) {

            R.id.layout_date_from -> {
                dialogDatePickerLight()
            }
            R.id.layout_date_to -> {
                dialogDatePickerDark()
            }

        }

    }

    /**
     * The spinner is cleared right after the constructor returns. An exception is only printed,
     * and the spinner then stays on.
     */
    override fun onRefresh() {
        try {
            LaporanTransaksi(baseContext, tbonus, pasca, prepaid, saldodigi, tsaldouser, tusers, thbonus, tbpasca, pending, berhasil, gagal, jtotal, swiperefresh)
            swiperefresh.isRefreshing = false
        }catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The picker gives a zero-based month, so one is added: picking the third month arrives as 2
     * and is passed as 3.
     */
    override fun onDateSet(view: DatePickerDialog?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        // format date from DatePickerDialog to your desire format
        val date = DateUtil.convertDate(year, monthOfYear + 1, dayOfMonth)
        // The view's tag decides which binding field gets the text. A null view or an unmatched
        // tag changes nothing.
        when(view?.tag) {
            GetDataForNFCEncryptionActivity.DATETYPE.BIRTHDATE.name -> binding.birthday.text = date
            GetDataForNFCEncryptionActivity.DATETYPE.EXPIRY.name -> binding.expiry.text = date
        }
    }
}
