/*
 * Edits one lookup item's display name in a single text field. onStart binds the field and fills
 * it once from the item, or from mQueryString when that is non-empty. recordInitialValues stores
 * the starting name so didValuesChange can compare the trimmed entry against it. setChanges writes
 * the entered name back with a null sort name. lookupItemExists asks the database whether the
 * entered name already exists for the pick list's item class.
 */
package com.renvinia.android.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.EditText;

import com.renvinia.CLZStringUtils;
import com.renvinia.R;
import com.google.android.material.textfield.TextInputEditText;

public class ManagePickListDetailDisplayNameFragment extends ManagePickListDetailFragment
{
  private TextInputEditText mDisplayNameEditText;

  private String mInitialDisplayName;

  /**
   * Set after the first fill so that a later onStart does not overwrite what the user has typed.
   */
  private boolean mFieldsFilled;

  @Override
  protected int getLayoutResourceID()
  {
    return R.layout.fragment_manage_pick_list_detail_displayname;
  }

  @Override
  protected void recordInitialValues()
  {
    mInitialDisplayName = getLookUpItem().getDisplayName();
  }

  @Override
  protected void fillFields()
  {
    if (mDisplayNameEditText != null && getLookUpItem() != null) {
      mDisplayNameEditText.setText(getLookUpItem().getDisplayName());
    }

    // A non-empty query string takes precedence over the item's stored name. It is applied after
    // it, so it overwrites that text.
    if (mDisplayNameEditText != null && TextUtils.isEmpty(mQueryString) == false) {
      mDisplayNameEditText.setText(mQueryString);
    }
  }

  @Override
  protected boolean didValuesChange()
  {
    // Compares against the name recorded in recordInitialValues, so the result is true only when
    // the trimmed entry differs from the starting value.
    return !CLZStringUtils.equals(trimmedString(mDisplayNameEditText), mInitialDisplayName);
  }

  @Override
  protected boolean hasEmptyField()
  {
    return TextUtils.isEmpty(trimmedString(mDisplayNameEditText));
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  protected boolean lookupItemExists()
  {
    return getDatabase().lookUpItemExists(trimmedString(mDisplayNameEditText), mManagePickListInfo.getLookupItemClass());
  }

  @Override
  protected boolean didChangeIdentifyingFields()
  {
    // Unlike didValuesChange, this compares against the item's current display name rather than
    // the recorded initial value.
    return !CLZStringUtils.equals(trimmedString(mDisplayNameEditText), getLookUpItem().getDisplayName());
  }

  @Override
  public void onResume()
  {
    super.onResume();

    // onStart runs before onResume in the fragment lifecycle, so the field is already bound here.
    mDisplayNameEditText.requestFocus();
  }

  @Override
  public void onStart()
  {
    super.onStart();

    mDisplayNameEditText = getViewForID(R.id.mpl_displayname);
    if (!mFieldsFilled) {
      fillFields();
      mFieldsFilled = true;
    }
  }

  @Override
  protected EditText getFirstEditText()
  {
    return mDisplayNameEditText;
  }

  @Override
  protected void setChanges()
  {
    // Only the display name is edited in this form, so null is passed for the sort name.
    getLookUpItem().setDisplayNameAndSortName(trimmedString(mDisplayNameEditText), null);
  }

  @Override
  protected String getEnteredDisplayName()
  {
    return trimmedString(mDisplayNameEditText);
  }

  @Override
  protected int desiredDialogHeightDP()
  {
    return ViewGroup.LayoutParams.WRAP_CONTENT;
  }

  @Override
  protected boolean dismissOnTouchOutside()
  {
    return false;
  }
}
