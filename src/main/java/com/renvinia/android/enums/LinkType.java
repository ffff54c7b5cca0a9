package com.renvinia.android.enums;

/**
 * The kind of a link of a collectible. The code is the urltype text of the XML; the database keeps
 * the enum name.
 */
public enum LinkType {
    URL("URL"),
    TRAILERURL("TrailerURL"),
    MOVIEFILE("MovieFile"),
    TRAILERFILE("TrailerFile"),
    IMAGEFILE("ImageFile"),
    OTHERFILE("OtherFile");

    private final String mCode;

    LinkType(String code) {
        mCode = code;
    }

    public String getCode() {
        return mCode;
    }

    /**
     * The type whose code (or name) matches, ignoring case; null for an unknown or missing one.
     */
    public static LinkType linkTypeFromIDString(String idString) {
        if (idString == null) {
            return null;
        }
        String trimmed = idString.trim();
        for (LinkType linkType : values()) {
            if (linkType.mCode.equalsIgnoreCase(trimmed) || linkType.name().equalsIgnoreCase(trimmed)) {
                return linkType;
            }
        }
        return null;
    }
}
