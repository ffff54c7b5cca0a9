package com.renvinia.android.camera2

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.view.OrientationEventListener
import android.view.Surface

import androidx.lifecycle.LiveData

class OrientationLiveData(context: Context, characteristics: CameraCharacteristics) :
        LiveData<Int>() {

    private val listener: OrientationEventListener

    init {
        listener = object : OrientationEventListener(context.applicationContext) {
            override fun onOrientationChanged(orientation: Int) {
                // When the device lies flat the angle is unknown. The last posted rotation is then
                // kept.
                if (orientation == ORIENTATION_UNKNOWN) return
                // map the raw device angle to the nearest surface rotation
                val rotation = when {
                    // 0..45 maps to 0. The ranges 46..135, 136..225 and 226..315 map to 90, 180
                    // and 270. Above 315 wraps back to 0.
                    orientation <= 45 -> Surface.ROTATION_0
                    orientation <= 135 -> Surface.ROTATION_90
                    orientation <= 225 -> Surface.ROTATION_180
                    orientation <= 315 -> Surface.ROTATION_270
                    else -> Surface.ROTATION_0
                }
                val relative = computeRelativeRotation(characteristics, rotation)
                // Posting only on change avoids redundant observer updates. postValue may be
                // called from any thread.
                if (relative != value) postValue(relative)
            }
        }
    }

    /**
     * The orientation sensor is listened to only while the data has active observers.
     */
    override fun onActive() {
        super.onActive()
        listener.enable()
    }

    override fun onInactive() {
        super.onInactive()
        listener.disable()
    }

    companion object {
        /**
         * Computes rotation required to transform from the camera sensor orientation to the
         * device's current orientation in degrees.
         */
        @JvmStatic
        private fun computeRelativeRotation(characteristics: CameraCharacteristics, surfaceRotation: Int): Int {

            // This throws if the characteristics lack a sensor orientation.
            val sensorOrientationDegrees = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)!!

            // For example, a back camera with sensor 90 and device 90 gives (90 + 90 + 360) % 360
            // = 180. A front camera with sensor 90 and device 270 gives -180 + 360 = 180. Adding
            // 360 keeps the value non-negative before the modulo.
            val deviceRotation = when (surfaceRotation) {
                Surface.ROTATION_90 -> 90
                Surface.ROTATION_180 -> 180
                Surface.ROTATION_270 -> 270
                else -> 0
            }

            // Reverse device orientation for back-facing cameras
            val sign = if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) 1 else -1

            // Calculate desired JPEG orientation relative to camera orientation to make
            // the image upright relative to the device orientation
            return (sensorOrientationDegrees - (deviceRotation * sign) + 360) % 360
        }
    }

}
