/*
 * One flight search result for a FlightAdapter row; price is an Int formatted there as rupiah.
 */
package com.brinobex.ppob.tiketpesawat

data class FlightModel(
    val airlineName: String,
    val airlineIcon: String,
    val duration: String,
    val isTransit: Boolean,
    val flightCode: String,
    val departTime: String,
    val arriveTime: String,
    val departAirport: String,
    val arriveAirport: String,
    val price: Int,
    val seatString: String
)
