/*
 * Shows a date as three numeric text fields for day, month and year, plus a button that passes
 * date picking on to a listener set through initialize. The fields are found after inflation and
 * then rearranged into the order the device locale's short date format uses. Values go in and out
 * as ints: zero means an empty field, and text that does not parse reads back as zero.
 * enteredDateIsValid accepts partial dates (a year alone, or a month with a year) and checks full
 * dates strictly against the calendar.
 */
package com.renvinia.android.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.renvinia.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EditDateView extends LinearLayout {

	/**
	 * Receives the pick-date button press; the view itself opens no picker.
	 */
	public interface EditDateViewListener {
		void pickDateButtonPushed();
	}

	/**
	 * Stays null until initialize is called; button presses are ignored while it is null.
	 */
	private EditDateViewListener mEditDateViewListener;

	/**
	 * Holds the three field layouts and is reordered by layoutForCurrentLocale.
	 */
	private ViewGroup mFieldContainer;
	private ViewGroup mDayLayout;
	private ViewGroup mMonthLayout;
	private ViewGroup mYearLayout;
	private EditText mDayEditText;
	private EditText mMonthEditText;
	private EditText mYearEditText;
	private ImageButton mPickDateButton;

	public EditDateView(Context context) {
		super(context);
		inflateLayout();
	}

	public EditDateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflateLayout();
	}

	public EditDateView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inflateLayout();
	}

	public void initialize(EditDateViewListener editDateViewListener) {
		mEditDateViewListener = editDateViewListener;
	}

	/**
	 * Zero clears each field, so hasContent is false afterwards.
	 */
	public void clear() {
		setDate(0, 0, 0);
	}

	/**
	 * Empty, non-numeric or negative text reads as zero or less, so it does not count as content.
	 */
	public boolean hasContent() {
		return (getDateYear() > 0 || getDateMonth() > 0 || getDateDay() > 0);
	}

	/**
	 * Called from every constructor; it adds the layout's views as children of this view.
	 */
	private void inflateLayout() {
		inflate(getContext(), R.layout.editdateview, this);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// The getters and setters below use these fields, so they work only after this has run.
		mFieldContainer = (ViewGroup) findViewById(R.id.fieldcontainer);
		mDayLayout = (ViewGroup) findViewById(R.id.daylayout);
		mMonthLayout = (ViewGroup) findViewById(R.id.monthlayout);
		mYearLayout = (ViewGroup) findViewById(R.id.yearlayout);
		mDayEditText = (EditText) findViewById(R.id.dayEditText);
		mMonthEditText = (EditText) findViewById(R.id.monthEditText);
		mYearEditText = (EditText) findViewById(R.id.yearEditText);

		mPickDateButton = (ImageButton) findViewById(R.id.pickDateButton);
		mPickDateButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mEditDateViewListener != null) {
					mEditDateViewListener.pickDateButtonPushed();
				}
			}
		});

		// Selecting everything on focus lets typing replace the old value instead of adding to it.
		mYearEditText.setOnFocusChangeListener(mSelectAllOnFocusChangeListener);
		mMonthEditText.setOnFocusChangeListener(mSelectAllOnFocusChangeListener);
		mDayEditText.setOnFocusChangeListener(mSelectAllOnFocusChangeListener);

		// Later setText calls trigger these watchers too, so values set in code get the same
		// alignment as typed ones.
		mYearEditText.addTextChangedListener(new CenterGravityTextWatcher(mYearEditText));
		mMonthEditText.addTextChangedListener(new CenterGravityTextWatcher(mMonthEditText));
		mDayEditText.addTextChangedListener(new CenterGravityTextWatcher(mDayEditText));

		// This runs last because it needs the container and the three field layouts found above.
		layoutForCurrentLocale();
	}

	private OnFocusChangeListener mSelectAllOnFocusChangeListener = new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			// select the whole text when an EditText gains focus
			if (!hasFocus || (!(view instanceof EditText))) {
				return;
			}

			final EditText textView = (EditText) view;

			if (textView.getText() != null) {
				textView.setSelection(0, textView.getText().length());
			}
		}
	};

	public void setDate(int year, int month, int day) {
		setDateYear(year);
		setDateMonth(month);
		setDateDay(day);
	}

	public int getDateYear() {
		return getInt(mYearEditText);
	}

	/**
	 * Zero sets null text rather than "0", which leaves the field empty; getInt reads that back as
	 * 0. The month and day setters follow the same rule.
	 */
	public void setDateYear(int year) {
		if (year != 0) {
			mYearEditText.setText("" + year);
		} else {
			mYearEditText.setText(null);
		}
	}

	public int getDateMonth() {
		return getInt(mMonthEditText);
	}

	public void setDateMonth(int month) {
		if (month != 0) {
			mMonthEditText.setText("" + month);
		} else {
			mMonthEditText.setText(null);
		}
	}

	public int getDateDay() {
		return getInt(mDayEditText);
	}

	public void setDateDay(int day) {
		if (day != 0) {
			mDayEditText.setText("" + day);
		} else {
			mDayEditText.setText(null);
		}
	}

	/**
	 * Returns true when nothing is entered or only a year is entered. Month plus year is true when
	 * the month is at most 12. A day counts only when a month and a year are also present and the
	 * three form a real calendar date. A month without a year stays false.
	 */
	public boolean enteredDateIsValid() {
		boolean retValue = false;

		if (hasDay()) {
			if (hasMonth() && hasYear()) {
				retValue = true;
			}
			else {
				return false;  // only day entered without month & year
			}

			// Zero-padding gives the fixed dd/MM/yyyy shape; for example, day 31, month 2 and year
			// 2021 become "31/02/2021".
			String dayString = String.format("%02d", getDateDay());
			String monthString = String.format("%02d", getDateMonth());
			String yearString = String.format("%04d", getDateYear());
			String date = dayString + "/" + monthString + "/" + yearString;
			DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
			// Non-lenient parsing rejects that example instead of rolling it into March, so
			// impossible days and months above 12 fail here.
			formatter.setLenient(false);
			try {
				formatter.parse(date);
			} catch (ParseException e) {
				e.printStackTrace();
				return false;
			}
		}
		else if (hasMonth()) {
			if (hasYear()) {
				// Only the upper bound is checked, because hasMonth has already made sure the
				// month is positive.
				retValue = getDateMonth() <= 12;
			}
		}
		else {  // only a year or nothing entered
			retValue = true;
		}
		return retValue;
	}

	private boolean hasDay() {
		return (getDateDay() > 0);
	}

	private boolean hasMonth() {
		return (getDateMonth() > 0);
	}

	private boolean hasYear() {
		return (getDateYear() > 0);
	}

	/**
	 * A cleared field gives an empty string, which falls into the catch and yields 0.
	 */
	private static int getInt(EditText editText) {
		String string = editText.getText().toString();

		int i = 0;
		try {
			i = Integer.parseInt(string);
		}
		catch (NumberFormatException e) {
			// not a number, treat as 0
		}

		return i;
	}

	/**
	 * Re-aligns one field after every edit; the field is stored because afterTextChanged receives
	 * only the Editable.
	 */
	private static class CenterGravityTextWatcher implements TextWatcher {

		private EditText mEditText;

		public CenterGravityTextWatcher(EditText editText) {
			mEditText = editText;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			updateGravity(mEditText);
		}

	}

	private static void updateGravity(EditText editText) {
		if (TextUtils.isEmpty(editText.getText().toString())) {
			editText.setGravity(Gravity.LEFT);
		}
		else {
			editText.setGravity(Gravity.CENTER);
		}
	}

	/**
	 * Formats a sample date whose day, month and year use different digits (1, 2 and 3333) in the
	 * locale's short style, then reads the field order from where each digit lands. A short format
	 * such as 2/1/33 maps to month, day, year. A format that "/" does not split into exactly three
	 * parts leaves the inflated order in place.
	 */
	private void layoutForCurrentLocale() {
		SimpleDateFormat dateDummyFormat = new SimpleDateFormat("dd/MM/yyyy");
		Date date = null;
		try {
			date = dateDummyFormat.parse("1/2/3333");
		} catch (ParseException ignorable) {
			// this should never happen. something is wrong with the above hardcoded date.
		}

		if (date != null) {
			DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
			String dateString = dateFormat.format(date);
			String[] partsOfDate = dateString.split("/");

			if (partsOfDate.length == 3) {
				ViewGroup[] layouts = new ViewGroup[partsOfDate.length];
				for(int i=0; i<partsOfDate.length; i++) {
					layouts[i] = getLayoutForString(partsOfDate[i]);
					if (layouts[i] == null) {
						// a part could not be matched, keep the inflated order
						return;
					}
				}
				// Clears the container, then adds the three field layouts back in locale order.
				mFieldContainer.removeAllViews();
				for(int i=0; i<layouts.length; i++) {
					mFieldContainer.addView(layouts[i]);
				}
			}
		}
	}

	/**
	 * The checks run day first, so a part is matched by the first of the three digits it contains;
	 * the sample year holds only 3s.
	 */
	private ViewGroup getLayoutForString(String partString) {
		// A part containing none of the three digits gives null.
		if (partString.contains("1")) {  // day
			return mDayLayout;
		}
		else if (partString.contains("2")) {  // month
			return mMonthLayout;
		}
		else if (partString.contains("3")) {  // year
			return mYearLayout;
		}
		return null;
	}
}
