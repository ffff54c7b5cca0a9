/*
 * Pairs a container tag name and a per-item tag name with the LookUpItem subclass they map to; the
 * three values are fixed at construction and exposed through getters.
 */
package com.renvinia.android;

import com.renvinia.android.entity.LookUpItem;
import com.j256.ormlite.dao.Dao;

public class LookUpItemParserConfig<T extends LookUpItem>
{
	private static final String LOG = LookUpItemParserConfig.class.getName();

	String mainTagName;
	String subTagName;
	Class<T> clazz;
	Dao<? extends LookUpItem, Integer> dao;

	public LookUpItemParserConfig(String mainTagName, String subTagName, Class<T> clazz)
	{
		this.mainTagName = mainTagName;
		this.subTagName = subTagName;
		this.clazz = clazz;
	}

	public String getMainTagName()
	{
		return mainTagName;
	}

	public String getSubTagName()
	{
		return subTagName;
	}

	public Class<T> getClazz()
	{
		return clazz;
	}
}
