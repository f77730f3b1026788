/*
 * Stand-in for Text of ML Kit text recognition (com.google.mlkit:text-recognition), which can't
 * be had here (it does not resolve, and its OCR is native code for phones only). A value class:
 * the text recognised in an image, read with getText() (the only member the app calls).
 */
package com.google.mlkit.vision.text;

public class Text {
    private final String text;

    public Text(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
