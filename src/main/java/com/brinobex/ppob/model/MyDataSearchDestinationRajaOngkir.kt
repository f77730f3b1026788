/*
 * Holds one destination search result, with an id and label alongside the subdistrict, district,
 * city, province and zip code names as separate strings.
 */
package com.brinobex.ppob.model

/**
 * Each field is a plain mutable String with no checks, so empty values are stored as given.
 */
class MyDataSearchDestinationRajaOngkir(var id: String,
                                        var label: String,
                                         var subdistrict_name: String,
                                         var district_name: String,
                                         var city_name: String,
                                         var province_name: String,
                                         var zip_code: String
)
