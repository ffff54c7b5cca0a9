/*
 * Adds storage device and slot text to a movie result. Its comparators order results either by a
 * normalized device sort key or by the raw slot string.
 */
package com.renvinia.android.database;

import android.text.TextUtils;

import com.renvinia.CLZStringUtils;

import java.util.Comparator;

public class PartialResultStorageDeviceSlot extends PartialResultMovies
{
	private String mStorageDevice, mStorageDeviceSort;
	private String mStorageSlot;

	public PartialResultStorageDeviceSlot(int theId)
	{
		super(theId);
	}

	public String getStorageDevice()
	{
		return mStorageDevice;
	}

	public void setStorageDevice(String theStorageDevice)
	{
		mStorageDevice = theStorageDevice;
	}

	public String getStorageDeviceSort()
	{
		return mStorageDeviceSort;
	}

	/**
	 * Falls back to the device name when the argument is null or empty, so setStorageDevice must
	 * be called first. The stored key is always the normalized form, not the argument as given.
	 */
	public void setStorageDeviceSort(String theStorageDeviceSort)
	{
		mStorageDeviceSort = CLZStringUtils.normalizeForSorting(TextUtils.isEmpty(theStorageDeviceSort) ? getStorageDevice() : theStorageDeviceSort);
	}

	public String getStorageSlot()
	{
		return mStorageSlot;
	}

	public void setStorageSlot(String theStorageSlot)
	{
		mStorageSlot = theStorageSlot;
	}
	
	public static final Comparator<PartialResultStorageDeviceSlot> COMPARATOR_STORAGE_DEVICE = new Comparator<PartialResultStorageDeviceSlot>() {
		@Override
		public int compare(PartialResultStorageDeviceSlot lhs, PartialResultStorageDeviceSlot rhs) {
			return ALPHA_NUM_COMPARATOR.compare(lhs.getStorageDeviceSort(), rhs.getStorageDeviceSort());
		}
	};
	
	/**
	 * Compares the slot text as it was set, without normalization, through the alphanumeric
	 * comparator.
	 */
	public static final Comparator<PartialResultStorageDeviceSlot> COMPARATOR_STORAGE_SLOT = new Comparator<PartialResultStorageDeviceSlot>() {
		@Override
		public int compare(PartialResultStorageDeviceSlot lhs, PartialResultStorageDeviceSlot rhs) {
			return ALPHA_NUM_COMPARATOR.compare(lhs.getStorageSlot(), rhs.getStorageSlot());
		}
	};
}
