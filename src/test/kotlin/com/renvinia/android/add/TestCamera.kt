package com.renvinia.android.add

import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.media.Image
import android.util.Size
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.renvinia.android.camera2.CameraFragment
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

/**
 * The device's back camera for tries and tests: Robolectric's camera shadow holds it and the package manager
 * reports it. What it films is a barcode handed to the detector stand-in: each frame goes to the decoders of
 * the camera screens in view, as CameraFragment's image reader hands its frames on.
 */
object TestCamera {
    fun install() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(Size(1280, 720)).addOutputSize(ImageFormat.YUV_420_888, Size(1280, 720)).build())
        }
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
    }

    /**
     * The camera films [barcode] until its decoders have taken two frames with it (the scanner takes a code it has
     * read twice; a decoder still busy with a frame drops the next); [settle] runs the app between frames.
     */
    fun film(activity: FragmentActivity, barcode: String, settle: () -> Unit) = repeat(2) {
        BarcodeScanning.handBarcodeToDetectorForTest(barcode)
        for (camera in cameras(activity.supportFragmentManager).filter { it.isResumed }) {
            val end = System.currentTimeMillis() + 10_000
            while (System.currentTimeMillis() < end) {
                val frame = Frame()
                if (camera.decoders.any { it.onImageAvailable(frame, 90) }) break
                frame.close(); Thread.sleep(10); settle()
            }
        }
        settle()
    }

    private fun cameras(fm: FragmentManager): List<CameraFragment> =
        fm.fragments.flatMap { listOfNotNull(it as? CameraFragment) + cameras(it.childFragmentManager) }

    /** A YUV frame of the preview size; the detector stand-in reads no pixels. */
    private class Frame : Image() {
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = 1280
        override fun getHeight() = 720
        override fun getTimestamp() = System.nanoTime()
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes(): Array<Plane> = emptyArray()
        override fun close() {}
    }
}
