/*
 * Keeps per-field default values for movies in MoviePrefs and edits them through eleven
 * tag-injected views. initFields attaches listeners. fillFieldsFromPrefs copies the stored
 * defaults into the views, and saveFieldsToPrefs reads them back. Both cast the given Prefs to
 * MoviePrefs, so any other Prefs subtype throws ClassCastException. Two anonymous listeners couple
 * the seen-it and today-viewing-date checkboxes so that a viewing date set to today always implies
 * the movie was seen.
 */
package com.renvinia.android.fragment;

import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.renvinia.android.MoviePrefs;
import com.renvinia.android.entity.Country;
import com.renvinia.android.entity.Genre;
import com.renvinia.android.entity.Location;
import com.renvinia.android.entity.Owner;
import com.renvinia.android.entity.StorageDevice;
import com.renvinia.android.entity.Store;
import com.renvinia.android.enums.CollectionStatus;
import com.renvinia.android.util.CollectionStatusSpinnerAdapter;
import com.renvinia.android.util.Prefs;
import com.renvinia.android.view.RatingSliderView;
import com.renvinia.android.view.SingleValueAutoComplete;

import java.util.Arrays;

import roboguice.inject.InjectView;

public class FieldDefaultsFragmentMovies extends FieldDefaultsFragment {
	
	@InjectView(tag="fielddefaults_genre") private SingleValueAutoComplete mGenreField;
	@InjectView(tag="fielddefaults_country") private SingleValueAutoComplete mCountryField;
	@InjectView(tag="fielddefaults_store") private SingleValueAutoComplete mStoreField;
	@InjectView(tag="fielddefaults_owner") private SingleValueAutoComplete mOwnerField;
	@InjectView(tag="fielddefaults_location") private SingleValueAutoComplete mLocationField;
	@InjectView(tag="fielddefaults_storagedevice") private SingleValueAutoComplete mStorageDeviceField;
	@InjectView(tag="fielddefaults_collection_status") private Spinner mCollectionStatusSpinner;
	@InjectView(tag="fielddefaults_my_rating") private RatingSliderView mRatingSliderView;
	@InjectView(tag="fielddefaults_seen_it") private CheckBox mSeenItCheckBox;
	@InjectView(tag="fielddefaults_set_today_viewingdate") private CheckBox mTodayViewingDateCheckBox;
	@InjectView(tag="fielddefaults_set_today_purchasedate") private CheckBox mTodayPurchaseDateCheckBox;
	

	@Override
	protected void initFields() {
		// Each autocomplete gets a display label and a listener built for the entity class
		// matching that field.
		mGenreField.initialize("Genre", new SingleValueAutoCompleteListenerImpl(Genre.class));
		mCountryField.initialize("Country", new SingleValueAutoCompleteListenerImpl(Country.class));
		mStoreField.initialize("Store", new SingleValueAutoCompleteListenerImpl(Store.class));
		mOwnerField.initialize("Owner", new SingleValueAutoCompleteListenerImpl(Owner.class));
		mLocationField.initialize("Location", new SingleValueAutoCompleteListenerImpl(Location.class));
		mStorageDeviceField.initialize("Storage Device", new SingleValueAutoCompleteListenerImpl(StorageDevice.class));
		
		mCollectionStatusSpinner.setAdapter(new CollectionStatusSpinnerAdapter(getContext()));
		mCollectionStatusSpinner.setOnItemSelectedListener(new OnSpinnerItemClickListenerImpl());
		
		mRatingSliderView.setListener(new OnRatingChangedImpl());
		// The two coupling listeners are field initializers, so they are already assigned when
		// initFields runs and are not null here.
		mSeenItCheckBox.setOnCheckedChangeListener(mSeenItCheckedListener);
		mTodayViewingDateCheckBox.setOnCheckedChangeListener(mTodayViewingDateCheckedListener);
		// The purchase-date checkbox uses the generic listener and has no link to seen-it.
		mTodayPurchaseDateCheckBox.setOnCheckedChangeListener(new OnCheckedChangedImpl());
	}

	@Override
	protected void fillFieldsFromPrefs(Prefs prefs) {
		MoviePrefs moviePrefs = (MoviePrefs)prefs;
		
		mGenreField.setValue(moviePrefs.getFieldDefaultGenre());
		mCountryField.setValue(moviePrefs.getFieldDefaultCountry());
		mStoreField.setValue(moviePrefs.getFieldDefaultStore());
		mOwnerField.setValue(moviePrefs.getFieldDefaultOwner());
		mLocationField.setValue(moviePrefs.getFieldDefaultLocation());
		mStorageDeviceField.setValue(moviePrefs.getFieldDefaultStorageDevice());
		// The spinner position is the status's index in orderedCollectionStatus, which assumes the
		// adapter lists statuses in that same order. For example, a status third in that array
		// selects position 2. If the stored status is absent, indexOf yields -1 and that value is
		// passed to setSelection.
		mCollectionStatusSpinner.setSelection(Arrays.asList(CollectionStatus.orderedCollectionStatus()).indexOf(moviePrefs.getFieldDefaultCollectionStatus()));
		mRatingSliderView.setCurrentRating(moviePrefs.getFieldDefaultMyRating());
		// setChecked fires the coupling listeners, so the order of these two lines matters. If
		// prefs hold seen-it false and today-viewing true, unchecking seen-it first clears
		// today-viewing. The next line then checks it again, which forces seen-it back on.
		mSeenItCheckBox.setChecked(moviePrefs.getFieldDefaultSeenIt());
		mTodayViewingDateCheckBox.setChecked(moviePrefs.getFieldDefaultTodayViewing());
		mTodayPurchaseDateCheckBox.setChecked(moviePrefs.getFieldDefaultTodayPurchase());
	}

	@Override
	protected void saveFieldsToPrefs(Prefs prefs) {
		MoviePrefs moviePrefs = (MoviePrefs)prefs;
		
		moviePrefs.setFieldDefaultGenre(mGenreField.getValue());
		moviePrefs.setFieldDefaultCountry(mCountryField.getValue());
		moviePrefs.setFieldDefaultStore(mStoreField.getValue());
		moviePrefs.setFieldDefaultOwner(mOwnerField.getValue());
		moviePrefs.setFieldDefaultLocation(mLocationField.getValue());
		moviePrefs.setFieldDefaultStorageDevice(mStorageDeviceField.getValue());
		// getSelectedItem returns the adapter's item object, cast to CollectionStatus. With no
		// selection it is null, and null is what gets stored.
		moviePrefs.setFieldDefaultCollectionStatus((CollectionStatus)mCollectionStatusSpinner.getSelectedItem());
		moviePrefs.setFieldDefaultMyRating(mRatingSliderView.getCurrentRating());
		moviePrefs.setFieldDefaultSeenIt(mSeenItCheckBox.isChecked());
		moviePrefs.setFieldDefaultTodayViewing(mTodayViewingDateCheckBox.isChecked());
		moviePrefs.setFieldDefaultTodayPurchase(mTodayPurchaseDateCheckBox.isChecked());
	}
	
	/**
	 * Checking today-viewing-date forces seen-it on. Unchecking it leaves seen-it as it is.
	 */
	private CheckBox.OnCheckedChangeListener mTodayViewingDateCheckedListener = new CheckBox.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton button, boolean value) {
			if(value == true) {
				mSeenItCheckBox.setChecked(true);
			}
		}
	};

	/**
	 * Unchecking seen-it clears today-viewing-date. Checking it does not set a date, which keeps
	 * the rule that today-viewing implies seen-it.
	 */
	private CheckBox.OnCheckedChangeListener mSeenItCheckedListener = new CheckBox.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton button, boolean value) {
			if(value == false) {
				mTodayViewingDateCheckBox.setChecked(false);
			}
		}
	};
	
}
