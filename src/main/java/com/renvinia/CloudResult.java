package com.renvinia;

/**
 * The response element of a cloud reply: whether it is an error, its code and message, and the
 * whole reply XML.
 */
public class CloudResult {

	private final boolean mIsError;
	private final String mAdditionalInfo;
	private final int mCode;
	private final String mXML;

	public CloudResult(boolean isError, String additionalInfo, int code, String xml) {
		mIsError = isError;
		mAdditionalInfo = additionalInfo;
		mCode = code;
		mXML = xml;
	}

	public boolean isError() {
		return mIsError;
	}

	public String getAdditionalInfo() {
		return mAdditionalInfo;
	}

	public int getCode() {
		return mCode;
	}

	public String getXML() {
		return mXML;
	}
}
