/*
 * Describes one package as a plain mutable class: idPaket and hargaPaket are Int, with
 * textHargaPaket as separate text.
 */
package com.brinobex.ppob.model

class ListPaketInternet (var idPaket : Int,
                         var namaPaket : String,
                         var hargaPaket : Int,
                         var textHargaPaket : String,
                         var cashback : String,
                         var keterangan : String,
                         var imgPaket : String
)
