package com.renvinia.android.edit;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.renvinia.android.entity.Collectible;

import java.util.List;

/**
 * Supplies the edit options of an app; subclasses build the options (their tab fragments come
 * from the injector) and pick the one that fits a collectible.
 */
public abstract class EditOptionProvider
{
	@Inject
	protected Injector mInjector;

	protected abstract List<EditOption> getNewEditOptionList();

	protected abstract EditOption editOptionForCollectible(List<EditOption> editOptionList, Collectible collectible);

	public EditOption getEditOptionForCollectible(Collectible collectible)
	{
		return editOptionForCollectible(getNewEditOptionList(), collectible);
	}
}
