/*
 * Compound view for entering a date as separate day, month and year text fields, with a title and
 * a button that asks a listener to pick a date. Each field's text is read back as an integer,
 * where empty or non-numeric text means 0, and writing 0 through a setter empties the field. Every
 * text change notifies the value listener and refreshes that field's placeholder hint. After
 * inflating, the three field layouts are reordered to follow the order of the current locale's
 * short date format.
 */
package com.renvinia.android.edit

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.renvinia.R
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

class EditDateView : LinearLayout, Clearable, Validatable {
  private lateinit var titleTextView: TextView
  private lateinit var fieldContainer: ViewGroup
  private lateinit var dayLayout:ViewGroup
  private lateinit var monthLayout:ViewGroup
  private lateinit var yearLayout:ViewGroup

  lateinit var dayEditText: EditText
  lateinit var monthEditText: EditText
  lateinit var yearEditText: EditText
  private lateinit var pickDateButton: ImageButton

  /**
   * Notified after any edit to any of the three fields and after each setter, so one setDate call
   * reaches it several times.
   */
  private var onValueChangedListener: OnValueChangedListener<EditDateView>? = null

  fun setOnValueChangedListener(listener: OnValueChangedListener<EditDateView>?) {
    onValueChangedListener = listener
  }

  var editDateViewListener: EditDateViewListener? = null

  /**
   * Formats 1 Feb 3333 with the locale's short date format and splits the result on slashes. Day,
   * month and year hold the distinct digits 1, 2 and 3, so each part identifies its field:
   * "2/1/33" puts the month first. A format that does not split into exactly three parts on "/"
   * keeps the inflated order.
   */
  private fun layoutForCurrentLocale() {
    val formatter = SimpleDateFormat("dd/MM/yyyy")
    var testDate: Date? = null
    try {
      testDate = formatter.parse("1/2/3333")
    } catch (e: ParseException) {
    }

    if (testDate != null) {
      val currentFormatString = DateFormat.getDateInstance(DateFormat.SHORT).format(testDate)
      val currentFormat = currentFormatString.split("/".toRegex()).toTypedArray()
      if(currentFormat.size == 3){
        // Children are removed and re-added only in the three-part case, and a part that matches
        // no digit is dropped from the container.
        fieldContainer.removeAllViews()
        for(item in currentFormat){
          val layout:ViewGroup? = getLayoutForString(item)
          if(layout != null) {
            fieldContainer.addView(layout)
          }
        }
      }
    }
  }

  var fieldTitle: String = ""

  constructor(context: Context, attr: AttributeSet?) : super(context, attr) {
    init()
  }

  constructor(context: Context, attr: AttributeSet?, defStyle: Int) : super(
      context, attr,
      defStyle) {
    init()
  }

  constructor(c: Context, fieldTitle: String) : super(c) {
    this.fieldTitle = fieldTitle
    init()
  }

  constructor(c: Context, fieldTitle: String, editDateViewListener: EditDateViewListener?) : super(c) {
    this.fieldTitle = fieldTitle
    this.editDateViewListener = editDateViewListener
    init()
  }

  /**
   * Called from every constructor. It inflates the layout, binds the child views and attaches the
   * listeners before the hints and field order are set.
   */
  fun init() {
    val inflater = LayoutInflater.from(context)
    inflater.inflate(R.layout.edit_date, this, true)
    setBackgroundResource(R.drawable.edit_border)
    orientation = HORIZONTAL

    titleTextView = findViewById(R.id.fieldTitleTextView)
    fieldContainer = findViewById(R.id.fieldcontainer)
    dayLayout = findViewById(R.id.daylayout)
    monthLayout = findViewById(R.id.monthlayout)
    yearLayout = findViewById(R.id.yearlayout)

    dayEditText = findViewById(R.id.dayEditText)
    monthEditText = findViewById(R.id.monthEditText)
    yearEditText = findViewById(R.id.yearEditText)
    pickDateButton = findViewById(R.id.pickDateButton)

    // The listener is read at click time, so assigning editDateViewListener after construction
    // still takes effect.
    pickDateButton.setOnClickListener {
      editDateViewListener?.pickDateButtonPushed()
    }

    // mSelectAllOnFocusChangeListener is already set here because Kotlin runs property
    // initializers before secondary constructor bodies.
    yearEditText.onFocusChangeListener = mSelectAllOnFocusChangeListener
    monthEditText.onFocusChangeListener = mSelectAllOnFocusChangeListener
    dayEditText.onFocusChangeListener = mSelectAllOnFocusChangeListener

    // Only the title constructors assign fieldTitle before init(), so the XML constructors show
    // the default empty title.
    titleTextView.text = fieldTitle

    // Each field change reaches the value listener, whether the text was typed or written through
    // a setter.
    yearEditText.addTextChangedListener(object : SmallTextWatcher {
      override fun afterTextChanged(editable: Editable?) {
        onValueChangedListener?.onValueChanged(this@EditDateView)
      }
    })

    monthEditText.addTextChangedListener(object : SmallTextWatcher {
      override fun afterTextChanged(editable: Editable?) {
        onValueChangedListener?.onValueChanged(this@EditDateView)
      }
    })

    dayEditText.addTextChangedListener(object : SmallTextWatcher {
      override fun afterTextChanged(editable: Editable?) {
        onValueChangedListener?.onValueChanged(this@EditDateView)
      }
    })

    // show correct hint if nothing is entered
    yearEditText.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
      override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
      override fun afterTextChanged(s: Editable) {
        updateYearHint()
      }
    })

    // show correct hint if nothing is entered
    monthEditText.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
      override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
      override fun afterTextChanged(s: Editable) {
        updateMonthHint()
      }
    })

    // show correct hint if nothing is entered
    dayEditText.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
      override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
      override fun afterTextChanged(s: Editable) {
        updateDayHint()
      }
    })

    // Sets the initial hints, since the watchers only fire on later text changes.
    updateYearHint()
    updateMonthHint()
    updateDayHint()

    layoutForCurrentLocale()
  }

  private val mSelectAllOnFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
    if (hasFocus && v is EditText && v.text != null) {
      v.setSelection(0, v.text.length)
    }
  }

  /**
   * 0 stands for no year: reading empty or non-numeric text yields 0, and setting 0 empties the
   * field.
   */
  var dateYear: Int
    get() = getInt(yearEditText)
    set(year) {
      if (year != 0) {
        yearEditText.setText(java.lang.String.valueOf(year))
      } else {
        yearEditText.setText("")
      }
      // setText already fires the field's watcher, so the listener hears this change twice.
      onValueChangedListener?.onValueChanged(this)
    }

  var dateMonth: Int
    get() = getInt(monthEditText)
    set(month) {
      if (month != 0) {
        monthEditText.setText(java.lang.String.valueOf(month))
      } else {
        monthEditText.setText("")
      }
      onValueChangedListener?.onValueChanged(this)
    }

  var dateDay: Int
    get() = getInt(dayEditText)
    set(day) {
      if (day != 0) {
        dayEditText.setText(java.lang.String.valueOf(day))
      } else {
        dayEditText.setText("")
      }
      onValueChangedListener?.onValueChanged(this)
    }

  private fun updateYearHint() {
    val text = yearEditText.text
    yearEditText.hint = if (text.isEmpty()) "yyyy" else ""
  }

  private fun updateMonthHint() {
    val text = monthEditText.text
    monthEditText.hint = if (text.isEmpty()) "mm" else ""
  }

  private fun updateDayHint() {
    val text = dayEditText.text
    dayEditText.hint = if (text.isEmpty()) "dd" else ""
  }

  /**
   * Empties all fields, and the listener is notified by each field watcher, each setter, setDate
   * and once more here.
   */
  fun clear() {
    setDate(0, 0, 0)
    onValueChangedListener?.onValueChanged(this)
  }

  /**
   * Negative numbers typed into a field count as no content, since only values above 0 are
   * counted.
   */
  fun hasContent(): Boolean = dateYear > 0 || dateMonth > 0 || dateDay > 0

  fun setDate(year: Int, month: Int, day: Int) {
    dateYear = year
    dateMonth = month
    dateDay = day

    onValueChangedListener?.onValueChanged(this)
  }

  override fun validateValue() {}

  /**
   * Accepts a partial date: nothing at all, a year alone, or a month with a year (month 12 or
   * less). A day requires both month and year, and then the full date is parsed strictly, so
   * 31/02/2024 fails.
   */
  fun enteredDateIsValid(): Boolean {

    val dayFilled = hasDay
    val monthFilled = hasMonth
    val yearFilled = hasYear

    if(dayFilled){
      if(!monthFilled || !yearFilled){
        return false
      }
    } else {
      if(monthFilled){
        if(!yearFilled){
          return false
        }
        // Only the upper bound is checked here, because hasMonth has already ensured the month is
        // above 0.
        return dateMonth <= 12
      } else {
        return true
      }
    }

    // Zero-padding matches the pattern's digit widths: day 5, month 3 and year 24 become
    // 05/03/0024.
    val day = String.format("%02d", dateDay)
    val month = String.format("%02d", dateMonth)
    val year  = String.format("%04d", dateYear)

    val formatter = SimpleDateFormat("dd/MM/yyyy")
    // Non-lenient parsing rejects out-of-range values such as day 31 in April instead of rolling
    // them into the next month.
    formatter.isLenient = false

    try {
      formatter.parse("$day/$month/$year")
      return true
    } catch (e: ParseException) {
      e.printStackTrace()
    }
    return false
  }

  private val hasDay: Boolean
    get() = dateDay > 0

  private val hasMonth: Boolean
    get() = dateMonth > 0

  private val hasYear: Boolean
    get() = dateYear > 0

  /**
   * Matches a format part by the test-date digit it holds, checked in order: 1 for day, 2 for
   * month, 3 for year.
   */
  private fun getLayoutForString( dateString : String) : ViewGroup? {
    if ( dateString.contains("1" )) {
      return dayLayout
    }else if ( dateString.contains("2" )) {
      return monthLayout
    }else if ( dateString.contains("3" )) {
      return yearLayout
    }
    return null
  }

  /**
   * Unlike clear(), sends no notification of its own beyond the ones setDate produces.
   */
  override fun clearValue() {
    setDate(0, 0, 0)
  }

  /**
   * The title is left unchanged, and only the three inputs and the date button are toggled.
   */
  fun setUiEnabled(enabled: Boolean) {
    yearEditText.isEnabled = enabled
    monthEditText.isEnabled = enabled
    dayEditText.isEnabled = enabled
    pickDateButton.isEnabled = enabled
  }

  interface EditDateViewListener {
    fun pickDateButtonPushed()
  }

  companion object {
    /**
     * Returns 0 for empty or non-numeric text, which the rest of the class treats as no value.
     */
    private fun getInt(text: EditText): Int {
      val s = text.text.toString()
      return try {
        Integer.parseInt(s)
      } catch (e: NumberFormatException) {
        0
      }
    }
  }
}
