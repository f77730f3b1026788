/*
 * Stand-in for FirebaseVisionFace of Firebase ML Vision (com.google.firebase:firebase-ml-vision),
 * which no registry here serves (on-device face detection for phones). A value class: a detected
 * face's bounding box, read with getBoundingBox() (the only member the app calls).
 */
package com.google.firebase.ml.vision.face;

import android.graphics.Rect;

public class FirebaseVisionFace {
    private final Rect boundingBox;

    public FirebaseVisionFace(Rect boundingBox) {
        this.boundingBox = boundingBox;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }
}
