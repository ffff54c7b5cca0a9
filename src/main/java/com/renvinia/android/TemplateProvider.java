/*
 * Base for template catalogues. Subclasses supply an ordered list and a default template, and the
 * shared methods look templates up by ID and build two string arrays for a preference list. The
 * arrays line up by index, so entry i's display name pairs with entry i's ID string.
 */
package com.renvinia.android;

import com.renvinia.R;

import java.util.List;

public abstract class TemplateProvider
	{	
	public static final Template CLEAR_DARK = new Template(5, "Dark", "view_item_details_plain.xsl", "view_item_details_plaindark.css", R.drawable.template_background_cleardark, true, "dark");
	public static final Template CLEAR_LIGHT = new Template(6, "Light", "view_item_details_plain.xsl", "view_item_details_plainlight.css", R.drawable.template_background_clearlight, false, "light");
	
	public abstract List<Template> getSortedTemplates();
	public abstract Template getDefaultTemplate();
	
	/**
	 * Linear search in list order. An unknown ID, such as 1 when only 5 and 6 are listed, falls
	 * back to the default template instead of returning null.
	 */
	public Template getTemplateForID(int pTemplateID)
		{
		for (Template template : getSortedTemplates())
			if (template.getID() == pTemplateID)
				return (template);
		
		return (getDefaultTemplate());
		}
	
	public String[] getPrefEntries()
		{
		String[] entries = new String[getSortedTemplates().size()];
		
		for (int i = 0; i < entries.length; i++)
			entries[i] = getSortedTemplates().get(i).getDisplayName();
		
		return (entries);
		}

	/**
	 * IDs are turned into strings for the preference list; getTemplateForID takes the int back.
	 */
	public String[] getPrefEntryValues()
		{
		String[] entries = new String[getSortedTemplates().size()];
		
		for (int i = 0; i < entries.length; i++)
			entries[i] = Integer.toString(getSortedTemplates().get(i).getID());
		
		return (entries);
		}
	}
