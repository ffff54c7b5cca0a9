/*
 * Edits a lookup item's display name and sort name in two linked fields. In onStart the fragment
 * binds the views, attaches a watcher that rewrites the sort name from the display name, wires the
 * optional copy-up and copy-down buttons, and fills the fields once. Subclasses change the mapping
 * through generateSortName and shouldAutocompleteSortname, and they can set mIgnoreTextChange to
 * stop the watcher for one edit. recordInitialValues, didValuesChange and setChanges work on both
 * fields, while the empty and duplicate checks look only at the display name.
 */
package com.renvinia.android.fragment;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.renvinia.CLZStringUtils;
import com.renvinia.R;
import com.google.android.material.textfield.TextInputEditText;

public class ManagePickListDetailDisplaySortNameFragment extends ManagePickListDetailFragment
{
  protected TextInputEditText mDisplayNameEditText;
  protected TextInputEditText mSortnameEditText;

  protected String mInitialDisplayName;
  protected String mInitialSortname;

  private ImageButton mGenerateUpButton;
  private ImageButton mGenerateDownButton;

  /**
   * Kept so that a repeated onStart can remove the previous watcher before adding a new one.
   */
  private TextWatcher mDisplayNameWatcher;
  private boolean mFieldsFilled;

  /**
   * While true, edits to the display name leave the sort name as it is.
   */
  protected boolean mIgnoreTextChange;

  @Override
  protected int getLayoutResourceID()
  {
    return R.layout.fragment_manage_pick_list_detail_displaysortname;
  }

  @Override
  protected void recordInitialValues()
  {
    mInitialDisplayName = getLookUpItem().getDisplayName();
    mInitialSortname = getLookUpItem().getRawSortName();
  }

  @Override
  protected void fillFields()
  {
    // Only the display field is null-checked, and the sort field is assumed to be bound alongside
    // it. The watcher is already attached, so setting the display name first fills the sort field
    // with a generated value, and the next line then replaces it with the stored raw sort name.
    if (mDisplayNameEditText != null && getLookUpItem() != null) {
      mDisplayNameEditText.setText(getLookUpItem().getDisplayName());
      mSortnameEditText.setText(getLookUpItem().getRawSortName());
    }

    // Setting the query text fires the watcher again, so the sort name becomes the generated form
    // of the query and not the stored one.
    if (mDisplayNameEditText != null && TextUtils.isEmpty(mQueryString) == false) {
      mDisplayNameEditText.setText(mQueryString);
    }
  }

  @Override
  protected boolean didValuesChange()
  {
    // True if either trimmed field differs from its recorded starting value.
    return (!CLZStringUtils.equals(trimmedString(mDisplayNameEditText), mInitialDisplayName)
            || !CLZStringUtils.equals(trimmedString(mSortnameEditText), mInitialSortname));
  }

  @Override
  protected boolean hasEmptyField()
  {
    // Only the display name must be non-empty, so an empty sort name passes.
    return TextUtils.isEmpty(trimmedString(mDisplayNameEditText));
  }

  @Override
  protected boolean lookupItemExists()
  {
    return getDatabase().lookUpItemExists(trimmedString(mDisplayNameEditText), mManagePickListInfo.getLookupItemClass());
  }

  @Override
  protected boolean didChangeIdentifyingFields()
  {
    return !CLZStringUtils.equals(trimmedString(mDisplayNameEditText), getLookUpItem().getDisplayName());
  }

  @Override
  public void onResume()
  {
    super.onResume();

    mDisplayNameEditText.requestFocus();
  }

  @Override
  public void onStart()
  {
    super.onStart();

    mDisplayNameEditText = getViewForID(R.id.mpl_displayname);
    mSortnameEditText = getViewForID(R.id.mpl_sortname);
    mGenerateDownButton = getViewForID(R.id.generatedownbutton);
    mGenerateUpButton = getViewForID(R.id.generateupbutton);

    // Without removing the old watcher, every repeated onStart would add one more watcher to the
    // same field.
    if (mDisplayNameWatcher != null) {
      mDisplayNameEditText.removeTextChangedListener(mDisplayNameWatcher);
    }

    mDisplayNameWatcher = new TextWatcher()
    {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {

      }

      @Override
      public void afterTextChanged(Editable s)
      {
        // Runs after every display-name edit, including programmatic setText calls.
        if (shouldAutocompleteSortname() && mIgnoreTextChange == false) {
          mSortnameEditText.setText(generateSortName(s.toString()));
        }
      }
    };
    mDisplayNameEditText.addTextChangedListener(mDisplayNameWatcher);

    // A button is wired only when the layout provides it.
    if (mGenerateDownButton != null) {
      mGenerateDownButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          generateDown();
        }
      });
    }

    if (mGenerateUpButton != null) {
      mGenerateUpButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          generateUp();
        }
      });
    }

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
    getLookUpItem().setDisplayNameAndSortName(trimmedString(mDisplayNameEditText), trimmedString(mSortnameEditText));
  }

  @Override
  protected String getEnteredDisplayName()
  {
    return trimmedString(mDisplayNameEditText);
  }

  protected void generateUp()
  {
    // Copies the sort name into the display name. That fires the watcher, which then regenerates
    // the sort name unless mIgnoreTextChange is set.
    mDisplayNameEditText.setText(trimmedString(mSortnameEditText));
  }

  protected void generateDown()
  {
    mSortnameEditText.setText(trimmedString(mDisplayNameEditText));
  }

  @Override
  protected boolean dismissOnTouchOutside()
  {
    return false;
  }

  protected String generateSortName(String displayName)
  {
    // The base mapping is the identity, so autocomplete makes the sort name an exact copy of the
    // display name.
    return displayName;
  }

  protected boolean shouldAutocompleteSortname()
  {
    return true;
  }
}
