/*
 * Provides the cover-image section of an edit screen. It shows a preview of the collectible's
 * front cover, buttons to pick an image from the gallery, take a photo, clear the cover or crop
 * it, and a switch marking the cover as custom. Every new image, whatever its source, ends up at
 * filePathHelper.tempEditFilePath and is then assigned to coverToSave, whose setter updates the
 * clear flag, the switch and the preview together. Permission checks either continue at once or
 * request the permission and resume from onRequestPermissionsResult, while picker, camera and crop
 * screens report back through onActivityResult. The widgets are created in onCreateView and reused
 * by both layout methods, so they must exist before any other method touches them.
 */
package com.renvinia.android.edit

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.widget.ImageViewCompat

import com.renvinia.CLZUtils
import com.renvinia.R
import com.renvinia.android.entity.Collectible
import com.renvinia.android.fragment.ThreeButtonDialogFragment
import com.renvinia.android.fragment.ThreeButtonDialogFragment.OnButtonClickListener
import com.renvinia.android.fragment.ThreeButtonDialogFragment.OnPositiveButtonClickListener
import com.renvinia.android.fragment.ThreeButtonDialogFragment.OnYesNoClickListener
import com.renvinia.android.util.CLZSnackBar
import com.renvinia.android.util.Prefs
import com.renvinia.android.util.SaveImage
import com.yalantis.ucrop.UCrop

import jarjar.org.apache.commons.lang3.StringUtils

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import org.apache.commons.io.FileUtils

class EditCoverFragment : EditBaseFragmentMaterial() {

    /**
     * Set only by the coverToSave setter: true when it receives null or empty text, false when it
     * receives a path. saveToCollectible and getModifiedFieldNamesForEdit read it to decide
     * whether the existing cover is removed.
     */
    private var shouldClearCoverOnSave = false
    /**
     * These lateinit widgets are assigned in onCreateView; reading any of them earlier, including
     * indirectly through the coverToSave setter, throws UninitializedPropertyAccessException.
     */
    lateinit private var coverImageView: ImageView
    lateinit private var pickFromGalleryButton: AppCompatImageButton
    lateinit private var takePictureButton: AppCompatImageButton
    lateinit private var clearCoverButton: AppCompatImageButton
    lateinit private var cropCoverButton: AppCompatImageButton
    lateinit private var customCoverSwitch: SwitchCompat
    lateinit private var customCoverTextView: TextView

    /**
     * Builds a vertical column with two parts. The top is a frame holding the preview, with weight
     * 1 so it takes any spare height. Below it is a centered row of the four image buttons
     * followed by a small label-over-switch column. The widget instances from onCreateView are
     * added directly, so they must not still have a parent, which removeEditViewsFromParent
     * ensures.
     */
    override fun getViewHierarchyForPhone(context: Context): View? {
        val mainLayout = LinearLayout(context)
        mainLayout.orientation = LinearLayout.VERTICAL

        val coverImageViewFrameLayout = FrameLayout(context)
        val frameLayoutLayoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, 1f)
        frameLayoutLayoutParams.setMarginsDp(4, 4)
        frameLayoutLayoutParams.gravity = Gravity.CENTER_HORIZONTAL
        coverImageViewFrameLayout.layoutParams = frameLayoutLayoutParams
        mainLayout.addView(coverImageViewFrameLayout)

        coverImageView.layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, 0f)
        coverImageViewFrameLayout.addView(coverImageView)

        val coverButtonsLayout = LinearLayout(context)
        coverButtonsLayout.orientation = LinearLayout.HORIZONTAL

        var lp = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, 0f)
        lp.setMarginsDp(4, 4)
        pickFromGalleryButton.layoutParams = lp
        coverButtonsLayout.addView(pickFromGalleryButton)

        lp = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, 0f)
        lp.setMarginsDp(4, 4)
        takePictureButton.layoutParams = lp
        coverButtonsLayout.addView(takePictureButton)

        lp = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, 0f)
        lp.setMarginsDp(4, 4)
        clearCoverButton.layoutParams = lp
        coverButtonsLayout.addView(clearCoverButton)

        lp = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, 0f)
        lp.setMarginsDp(4, 4)
        cropCoverButton.layoutParams = lp
        coverButtonsLayout.addView(cropCoverButton)

        val customCoverLayout = LinearLayout(context)
        customCoverLayout.orientation = LinearLayout.VERTICAL

        lp = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, 0f)
        customCoverTextView.layoutParams = lp
        customCoverLayout.addView(customCoverTextView)

        lp = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, 0f)
        customCoverSwitch.layoutParams = lp
        customCoverLayout.addView(customCoverSwitch)

        lp = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, 0f)
        lp.setMarginsDp(4, 4)
        customCoverLayout.layoutParams = lp
        coverButtonsLayout.addView(customCoverLayout)

        lp = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, 0f)
        lp.gravity = Gravity.CENTER_HORIZONTAL
        coverButtonsLayout.layoutParams = lp
        mainLayout.addView(coverButtonsLayout)
        return mainLayout
    }

    /**
     * Builds the same hierarchy as getViewHierarchyForPhone, widget for widget; a layout change
     * made in one has to be copied to the other for phone and tablet to match.
     */
    override fun getViewHierarchyForTablet(context: Context): View? {
        val mainLayout = LinearLayout(context)
        mainLayout.orientation = LinearLayout.VERTICAL

        val coverImageViewFrameLayout = FrameLayout(context)
        val frameLayoutLayoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, 1f)
        frameLayoutLayoutParams.setMarginsDp(4, 4)
        frameLayoutLayoutParams.gravity = Gravity.CENTER_HORIZONTAL
        coverImageViewFrameLayout.layoutParams = frameLayoutLayoutParams
        mainLayout.addView(coverImageViewFrameLayout)

        coverImageView.layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, 0f)
        coverImageViewFrameLayout.addView(coverImageView)

        val coverButtonsLayout = LinearLayout(context)
        coverButtonsLayout.orientation = LinearLayout.HORIZONTAL

        var lp = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, 0f)
        lp.setMarginsDp(4, 4)
        pickFromGalleryButton.layoutParams = lp
        coverButtonsLayout.addView(pickFromGalleryButton)

        lp = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, 0f)
        lp.setMarginsDp(4, 4)
        takePictureButton.layoutParams = lp
        coverButtonsLayout.addView(takePictureButton)

        lp = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, 0f)
        lp.setMarginsDp(4, 4)
        clearCoverButton.layoutParams = lp
        coverButtonsLayout.addView(clearCoverButton)

        lp = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, 0f)
        lp.setMarginsDp(4, 4)
        cropCoverButton.layoutParams = lp
        coverButtonsLayout.addView(cropCoverButton)

        val customCoverLayout = LinearLayout(context)
        customCoverLayout.orientation = LinearLayout.VERTICAL
        lp = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, 0f)
        customCoverTextView.layoutParams = lp
        customCoverLayout.addView(customCoverTextView)

        lp = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, 0f)
        customCoverSwitch.layoutParams = lp
        customCoverLayout.addView(customCoverSwitch)

        lp = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, 0f)
        lp.setMarginsDp(4, 4)
        customCoverLayout.layoutParams = lp
        coverButtonsLayout.addView(customCoverLayout)

        lp = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, 0f)
        lp.gravity = Gravity.CENTER_HORIZONTAL
        coverButtonsLayout.layoutParams = lp
        mainLayout.addView(coverButtonsLayout)

        return mainLayout
    }

    /**
     * Creates every widget once, before delegating to the superclass, so the layout methods and
     * removeEditViewsFromParent find initialized fields.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val context = inflater.context
        coverImageView = ImageView(context)
        coverImageView.isLongClickable
        // A long press on the preview offers saving the stored cover to the device gallery;
        // returning true consumes the event.
        coverImageView.setOnLongClickListener {
            onFrontCoverLongPressed()
            true
        }

        val typedValueButton = TypedValue()
        // The borderless ripple attribute exists only from Lollipop on; older themes fall back to
        // the bounded selectable background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            context.theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, typedValueButton, true)
        } else {
            context.theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValueButton, true)
        }

        pickFromGalleryButton = AppCompatImageButton(context)
        pickFromGalleryButton.setImageResource(R.drawable.ic_folder_outline_24px)
        // One padding value, obtained from CLZUtils.convertDpToPixel(12), is applied to all four
        // sides of each of the four buttons, which also share the accent color as image tint.
        val buttonPadding = CLZUtils.convertDpToPixel(12)
        pickFromGalleryButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding)
        ImageViewCompat.setImageTintList(pickFromGalleryButton, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorAccent)))
        pickFromGalleryButton.setBackgroundResource(typedValueButton.resourceId)
        pickFromGalleryButton.setOnClickListener {
            onGetImageFromGalleryClicked()
        }

        takePictureButton = AppCompatImageButton(context)
        takePictureButton.setImageResource(R.drawable.ic_camera_outline_24px)
        takePictureButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding)
        ImageViewCompat.setImageTintList(takePictureButton, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorAccent)))
        takePictureButton.setBackgroundResource(typedValueButton.resourceId)
        takePictureButton.setOnClickListener {
            onGetImageFromCameraClicked()
        }

        clearCoverButton = AppCompatImageButton(context)
        clearCoverButton.setImageResource(R.drawable.ic_clear)
        clearCoverButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding)
        ImageViewCompat.setImageTintList(clearCoverButton, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorAccent)))
        clearCoverButton.setBackgroundResource(typedValueButton.resourceId)
        clearCoverButton.setOnClickListener {
            onClearCoverClicked()
        }

        cropCoverButton = AppCompatImageButton(context)
        cropCoverButton.setImageResource(R.drawable.ic_crop_rotate_24px)
        cropCoverButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding)
        ImageViewCompat.setImageTintList(cropCoverButton, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorAccent)))
        cropCoverButton.setBackgroundResource(typedValueButton.resourceId)
        cropCoverButton.setOnClickListener {
            onCropCoverClicked()
        }

        val typedValueSecondaryTextColor = TypedValue()
        // Resolved with references followed, so typedValueSecondaryTextColor.data is passed
        // straight to setTextColor as the label's color.
        context.theme.resolveAttribute(android.R.attr.textColorSecondary, typedValueSecondaryTextColor, true)

        customCoverTextView = TextView(context)
        customCoverTextView.setText("Custom Image")
        customCoverTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.0f)
        customCoverTextView.setTextColor(typedValueSecondaryTextColor.data)

        // The switch starts unchecked; loadFromCollectible, clearViews, the coverToSave setter and
        // updateCoverImageViewWithPath drive its checked and enabled state afterwards.
        customCoverSwitch = SwitchCompat(context)

        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * Detaches each reused widget from its current parent. A View can have only one parent, so
     * adding them to a newly built hierarchy would throw IllegalStateException without this step.
     */
    override fun removeEditViewsFromParent() {
        removeFromParent(coverImageView)
        removeFromParent(pickFromGalleryButton)
        removeFromParent(takePictureButton)
        removeFromParent(clearCoverButton)
        removeFromParent(customCoverTextView)
        removeFromParent(customCoverSwitch)
        removeFromParent(cropCoverButton)
    }

    /**
     * The switch is set before the preview is refreshed; when the collectible has no large cover
     * path, updateCoverImageViewWithPath then unchecks and disables it again.
     */
    override fun loadFromCollectible(collectible: Collectible) {
        customCoverSwitch.isChecked = collectible.hasCustomCover()
        updateCoverImageViewWithPath(collectible.frontCoverLargePath)
    }

    /**
     * Unchecks the switch and shows the placeholder; it leaves coverToSave and
     * shouldClearCoverOnSave as they are.
     */
    override fun clearViews() {
        customCoverSwitch.isChecked = false
        updateCoverImageViewWithPath(null)
    }

    override fun validateInputs() {
    }

    /**
     * Reports at most one 'Front Cover' entry, because the setter keeps the two conditions
     * exclusive: a non-empty coverToSave resets shouldClearCoverOnSave. Example: after the user
     * confirms Clear Cover, coverToSave is null and the flag is true, so the entry appears only if
     * the collectible currently has a non-blank frontCoverLargePath.
     */
    override fun getModifiedFieldNamesForEdit(collectible: Collectible): List<String> {
        val modifiedFieldNames: MutableList<String> = ArrayList<String>()
        if (null != coverToSave && !coverToSave!!.isNullOrEmpty()) {
            modifiedFieldNames.add("Front Cover")
        }

        if (shouldClearCoverOnSave) {
            val frontCoverLargePath = collectible.frontCoverLargePath
            if (frontCoverLargePath != null && !frontCoverLargePath.isBlank()) {
                modifiedFieldNames.add("Front Cover")
            }
        }
        return modifiedFieldNames
    }

    /**
     * The custom flag is always copied from the switch first. Clearing takes precedence over a new
     * image. A pending path is applied only if its file exists; otherwise the collectible's cover
     * is left as it was.
     */
    override fun saveToCollectible(collectible: Collectible) {
        collectible.setHasCustomCover(customCoverSwitch.isChecked)

        if (shouldClearCoverOnSave) {
            collectible.clearFrontCovers()
        } else if (isNotNullOrBlank(coverToSave)) {
            val coverFile = File(coverToSave)
            if (coverFile.exists()) {
                collectible.setFrontCoverFile(coverFile, true)
            }
        }
    }

    override fun fillAddManualDefaults(prefs: Prefs) {

    }

    override fun getCantSaveMessages(): List<String> {
        val cantSaveMessages = ArrayList<String>()
        return cantSaveMessages
    }

    /**
     * Uses the label 'Cover' and looks only at a pending image, ignoring the clear flag.
     */
    override fun getModifiedFieldNamesForAdd(prefs: Prefs): List<String> {
        val modifiedFieldNames = ArrayList<String>()
        if (isNotNullOrBlank(coverToSave)) {
            modifiedFieldNames.add("Cover")
        }
        return modifiedFieldNames
    }

    /**
     * Reuses clearViews, so a manual add starts with the placeholder and an unchecked, disabled
     * switch.
     */
    override fun configureForAddManually() {
        clearViews()
    }

    /**
     * Single entry point for a new or removed cover: the gallery, camera, crop and clear paths all
     * assign it. Null or empty text arms the clear flag, stores null and unchecks the switch. A
     * path disarms the flag, stores the path and checks the switch. The preview is then refreshed
     * from the argument; for example, assigning tempEditFilePath decodes that file and shows the
     * clear and crop buttons.
     */
    var coverToSave: String? = null
        get() = field
        set(coverToSave) {
            if (TextUtils.isEmpty(coverToSave)) {
                shouldClearCoverOnSave = true
                field = null
                customCoverSwitch.isChecked = false
            } else {
                shouldClearCoverOnSave = false
                field = coverToSave
                customCoverSwitch.isChecked = true
            }
            updateCoverImageViewWithPath(coverToSave)
        }

    /**
     * Confirming the clear dialog assigns null, which runs the setter above and marks the cover
     * for removal on save; declining does nothing.
     */
    private val clearCoverListener: OnYesNoClickListener = object : OnYesNoClickListener {
        override fun onYesClicked(clickedWithThreeButtonDialogFragment: ThreeButtonDialogFragment) {
            coverToSave = null
        }

        override fun onNoClicked(clickedWithThreeButtonDialogFragment: ThreeButtonDialogFragment) {}
    }

    /**
     * Runs when the user agrees to save to the gallery. Without write permission it either shows a
     * rationale dialog and stops, or it requests the permission with code 463.
     * onRequestPermissionsResult handles that code by checking again and calling
     * saveImageToGallery.
     */
    private val saveToGalleryListener: OnButtonClickListener = object : OnPositiveButtonClickListener {
        override fun onPositiveButtonClicked(dialogFragment: ThreeButtonDialogFragment): Unit {
            val activity = activity!!
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ThreeButtonDialogFragment.newInstance(
                            "Permissions needed",
                            appConstants.appPrettyName + " needs permission for accessing the gallery.").show(childFragmentManager)
                } else {
                    this@EditCoverFragment.requestPermissions(
                            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            463)
                }
            } else {
                saveImageToGallery()
            }
        }
    }

    /**
     * The dialog is shown under FRAGMENT_TAG_SAVE_TO_GALLERY, and its Yes button is wired to
     * saveToGalleryListener.
     */
    fun onFrontCoverLongPressed() {
        ThreeButtonDialogFragment.newInstance(
            "Save to gallery",
            "Do you want to save this cover to gallery?",
            "Yes", null, "No", saveToGalleryListener).show(childFragmentManager, FRAGMENT_TAG_SAVE_TO_GALLERY)
    }

    fun onGetImageFromGalleryClicked() {
        if (checkReadGalleryPermission()) {
            getImageFromGallery()
        }
    }

    fun onGetImageFromCameraClicked() {
        if (checkCameraPermission()) {
            getImageFromCamera()
        }
    }

    /**
     * Returns true only when READ_EXTERNAL_STORAGE is already granted. Otherwise it shows a
     * rationale dialog or requests the permission with code 355, and returns false. The caller
     * then stops, and after a grant the action resumes from onRequestPermissionsResult.
     */
    fun checkReadGalleryPermission(): Boolean {
        val activity = activity!!
        val hasPermission: Boolean
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                ThreeButtonDialogFragment.newInstance(
                        "Permissions needed",
                        appConstants.appPrettyName + " needs permission to take an image from the gallery.").show(childFragmentManager)
            } else {
                requestPermissions(
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                        355)
            }
            hasPermission = false
        } else {
            hasPermission = true
        }
        return hasPermission
    }

    /**
     * Same pattern as checkReadGalleryPermission, applied to CAMERA with request code 274.
     */
    fun checkCameraPermission(): Boolean {
        val activity = activity!!
        val hasPermission: Boolean
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                ThreeButtonDialogFragment.newInstance(
                        "Permissions needed",
                        "Camera permission needed to take a picture for the cover.").show(childFragmentManager)
            } else {
                requestPermissions(
                        arrayOf(Manifest.permission.CAMERA),
                        274)
            }
            hasPermission = false
        } else {
            hasPermission = true
        }
        return hasPermission
    }

    fun onClearCoverClicked() {
        ThreeButtonDialogFragment.newInstance(
            "Clear Cover",
            "Do you want to remove the current front cover?",
            "Yes", null, "No", clearCoverListener).show(childFragmentManager)
    }

    /**
     * Prefers the pending image in coverToSave and falls back to the collectible's stored large
     * cover. The return inside each run block shows an error dialog and then leaves this method
     * entirely.
     */
    fun onCropCoverClicked() {
        val activity = activity
        if (null == activity) {
            ThreeButtonDialogFragment
                .newInstance(
                    "Error",
                    "Activity not found")
                .show(childFragmentManager)
            return
        }

        var path = coverToSave ?: run {
            val collectible = collectible ?: run {
                ThreeButtonDialogFragment
                    .newInstance(
                        "Error",
                        "Image not found")
                    .show(childFragmentManager)
                return
            }
            collectible.frontCoverLargePath ?: run {
                ThreeButtonDialogFragment
                    .newInstance(
                        "Error",
                        "Image not found")
                    .show(childFragmentManager)
                return
            }
        }

        val srcUri = Uri.fromFile(File(path))
        // UCrop writes its result to filePathHelper.tempCropFilePath; onActivityResult afterwards
        // copies that file over tempEditFilePath.
        val destUri = Uri.fromFile(File(filePathHelper.tempCropFilePath))

        val uCropOptions = UCrop.Options()
        uCropOptions.setFreeStyleCropEnabled(true)
        uCropOptions.setToolbarWidgetColor(ContextCompat.getColor(activity, R.color.white))
        uCropOptions.setToolbarColor(ContextCompat.getColor(activity, R.color.colorPrimary))
        uCropOptions.setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark))
        uCropOptions.setActiveControlsWidgetColor(ContextCompat.getColor(activity, R.color.colorPrimary))
        uCropOptions.setCompressionFormat(Bitmap.CompressFormat.JPEG)
        // Output is JPEG at quality 90 on the 0 to 100 scale.
        uCropOptions.setCompressionQuality(90)

        val options = BitmapFactory.Options()
        // Reads only the image header, so the size is known without allocating pixels. The initial
        // crop frame then matches the image's own proportions; for example, 600 by 1000 gives a
        // 0.6 ratio. Free-style cropping still lets the user change it.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, options)
        val height = options.outHeight
        val width = options.outWidth

        // Starting from this fragment routes the result to this fragment's onActivityResult with
        // UCrop.REQUEST_CROP.
        UCrop.of(srcUri, destUri)
            .withOptions(uCropOptions)
            .withAspectRatio(width.toFloat(), height.toFloat())
            .start(activity, this)
    }

    /**
     * Each code matches one requestPermissions call in this class. Instead of reading
     * grantResults, each branch calls checkSelfPermission again. A refusal shows an explanation
     * dialog; a grant continues the action that was interrupted.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            355 -> {
                val activity = activity!!
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ThreeButtonDialogFragment.newInstance(
                            "Permissions needed",
                            "Permission needed to read image from the gallery.").show(childFragmentManager)
                } else {
                    getImageFromGallery()
                }
            }
            274 -> {
                val activity = activity!!
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ThreeButtonDialogFragment.newInstance(
                            "Permissions needed",
                            "Camera permission needed to take a picture for the cover.").show(childFragmentManager)
                } else {
                    getImageFromCamera()
                }
            }
            463 -> {
                val activity = activity!!
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ThreeButtonDialogFragment.newInstance(
                            "Permissions needed",
                            "Permission needed to save the cover to the gallery.").show(childFragmentManager)
                } else {
                    saveImageToGallery()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, imageData: Intent?) {
        super.onActivityResult(requestCode, resultCode, imageData)
        // The gallery result first tries the MediaStore DATA column to get a file path, scanning
        // rows until one yields non-empty text. A failing getString is logged and the next row is
        // tried.
        if (requestCode == REQUEST_CODE_PICK_IMAGE && resultCode == AppCompatActivity.RESULT_OK) {
            val uri = imageData!!.data
            val filePathColumn = arrayOf(MediaStore.Images.Media.DATA)
            val contentResolver = activity!!.contentResolver
            val cursor = contentResolver.query(uri!!, filePathColumn, null, null, null)
            var selectedImagePath: String? = null
            if (cursor != null) {
                cursor.moveToFirst()
                while (!cursor.isAfterLast) {
                    val columnIndex = cursor.getColumnIndex(filePathColumn[0])
                    try {
                        selectedImagePath = cursor.getString(columnIndex)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    if (!TextUtils.isEmpty(selectedImagePath)) break
                    cursor.moveToNext()
                }
                cursor.close()
            }
            // With a path, the file, the temp edit path and the numbers 600 and 1000 are handed to
            // SaveImage.setImage.
            if (!TextUtils.isEmpty(selectedImagePath)) {
                val file = File(selectedImagePath)
                SaveImage.setImage(file, filePathHelper.tempEditFilePath, 600, 1000)
            } else {
                // No file path available: copy the content stream to the temp file instead
                var reader: BufferedInputStream? = null
                var writer: BufferedOutputStream? = null

                try {
                    reader = BufferedInputStream(activity!!.contentResolver.openInputStream(uri))
                    writer = BufferedOutputStream(FileOutputStream(filePathHelper.tempEditFilePath))

                    // Copies in 1024-byte chunks. read returns -1 at end of stream, and each write
                    // uses only the bytesRead just filled, so a short final chunk is written at
                    // its real length.
                    val data = ByteArray(1024)
                    var bytesRead = reader.read(data)
                    while (bytesRead != -1) {
                        writer.write(data, 0, bytesRead)
                        bytesRead = reader.read(data)
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                    // On a read or write failure the method returns before coverToSave is set, so
                    // the earlier cover stays in place; the finally block still closes both
                    // streams.
                    return
                } finally {
                    try {
                        reader?.close()
                        writer?.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }

                val file = File(filePathHelper.tempEditFilePath)
                SaveImage.setImage(file, filePathHelper.tempEditFilePath, 600, 1000)
            }
            // Assigning the temp path through the setter checks the custom switch, clears the
            // removal flag and refreshes the preview.
            coverToSave = filePathHelper.tempEditFilePath
        } else if (requestCode == REQUEST_CODE_PICK_PHOTO) {
            if (requestCode == REQUEST_CODE_PICK_PHOTO && resultCode == AppCompatActivity.RESULT_OK) {
                val file = File(filePathHelper.tempEditFilePath)
                SaveImage.setImage(file, filePathHelper.tempEditFilePath, 600, 1000)
                coverToSave = filePathHelper.tempEditFilePath
            }
        } else if (resultCode == AppCompatActivity.RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            val data = imageData ?: run {
                ThreeButtonDialogFragment
                    .newInstance(
                        "Error",
                        "No image data found")
                    .show(childFragmentManager)
                return
            }
            val resultUri = UCrop.getOutput(data) ?: run {
                ThreeButtonDialogFragment
                    .newInstance(
                        "Error",
                        "Result URI not found")
                    .show(childFragmentManager)
                return
            }


            val resultFile = File(resultUri.path)
            // The crop result is copied over tempEditFilePath, so every new cover, from gallery,
            // camera or crop, is read from that one path.
            FileUtils.copyFile(resultFile, File(filePathHelper.tempEditFilePath))

            coverToSave = filePathHelper.tempEditFilePath
        }
    }

    /**
     * With a path, the file is decoded scaled from the default 160 dpi to the screen density. For
     * example, a 600 by 1000 pixel image on a 480 dpi screen decodes to 1800 by 3000; when the
     * fragment has no context, the target density is left unset. The clear and crop buttons are
     * shown and the switch is enabled. Without a path, the placeholder is shown, both buttons are
     * hidden, and the switch is unchecked and disabled.
     */
    private fun updateCoverImageViewWithPath(s: String?) {
        if (StringUtils.isNotEmpty(s)) {
            val options = BitmapFactory.Options()
            options.inDensity = DisplayMetrics.DENSITY_DEFAULT

            val context = context
            if (null != context) {
                options.inTargetDensity = context.resources.displayMetrics.densityDpi
            }

            options.inScaled = true
            // Drops the previous bitmap from the view before the new decode. decodeFile returns
            // null for an unreadable file, which leaves the view empty.
            coverImageView.setImageBitmap(null)
            coverImageView.setImageBitmap(BitmapFactory.decodeFile(s, options))
            clearCoverButton.visibility = View.VISIBLE
            cropCoverButton.visibility = View.VISIBLE
            customCoverSwitch.isEnabled = true
        } else {
            coverImageView.setImageDrawable(resources.getDrawable(R.drawable.cover_placeholder_large))
            clearCoverButton.visibility = View.GONE
            cropCoverButton.visibility = View.GONE
            customCoverSwitch.isChecked = false
            customCoverSwitch.isEnabled = false
        }
    }

    fun getImageFromGallery() {
        val intent = Intent()
        intent.setType("image/*")
        intent.setAction(Intent.ACTION_GET_CONTENT)
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_CODE_PICK_IMAGE)
    }

    /**
     * Hands the camera a FileProvider URI for tempEditFilePath so the photo lands in that file.
     * getUriForFile throws IllegalArgumentException if no provider with authority packageName plus
     * '.provider' covers that path.
     */
    fun getImageFromCamera() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity!!, context!!.packageName + ".provider", File(filePathHelper.getTempEditFilePath())))

        startActivityForResult(takePictureIntent, REQUEST_CODE_PICK_PHOTO)
    }

    /**
     * Copies the collectible's stored large cover, not a pending coverToSave, into the public
     * Pictures directory under the same file name, replacing any file with that name. Returns
     * silently when there is no collectible or no path. The media scanner is told about the copy
     * as image/jpeg so it shows up in gallery apps, and a snackbar reports success or failure.
     */
    fun saveImageToGallery() {
        val coverPath = collectible?.frontCoverLargePath ?: return
        val coverFile = File(coverPath)
        val picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        picturesDir.mkdirs()

        val fileName = coverFile.getName()
        val outputFile = File(picturesDir, fileName)
        var errorOccured = false
        try {
            FileUtils.copyFile(coverFile, outputFile)
        } catch (e: IOException) {
            e.printStackTrace()
            errorOccured = true
        }

        MediaScannerConnection.scanFile(context, arrayOf(outputFile.absolutePath), arrayOf("image/jpeg")
        ) { _, _ -> }

        CLZSnackBar.showSnackBar(
            activity,
            if (errorOccured) "Could not save cover to gallery" else "Cover saved to gallery",
            Toast.LENGTH_SHORT)
    }

    /**
     * The two activity request codes are compared in onActivityResult and must differ from each
     * other and from UCrop.REQUEST_CROP. The permission codes 355, 274 and 463 go to
     * onRequestPermissionsResult instead.
     */
    companion object {
        const val REQUEST_CODE_PICK_IMAGE = 184
        const val REQUEST_CODE_PICK_PHOTO = 234
        const val FRAGMENT_TAG_SAVE_TO_GALLERY = "FRAGMENT_TAG_SAVE_TO_GALLERY"
    }
}
