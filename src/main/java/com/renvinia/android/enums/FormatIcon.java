/*
 * Maps free-text format names to one of nine disc or tape formats. For each format it holds list
 * and large drawable IDs, light and dark tint color IDs, light and dark template icon file names,
 * and black and white monochrome icon file names. Callers go through iconForFormatName, directly
 * or via static helpers that pick a theme-specific file name or list drawable, then read the
 * constant's getters. getIdForSubmit gives each format's numeric submission id as a string.
 */
package com.renvinia.android.enums;

import com.renvinia.javamobile.android.movies.R;

import jarjar.org.apache.commons.lang3.StringUtils;

public enum FormatIcon {
	
	/**
	 * Arguments run: list drawable, large drawable, light template file, dark template file, light
	 * tint, dark tint, black monochrome file, white monochrome file; formats without a dark
	 * variant repeat the light value.
	 */
	BLU_RAY(R.drawable.ic_format_bluray, R.drawable.ic_format_bluray,
			"icon-format-bluray.png", "icon-format-bluray.png", R.color.bluRayIconColor, R.color.bluRayIconColor,
            "ic-format-bluray-black.png", "ic-format-bluray-white.png"),
	BLU_RAY_3D(R.drawable.ic_format_bluray3d, R.drawable.ic_format_bluray3d,
			"icon-format-bluray3d.png", "icon-format-bluray3d.png", R.color.bluRayIconColor, R.color.bluRayIconColor,
            "ic-format-bluray3d-black.png", "ic-format-bluray3d-white.png"),
	DVD(R.drawable.ic_format_dvd,R.drawable.ic_format_dvd,
			"icon-format-dvd.png", "icon-format-dvd-dark.png", R.color.dvdIconColor, R.color.dvdIconColorDark,
            "ic-format-dvd-black.png", "ic-format-dvd-white.png"),
	HDDVD(R.drawable.ic_format_hddvd, R.drawable.ic_format_hddvd,
			"icon-format-hddvd.png", "icon-format-hddvd.png", R.color.hdDVDIconColor, R.color.hdDVDIconColor,
            "ic-format-hddvd-black.png", "ic-format-hddvd-white.png"),
	LASERDISC(R.drawable.ic_format_laserdisc, R.drawable.ic_format_laserdisc,
			"icon-format-laserdisc.png", "icon-format-laserdisc-dark.png", R.color.laserDiscIconColor, R.color.laserDiscIconColorDark,
            "ic-format-laserdisc-black.png", "ic-format-laserdisc-white.png"),
	VHS(R.drawable.ic_format_vhs, R.drawable.ic_format_vhs,
			"icon-format-vhs.png", "icon-format-vhs-dark.png", R.color.vhsIconColor, R.color.vhsIconColorDark,
            "ic-format-vhs-black.png", "ic-format-vhs-white.png"),
    UHD(R.drawable.ic_format_uhd, R.drawable.ic_format_uhd,
            "icon-format-uhd.png", "icon-format-uhd.png", R.color.bluRayIconColor, R.color.bluRayIconColor,
            "ic-format-uhd-black.png", "ic-format-uhd-white.png"),
	UMD(R.drawable.ic_format_umd, R.drawable.ic_format_umd,
			"icon-format-umd.png", "icon-format-umd-dark.png", R.color.umdIconColor, R.color.umdIconColorDark,
            "ic-format-umd-black.png", "ic-format-umd-white.png"),
    /**
     * OTHER has no template icon, so the template getters return null for it, while its monochrome
     * names are empty strings rather than null.
     */
    OTHER(R.drawable.ic_format_other, R.drawable.ic_format_other,
            null, null, R.color.otherIconColor, R.color.otherIconColorDark,
            "", "")
	;

	private final int mDrawableID;
	/**
	 * In every constant here this holds the same resource as mDrawableID.
	 */
	private final int mLargeDrawableID;
	private final String mTemplateIconName;
	private final String mDarkTemplateIconName;
	private final int mColorTintID;
	private final int mColorDarkTintID;
    private final String mTemplateIconMonochromeBlack;
    private final String mTemplateIconMonochromeWhite;

    FormatIcon(int drawableID, int largeDrawableID,
			   String templateIconName, String darkTemplateIconName, int colorID, int colorDarkID,
               String templateIconMonochromeBlack, String templateIconMonochromeWhite)
	{
		this.mDrawableID = drawableID;
		this.mLargeDrawableID = largeDrawableID;
		this.mTemplateIconName = templateIconName;
		this.mDarkTemplateIconName = darkTemplateIconName;
		this.mColorTintID = colorID;
		this.mColorDarkTintID = colorDarkID;
        this.mTemplateIconMonochromeBlack = templateIconMonochromeBlack;
        this.mTemplateIconMonochromeWhite = templateIconMonochromeWhite;
	}

	/**
	 * The catalogue's format id sent when submitting a missing barcode; the same ids as the format
	 * list of add/FormatSyncService (res/raw/submit_formats.xml).
	 */
	public String getIdForSubmit()
	{
		switch (this) {
			case BLU_RAY: return "1";
			case BLU_RAY_3D: return "2";
			case DVD: return "3";
			case HDDVD: return "4";
			case LASERDISC: return "5";
			case VHS: return "6";
			case UHD: return "7";
			case UMD: return "8";
			default: return "9";
		}
	}

	/**
	 * Ignores theme and always returns the light template name; getTemplateFormatIcon chooses by
	 * theme.
	 */
	@Deprecated
	public static String getTemplateFormatIconForFormatName(String name)
	{
		FormatIcon formatIcon = iconForFormatName(name);
		if (formatIcon == null) {
			return null;
		}
		return formatIcon.getTemplateIconName();
	}

	/**
	 * Returns null for a null or empty name, and also for names that fall to OTHER, whose template
	 * names are null.
	 */
	public static String getTemplateFormatIcon(String name, boolean isDarkTheme)
	{
		FormatIcon formatIcon = iconForFormatName(name);
		if (formatIcon == null) {
			return null;
		}

		return isDarkTheme ? formatIcon.mDarkTemplateIconName : formatIcon.mTemplateIconName;
	}

    public static String getMonochromeTemplateFormatIconName(String name, boolean isDarkTheme)
    {
        FormatIcon formatIcon = iconForFormatName(name);
        if (formatIcon == null) {
            return null;
        }

        // Dark themes get the white monochrome file and light themes the black one; OTHER yields
        // an empty string.
        return isDarkTheme ? formatIcon.mTemplateIconMonochromeWhite : formatIcon.mTemplateIconMonochromeBlack;
    }

	/**
	 * Matches case-insensitively by substring and the first match wins, so more specific tests
	 * must stay above broader ones; null or empty input gives null, and anything unmatched gives
	 * OTHER, never null.
	 */
	public static FormatIcon iconForFormatName(String name)
	{
		FormatIcon formatIcon = null;
		
		if (!StringUtils.isNotEmpty(name)) {
			return null;
		} else if (name.toLowerCase().contains("ultraviolet")) {
			formatIcon = OTHER;
		} else if (name.toLowerCase().contains("vuduhd")) {
			formatIcon = OTHER;
		} else if (name.toLowerCase().contains("uhd")) {
            formatIcon = UHD;
        } else if (name.toLowerCase().contains("ultra")) {
            formatIcon = UHD;
        } else if (name.toLowerCase().contains("blu-ray 3d")) {
			formatIcon = BLU_RAY_3D;
		} else if (name.toLowerCase().contains("bluray 3d")) {
				formatIcon = BLU_RAY_3D;
		} else if (name.toLowerCase().contains("blu-ray")) {
			formatIcon = BLU_RAY;
		} else if (name.toLowerCase().contains("bluray")) {
			formatIcon = BLU_RAY;
		} else if (name.toLowerCase().contains("hddvd")) {
			formatIcon = HDDVD;
		} else if (name.toLowerCase().contains("hd-dvd")) {
			formatIcon = HDDVD;
		} else if (name.toLowerCase().contains("hd dvd")) {
			formatIcon = HDDVD;
		} else if (name.toLowerCase().contains("dvd")) {
			formatIcon = DVD;
		} else if (name.toLowerCase().contains("superbit")) {
			formatIcon = DVD;
		} else if (name.toLowerCase().contains("vhs")) {
			formatIcon = VHS;
		} else if (name.toLowerCase().contains("vcr")) { // same as VHS
			formatIcon = VHS;
		} else if (name.toLowerCase().contains("laserdisk")) { // same as LaserDisc
			formatIcon = LASERDISC;
		} else if (name.toLowerCase().contains("laserdisc")) {
			formatIcon = LASERDISC;
		} else if (name.toLowerCase().contains("umd")) {
			formatIcon = UMD;
		} else {
			formatIcon = OTHER;
		}

		return formatIcon;
	}

	/**
	 * Returns -1 only when the name is null or empty; otherwise it returns the list drawable,
	 * including OTHER's.
	 */
	public static int listIconForFormat(String name) {
		FormatIcon formatIcon = iconForFormatName(name);
		if (formatIcon == null) {
			return -1;
		} else {
			return formatIcon.mDrawableID;
        }
    }

    public boolean isOther() {
        return this == OTHER;
    }

    public int getColorDarkTintID()
	{
		return mColorDarkTintID;
	}

	public int getColorTintID()
	{
		return mColorTintID;
	}

	public int getDrawableID()
	{
		return mDrawableID;
	}

	public String getTemplateIconName()
	{
		return mTemplateIconName;
	}

	public String getDarkTemplateIconName()
	{
		return mDarkTemplateIconName;
	}

	public int getLargeDrawableID() {
		return mLargeDrawableID;
	}
}
