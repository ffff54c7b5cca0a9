/*
 * Maps the numeric status codes of a search reply to constants, with every code that has no
 * constant resolving to UNKNOWN.
 */
package com.renvinia.android.search;

public enum SearchResponse
{
    UNKNOWN(100),
    INVALID_XML(101),
    INVALID_USER(102),
    INVALD_ACTION(103),
    INVALID_LOGIN(104),
    INVALID_RIGHTS(105),
    NO_CLZ_ACCOUNT_MATCHING_RECEIPT(106),

    FREE_MODE_SEARCH_LIMIT_EXCEEDED(109),

    INVALID_TOKEN(401),
    ACCESS_TOKEN_NOT_EXPIRED(4004),
    REFRESH_TOKEN_EXPIRED(4003),
    INVALID_TOKEN_PROVIDED(4002),
    NO_TOKEN_PROVIDED(4001),

    SUCCESS(201);

    private int mCode;

    private SearchResponse(int code)
    {
        mCode = code;
    }

    public int getCode()
    {
        return mCode;
    }

    /**
     * Does a linear scan over all constants. For example, 4003 gives REFRESH_TOKEN_EXPIRED, while
     * 107 or 402 give UNKNOWN.
     */
    public static SearchResponse getResponseForCode(int code)
    {
        for (SearchResponse response : SearchResponse.values()) {
            if (response.mCode == code) { return response; }
        }

        return SearchResponse.UNKNOWN;
    }
}
