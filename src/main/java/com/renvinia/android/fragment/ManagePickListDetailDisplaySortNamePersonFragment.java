/*
 * Adjusts the display and sort name editor for people by splitting the display name on spaces to
 * build a sort name. The first token is moved to the end, after a comma.
 */
package com.renvinia.android.fragment;

import com.renvinia.CLZStringUtils;
import com.renvinia.R;

public class ManagePickListDetailDisplaySortNamePersonFragment extends ManagePickListDetailDisplaySortNameFragment
{
  @Override
  protected int getLayoutResourceID()
  {
    return R.layout.fragment_manage_pick_list_detail_persondisplaysortname;
  }

  @Override
  protected String generateSortName(String displayName)
  {
    // Splitting on a single space means that runs of spaces produce empty tokens, which are still
    // joined into the result.
    String[] components = displayName.split(" ");

    // A name with no space comes back unchanged.
    if (components.length > 1) {
      String lastName = components[0];
      String firstName = "";

      for (int i = 1; i < components.length; i++) {
        firstName = CLZStringUtils.concatWithSeparator(firstName, components[i], " ");
      }

      // With "Ann Lee" the first token "Ann" is placed after the remaining tokens and the ", "
      // separator.
      return CLZStringUtils.concatWithSeparator(firstName, lastName, ", ");
    }

    return displayName;
  }

  @Override
  protected void generateDown()
  {
    // Uses the raw display text rather than the trimmed value used by the base class.
    mSortnameEditText.setText(generateSortName(mDisplayNameEditText.getText().toString()));
  }

  @Override
  protected void generateUp()
  {
    // Suppresses the watcher while the text is copied up. Otherwise a display name of "Lee, Ann"
    // would immediately regenerate the sort name as "Ann, Lee,". The flag is cleared afterwards
    // because setText notifies the watcher synchronously.
    mIgnoreTextChange = true;
    super.generateUp();
    mIgnoreTextChange = false;
  }
}
