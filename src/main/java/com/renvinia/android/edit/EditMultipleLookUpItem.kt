/*
 * Shows a titled, bordered group of chips, one per string value, followed by a trailing add chip.
 * Setting values rebuilds the whole chip group, keeps valueChips in the same order as the shown
 * chips and puts the add chip back at the end, while reading values maps those chips back to their
 * text. Clicks go out through two listeners. The field listener hears add-chip clicks and, when
 * isEditable is set, taps on a value chip along with its index. The value listener hears every
 * rebuild and each chip removal.
 */
package com.renvinia.android.edit

import android.content.Context
import android.content.res.ColorStateList
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import com.renvinia.CLZUtils
import com.renvinia.R
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup

class EditMultipleLookUpItem : LinearLayout, Clearable, Validatable {
    interface MultipleLookUpItemFieldListener {
        fun onAddChipClicked(item: EditMultipleLookUpItem)
        fun onEditRowClick(item: EditMultipleLookUpItem, index: Int)
    }

    interface MultipleLookUpItemValueListener {
        fun onValuesSet(item: EditMultipleLookUpItem)
    }

    private lateinit var chipGroup: ChipGroup

    private lateinit var titleTextView: TextView
    private lateinit var addChip: Chip
    /**
     * Before init() creates addChip, a value is only stored, and init() reads it when choosing the
     * chip text.
     */
    var addChipTitle: String? = null
        set(value) {
            field = value

            if (this::addChip.isInitialized) {
                addChip.text = field
            }
        }

    var fieldName = ""
    /**
     * Checked when chips are built in the values setter and again in closeClicked, so changing it
     * does not touch chips already shown until one of those runs.
     */
    var isEditable = false

    var listener: MultipleLookUpItemFieldListener? = null

    /**
     * Holds the value chips only, in display order and never addChip, and positions here are the
     * indexes passed to onEditRowClick.
     */
    val valueChips: MutableList<Chip> = ArrayList()

    var valueListener: MultipleLookUpItemValueListener? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, R.attr.materialTextViewStyleOutlinedBox) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    /**
     * These fields are assigned before init() so the title shows fieldName, while the XML
     * constructors leave the title empty.
     */
    constructor(context: Context, fieldName: String, isEditable: Boolean, listener: MultipleLookUpItemFieldListener?) : super(context, null, R.attr.materialTextViewStyleOutlinedBox) {
        this.fieldName = fieldName

        this.listener = listener
        this.isEditable = isEditable

        init()
    }

    private fun init() {
        orientation = VERTICAL

        LayoutInflater.from(context).inflate(R.layout.edit_multiple_lookupitem, this, true)

        setBackgroundResource(R.drawable.edit_border)

        chipGroup = findViewById<ChipGroup>(R.id.chip_group)

        titleTextView = findViewById<TextView>(R.id.fieldTitleTextView)
        titleTextView.text = fieldName

        addChip = Chip(context)
        addChip.id = ViewCompat.generateViewId()

        if (addChipTitle != null) {
            addChip.text = addChipTitle
        } else {
            addChip.text = "Add"
        }
        
        addChip.chipIcon = ContextCompat.getDrawable(context, R.drawable.ic_add16)
        addChip.chipIconSize = CLZUtils.convertDpToPixel(16f)
        addChip.chipIconTint = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorAccent))

        // With resolveRefs true, data holds the resolved color, which becomes the text color and
        // also replaces the accent icon tint set above.
        val themedAddChipTextColor = TypedValue()
        context.theme.resolveAttribute(R.attr.themedAddChipTextColor, themedAddChipTextColor, true)

        addChip.setTextColor(themedAddChipTextColor.data)
        addChip.chipIconTint = ColorStateList.valueOf(themedAddChipTextColor.data)

        val themedEditAddColor = TypedValue()
        context.theme.resolveAttribute(R.attr.themedAddChipColor, themedEditAddColor, true)
        
        addChip.chipBackgroundColor = ColorStateList.valueOf(themedEditAddColor.data)

        addChip.setOnClickListener {
            listener?.onAddChipClicked(this)
        }

        // The add chip starts as the only child, so it sits after any value chips added later.
        chipGroup.addView(addChip, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    var values: List<String>
        get() {
            val values = arrayListOf<String>()
            valueChips.forEach { values.add(it.text.toString()) }

            return values
        }
        set(values) {
            // Removing every view also detaches addChip, which is added back after the loop so it
            // stays last; for example, values [a, b] gives children a, b, add.
            chipGroup.removeAllViews()
            valueChips.clear()

            values.forEachIndexed { index, value ->
                val chip = Chip(context).apply {
                    ellipsize = TextUtils.TruncateAt.END
                    id = ViewCompat.generateViewId()
                    // Each chip is registered as it is built, so valueChips lines up with the
                    // incoming list.
                    valueChips.add(this)
                    setOnCloseIconClickListener { closeClicked(this) }
                    isCloseIconVisible = true
                    text = value

                    val themedEditChipColor = TypedValue()
                    context.theme.resolveAttribute(R.attr.themedEditChipColor, themedEditChipColor, true)

                    chipBackgroundColor = ColorStateList.valueOf(themedEditChipColor.data)
                }

                chipGroup.addView(chip, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))

                // The index captured here goes stale after a chip is removed, until closeClicked
                // rebinds it.
                if (isEditable) {
                    chip.apply {
                        chipIcon = ContextCompat.getDrawable(context, R.drawable.ic_edit16)
                        chipIconSize = CLZUtils.convertDpToPixel(16f)
                        chipIconTint = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.textColorSecondary))
                        setOnClickListener {
                            listener?.onEditRowClick(this@EditMultipleLookUpItem, index)
                        }
                    }
                }
            }

            chipGroup.addView(addChip, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))

            // Fires after every rebuild, including clearValue with an empty list.
            valueListener?.onValuesSet(this)
        }

    /**
     * Changes only the chip text, ignores an index out of range and does not notify valueListener.
     */
    fun replaceValueAt(index: Int, newValue: String) {
        valueChips.getOrNull(index)?.text = newValue
    }

    override fun clearValue() {
        values = listOf()
    }

    override fun validateValue() {
        // nothing to do
    }

    /**
     * Removing a chip shifts the later ones down, so the edit click handlers are rebound with
     * their new positions; closing the first of [a, b, c] makes b report 0 and c report 1.
     */
    private fun closeClicked(chip: Chip) {
        chipGroup.removeView(chip)
        valueChips.remove(chip)
        valueListener?.onValuesSet(this)

        // Update all the other indexes
        valueChips.forEachIndexed { index, chip ->
            if (isEditable) chip.setOnClickListener {
                listener?.onEditRowClick(this@EditMultipleLookUpItem, index)
            }
        }
    }

}
