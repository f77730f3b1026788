/*
 * Immutable data class that Gson fills from the owner_id and name keys.
 */
package com.brinobex.ppob.model

import com.google.gson.annotations.SerializedName

data class LocationDetails(
    @field:SerializedName("owner_id")
    val ownerId: Int,
    @field:SerializedName("name")
    val name: String,

)
