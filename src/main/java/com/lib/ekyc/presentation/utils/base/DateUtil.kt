/*
 * Formats a date as zero-padded day/month/year text with ASCII digits.
 */
package com.lib.ekyc.presentation.utils.base

import java.util.Locale

object DateUtil {

    // month is 1-based; e.g. (1990, 3, 5) gives "05/03/1990".
    fun convertDate(year: Int, month: Int, day: Int): String {
        return String.format(Locale.US, "%02d/%02d/%04d", day, month, year)
    }
}
