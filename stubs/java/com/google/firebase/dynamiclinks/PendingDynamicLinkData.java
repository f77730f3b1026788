/*
 * Stand-in for PendingDynamicLinkData of Firebase Dynamic Links (not served here): the deep link
 * that an opened dynamic link carried.
 */
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public class PendingDynamicLinkData {
    private final Uri link;

    PendingDynamicLinkData(Uri link) {
        this.link = link;
    }

    public Uri getLink() {
        return link;
    }
}
