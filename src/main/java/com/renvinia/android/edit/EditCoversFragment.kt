/*
 * Lets the user view and replace the front and back cover images of an item being edited. Two
 * EditCoverView instances are built in onCreateView, and a segmented control swaps which one sits
 * in the frame; currentCoverView and the activity-scoped view model's frontVisible record that
 * choice. Gallery picks, camera shots and uCrop crops all write into the shown view's temp file
 * and then set its coverToSave, which callers read through the path, custom-cover and clear
 * getters near the end. A long press offers to copy the stored cover into the device gallery, with
 * permission results routed back through onRequestPermissionsResult.
 */
package com.renvinia.android.edit

import android.Manifest
import android.app.Activity
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.renvinia.R
import com.renvinia.android.CLZApplication
import com.renvinia.android.add.PrefillData
import com.renvinia.android.entity.Collectible
import com.renvinia.android.fragment.ThreeButtonDialogFragment
import com.renvinia.android.util.CLZSnackBar
import com.renvinia.android.util.SaveImage
import com.renvinia.android.util.addButtonWithText
import com.renvinia.android.util.setSelectedIndex
import com.yalantis.ucrop.UCrop

import info.hoang8f.android.segmented.SegmentedGroup

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.OutputStream
import java.util.ArrayList

import org.apache.commons.io.FileUtils
import org.apache.commons.io.IOUtils

abstract class EditCoversFragment : EditBaseFragmentMaterial() {

    /**
     * Both helpers are fetched from the application singleton when the fragment object is
     * constructed, so that instance must already exist by then.
     */
    private val filePathHelper = CLZApplication.getInstance().filePathHelper
    private val appConstants = CLZApplication.getInstance().appConstants

    /**
     * The returned names label the two segment buttons and, lowercased, appear in the clear
     * prompt; for example "Front" becomes "front" in "remove the current front cover?".
     */
    abstract fun getFrontCoverName(): String
    abstract fun getBackCoverName(): String
    /**
     * Passed to each EditCoverView constructor, and also decides whether modifiedFieldNames
     * compares each custom-cover switch with its recorded initial state.
     */
    abstract fun getCustomCoverToggleSupport(): Boolean

    /**
     * Obtained with the activity as owner, so frontVisible survives recreation of this fragment's
     * view and is shared with any other fragment of that activity asking for this class.
     */
    class MyViewModel : ViewModel() {

        var frontVisible = true
    }

    /**
     * Shared by both cover views. Each callback receives the view that fired, but the crop, camera
     * and gallery paths store their results into currentCoverView, the view shown in the frame.
     */
    private val coverViewListener: EditCoverViewListener = object : EditCoverViewListener {

        override fun onCoverLongPressed(editCoverView: EditCoverView) {
            // The long-pressed view is not passed on, so saveImageToGallery picks the side from
            // currentCoverView.
            ThreeButtonDialogFragment.newInstance("Save to gallery", "Do you want to save this image to gallery?", "Yes", null, "No", saveToGalleryListener)
                .show(childFragmentManager, "FRAGMENT_TAG_SAVE_TO_GALLERY")
        }

        override fun getImageFromGalleryClicked(editCoverView: EditCoverView) {
            getImageFromGallery()
        }

        override fun getImageFromCameraClicked(editCoverView: EditCoverView) {
            // When permission is missing, checkCameraPermission shows a rationale or requests it,
            // and the camera is then started from onRequestPermissionsResult after a grant.
            if (checkCameraPermission()) {
                getImageFromCamera()
            }
        }

        override fun onCropCoverClicked(editCoverView: EditCoverView) {
            // Matched by reference against the two views; any other view gives null, so the
            // datasource's stored path is not consulted.
            val inCoverPath: String? = if (editCoverView == frontCoverView) {
                datasource?.frontCoverImagePath
            } else if (editCoverView == backCoverView) {
                datasource?.backCoverImagePath
            } else {
                null
            }

            val activity = getActivity()
            if (activity == null) {
                ThreeButtonDialogFragment.newInstance("Error", "Activity not found").show(childFragmentManager)
                return
            }

            // A freshly picked, shot or cropped image in coverToSave is cropped in preference to
            // the stored original, so repeated crops build on the last result.
            var imagePath = currentCoverView.coverToSave
            if (imagePath == null) {
                // no new image to crop, crop current original
                imagePath = inCoverPath
                if (imagePath == null) {
                    ThreeButtonDialogFragment.newInstance("Error", "Image not found").show(childFragmentManager)
                    return
                }
            }

            val inputUri = Uri.fromFile(File(imagePath))
            // uCrop writes to one shared temp crop path; onActivityResult then copies that output
            // into the current view's own temp file.
            val outputUri = Uri.fromFile(File(filePathHelper.getTempCropFilePath()))

            val options = UCrop.Options().apply {
                setFreeStyleCropEnabled(true)
                setToolbarWidgetColor(ContextCompat.getColor(activity, R.color.white))
                setToolbarColor(ContextCompat.getColor(activity, R.color.colorPrimary))
                setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark))
                setActiveControlsWidgetColor(ContextCompat.getColor(activity, R.color.colorPrimary))
                setCompressionFormat(Bitmap.CompressFormat.JPEG)
                setCompressionQuality(90)
            }

            // inJustDecodeBounds reads only the dimensions without allocating pixels, so the crop
            // opens at the image's own aspect ratio; for example, a 600x900 file starts at
            // 600:900.
            val opts = BitmapFactory.Options()
            opts.inJustDecodeBounds = true
            BitmapFactory.decodeFile(imagePath, opts)
            val height = opts.outHeight
            val width = opts.outWidth

            // Started with this fragment as the target, so the crop result arrives in this
            // fragment's onActivityResult under UCrop.REQUEST_CROP.
            UCrop.of(inputUri, outputUri)
                .withOptions(options)
                .withAspectRatio(width.toFloat(), height.toFloat())
                .start(activity, this@EditCoversFragment)
        }

        override fun onClearCoverClicked(editCoverView: EditCoverView) {
            val coverPath: String
            // The lowercased name is used only in the prompt text; an unknown view leaves it
            // empty.
            if (editCoverView == frontCoverView) {
                coverPath = getFrontCoverName().lowercase()
            } else if (editCoverView == backCoverView) {
                coverPath = getBackCoverName().lowercase()
            } else {
                coverPath = ""
            }

            ThreeButtonDialogFragment.newInstance("Clear Cover", "Do you want to remove the current $coverPath cover?", "Yes", null, "No", clearCoverListener)
                .show(childFragmentManager)
        }
    }

    /**
     * From API 29 on, the MediaStore insert needs no storage permission, so the save runs at once;
     * below that, writing into the public Pictures folder needs WRITE_EXTERNAL_STORAGE.
     */
    private val saveToGalleryListener: ThreeButtonDialogFragment.OnButtonClickListener = object : ThreeButtonDialogFragment.OnPositiveButtonClickListener() {

        override fun onPositiveButtonClicked(dialogFragment: ThreeButtonDialogFragment) {
            if (Build.VERSION.SDK_INT >= 29) {
                saveImageToGallery()
            } else {
                val activity = getActivity()!!
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // After an earlier denial, only an explanation dialog is shown and no request
                    // is made on this path, so the user has to long-press again.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity()!!, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        ThreeButtonDialogFragment.newInstance("Permissions needed", appConstants.getAppPrettyName() + " needs permission for accessing the gallery.")
                            .show(childFragmentManager)
                    } else {
                        // The answer comes back under PERMISSION_REQUEST_CODE_GALLERY, where
                        // onRequestPermissionsResult rechecks the permission and calls
                        // saveImageToGallery.
                        ActivityCompat.requestPermissions(getActivity()!!, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), EditActivity.PERMISSION_REQUEST_CODE_GALLERY)
                    }
                } else {
                    saveImageToGallery()
                }
            }
        }

    }

    /**
     * Yes discards the pending new image of the shown view by nulling its coverToSave; No does
     * nothing.
     */
    private val clearCoverListener: ThreeButtonDialogFragment.OnButtonClickListener = object : ThreeButtonDialogFragment.OnYesNoClickListener() {

        override fun onYesClicked(fragment: ThreeButtonDialogFragment?) {
            currentCoverView.coverToSave = null
        }

        override fun onNoClicked(fragment: ThreeButtonDialogFragment?) {
        }

    }

    /**
     * Supplies the stored cover paths and custom-cover flags. When it is null, loadData passes
     * false flags and null paths, and cropping or saving to the gallery finds no stored image.
     */
    var datasource: EditCoversFragmentDatasource? = null
    private lateinit var viewModel: MyViewModel

    private lateinit var frontBackCoverSegmentedGroup: SegmentedGroup
    private lateinit var frontRadioButton: RadioButton
    private lateinit var backRadioButton: RadioButton

    private lateinit var coverContentFrameLayout: FrameLayout

    /**
     * Protected so subclasses can reach them. Both are created in onCreateView and must not be
     * touched before it.
     */
    protected lateinit var frontCoverView: EditCoverView
    protected lateinit var backCoverView: EditCoverView
    /**
     * Always one of the two cover views, namely the one currently inside coverContentFrameLayout;
     * every incoming image is written into it.
     */
    private lateinit var currentCoverView: EditCoverView

    /**
     * Reads the lateinit segmented group and frame, so it only works once onCreateView has
     * assigned them. The group keeps its natural size, centred, with an 8 dp top margin; the frame
     * gets height 0 and weight 1, so it fills the rest of the column.
     */
    override fun getViewHierarchyForPhone(context: Context): View {
        val coverRootLinearLayout = LinearLayout(context)
        coverRootLinearLayout.orientation = LinearLayout.VERTICAL

        run {
            val segmentedGLayout = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f)
            segmentedGLayout.gravity = Gravity.CENTER_HORIZONTAL

            segmentedGLayout.setMarginsDp(0, 8, 0, 0)

            frontBackCoverSegmentedGroup.layoutParams = segmentedGLayout
            coverRootLinearLayout.addView(frontBackCoverSegmentedGroup)
        }

        run {
            val coverContentLayout = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f)

            coverContentFrameLayout.layoutParams = coverContentLayout
            coverRootLinearLayout.addView(coverContentFrameLayout)
        }

        return coverRootLinearLayout
    }

    /**
     * Builds the same column as the phone layout.
     */
    override fun getViewHierarchyForTablet(context: Context): View {
        val coverRootLinearLayout = LinearLayout(context)
        coverRootLinearLayout.orientation = LinearLayout.VERTICAL

        run {
            val segmentedGLayout = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f)
            segmentedGLayout.gravity = Gravity.CENTER_HORIZONTAL

            segmentedGLayout.setMarginsDp(0, 8, 0, 0)

            frontBackCoverSegmentedGroup.layoutParams = segmentedGLayout
            coverRootLinearLayout.addView(frontBackCoverSegmentedGroup)
        }

        run {
            val coverContentLayout = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f)

            coverContentFrameLayout.layoutParams = coverContentLayout
            coverRootLinearLayout.addView(coverContentFrameLayout)
        }

        return coverRootLinearLayout
    }

    /**
     * The view model read here was assigned in onCreate, which runs first. All lateinit views are
     * assigned before the final super.onCreateView call.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val context = requireContext()

        // Inflated without a parent; the layout methods attach it later with their own layout
        // params.
        frontBackCoverSegmentedGroup = LayoutInflater.from(context).inflate(R.layout.segmentedgroup_standard, null) as SegmentedGroup

        frontRadioButton = frontBackCoverSegmentedGroup.addButtonWithText(getFrontCoverName())

        backRadioButton = frontBackCoverSegmentedGroup.addButtonWithText(getBackCoverName())

        // Called after both buttons are added, so that the group styles the complete set.
        frontBackCoverSegmentedGroup.updateBackground()

        coverContentFrameLayout = FrameLayout(context)

        run {
            frontCoverView = EditCoverView(context, getCustomCoverToggleSupport())

            // Each view gets its own unique temp file, so an image picked for the front is never
            // written over by one picked for the back.
            val tempCropFilePath = filePathHelper.getNewUniqueTempFilePath()
            frontCoverView.tempFilePath = tempCropFilePath
            frontCoverView.listener = coverViewListener

            backCoverView = EditCoverView(context, getCustomCoverToggleSupport())

            val tempCropFilePath2 = filePathHelper.getNewUniqueTempFilePath()
            backCoverView.tempFilePath = tempCropFilePath2
            backCoverView.listener = coverViewListener

            // Restores the side last shown; for example, after a rotation with frontVisible false,
            // index 1 is selected and the back view is placed. This runs before the change
            // listener is attached, so it does not trigger the swap handler.
            if (viewModel.frontVisible) {
                frontBackCoverSegmentedGroup.setSelectedIndex(0)
                val coverLayout = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.0f)
                coverContentFrameLayout.addView(frontCoverView)
                currentCoverView = frontCoverView
            } else {
                frontBackCoverSegmentedGroup.setSelectedIndex(1)
                val coverLayout = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.0f)
                coverContentFrameLayout.addView(backCoverView)
                currentCoverView = backCoverView
            }
        }

        // Removes the shown view, then adds the one for the checked button and records the choice
        // in the view model. A checked id matching neither button leaves the frame empty.
        frontBackCoverSegmentedGroup.setOnCheckedChangeListener { v, checkedId ->
            coverContentFrameLayout.removeView(currentCoverView)

            val btn = frontBackCoverSegmentedGroup.findViewById<View>(checkedId)
            if (btn == frontRadioButton) {
                viewModel.frontVisible = true
                val coverLayout = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.0f)
                coverContentFrameLayout.addView(frontCoverView)
                currentCoverView = frontCoverView
            } else if (btn == backRadioButton) {
                viewModel.frontVisible = false
                val coverLayout = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.0f)
                coverContentFrameLayout.addView(backCoverView)
                currentCoverView = backCoverView
            }
        }
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to the activity; see MyViewModel.
        viewModel = ViewModelProvider(requireActivity())[MyViewModel::class.java]

        // Registered in onCreate because AndroidX result launchers must be registered before the
        // fragment is started. A null uri from a cancelled pick, or a detached fragment, ends
        // without any change.
        pickImageLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            val ctx = context ?: return@registerForActivityResult
            uri ?: return@registerForActivityResult

            val tempFile = File(currentCoverView.tempFilePath)
            // The old temp contents are deleted first so the copy starts fresh. If the content
            // stream cannot be opened, the elvis return skips both the resize and coverToSave.
            FileUtils.deleteQuietly(tempFile)
            ctx.contentResolver.openInputStream(uri)?.buffered()?.use { inputStream ->
                tempFile.outputStream().buffered().use { outputStream ->
                    inputStream.copyTo(outputStream)
                }
            } ?: return@registerForActivityResult

            val file = File(currentCoverView.tempFilePath)
            // Source and target are the same temp file, and the front-cover large size limits are
            // used for either side.
            SaveImage.setImage(file, currentCoverView.tempFilePath, Collectible.FRONT_COVER_LARGE_MAX_WIDTH, Collectible.FRONT_COVER_LARGE_MAX_HEIGHT)
            currentCoverView.coverToSave = currentCoverView.tempFilePath
        }
    }

    /**
     * Detaches the group and frame from their current parents, because Android refuses to add a
     * view that already has a parent to a new layout.
     */
    override fun removeEditViewsFromParent() {
        frontBackCoverSegmentedGroup.removeFromParent()
        coverContentFrameLayout.removeFromParent()
    }

    /**
     * The front view gets the large front cover path, the back view the back cover path, each with
     * its custom-cover flag.
     */
    override fun loadFromCollectible(collectible: Collectible) {
        frontCoverView.loadFromCollectible(collectible.hasCustomCover(), collectible.getFrontCoverLargePath())
        backCoverView.loadFromCollectible(collectible.hasCustomBackCover(), collectible.getBackCoverPath())
    }

    /**
     * Same as loadFromCollectible, but from explicit values, for callers that have no Collectible.
     */
    fun loadData(frontImagePath: String?, hasCustomFrontCover: Boolean, backImagePath: String?, hasCustomBackCover: Boolean) {
        frontCoverView.loadFromCollectible(hasCustomFrontCover, frontImagePath)
        backCoverView.loadFromCollectible(hasCustomBackCover, backImagePath)
    }

    /**
     * A missing datasource yields false flags and null paths for both views.
     */
    fun loadData() {
        val frontCover = datasource?.hasCustomFrontCover ?: false
        frontCoverView.loadFromCollectible(frontCover, datasource?.frontCoverImagePath)
        val backCover = datasource?.hasCustomBackCover ?: false
        backCoverView.loadFromCollectible(backCover, datasource?.backCoverImagePath)
    }

    /**
     * Cover state lives in the two views and the activity-scoped model, so there is nothing to
     * copy here or in the method below.
     */
    override fun loadValuesFromViewModel() {
    }

    override fun saveCurrentValuesToViewModel() {
    }

    override fun clearViews() {
        frontCoverView.clearViews()
        backCoverView.clearViews()
    }

    override fun applyPrefill(inPrefillData: PrefillData) {
        frontCoverView.applyPrefill(inPrefillData)
        backCoverView.applyPrefill(inPrefillData)
    }

    /**
     * Covers impose no validation, and cantSaveMessages is always empty, so this tab never blocks
     * a save.
     */
    override fun validateInputs() {
    }

    override val cantSaveMessages: List<String> get() {
        return listOf()
    }

    /**
     * Writes nothing into the Collectible; cover results are read instead through
     * frontCoverPathToSave, backCoverPathToSave, the hasCustom getters and the shouldClear
     * methods.
     */
    override fun saveToCollectible(collectible: Collectible) {
    }

    /**
     * Lists changes per side in a fixed order: new image, clear flag, then switch change when
     * supported. For example, a new front image plus a flipped back switch gives ["Front Cover",
     * "Back custom cover switch"].
     */
    override val modifiedFieldNames: List<String> get() {
        val fieldNames: MutableList<String> = ArrayList()
        // Elvis binds tighter than >, so this reads (length ?: 0) > 0; a null path and an empty
        // path both count as no new image.
        if (frontCoverView.coverToSave?.length ?: 0 > 0) {
            fieldNames.add("Front Cover")
        }
        if (frontCoverView.shouldClearCoverOnSave) {
            fieldNames.add("Front Cover Clear")
        }
        if (getCustomCoverToggleSupport()) {
            // Compares the value captured by recordInitialValues with the live switch, so this
            // only reports correctly after that call.
            if (frontCoverView.initialCustomCover != frontCoverView.customCoverSwitch.isChecked) {
                fieldNames.add("Front custom cover switch")
            }
        }

        if (backCoverView.coverToSave?.length ?: 0 > 0) {
            fieldNames.add("Back Cover")
        }
        if (backCoverView.shouldClearCoverOnSave) {
            fieldNames.add("Back Cover Clear")
        }
        if (getCustomCoverToggleSupport()) {
            if (backCoverView.initialCustomCover != backCoverView.customCoverSwitch.isChecked) {
                fieldNames.add("Back custom cover switch")
            }
        }
        return fieldNames
    }

    /**
     * Adding manually starts with both sides empty.
     */
    override fun configureForAddManually() {
        frontCoverView.clearViews()
        backCoverView.clearViews()
    }

    /**
     * Captures the baseline that modifiedFieldNames compares against; call it after the views have
     * been loaded.
     */
    override fun recordInitialValues() {
        frontCoverView.recordInitialValues()
        backCoverView.recordInitialValues()
    }

    fun shouldClearFrontCover(): Boolean {
        return frontCoverView.shouldClearCoverOnSave
    }

    fun shouldClearBackCover(): Boolean {
        return backCoverView.shouldClearCoverOnSave
    }

    /**
     * Null when no new image was picked, shot or cropped for that side, or after Yes in the Clear
     * Cover dialog.
     */
    val frontCoverPathToSave: String?
        get() = frontCoverView.coverToSave

    val backCoverPathToSave: String?
        get() = backCoverView.coverToSave

    /**
     * Reads the live switch state, not the value recorded by recordInitialValues.
     */
    val hasCustomFrontCover: Boolean
        get() = frontCoverView.customCoverSwitch.isChecked

    val hasCustomBackCover: Boolean
        get() = backCoverView.customCoverSwitch.isChecked

    /**
     * Copies the stored datasource cover for the shown side into the gallery, not a pending
     * coverToSave. An empty or missing path skips the copy and shows the failure message. On API
     * 29 and later it inserts a MediaStore row under Pictures/<app pretty name> named like
     * Image_<millis>.jpg and streams the file in; on older versions it copies the file into the
     * public Pictures folder and starts a media scan.
     */
    private fun saveImageToGallery() {
        var sourceFilePath = ""
        if (currentCoverView == frontCoverView) {
            sourceFilePath = datasource?.frontCoverImagePath ?: ""
        } else if (currentCoverView == backCoverView) {
            sourceFilePath = datasource?.backCoverImagePath ?: ""
        }

        var success = false
        if (sourceFilePath.isNotEmpty()) {
            // Set to true up front, then cleared by an IOException or a failed insert.
            success = true
            val sourceFile = File(sourceFilePath)
            if (Build.VERSION.SDK_INT >= 29) {

                var outputStream: OutputStream? = null
                val resolver: ContentResolver = requireActivity().contentResolver
                val details = ContentValues()
                details.put(MediaStore.MediaColumns.DISPLAY_NAME, "Image_" + System.currentTimeMillis() + ".jpg")
                details.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                details.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + appConstants.getAppPrettyName())

                // insert returns null when the row cannot be created, which is reported as
                // failure.
                val imageContentUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, details)
                if (imageContentUri != null) {

                    var fileInputStream: FileInputStream? = null

                    try {
                        fileInputStream = FileInputStream(sourceFile)
                        outputStream = resolver.openOutputStream(imageContentUri)
                        IOUtils.copy(fileInputStream, outputStream)
                    } catch (e: IOException) {
                        e.printStackTrace()
                        success = false
                    } finally {
                        IOUtils.closeQuietly(fileInputStream)
                        IOUtils.closeQuietly(outputStream)
                    }
                    // Deletes the row created above when copying threw, so no empty entry is left
                    // in the gallery.
                    if (!success) {
                        resolver.delete(imageContentUri, null, null)
                    }

                } else {
                    success = false
                }

            } else {
                val dst = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                dst.mkdirs()
                // Keeps the source file's name inside Pictures.
                val targetFile = File(dst, sourceFile.getName())
                try {
                    FileUtils.copyFile(sourceFile, targetFile)
                } catch (e: IOException) {
                    e.printStackTrace()
                    success = false
                }

                // The scan makes the file visible to gallery apps; its completion callback does
                // nothing.
                MediaScannerConnection.scanFile(context, arrayOf(targetFile.absolutePath), arrayOf("image/jpeg")) { path, uri -> }
            }
        }
        // Every path ends here with a single success or failure message, including the empty-path
        // case.
        CLZSnackBar.showSnackBar(activity, if (success)
            "Cover saved to gallery"
        else
            "Could not save cover to gallery", 0)
    }

    /**
     * Returns true only when the permission is already granted. Otherwise it shows a rationale or
     * starts a request and returns false, and a grant resumes the camera in
     * onRequestPermissionsResult. A missing activity gives false without any prompt.
     */
    fun checkCameraPermission(): Boolean {
        val activity = getActivity()
        if (activity == null) {
            return false
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                ThreeButtonDialogFragment.newInstance("Permissions needed", "Camera permission needed to take a picture for the cover.")
                    .show(childFragmentManager)
            } else {
                ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), EditActivity.PERMISSION_REQUEST_CODE_CAMERA)
            }
            return false
        }
        return true
    }

    /**
     * Assigned in onCreate; launching it before then would hit the uninitialised lateinit.
     */
    private lateinit var pickImageLauncher: ActivityResultLauncher<String?>

    fun getImageFromGallery() {
        pickImageLauncher.launch("image/*")
    }

    /**
     * The camera writes the full image straight into the shown view's temp file through
     * EXTRA_OUTPUT, so the result intent carries no image and onActivityResult reads the file
     * instead.
     */
    fun getImageFromCamera() {
        val activity = getActivity()
        if (activity == null) {
            return
        }

        var context = getContext()
        if (context == null) {
            return
        }

        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        val authority = context.packageName + ".provider"
        val imageFile = File(currentCoverView.tempFilePath)
        // getUriForFile needs a FileProvider registered under packageName + ".provider" whose
        // configured paths cover the temp file; otherwise it throws IllegalArgumentException.
        val fileUri = FileProvider.getUriForFile(activity, authority, imageFile)
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri)

        startActivityForResult(cameraIntent, EditCoverView.REQUEST_CODE_PICK_PHOTO)
    }

    /**
     * Rechecks each permission directly rather than reading grantResults, then either repeats the
     * blocked action or explains why it is needed. The gallery-read branch checks
     * READ_MEDIA_IMAGES on API 33 and later, and READ_EXTERNAL_STORAGE before that.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        val activity = getActivity() ?: return

        if (requestCode == EditActivity.PERMISSION_REQUEST_CODE_CAMERA) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ThreeButtonDialogFragment.newInstance("Permissions needed", "Camera permission needed to take a picture for the cover.")
                    .show(childFragmentManager)
            } else {
                getImageFromCamera()
            }
        } else if (requestCode == EditActivity.PERMISSION_REQUEST_READ_GALLERY) {
            if (Build.VERSION.SDK_INT >= 33) {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                    ThreeButtonDialogFragment.newInstance("Permissions needed", "Permission needed to read image from the gallery.")
                        .show(childFragmentManager)
                } else {
                    getImageFromGallery()
                }
            } else {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ThreeButtonDialogFragment.newInstance("Permissions needed", "Permission needed to read image from the gallery.")
                        .show(childFragmentManager)
                } else {
                    getImageFromGallery()
                }
            }
        } else if (requestCode == EditActivity.PERMISSION_REQUEST_CODE_GALLERY) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ThreeButtonDialogFragment.newInstance("Permissions needed", "Permission needed to save the cover to the gallery.")
                    .show(childFragmentManager)
            } else {
                saveImageToGallery()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == EditCoverView.REQUEST_CODE_PICK_PHOTO) {
            // Only RESULT_OK touches the view; a cancelled shot leaves coverToSave and the
            // previous image as they were.
            if (requestCode == EditCoverView.REQUEST_CODE_PICK_PHOTO && resultCode == Activity.RESULT_OK) {
                val file = File(currentCoverView.tempFilePath)
                SaveImage.setImage(file, currentCoverView.tempFilePath, Collectible.FRONT_COVER_LARGE_MAX_WIDTH, Collectible.FRONT_COVER_LARGE_MAX_HEIGHT)
                currentCoverView.coverToSave = currentCoverView.tempFilePath
            }
        } else {
            // Any other request code, or a cancelled crop, is ignored.
            if (resultCode == Activity.RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
                if (data == null) {
                    ThreeButtonDialogFragment.newInstance("Error", "No image data found").show(childFragmentManager)
                    return
                }

                // UCrop.getOutput returns the output uri given in onCropCoverClicked, which is a
                // file uri, so its path names the temp crop file.
                val resultUri = UCrop.getOutput(data)
                if (resultUri == null) {
                    ThreeButtonDialogFragment.newInstance("Error", "Result URI not found").show(childFragmentManager)
                    return
                }

                val resultUriPath = resultUri.path
                val resultFile = File(resultUriPath)

                // Overwrites the view's temp file, which may itself have been the crop input when
                // coverToSave already pointed at it, with the cropped JPEG.
                FileUtils.copyFile(resultFile, File(currentCoverView.tempFilePath))
                currentCoverView.coverToSave = currentCoverView.tempFilePath
            }
        }
    }

}
