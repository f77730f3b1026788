/*
 * Airport record; toString gives "name - bandara", leaving code and group out.
 */
package com.brinobex.ppob.tiketpesawat

data class BandaraModel(
    val code: String,
    val name: String,
    val bandara: String,
    val group: String
) {
    override fun toString(): String {
        return "$name - $bandara"
    }
}
