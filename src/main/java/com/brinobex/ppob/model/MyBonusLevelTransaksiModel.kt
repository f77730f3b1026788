/*
 * Holds one entry as a plain mutable class; iconImage is the only Int, and the other nine fields,
 * bonus amounts included, are Strings, so amounts must be parsed before arithmetic.
 */
package com.brinobex.ppob.model

class MyBonusLevelTransaksiModel (var iconImage : Int,
                                  var account_id : String,
                                  var trx_id : String,
                                  var level : String,
                                  var bonus : String,
                                  var category : String,
                                  var dates : String,
                                  var bonus_awal : String,
                                  var bonus_akhir : String,
                                  var status : String
)
