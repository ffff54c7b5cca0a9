/*
 * Fragment holding only a log tag and an empty no-argument constructor.
 */
package com.renvinia.android.fragment;

import androidx.fragment.app.Fragment;

public class AddManuallyFragmentMovies extends Fragment
{
  private static final String LOG = "AddManuallyFragmentMovies";

  public AddManuallyFragmentMovies()
  {

  }
}
