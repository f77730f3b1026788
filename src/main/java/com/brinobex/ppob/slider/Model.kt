package com.brinobex.ppob.slider

/**
 * Data for one slide. Title and desc are rendered through Html.fromHtml, so they may hold HTML
 * markup.
 */
class Model(
    var image: String, // for url image thumbnail
    var title: String, // for title news
    var desc: String,
    var link: String  // string post link
)
