/*
 * A cover editing widget built from one layout: an image preview, gallery, camera and clear
 * buttons, and a custom-cover switch. Button clicks and a long press on the image go to an
 * optional listener, which only the Context-and-listener constructor sets, so with the XML
 * constructors those taps are ignored. Callers show a cover by passing a file path to
 * updateCoverImageViewWithPath, which also shows the clear button only while a path is set.
 */
package com.renvinia.android.edit

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.SwitchCompat
import com.renvinia.R

class EditCoverField : LinearLayout, Clearable,
    Validatable {
    private var listener: EditCoverFieldListener? = null
    private lateinit var coverImageView: ImageView
    private lateinit var pickFromGalleryButton: ImageButton
    private lateinit var takePictureButton: ImageButton
    private lateinit var clearCoverButton: ImageButton

    private lateinit var customCoverSwitch: SwitchCompat

    constructor(
        context: Context,
        listener: EditCoverFieldListener
    ) : super(context) {
        this.listener = listener
        init()
    }

    constructor(
        context: Context,
        attrs: AttributeSet?
    ) : super(context, attrs) {
        init()
    }

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        init()
    }

    private fun init() {
        LayoutInflater.from(this.context).inflate(R.layout.edit_cover, this, true)

        coverImageView = findViewById<View>(R.id.edit_frontcover) as ImageView
        pickFromGalleryButton = findViewById<View>(R.id.edit_cover_pick_from_gallery) as ImageButton
        takePictureButton = findViewById<View>(R.id.edit_cover_take_picture) as ImageButton
        clearCoverButton = findViewById<View>(R.id.edit_cover_clear_cover) as ImageButton
        customCoverSwitch = findViewById<View>(R.id.edit_custom_cover_switch) as SwitchCompat

        pickFromGalleryButton!!.setOnClickListener { listener?.onGetImageFromGalleryClicked() }
        takePictureButton!!.setOnClickListener { listener?.onGetImageFromCameraClicked() }
        clearCoverButton!!.setOnClickListener { listener?.onClearCoverClicked() }

        // Every instance starts with the placeholder image and the clear button hidden.
        updateCoverImageViewWithPath(null)
        coverImageView!!.isLongClickable = true
        // Returning true consumes the long press, so no ordinary click follows it.
        coverImageView!!.setOnLongClickListener {
            listener?.onFrontCoverLongPressed()
            true
        }

        // Hides the camera button on devices that report no back-facing camera.
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            takePictureButton!!.visibility = View.GONE
        }
    }

    override fun clearValue() {
        setCustomCoverChecked(false)
        updateCoverImageViewWithPath(null)
    }

    fun setCustomCoverChecked(checked: Boolean) {
        customCoverSwitch.isChecked = checked
    }

    val isCustomCoverChecked: Boolean
        get() = customCoverSwitch.isChecked

    fun updateCoverImageViewWithPath(coverPath: String?) {
        // Null and empty paths both count as no cover.
        val bitmapExists = coverPath.isNullOrEmpty().not()

        if (bitmapExists) {
            // Set cover image in the Cover View
            val options = BitmapFactory.Options()
            // Treats the file as medium density and scales it to the screen's density; on a 320
            // dpi screen, for example, a 100-pixel-wide file decodes 200 pixels wide.
            options.inDensity = DisplayMetrics.DENSITY_MEDIUM
            options.inTargetDensity = context.resources.displayMetrics.densityDpi
            options.inScaled = true

            coverImageView!!.setImageBitmap(null)
            // decodeFile returns null for an unreadable file, which leaves the preview empty while
            // the clear button still shows.
            val bitmap = BitmapFactory.decodeFile(coverPath, options)
            coverImageView!!.setImageBitmap(bitmap)
            clearCoverButton.visibility = VISIBLE
        } else {
            // Remove cover image from the Cover View
            coverImageView!!.setImageDrawable(resources.getDrawable(R.drawable.cover_placeholder_large))
            clearCoverButton.visibility = GONE
        }

    }

    override fun validateValue() {

    }

    interface EditCoverFieldListener {
        fun onGetImageFromGalleryClicked()

        fun onGetImageFromCameraClicked()

        fun onClearCoverClicked()

        fun onFrontCoverLongPressed()
    }
}
