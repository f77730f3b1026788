/*
 * Stand-in for Firebase Dynamic Links (com.google.firebase:firebase-dynamic-links; the service
 * itself has been shut down), which no registry here serves. Only the members the app calls.
 * No network: a short link is built locally from the parameters given, as a link that carries
 * them itself (the long-link form: ?link=&apn=&amv=&st=&sd=&si=), and getDynamicLink reads the
 * deep link back out of such a link in an incoming intent. The Tasks are real gms Tasks.
 */
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

    private FirebaseDynamicLinks() {
    }

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }

    /**
     * The dynamic link data of the intent: its deep link when the intent's data is a dynamic link
     * (it has a "link" parameter), otherwise a successful task with a null result.
     */
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent != null ? intent.getData() : null;
        if (data == null || data.isOpaque()) {
            return Tasks.forResult(null);
        }
        String link = data.getQueryParameter("link");
        if (link == null || link.isEmpty()) {
            return Tasks.forResult(null);
        }
        return Tasks.forResult(new PendingDynamicLinkData(Uri.parse(link)));
    }
}
