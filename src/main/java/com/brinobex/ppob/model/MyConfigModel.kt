/*
 * Holds one named configuration entry with a display label and a string value.
 */
package com.brinobex.ppob.model

class MyConfigModel (var name : String,
                     var label : String,
                     var valueconfig : String
)
