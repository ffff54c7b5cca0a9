/*
 * A fragment whose instance is kept across activity recreation, such as on screen rotation.
 */
package com.renvinia.android.workfragment;

import android.os.Bundle;

import com.renvinia.android.fragment.RoboORMSherlockFragment;

public class WorkFragment
extends RoboORMSherlockFragment
{
  private static final String LOG = "WorkFragment";
  
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    // Because of retention, onCreate is not called again on configuration changes.
    setRetainInstance(true);
  }
}
