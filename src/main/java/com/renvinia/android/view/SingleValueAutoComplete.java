/*
 * Holds one string value as a single row that is replaced, never added to: init, setValue and
 * removeRow each clear the layout and put back one SingleValueRow. A row built with no value
 * serves as the empty placeholder and hides its remove controls. A tap on the row is reported as
 * onClick, and the edit button as editSelected, to the listener set through initialize. The value
 * is saved and restored with the view's instance state in a Bundle.
 */
package com.renvinia.android.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

public class SingleValueAutoComplete extends ValueAutoComplete {

    @Override
    protected boolean shouldConfirmDelete() {
        return false;
    }

    public interface SingleValueAutoCompleteListener {
        /**
         * Callbacks: onClick when the row's text is tapped, editSelected when its edit button is
         * pressed; no index is passed since there is only one row.
         */
        void onClick(SingleValueAutoComplete singleValueAutoComplete);
        void editSelected(SingleValueAutoComplete valueAutoComplete);
    }

    private SingleValueAutoCompleteListener mListener;

    public SingleValueAutoComplete(Context context) {
        super(context);
    }

    public SingleValueAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SingleValueAutoComplete(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void initialize(String title, SingleValueAutoCompleteListener listener) {
        mValueTitle = title;
        this.mListener = listener;
    }

    public void initialize(String title, SingleValueAutoCompleteListener listener, boolean showEditButton) {
        initialize(title,listener);
        // Rows read this flag only when they are built, so it reaches the shown row only after the
        // next setValue or removal.
        mShowEditButton = showEditButton;
    }

    @Override
    protected void init() {
        super.init();
        removeAllViews();
        addView(new SingleValueRow(getContext(), null));
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // A missing key gives null, which restores the empty placeholder row.
            setValue(bundle.getString("value"));
            state = bundle.getParcelable("superstate");
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable state = super.onSaveInstanceState();
        Bundle bundle = new Bundle();
        bundle.putParcelable("superstate", state);
        bundle.putString("value", getValue());
        return bundle;
    }

    protected void addRowTouched() {
        if(mListener != null){
            mListener.onClick(this);
        }
    }

    @Override
    protected void valueRowTouched(ValueRow valueRow) {
        if(mListener != null){
            mListener.onClick(this);
        }
    }

    @Override
    protected void removeRow(ValueRow row) {
        // Removing the only value leaves a fresh empty row in its place rather than an empty
        // layout.
        removeAllViews();
        addView(new SingleValueRow(getContext(), null));
    }

    @Override
    protected void editSelected(ValueRow row) {
        if(mListener != null){
            mListener.editSelected(this);
        }
    }

    public String getValue() {
        // Returns the first row's value, which is null for the placeholder built by init or
        // removeRow; null is also returned if no row is attached.
        for (View child : getChildren()) {
            if (child instanceof ValueRow) {
                return ((ValueRow)child).getValue();
            }
        }
        return null;
    }

    public void setValue(String value) {
        removeAllViews();
        // An empty or null value builds the placeholder row with its remove controls hidden.
        addView(new SingleValueRow(getContext(), value));
    }

    private class SingleValueRow extends ValueRow {
        SingleValueRow(Context context, String value) {
            super(context, value);
            // With no value there is nothing to remove, so both remove controls are hidden; the
            // base row already hides the edit button for empty values.
            if (TextUtils.isEmpty(value)) {
                this.mRemoveButton.setVisibility(View.GONE);
                this.mRemoveConfirmButton.setVisibility(View.GONE);
            }
        }
    }

}
