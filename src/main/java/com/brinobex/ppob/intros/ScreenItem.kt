/*
 * Holds one intro page's text plus either a drawable id or a media URL.
 */
package com.brinobex.ppob.intros

class ScreenItem(
    var title: String,
    var description: String,
    var screenImg: Int = 0,
    var screenImgUrl: String = ""
)
