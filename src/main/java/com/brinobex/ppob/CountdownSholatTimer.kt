/*
 * Ticks once a second toward a prayer time, writing the remaining time to the dashboard's
 * countdown text; on finish it shows an arrival message and, a minute later, calls the dashboard's
 * cekIzinDanAmbilLokasi on the main thread.
 */
package com.brinobex.ppob

import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper

// Nama file: CountdownSholatTimer.kt

class CountdownSholatTimer(
    durationMillis: Long,
    private val dashboard: FragmentDashboard
) : CountDownTimer(durationMillis, 1000) {

    override fun onTick(millisUntilFinished: Long) {
        // Example: 3,725,000 ms left gives 1, 2 and 5, shown as -01:02:05; hours are not wrapped
        // at 24.
        val jam = millisUntilFinished / (1000 * 60 * 60)
        val menit = (millisUntilFinished / (1000 * 60)) % 60
        val detik = (millisUntilFinished / 1000) % 60

        // Tambahkan tanda minus (-) di depan format jam:menit:detik
        val teksTimer = String.format("-%02d:%02d:%02d", jam, menit, detik)

        dashboard.tvCountdownSholat?.text = teksTimer
    }

    override fun onFinish() {
        dashboard.tvCountdownSholat?.text = "Waktu Sholat Tiba!"
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({
            dashboard.cekIzinDanAmbilLokasi()
        }, 60000)
    }
}
