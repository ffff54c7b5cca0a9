// Stands in for com.yalantis.ucrop.UCrop (uCrop image cropper, not served by Maven Central): the
// called members only. There is no crop screen: start() hands the source image back unchanged,
// written to the destination, as a successful crop result to the fragment that asked for it.
package com.yalantis.ucrop

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.fragment.app.Fragment

class UCrop private constructor(private val source: Uri, private val destination: Uri) {

    private var options: Options? = null
    private var aspectRatioX = 0f
    private var aspectRatioY = 0f

    fun withOptions(options: Options): UCrop {
        this.options = options
        return this
    }

    fun withAspectRatio(x: Float, y: Float): UCrop {
        aspectRatioX = x
        aspectRatioY = y
        return this
    }

    /**
     * Copies the source image to the destination and reports it to the fragment's
     * onActivityResult under REQUEST_CROP, as the crop screen would after "done".
     */
    @Suppress("DEPRECATION")
    fun start(context: Context, fragment: Fragment) {
        val resolver = context.contentResolver
        val input = resolver.openInputStream(source)
        if (input == null) {
            fragment.onActivityResult(REQUEST_CROP, RESULT_ERROR, Intent())
            return
        }
        input.use { inStream ->
            resolver.openOutputStream(destination)!!.use { outStream -> inStream.copyTo(outStream) }
        }
        val result = Intent().putExtra(EXTRA_OUTPUT_URI, destination)
        fragment.onActivityResult(REQUEST_CROP, Activity.RESULT_OK, result)
    }

    /** Crop screen settings; the stand-in has no screen, so they are only kept. */
    class Options {
        private var freeStyleCropEnabled = false
        private var toolbarWidgetColor = 0
        private var toolbarColor = 0
        private var statusBarColor = 0
        private var activeControlsWidgetColor = 0
        private var compressionFormat: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG
        private var compressionQuality = 90

        fun setFreeStyleCropEnabled(enabled: Boolean) { freeStyleCropEnabled = enabled }
        fun setToolbarWidgetColor(color: Int) { toolbarWidgetColor = color }
        fun setToolbarColor(color: Int) { toolbarColor = color }
        fun setStatusBarColor(color: Int) { statusBarColor = color }
        fun setActiveControlsWidgetColor(color: Int) { activeControlsWidgetColor = color }
        fun setCompressionFormat(format: Bitmap.CompressFormat) { compressionFormat = format }
        fun setCompressionQuality(quality: Int) { compressionQuality = quality }
    }

    companion object {
        const val REQUEST_CROP = 69
        const val RESULT_ERROR = 96
        const val EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri"

        @JvmStatic
        fun of(source: Uri, destination: Uri): UCrop = UCrop(source, destination)

        @JvmStatic
        @Suppress("DEPRECATION")
        fun getOutput(intent: Intent): Uri? = intent.getParcelableExtra(EXTRA_OUTPUT_URI)
    }
}
