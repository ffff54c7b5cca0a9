package com.renvinia.android.edit;

import java.util.ArrayList;
import java.util.List;

/**
 * A way of adding / editing a collectible: its title and its tabs, in display order.
 */
public class EditOption
{
	public final List<EditTab> mEditTabList = new ArrayList<>();
	public String mEditOptionTitle;
}
