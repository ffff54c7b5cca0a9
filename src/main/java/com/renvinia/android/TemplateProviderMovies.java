/*
 * Supplies the movie template list, holding the light and dark clear templates in that order, with
 * the light one as default.
 */
package com.renvinia.android;

import java.util.ArrayList;
import java.util.List;

public class TemplateProviderMovies extends TemplateProvider
	{
	/**
	 * These IDs are not in TEMPLATES, so getTemplateForID maps each of them to the default
	 * template.
	 */
	public static final int OLD_BACKDROP_ID = 1;
	public static final int OLD_CARBON_LIGHT_ID = 3;
	public static final int OLD_CARBON_DARK_ID = 4;
	
	private static final List<Template> TEMPLATES;
	private static final Template DEFAULT_TEMPLATE;	
	
	static
		{
		TEMPLATES = new ArrayList<Template>();
		
		TEMPLATES.add(CLEAR_LIGHT);
		TEMPLATES.add(CLEAR_DARK);
		
		// Index 0 is CLEAR_LIGHT, so any ID not in the list resolves to the light template.
		DEFAULT_TEMPLATE = TEMPLATES.get(0);		
		}

	@Override
	public List<Template> getSortedTemplates()
		{
		return (TEMPLATES);
		}

	@Override
	public Template getDefaultTemplate()
		{
		return (DEFAULT_TEMPLATE);
		}
	}
