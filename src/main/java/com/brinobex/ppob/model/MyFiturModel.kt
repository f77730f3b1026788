/*
 * Describes one feature entry as mutable strings for display, input prompts, action and grouping.
 */
package com.brinobex.ppob.model

/**
 * section is the only Boolean here, while is_utama is held as a String.
 */
class MyFiturModel(
    var idfitur: String,
    var fitur: String,
    var logo: String,
    var banner: String,
    var category: String,
    var groups: String,
    var titlebar: String,
    var label_input: String,
    var hint_input: String,
    var action: String,
    var type: String,
    var brand: String,
    var label: String,
    var section_name: String,
    var section_icon: String,
    var modey: String,
    var link_url: String,
    var section: Boolean,
    var is_utama: String
)
