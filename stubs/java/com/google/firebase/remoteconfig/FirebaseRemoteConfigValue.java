/*
 * Stand-in for FirebaseRemoteConfigValue of Firebase Remote Config (not served here): one
 * value, read with asString() (the only member the app calls).
 */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigValue {
    private final String value;

    FirebaseRemoteConfigValue(String value) {
        this.value = value;
    }

    public String asString() {
        return value;
    }
}
