// Stands in for com.google.mlkit.vision.common.InputImage (ML Kit, not served by Maven Central):
// holds the camera frame and its rotation; only the members the app calls.
package com.google.mlkit.vision.common

import android.media.Image

class InputImage private constructor(val mediaImage: Image?, val rotationDegrees: Int) {
    companion object {
        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage = InputImage(image, rotationDegrees)
    }
}
