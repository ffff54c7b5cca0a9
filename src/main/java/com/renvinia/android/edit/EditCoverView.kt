/*
 * Builds a vertical cover editor: a cover image that fills the free height above a centred row of
 * gallery, camera, clear and crop buttons, plus a labelled switch for a custom cover. Button taps
 * and a long press on the image only forward to listener, passing this view, and a new path is
 * applied by assigning coverToSave. State lives in coverToSave, shouldClearCoverOnSave,
 * originalCoverPath and the switch. Every path shown passes through updateCoverImageViewWithPath,
 * which can force the switch off when no readable file exists. Call loadFromCollectible and then
 * recordInitialValues so that getModifiedFieldNames compares the switch against the loaded value;
 * coverValues captures and restores this state as one snapshot.
 */
package com.renvinia.android.edit

import android.content.Context
import android.content.res.ColorStateList
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.ImageViewCompat
import com.renvinia.CLZUtils
import com.renvinia.R
import com.renvinia.android.add.PrefillData
import com.renvinia.android.util.doOnApplyWindowInsetsPadding
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import java.io.File

/**
 * customCoverSupport is fixed at construction and decides both whether the switch column is shown
 * and whether switch changes count as a modification.
 */
class EditCoverView(
    context: Context,
    val customCoverSupport: Boolean
) : LinearLayout(context) {

    companion object {
        const val REQUEST_CODE_PICK_PHOTO = 234
        const val FRAGMENT_TAG_SAVE_TO_GALLERY = "FRAGMENT_TAG_SAVE_TO_GALLERY"
    }

    private lateinit var coverImageView: ImageView
    private lateinit var clearCoverButton: AppCompatImageButton
    private lateinit var pickFromGalleryButton: AppCompatImageButton
    private lateinit var takePictureButton: AppCompatImageButton
    private lateinit var cropCoverButton: AppCompatImageButton
    private lateinit var customCoverTextView: TextView
    lateinit var customCoverSwitch: SwitchCompat

    /**
     * Path of the stored cover, set by loadFromCollectible and cleared by clearViews; a restored
     * snapshot falls back to it when it holds no pending cover.
     */
    private var originalCoverPath: String? = null
    /**
     * Pending new cover. Assigning null or an empty string stores null and marks the cover for
     * clearing, while any other value cancels a pending clear. The switch is set before the image
     * refresh, so a path to a missing file ends with the switch off: assigning a path whose file
     * is gone first checks the switch, then updateCoverImageViewWithPath unchecks and disables it.
     */
    var coverToSave: String? = null
        set(value) {
            if (value.isNullOrEmpty()) {
                shouldClearCoverOnSave = true
                field = null
                customCoverSwitch.isChecked = false
            } else {
                shouldClearCoverOnSave = false
                field = value
                customCoverSwitch.isChecked = true
            }
            updateCoverImageViewWithPath(value)
        }

    /**
     * Becomes true when coverToSave is set to null or empty, or when a snapshot restores it; it is
     * reported as its own modification.
     */
    var shouldClearCoverOnSave = false
    /**
     * Baseline for the switch, captured by recordInitialValues and compared in
     * getModifiedFieldNames.
     */
    var initialCustomCover = false

    var listener: EditCoverViewListener? = null

    /**
     * Not read by this view except to carry it through the coverValues snapshot.
     */
    var tempFilePath: String = ""

    /**
     * Runs during construction, so every lateinit view is assigned before any public method or
     * setter can touch it.
     */
    init {
        init()
    }

    private fun init() {

        coverImageView = ImageView(context).apply {
            isLongClickable
            adjustViewBounds = true
            setOnLongClickListener {
                onFrontCoverLongPressed()
                true
            }
        }

        // Resolved once; its resourceId is reused as the borderless ripple background of all four
        // buttons.
        val outValue = TypedValue()
        context.theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true)
        pickFromGalleryButton = AppCompatImageButton(context).apply {
            setImageResource(R.drawable.ic_folder_outline_24px)
            contentDescription = "Pick from gallery"
            val padding = CLZUtils.convertDpToPixel(12)
            setPadding(padding, padding, padding, padding)
            ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorAccent)))
            setBackgroundResource(outValue.resourceId)
            setOnClickListener {
                this@EditCoverView.onGetImageFromGalleryClicked()
            }
        }
        takePictureButton = AppCompatImageButton(context).apply {
            setImageResource(R.drawable.ic_camera_outline_24px)
            contentDescription = "Take picture"
            val padding = CLZUtils.convertDpToPixel(12)
            setPadding(padding, padding, padding, padding)
            ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorAccent)))
            setBackgroundResource(outValue.resourceId)
            setOnClickListener {
                this@EditCoverView.onGetImageFromCameraClicked()
            }
        }
        clearCoverButton = AppCompatImageButton(context).apply {
            setImageResource(R.drawable.ic_clear)
            contentDescription = "Clear cover"
            val padding = CLZUtils.convertDpToPixel(12)
            setPadding(padding, padding, padding, padding)
            ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorAccent)))
            setBackgroundResource(outValue.resourceId)
            setOnClickListener {
                this@EditCoverView.onClearCoverClicked()
            }
        }
        cropCoverButton = AppCompatImageButton(context).apply {
            setImageResource(R.drawable.ic_crop_rotate_24px)
            contentDescription = "Crop cover"
            val padding = CLZUtils.convertDpToPixel(12)
            setPadding(padding, padding, padding, padding)
            ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorAccent)))
            setBackgroundResource(outValue.resourceId)
            setOnClickListener {
                this@EditCoverView.onCropCoverClicked()
            }
        }

        val tv = TypedValue()
        context.theme.resolveAttribute(android.R.attr.textColorSecondary, tv, true)
        customCoverTextView = TextView(context).apply {
            text = "Custom Image"
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.0f)
            // A non-zero resourceId means the attribute points at a colour resource, possibly a
            // state list; otherwise the colour is inline in data, which is also the fallback if no
            // state list loads.
            if (tv.resourceId != 0) {
                setTextColor(ContextCompat.getColorStateList(context, tv.resourceId) ?: ColorStateList.valueOf(tv.data))
            } else {
                setTextColor(tv.data)
            }
        }
        customCoverSwitch = SwitchCompat(context)

        orientation = VERTICAL

        // Height 0 with weight 1 lets the cover take whatever height the button row leaves.
        LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f).apply {
            setMarginsDp(4, 4)
        }.also {
            coverImageView.layoutParams = it
        }
        addView(coverImageView)

        val buttonLayout = LinearLayout(context).apply {
            orientation = HORIZONTAL
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0f).apply {
                setMarginsDp(4, 4)
            }.also {
                pickFromGalleryButton.layoutParams = it
            }
            addView(pickFromGalleryButton)
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0f).apply {
                setMarginsDp(4, 4)
            }.also {
                takePictureButton.layoutParams = it
            }
            addView(takePictureButton)

            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0f).apply {
                setMarginsDp(4, 4)
            }.also {
                clearCoverButton.layoutParams = it
            }
            addView(clearCoverButton)

            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0f).apply {
                setMarginsDp(4, 4)
            }.also {
                cropCoverButton.layoutParams = it
            }
            addView(cropCoverButton)

            LinearLayout(context).apply {
                orientation = VERTICAL

                customCoverTextView
                    .apply {
                        layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0f)
                    }.also {
                        addView(it)
                    }
                customCoverSwitch
                    .apply {
                        layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0f)
                    }.also {
                        addView(it)
                    }

                LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0f).apply {
                    setMarginsDp(4, 4)
                }.also {
                    layoutParams = it
                }
            }.also {
                addView(it)

                // Without custom-cover support the whole label-and-switch column is GONE and takes
                // no space in the row.
                if (!customCoverSupport) {
                    it.visibility = View.GONE
                }
            }
        }

        LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0f).apply {
            gravity = Gravity.CENTER_HORIZONTAL
        }.also {
            buttonLayout.layoutParams = it
        }
        addView(buttonLayout)

        buttonLayout.doOnApplyWindowInsetsPadding { view, windowInsets, padding ->
            val systemBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            // The row's bottom padding becomes the supplied padding plus the system bars' bottom
            // inset, so for example 0 px plus a 48 px navigation bar gives 48 px and the buttons
            // sit above the bar.
            val bottomPadding = padding.bottom + systemBarInsets.bottom
            view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, bottomPadding)
        }
    }

    /**
     * Call after loading, so that later switch changes are measured against the loaded state
     * rather than the default false.
     */
    fun recordInitialValues() {
        initialCustomCover = customCoverSwitch.isChecked
    }

    /**
     * The switch is set first. If originalCoverPath is empty or its file is gone, the refresh
     * unchecks and disables it, so hasCustomCover true with a deleted file leaves the switch off.
     */
    fun loadFromCollectible(hasCustomCover: Boolean, originalCoverPath: String?) {
        customCoverSwitch.isChecked = hasCustomCover

        this.originalCoverPath = originalCoverPath

        updateCoverImageViewWithPath(originalCoverPath)
    }

    fun applyPrefill(prefillData: PrefillData) {
    }

    /**
     * Resets the display and originalCoverPath only; coverToSave and shouldClearCoverOnSave keep
     * their values.
     */
    fun clearViews() {
        customCoverSwitch.isChecked = false
        updateCoverImageViewWithPath(null)
        originalCoverPath = null
    }

    fun validateInputs() {}

    /**
     * Collects labels for the parts that changed. For example, with support on, coverToSave set to
     * a path and the switch moved from off to on, the result is Front Cover followed by Custom
     * cover switch. The switch is compared only when customCoverSupport is true.
     */
    fun getModifiedFieldNames(): List<String> {
        val fields = ArrayList<String>()
        coverToSave?.let {
            if (it.isNotEmpty()) {
                fields.add("Front Cover")
            }
        }
        if (shouldClearCoverOnSave) {
            fields.add("Front Cover Clear")
        }
        if (customCoverSupport) {
            if (initialCustomCover != customCoverSwitch.isChecked) {
                fields.add("Custom cover switch")
            }
        }
        return fields
    }

    /**
     * A new empty list is built on each read.
     */
    val cantSaveMessages: List<String>
        get() = ArrayList()

    fun configureForAddManually() {
        clearViews()
    }

    /**
     * These handlers only forward to listener with this view; with no listener set, a tap or long
     * press does nothing.
     */
    fun onFrontCoverLongPressed() {
        listener?.onCoverLongPressed(this)
    }

    fun onGetImageFromGalleryClicked() {
        listener?.getImageFromGalleryClicked(this)
    }

    fun onGetImageFromCameraClicked() {
        listener?.getImageFromCameraClicked(this)
    }

    fun onClearCoverClicked() {
        listener?.onClearCoverClicked(this)
    }

    fun onCropCoverClicked() {
        listener?.onCropCoverClicked(this)
    }

    /**
     * Shows the file at coverPath only when the string is non-empty and the file exists. Picasso's
     * memory and network caches are skipped, so a file rewritten in place at the same path is read
     * fresh rather than served from cache.
     */
    private fun updateCoverImageViewWithPath(coverPath: String?) {
        if (!coverPath.isNullOrEmpty() && File(coverPath).exists()) {
            Picasso.get().load(File(coverPath))
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .into(coverImageView)

            clearCoverButton.visibility = View.VISIBLE
            cropCoverButton.visibility = View.VISIBLE
            customCoverSwitch.isEnabled = true
        } else {
            // Otherwise the placeholder shows, the clear and crop buttons are hidden, and the
            // switch is forced off and disabled.
            coverImageView.setImageDrawable(resources.getDrawable(R.drawable.cover_placeholder_large))

            clearCoverButton.visibility = View.GONE
            cropCoverButton.visibility = View.GONE

            customCoverSwitch.isChecked = false
            customCoverSwitch.isEnabled = false
        }
    }

    /**
     * A snapshot of the editing state. Setting a snapshot taken earlier restores the view; a null
     * snapshot leaves the view untouched.
     */
    var coverValues: CoverValues?
        get() {

            // customCover is the switch's current checked state, not initialCustomCover.
            return CoverValues(
                coverToSave,
                initialCustomCover,
                shouldClearCoverOnSave,
                tempFilePath,
                originalCoverPath,
                customCoverSwitch.isChecked,
            )
        }
        set(coverValues) {
            if (coverValues == null) {
                return
            }

            originalCoverPath = coverValues.originalCoverPath

            // Goes through the coverToSave setter, which changes shouldClearCoverOnSave, the
            // switch and the image; the next lines then overwrite the flag and the switch with the
            // snapshot's values.
            coverToSave = coverValues.coverToSave
            initialCustomCover = coverValues.initialCustomCover
            shouldClearCoverOnSave = coverValues.shouldClearCoverOnSave
            tempFilePath = coverValues.tempFilePath

            customCoverSwitch.setChecked(coverValues.customCover)

            // The final refresh may still turn the switch off: clearing always does, and so does a
            // chosen path whose file is missing. When no branch runs, the image stays as the
            // coverToSave setter left it, while the switch keeps the snapshot's checked value.
            if (shouldClearCoverOnSave) {
                updateCoverImageViewWithPath(null)
            } else if (coverValues.coverToSave.isNotNullOrBlank()) {
                updateCoverImageViewWithPath(coverValues.coverToSave)
            } else if (coverValues.originalCoverPath.isNotNullOrBlank()) {
                updateCoverImageViewWithPath(coverValues.originalCoverPath)
            }
        }

    /**
     * Plain copy of the editing fields; customCover holds the switch's checked state at capture
     * time.
     */
    data class CoverValues(
        val coverToSave: String?,
        val initialCustomCover: Boolean,
        val shouldClearCoverOnSave: Boolean,
        val tempFilePath: String,
        val originalCoverPath: String?,
        val customCover: Boolean,
    )
}
