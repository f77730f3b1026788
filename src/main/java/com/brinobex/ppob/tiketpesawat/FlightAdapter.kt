/*
 * Binds each FlightModel to an item_flight row in a RecyclerView: airline, route, times, duration,
 * a Transit or Langsung label, a rupiah price and the airline logo loaded through Glide. The Pilih
 * button starts PassengerFormActivity, copying ASAL, TUJUAN, TANGGAL and PAX from the intent of
 * the Activity hosting the list and adding the chosen flight's code and seat string. ViewHolder
 * looks its views up once per row, so binding only assigns values.
 */
package com.brinobex.ppob.tiketpesawat

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.brinobex.ppob.R

import java.text.NumberFormat
import java.util.Locale

class FlightAdapter(private val context: Context, private val listFlight: List<FlightModel>) : RecyclerView.Adapter<FlightAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_flight, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val model = listFlight[position]

        // Isi semua teks dengan data dari Model
        holder.tvAirlineName.text = model.airlineName
        holder.tvFlightCode.text = model.flightCode
        holder.tvDepartTime.text = model.departTime
        holder.tvDepartAirport.text = model.departAirport
        holder.tvArriveTime.text = model.arriveTime
        holder.tvArriveAirport.text = model.arriveAirport
        holder.tvDuration.text = model.duration

        // Teks Langsung atau Transit untuk tengah
        holder.tvTransit.text = if (model.isTransit) "Transit" else "Langsung"

        // Format Rupiah
        val localeID = Locale("in", "ID")
        val formatRupiah: NumberFormat = NumberFormat.getCurrencyInstance(localeID)
        // Zero fraction digits makes the price show in whole rupiah with no decimal part; the
        // formatter is rebuilt on every bind.
        formatRupiah.maximumFractionDigits = 0
        // The replace puts a space after every "Rp" found in the formatted text, so the symbol and
        // digits are separated.
        holder.tvPrice.text = formatRupiah.format(model.price).replace("Rp", "Rp ")

        // Load Logo Maskapai
        Glide.with(context)
            .load(model.airlineIcon)
            .into(holder.ivLogo)

        // Klik Pilih -> Masuk ke PassengerFormActivity
        holder.btnPilih.setOnClickListener {
            // Tentukan tujuan pindah halaman (Contoh: Ke PassengerFormActivity)
            val intent = Intent(context, PassengerFormActivity::class.java)

            // OPER DATA KE HALAMAN BERIKUTNYA
            // ASAL, TUJUAN, TANGGAL dan PAX diambil dari Intent pencarian sebelumnya
            val search = (context as android.app.Activity).intent
            // Extras come from the hosting Activity's intent, so the cast above throws
            // ClassCastException if the adapter got a non-Activity context; absent string extras
            // are passed on as null.
            intent.putExtra("ASAL", search.getStringExtra("ASAL"))
            intent.putExtra("TUJUAN", search.getStringExtra("TUJUAN"))
            intent.putExtra("TANGGAL", search.getStringExtra("TANGGAL"))
            // MASKAPAI receives the flight code, not the airline name.
            intent.putExtra("MASKAPAI", model.flightCode)
            // Falls back to 1 passenger when the search intent has no PAX.
            intent.putExtra("PAX", search.getIntExtra("PAX", 1)) // Total jumlah penumpang

            // OPER KODE KURSI
            intent.putExtra("SEAT_CODE", model.seatString)

            context.startActivity(intent)
        }
    }

    override fun getItemCount(): Int {
        return listFlight.size
    }

    // Tempat penampung referensi Views di item_flight.xml
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivLogo: ImageView = view.findViewById(R.id.iv_airline_logo)
        val tvAirlineName: TextView = view.findViewById(R.id.tv_airline_name)
        val tvFlightCode: TextView = view.findViewById(R.id.tv_flight_code)

        val tvDepartTime: TextView = view.findViewById(R.id.tv_depart_time)
        val tvDepartAirport: TextView = view.findViewById(R.id.tv_depart_airport)

        val tvArriveTime: TextView = view.findViewById(R.id.tv_arrive_time)
        val tvArriveAirport: TextView = view.findViewById(R.id.tv_arrive_airport)

        val tvDuration: TextView = view.findViewById(R.id.tv_duration)
        val tvTransit: TextView = view.findViewById(R.id.tv_transit)

        val tvPrice: TextView = view.findViewById(R.id.tv_price)
        val btnPilih: Button = view.findViewById(R.id.btn_pilih_tiket)
    }
}
