package com.renvinia.android;

import com.renvinia.android.util.VTDHelp;
import com.ximpleware.VTDNav;

import java.math.BigDecimal;

/**
 * Reading values from Connect XML.
 */
public class XMLImport
{
	/**
	 * The decimal in the child element with this tag, as XMLStringBuilder writes it (plain
	 * number, e.g. "19.99"). Reads like VTDHelp.decimalValueForTag.
	 */
	public static BigDecimal parseDecimalFromConnectXml(VTDNav nav, String tagName)
	{
		return VTDHelp.decimalValueForTag(nav, tagName);
	}
}
