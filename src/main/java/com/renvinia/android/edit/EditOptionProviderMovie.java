/*
 * Supplies the movie edit screen with one edit option titled "Add movie" whose three tabs, Main,
 * Edition and Personal, wrap fragments taken from the injector, and resolves every collectible to
 * an option from the list it is given.
 */
package com.renvinia.android.edit;

import com.renvinia.android.entity.Collectible;

import java.util.ArrayList;
import java.util.List;

public class EditOptionProviderMovie extends EditOptionProvider
{
	@Override
	protected List<EditOption> getNewEditOptionList()
	{
		List<EditOption> list = new ArrayList<>();
		
		EditOption editOption = new EditOption();
		editOption.mEditTabList.add(new EditTab(mInjector.getInstance(EditMainFragment.class),"Main"));
		editOption.mEditTabList.add(new EditTab(mInjector.getInstance(EditEditionFragment.class), "Edition"));
		editOption.mEditTabList.add(new EditTab(mInjector.getInstance(EditPersonalFragment.class), "Personal"));
		editOption.mEditOptionTitle = "Add movie";

		list.add(editOption);
		
		return list;
	}
	
	@Override
	protected EditOption editOptionForCollectible(List<EditOption> editOptionList, Collectible collectible)
	{
		// Index 0 is returned whatever the collectible is; with the single-entry list built above,
		// that is the only option.
		return editOptionList.get(0);
	}
	
}
