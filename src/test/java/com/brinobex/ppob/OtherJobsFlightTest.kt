/*
 * Drives the flight-ticket screens under Robolectric by logging a member in through Misc,
 * launching one screen with the extras its predecessor would send, and stepping the main looper
 * with Misc.until until the next screen, list or toast appears. The private helpers fill the
 * search and passenger forms field by field, so each test passes through the screens' own click
 * handlers and checks. Results are checked on screen and in the bookings that HandlersMisc
 * records, counting them before a submit so only the new entry is compared. The @Before hook has
 * to run before any screen reads the booking URL.
 */
package com.brinobex.ppob

import android.content.Intent
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.brinobex.ppob.tiketpesawat.FlightResultActivity
import com.brinobex.ppob.tiketpesawat.MaskapaiActivity
import com.brinobex.ppob.tiketpesawat.PassengerFormActivity
import com.brinobex.ppob.tiketpesawat.SearchFlightActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Flight tickets: pick an airline, search a route and date, choose a flight, book it for a
 * passenger. The airline data and the booking service (Config.FLIGHT_BOOKING_URL) are the backend
 * stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class OtherJobsFlightTest {
    /**
     * Formats dates as the TANGGAL extra carries them and as a booking records them; Locale.US
     * keeps the digits ASCII whatever the default locale is.
     */
    private val ymd = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    /**
     * JUnit runs this before every test, so each screen launched afterwards reads the booking URL
     * of AppDriver.backend.
     */
    @Before
    fun bookingServiceIsTheStandIn() {
        System.setProperty("ppob.flightbooking.url", AppDriver.backend.url)
    }

    /**
     * Today plus n days in local time, rolling over month ends: inDays(3) on the 30th of a 31-day
     * month gives the 2nd of the next month. The tests pass only 1 to 5, so no chosen date lies in
     * the past.
     */
    private fun inDays(n: Int): Calendar = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, n) }

    /** MyFiturAdapter's extras for the "tiketpesawat" menu item */
    private fun fromMenu() = Intent(Misc.app, MaskapaiActivity::class.java)
        .putExtra("titlebar", "Tiket Pesawat").putExtra("label_input", "").putExtra("hint_input", "")
        .putExtra("action", "").putExtra("type", "").putExtra("brand", "").putExtra("category", "")

    /**
     * Assumes the current screen is SearchFlightActivity with its airport suggestions loaded;
     * choose throws an AssertionError if a city has no suggestion.
     */
    private fun search(from: String, to: String, date: Calendar, pax: String) {
        val s = Misc.current as SearchFlightActivity
        // Each city is picked through the drop-down's item listener, not only typed, so the screen
        // gets the selection as it would from a person.
        Misc.choose(s.findViewById<AutoCompleteTextView>(R.id.actv_kota_asal), from)
        Misc.choose(s.findViewById<AutoCompleteTextView>(R.id.actv_kota_tujuan), to)
        Misc.pickDate(s.findViewById(R.id.tv_tanggal_berangkat), date)
        s.findViewById<EditText>(R.id.et_jumlah_penumpang).setText(pax)
        // The click only starts the search, and callers wait for the result screen themselves.
        s.findViewById<View>(R.id.btn_cari_tiket).performClick()
    }

    /**
     * Assumes PassengerFormActivity is current; the last name and date of birth are fixed, and
     * only the first name and the NIK vary between tests.
     */
    private fun passenger(first: String, nik: String) {
        val f = Misc.current as PassengerFormActivity
        f.findViewById<EditText>(R.id.et_first_name).setText(first)
        f.findViewById<EditText>(R.id.et_last_name).setText("Santoso")
        f.findViewById<EditText>(R.id.et_nik).setText(nik)
        // Calendar months are zero-based, so MAY is 4; set keeps the current time of day, which
        // the date picker ignores.
        Misc.pickDate(f.findViewById(R.id.tv_dob), Calendar.getInstance().apply { set(1990, Calendar.MAY, 15) })
        f.findViewById<View>(R.id.btn_proses_booking).performClick()
    }

    @Test
    fun flightTicketIsSearchedChosenAndBooked() {
        Misc.login("081234567890")
        Misc.launch(MaskapaiActivity::class.java, fromMenu())
        val airlines = Misc.view<RecyclerView>(R.id.rv_maskapai)
        // The airline list fills asynchronously; this steps the looper for up to 20 s of real time
        // until the adapter has rows.
        Misc.until(20, "the airlines") { (airlines.adapter?.itemCount ?: 0) > 0 }
        // flatMap joins every row's visible texts, so this also requires each row to show one text
        // only, its airline name, in this order.
        assertEquals(listOf("Garuda Indonesia", "Lion Air", "Citilink"), Misc.rows(airlines).flatMap { Misc.textsOf(it) })
        Misc.tapRow(airlines, "Lion Air")
        // Misc.until follows the activity the tap started and returns it once it is current and
        // not finishing.
        val s = Misc.until(SearchFlightActivity::class.java)
        assertEquals("TPJT", s.intent.getStringExtra("KODE_MASKAPAI"))
        assertEquals("Cari Tiket Lion Air", s.supportActionBar?.title)
        // The cities cannot be chosen before the airport adapter exists.
        Misc.until(20, "the airports") { s.findViewById<AutoCompleteTextView>(R.id.actv_kota_asal).adapter != null }

        val date = inDays(3)
        search("Jakarta", "Denpasar", date, "1")
        Misc.until(FlightResultActivity::class.java)
        val flights = Misc.view<RecyclerView>(R.id.rv_flight)
        Misc.until(20, "the flights") { (flights.adapter?.itemCount ?: 0) > 0 }
        // Misc.rows lays the list out tall enough for every row, so rows beyond a phone screen are
        // read too.
        val rows = Misc.rows(flights).map { Misc.textsOf(it) }
        // only Lion Air's flights of that route
        assertEquals(rows.toString(), 2, rows.size)
        // A row must show carrier, flight number, time and the direct marker; startsWith allows
        // more text after the price.
        assertTrue(rows.toString(), rows.any { it.containsAll(listOf("Lion Air", "JT-690", "06:00", "Langsung")) && it.any { t -> t.startsWith("Rp 1.150.000") } })
        assertTrue(rows.toString(), rows.any { it.containsAll(listOf("JT-36", "Transit")) })

        // The rows are fetched again because row() measures and lays out the list anew; the tap
        // goes to the row's own choose button, not the row.
        Misc.rows(flights).first { r -> Misc.textsOf(r).contains("JT-690") }.findViewById<View>(R.id.btn_pilih_tiket).performClick()
        Misc.until(PassengerFormActivity::class.java)
        // Counted before submitting, so the check after the toast sees exactly one new booking.
        val booked = Misc.misc.bookings.size
        passenger("Budi", "3273010101900001")
        Misc.untilToast("SUKSES! Kode Booking:")
        val b = Misc.misc.bookings.last()
        assertEquals(booked + 1, Misc.misc.bookings.size)
        // The toast ends with the booking code that the backend recorded for this booking.
        assertTrue(Misc.toast()!!.endsWith(b.kode))
        // the booking is for the flight, route and day that were searched
        assertEquals(listOf("JT-690", "CGK", "DPS", ymd.format(date.time), "1"), listOf(b.flightCode, b.asal, b.tujuan, b.tanggal, b.pax.toString()))
        // Amount in whole rupiah as a Long, the same figure the row shows as "Rp 1.150.000".
        assertEquals(1150000L, b.nominal)
    }

    @Test
    fun flightSearchNeedsTwoDifferentCities() {
        Misc.login("081234567890")
        // Started directly with the extras of an airline row, skipping the airline list.
        Misc.launch(SearchFlightActivity::class.java, Intent(Misc.app, SearchFlightActivity::class.java)
            .putExtra("KODE_MASKAPAI", "TPJT").putExtra("NAMA_MASKAPAI", "Lion Air"))
        Misc.until(20, "the airports") { Misc.view<AutoCompleteTextView>(R.id.actv_kota_asal).adapter != null }
        search("Jakarta", "Jakarta", inDays(1), "1")
        // Read with no wait after the click, so the refusal must come from the click handler
        // itself.
        assertEquals("Asal dan Tujuan tidak boleh sama!", Misc.toast())
        // Half a second of stepping would follow any screen the click started; the search screen
        // must still be current.
        Misc.settle(500)
        assertTrue(Misc.current is SearchFlightActivity)
    }

    @Test
    fun flightSearchWithoutFlightsSaysSo() {
        Misc.login("081234567890")
        // Opens the result screen directly with airport codes for a route that has no flights for
        // this airline.
        Misc.launch(FlightResultActivity::class.java, Intent(Misc.app, FlightResultActivity::class.java)
            .putExtra("ASAL", "SUB").putExtra("TUJUAN", "DPS").putExtra("TANGGAL", ymd.format(inDays(2).time))
            .putExtra("MASKAPAI", "TPJT").putExtra("PAX", 1))
        // The toast names the cities, so the screen maps the codes back to city names.
        Misc.untilToast("Tidak ada jadwal penerbangan Surabaya - Denpasar")
        // The adapter must be set yet empty; the !! fails the test if none was set.
        assertEquals(0, Misc.view<RecyclerView>(R.id.rv_flight).adapter!!.itemCount)
    }

    @Test
    fun flightBookingIsRefusedForABadIdNumberOrMissingData() {
        Misc.login("081234567890")
        // FlightAdapter's extras for a chosen flight
        Misc.launch(PassengerFormActivity::class.java, Intent(Misc.app, PassengerFormActivity::class.java)
            .putExtra("ASAL", "CGK").putExtra("TUJUAN", "DPS").putExtra("TANGGAL", ymd.format(inDays(5).time))
            .putExtra("MASKAPAI", "QG-680").putExtra("PAX", 1).putExtra("SEAT_CODE", "xx"))
        val booked = Misc.misc.bookings.size
        // Submitting with every field empty; the toast is read without stepping.
        Misc.view<View>(R.id.btn_proses_booking).performClick()
        assertEquals("Mohon lengkapi semua data", Misc.toast())

        // Every field is filled except that the NIK has five digits, so only the length rule can
        // refuse it.
        passenger("Budi", "12345")
        Misc.untilToast("NIK penumpang harus 16 digit angka.")
        // Neither refusal may record a booking.
        assertEquals(booked, Misc.misc.bookings.size)
    }
}
