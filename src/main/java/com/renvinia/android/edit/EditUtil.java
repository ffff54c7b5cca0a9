/*
 * Null-tolerant static helpers that edit screens use to fill, clear, read and compare their input
 * widgets. The set and clear overloads act only when the widget exists. The safeGet and
 * stringListFor readers turn an absent or blank widget into null, 0 or a default. The Equals
 * family returns false on a mismatch and logs it as unsaved; the isDifferent family returns true
 * on a change and logs it as different. Both use the caller's label in the debug log, so a screen
 * can check each field in turn to find unsaved edits, and many of them treat a missing widget as
 * an unchanged field.
 */
package com.renvinia.android.edit;

import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.renvinia.CLZStringUtils;
import com.renvinia.CLZUtils;
import com.renvinia.android.enums.CollectionStatus;
import com.renvinia.android.util.ViewUtil;
import com.renvinia.android.view.MultipleValueAutoComplete;
import com.renvinia.android.view.RatingSliderView;
import com.renvinia.android.view.SingleValueAutoComplete;

import jarjar.org.apache.commons.lang3.StringUtils;

import java.math.BigDecimal;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

@Deprecated
public class EditUtil {

  static final String LOG = "EditUtil";

  static void set(EditText input, String value) {
    if(input != null) {
      input.setText(value);
    }
  }

  static void set(PriceEditView input, BigDecimal value) {
    if(input != null) {
      input.setPrice(value);
    }
  }

  static void set(MultipleValueAutoComplete tv, List<String> value) {
    if(tv != null) {
      tv.setValues(value);
    }
  }

  static void set(SingleValueAutoComplete tv, String value) {
    if(tv != null) {
      tv.setValue(value);
    }
  }

  static void set(com.renvinia.android.view.EditDateView input, int year, int month, int day) {
    if(input != null) {
      input.setDate(year, month, day);
    }
  }

  static void set(BooleanEditView input, boolean value) {
    if(input != null) {
      input.setChecked(value);
    }
  }

  static void clear(BooleanEditView input) {
    if(input != null) {
      input.clear();
    }
  }

  static void clear(MultipleValueAutoComplete tv) {
    if(tv != null) {
      tv.setValues(null);
    }
  }

  static void clear(SingleValueAutoComplete tv) {
    if(tv != null) {
      tv.setValue(null);
    }
  }

  /**
   * Clearing passes null rather than an empty string, and safeGetString later reads either one
   * back as null.
   */
  static void clear(EditText tv) {
    if(tv != null) {
      tv.setText(null);
    }
  }

  static void clear(PriceEditView input) {
    if(input != null) {
      input.setPrice(null);
    }
  }

  static void clear(com.renvinia.android.view.EditDateView input) {
    if(input != null) {
      input.clear();
    }
  }

  /**
   * The field text goes through safeGetString, so an empty field takes part in the comparison as
   * null, not as an empty string.
   */
  static boolean textEquals(EditText tv, String s, String log) {
    if(!CLZStringUtils.equals(safeGetString(tv), s)) {
      Log.d(LOG, "Unsaved: " + log);
      return false;
    }
    return true;
  }

  static boolean intEquals(int i, int j, String log) {
    if(i != j) {
      Log.d(LOG, "Unsaved:" + log);
      return false;
    }
    return true;
  }

  static boolean boolEquals(boolean b1, boolean b2, String log) {
    if(b1 != b2) {
      Log.d(LOG, "Unsaved:" + log);
      return false;
    }
    return true;
  }

  /**
   * A missing field counts as equal; otherwise the text is parsed by safeGetInt, so an empty or
   * non-numeric field equals i = 0.
   */
  static boolean intEquals(EditText tv, int i, String log) {
    if(tv != null && safeGetInt(tv) != i) {
      Log.d(LOG, "Unsaved:" + log);
      return false;
    }
    return true;
  }

  /**
   * Compares the two lists as multisets through isEqualCollection, so order is ignored but repeats
   * count: [a, b] equals [b, a], while [a, a] does not equal [a].
   */
  static boolean textEquals(MultipleValueAutoComplete tv, List<String> values, String log) {
    if(tv != null && !CollectionUtils.isEqualCollection(tv.getValues(), values)) {
      Log.d(LOG, "Unsaved: " + log);
      return false;
    }
    return true;
  }

  static boolean textEquals(SingleValueAutoComplete tv, String value, String log) {
    if(tv != null && !TextUtils.equals(tv.getValue(), value)) {
      Log.d(LOG, "Unsaved: " + log);
      return false;
    }
    return true;
  }

  static boolean textEquals(String s1, String s2, String log) {
    if(!CLZStringUtils.equals(s1, s2)) {
      Log.d(LOG, "Unsaved: " + log);
      return false;
    }
    return true;
  }

  static boolean statusEquals(Spinner tv, CollectionStatus status, String log) {
    if(tv.getSelectedItem() != status) {
      Log.d(LOG, "Unsaved: " + log);
      return false;
    }
    return true;
  }

  static boolean ratingEquals(RatingSliderView tv, int rating, String log) {
    if(tv != null && tv.getCurrentRating() != rating) {
      Log.d(LOG, "Unsaved: " + log);
      return false;
    }
    return true;
  }

  static boolean checkboxEquals(CheckBox cb, boolean b, String log) {
    if(cb != null && cb.isChecked() != b) {
      Log.d(LOG, "Unsaved: " + log);
      return false;
    }
    return true;
  }

  static boolean checkboxEquals(BooleanEditView cb, boolean b, String log) {
    if(cb != null && cb.getChecked() != b) {
      Log.d(LOG, "Unsaved: " + log);
      return false;
    }
    return true;
  }

  /**
   * Only zero-length text becomes null; whitespace-only text is returned as it stands, so "  "
   * counts as content in the callers that read through here.
   */
  static String safeGetString(EditText editText) {
    if(editText != null && editText.getText() != null && StringUtils.isNotEmpty(editText.getText().toString())) {
      return editText.getText().toString();
    }
    return null;
  }

  static String safeGetString(SingleValueAutoComplete text) {
    if(text != null) {
      return text.getValue();
    }
    return null;
  }

  static List<String> stringListFor(MultipleValueAutoComplete text) {
    if(text != null) {
      return text.getValues();
    }
    return null;
  }

  /**
   * Integer.parseInt throws NumberFormatException for null as well as for bad text, so a blank
   * field, the text abc or the out-of-range 99999999999 each read as 0.
   */
  static int safeGetInt(EditText editText) {
    String text = safeGetString(editText);
    try {
      return Integer.parseInt(text);
    }
    catch(NumberFormatException ex) {
      return 0;
    }
  }


  /**
   * Blank means empty after safeGetString, so a field holding only spaces still has content.
   */
  protected static boolean hasContent(EditText tv, String log) {
    if(tv != null && !TextUtils.isEmpty(safeGetString(tv))) {
      Log.d(LOG, "Has content: " + log);
      return true;
    }
    return false;
  }

  /**
   * An empty list matches an empty or null s, and a one-item list matches when that item equals s;
   * any other case counts as a change. For example, [Drama] with s Drama is unchanged, while
   * [Drama, Comedy] with s Drama is changed.
   */
  static boolean isDifferent(MultipleValueAutoComplete tv, String s, String log) {
    if(tv != null) {
      if(tv.getValues().size() == 0 && TextUtils.isEmpty(s)) {
        return false;
      }
      if(tv.getValues().size() == 1 && tv.getValues().get(0).equals(s)) {
        return false;
      }
      Log.d(LOG, "Has changed: " + log);
      return true;
    }
    return false;
  }

  /**
   * A missing widget never counts as changed; otherwise the single value is checked with
   * CLZStringUtils.notEqual.
   */
  static boolean isDifferent(SingleValueAutoComplete tv, String s, String log) {
    if(tv != null && CLZStringUtils.notEqual(tv.getValue(),s)) {
      Log.d(LOG, "Has changed: " + log);
      return true;
    }
    return false;
  }

  static boolean isDifferent(int i, int j, String log) {
    if(i != j) {
      Log.d(LOG, "Has changed: " + log);
      return true;
    }
    return false;
  }

  static boolean isDifferent(Spinner tv, CollectionStatus status, String log) {
    if(tv != null && tv.getSelectedItem() != status) {
      Log.d(LOG, "Is different: " + log);
      return true;
    }
    return false;
  }

  static boolean isDifferent(RatingSliderView tv, int rating, String log) {
    if(tv != null && tv.getCurrentRating() != rating) {
      Log.d(LOG, "Is different: " + log);
      return true;
    }
    return false;
  }

  static boolean isDifferent(CheckBox cb, boolean b, String log) {
    if(cb != null && cb.isChecked() != b) {
      Log.d(LOG, "Is different: " + log);
      return true;
    }
    return false;
  }

  static boolean isDifferent(BooleanEditView cb, boolean b, String log) {
    if(cb != null && cb.getChecked() != b) {
      Log.d(LOG, "Is different: " + log);
      return true;
    }
    return false;
  }

  /**
   * Parses through safeGetInt, so an empty field compared with number 0 is not different, while
   * the text 0 compared with 5 is.
   */
  static boolean isDifferent(EditText tv, int number, String log) {
    if(tv != null && safeGetInt(tv) != number) {
      Log.d(LOG, "Is different: " + log);
      return true;
    }
    return false;
  }

  static boolean isDifferent(EditText tv, String s, String log) {
    if(tv != null && !CLZStringUtils.equals(safeGetString(tv), s)) {
      Log.d(LOG, "Is different: " + log);
      return true;
    }
    return false;
  }

  /**
   * Reads the three date parts from the view and applies the rule of the overload below.
   */
  static boolean isDifferent(boolean matchTodaysDate, com.renvinia.android.view.EditDateView date, String log) {
    return isDifferent(matchTodaysDate, date.getDateYear(), date.getDateMonth(), date.getDateDay(), log);
  }

  /**
   * With matchTodaysDate set, the date differs unless year, month and day all equal today. Without
   * it, the expected state is an unset date of three zeros, so any nonzero part is a change, for
   * example a year with month and day still 0.
   */
  static boolean isDifferent(boolean matchTodaysDate, int year, int month, int day, String log) {
    if(matchTodaysDate) {
      if(year != CLZUtils.todayYear() || month != CLZUtils.todayMonth() || day != CLZUtils.todayDayOfMonth()) {
        logDiff(log);
        return true;
      }
    }
    else if(year != 0 || month != 0 || day != 0) {
      logDiff(log);
      return true;
    }
    return false;
  }

  static boolean hasContent(MultipleValueAutoComplete tv, String log) {
    return tv != null && tv.getValues().size() > 0;
  }

  private static void logDiff(String log) {
    Log.d(LOG, "Is different: " + log);
  }

  static boolean hasContent(SingleValueAutoComplete tv, String log) {
    if(tv != null && !TextUtils.isEmpty(tv.getValue())) {
      Log.d(LOG, "Has content: " + log);
      return true;
    }
    return false;

  }

  /**
   * A missing date view counts as valid; only a present view is asked about its entered date.
   */
  static boolean safeDateIsValid(com.renvinia.android.view.EditDateView date) {
    if(date != null) {
      return date.enteredDateIsValid();
    }
    return true;
  }

  /**
   * The second argument to Spinner.setSelection requests an animated change of selection.
   */
  static void set(Spinner input, int select) {
    if(input != null) {
      input.setSelection(select, true);
    }
  }

  static void set(RatingSliderView input, int value) {
    if(input != null) {
      input.setCurrentRating(value);
    }
  }

  static void set(CheckBox input, boolean select) {
    if(input != null) {
      input.setChecked(select);
    }
  }

  static void set(EditText input, int value) {
    set(input, value, false);
  }

  /**
   * With valueEquals0isBlank set, 0 shows as an empty field instead of the text 0: value 0 gives
   * an empty field, value 7 gives 7. The two-argument overload always shows 0 as the text 0.
   */
  static void set(EditText input, int value, boolean valueEquals0isBlank) {
    if(value == 0 && valueEquals0isBlank) {
      ViewUtil.safeSet(input, "");
    }
    else {
      ViewUtil.safeSet(input, Integer.toString(value));
    }
  }

  /**
   * Resets to the first position; any exception from setSelection is printed and swallowed, so
   * clearing the other fields can go on.
   */
  static void clear(Spinner input) {
    if(input != null) {
      try {
        input.setSelection(0);
      }
      catch(Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  static void clear(RatingSliderView input) {
    if(input != null) {
      input.setCurrentRating(0);
    }
  }

  static void clear(CheckBox cb) {
    if(cb != null) {
      cb.setChecked(false);
    }
  }

  /**
   * IN_COLLECTION is returned only when the spinner is missing; a present spinner's selected item
   * is cast to CollectionStatus as it stands.
   */
  static CollectionStatus safeGetCollStatus(Spinner input) {
    CollectionStatus defVal = CollectionStatus.IN_COLLECTION;
    if(input != null) {
      return (CollectionStatus)input.getSelectedItem();
    }
    return defVal;
  }

  /**
   * A missing rating view reads as 0, the same value that clear(RatingSliderView) sets.
   */
  static int safeGetMyRating(RatingSliderView rating) {
    int defVal = 0;
    if(rating != null) {
      return rating.getCurrentRating();
    }
    return defVal;
  }

  /**
   * Limits the field to four characters with a LengthFilter; setFilters replaces any filters
   * already attached to the view.
   */
  public static void attachReleaseYearInputValidator(EditText yearInput) {
    yearInput.setFilters(new InputFilter[]{
        new InputFilter.LengthFilter(4)
    });
  }

}
