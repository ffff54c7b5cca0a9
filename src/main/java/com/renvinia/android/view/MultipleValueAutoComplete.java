/*
 * Shows a vertical list of string values, one removable row per value, followed by a single add
 * row that is kept last. Values come in through setValues, addValue and replaceValueAt and are
 * read back by walking the child rows, so the views are the only store of the list. A tap on a
 * value row or on the add row reports onClick to the listener. The edit button reports the row's
 * position, which a caller can pass to replaceValueAt. The list is saved and restored with the
 * view's instance state inside a Bundle.
 */
package com.renvinia.android.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.ListUtils;

public class MultipleValueAutoComplete extends ValueAutoComplete {

    /**
     * Callbacks for the host: onClick for a tap on the add row or on any value's text, and
     * onEditRowClick with the child index of the row whose edit button was pressed.
     */
    public interface MultibleValueAutoCompleteListener {
        void onClick(MultipleValueAutoComplete valueAutoComplete);
        void onEditRowClick(MultipleValueAutoComplete valueAutoComplete, int index);
    }

    private MultibleValueAutoCompleteListener mListener;

    public MultipleValueAutoComplete(Context context) {
        super(context);
    }

    public MultipleValueAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultipleValueAutoComplete(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void initialize(String title, MultibleValueAutoCompleteListener listener) {
        mValueTitle = title;
        mListener = listener;
        // The add row's label is the title with a prefix, lowercased, so a title of "Tag" gives
        // "add tag".
        mEmptyRow.setValueTitle(("Add " + mValueTitle).toLowerCase());
    }

    public void initialize(String title, MultibleValueAutoCompleteListener listener, boolean showEditButton) {
        initialize(title,listener);
        // Set after the base initialize, and read only when a ValueRow is built, so rows already
        // present keep their edit button visibility; call this before adding values.
        mShowEditButton = showEditButton;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only a Bundle written by onSaveInstanceState carries the list; any other state goes
        // straight to the parent. The keys here must match those used when saving.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            List<String> array = bundle.getStringArrayList("values");
            setValues(array);
            state = bundle.getParcelable("superstate");
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable state = super.onSaveInstanceState();
        Bundle bundle = new Bundle();
        bundle.putParcelable("superstate", state);
        // Copied into an ArrayList because Bundle stores string lists only as that type.
        bundle.putStringArrayList("values", new ArrayList<String>(getValues()));
        return bundle;
    }

    /**
     * The index counts all children, as given by onEditRowClick. A value already in the list
     * leaves everything as is, so no duplicate is created; otherwise the old row is swapped for a
     * new one at the same position.
     */
    public void replaceValueAt(int index, String value) {
        if (hasValue(value) == false) {
            View viewToRemove = getChildAt(index);
            removeView(viewToRemove);
            addView(new ValueRow(getContext(), value), index);
        }
    }

    public void setValues(List<String> values) {
        // Clearing also detaches the add row, which is re-added last so it follows all values;
        // empty or null strings are skipped, and a null list yields only the add row.
        removeAllViews();
        for (String value : (List<String>) ListUtils.emptyIfNull(values)) {
            if (TextUtils.isEmpty(value) == false) {
                addView(new ValueRow(getContext(), value));
            }
        }
        addView(mEmptyRow);
    }

    public List<String> getValues() {
        List<String> returnValues = new ArrayList<>();
        // Only ValueRow children count, so the add row is skipped and the result is in display
        // order.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ValueRow) {
                returnValues.add(((ValueRow)child).getValue());
            }
        }
        return returnValues;
    }

    public void addValue(String value) {
        // Empty strings and duplicates are ignored. Inserting at the last index puts the row just
        // above the add row, which init and setValues keep at the end; with values a, b the
        // children are a, b, add, and the new row goes to index 2.
        if (TextUtils.isEmpty(value) == false && hasValue(value) == false) {
            addView(new ValueRow(getContext(), value), getChildCount() - 1);
        }
    }

    /**
     * Exact, case-sensitive match, scanned over a fresh copy of the values on each call.
     */
    public boolean hasValue(String value) {
        for (String v : getValues()) {
            if (v.equals(value)) {
                return true;
            }
        }
        return false;
    }

    protected void addRowTouched() {
        if(this.mListener != null){
            mListener.onClick(this);
        }
    }

    @Override
    protected void valueRowTouched(ValueRow valueRow) {
        if(mListener != null) {
            mListener.onClick(this);
        }
    }

    @Override
    protected void removeRow(ValueRow row) {
        // shouldConfirmDelete returns false, so the remove button calls this at once and the row
        // is dropped without a confirmation step.
        removeView(row);
    }

    @Override
    protected void editSelected(ValueRow row) {
        if(mListener != null){
            // The index is the row's position among all children, which is what replaceValueAt
            // expects.
            mListener.onEditRowClick(this, getChildren().indexOf(row));
        }
    }

    @Override
    protected boolean shouldConfirmDelete() {
        return false;
    }

}
