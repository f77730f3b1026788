/*
 * Holds a single content-provider authority string as a compile-time constant.
 */
package com.brinobex.ppob

object MsvAuthority {
    const val CONTENT_AUTHORITY = "br.com.mauker.materialsearchview.searchhistorydatabase"
}
