/*
 * Holds one leaderboard row: rank, member identity, photo, career rank, network size.
 */
package com.brinobex.ppob.model

data class LeaderboardModel(
    val peringkat: Int,
    val idMember: String,
    val namaSamaran: String,
    val foto: String,
    val pangkatKarir: String,
    val totalJaringan: Int
)
