/*
 * Counts a flash sale down once a second into separate hour, minute and second text views on the
 * dashboard, then asks it to reload flash sale data.
 */
package com.brinobex.ppob

import android.os.CountDownTimer

class FlashSaleTimer(
    millisInFuture: Long,
    private val dashboard: FragmentDashboard
) : CountDownTimer(millisInFuture, 1000) {

    override fun onTick(millisUntilFinished: Long) {
        // Hours are not wrapped at 24, so 30 hours left shows as 30.
        val hours = millisUntilFinished / (1000 * 60 * 60)
        val minutes = (millisUntilFinished / (1000 * 60)) % 60
        val seconds = (millisUntilFinished / 1000) % 60

        dashboard.tvJam?.text = String.format("%02d", hours)
        dashboard.tvMenit?.text = String.format("%02d", minutes)
        dashboard.tvDetik?.text = String.format("%02d", seconds)
    }

    override fun onFinish() {
        dashboard.loadFlashSaleData()
    }
}
