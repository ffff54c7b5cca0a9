package com.renvinia.android;

/**
 * One field in which a collectible from Connect differs from the local copy: the field name and
 * both values (either may be null).
 */
public class ConnectSyncChange
{
	private final String mFieldName;
	private final String mLocalValue;
	private final String mConnectValue;

	public ConnectSyncChange(String fieldName, String localValue, String connectValue)
	{
		mFieldName = fieldName;
		mLocalValue = localValue;
		mConnectValue = connectValue;
	}

	public String getFieldName()
	{
		return mFieldName;
	}

	public String getLocalValue()
	{
		return mLocalValue;
	}

	public String getConnectValue()
	{
		return mConnectValue;
	}

	@Override
	public String toString()
	{
		return mFieldName + ": " + mLocalValue + " -> " + mConnectValue;
	}
}
