/*
 * Provides the shared vertical list for the single- and multi-value widgets: each value is a
 * ValueRow with remove, confirm, text and edit controls, and an AddRow prompts for a new value.
 * Row controls do not act themselves; they call the abstract hooks valueRowTouched, removeRow,
 * editSelected and addRowTouched, and each subclass decides what these mean. shouldConfirmDelete
 * chooses between removing at once and a two-step confirm. Each constructor sets vertical
 * orientation and then calls the overridable init, which builds and attaches the add row.
 */
package com.renvinia.android.view;

import android.animation.LayoutTransition;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvinia.R;

import java.util.ArrayList;
import java.util.List;

public abstract class ValueAutoComplete extends LinearLayout {

    /**
     * An inner class, not static, so its listeners reach the enclosing widget's hooks and its
     * mShowEditButton flag, which is read once at construction.
     */
    class ValueRow extends LinearLayout {

        private final String mValue;
        ImageView mRemoveButton;
        TextView mTextView;
        Button mRemoveConfirmButton;
        ImageButton mEditButton;
        /**
         * Whether the confirm button is showing; toggled by the remove button when confirmation is
         * on.
         */
        boolean mShowConfirm = false;

        ValueRow(Context context, String value) {
            super(context);
            mValue = value;
            // Inflates into this row, then finds the children by framework ids; the layout must
            // define button1, text1, button2 and button3 for the calls below.
            View.inflate(getContext(), R.layout.view_multiplevalue_valuerow, this);
            mRemoveButton = (ImageView) findViewById(android.R.id.button1);
            mTextView = (TextView) findViewById(android.R.id.text1);
            mRemoveConfirmButton = (Button) findViewById(android.R.id.button2);
            mEditButton = (ImageButton)findViewById(android.R.id.button3);

            // The confirm button starts hidden and appears only after a first tap on remove.
            mRemoveConfirmButton.setVisibility(View.GONE);

            mRemoveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With confirmation on, remove toggles the confirm button: the first tap shows
                    // it, a second hides it, and only the confirm button removes the row. With it
                    // off, the row is removed at once.
                    if (shouldConfirmDelete()) {
                        mShowConfirm = !mShowConfirm;
                        mRemoveConfirmButton.setVisibility(mShowConfirm ? View.VISIBLE : View.GONE);
                    } else {
                        removeRow(ValueRow.this);
                    }
                }
            });

            mRemoveConfirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeRow(ValueRow.this);
                }
            });

            mTextView.setText(value);
            mTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    valueRowTouched(ValueRow.this);
                }
            });
            mEditButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editSelected(ValueRow.this);
                }
            });

            // Shown only when the widget enables it and the row has a value, so an empty
            // placeholder row never offers editing.
            mEditButton.setVisibility(mShowEditButton && !TextUtils.isEmpty(value) ? View.VISIBLE : View.GONE);
        }

        public String getValue() {
            return mValue;
        }
    }

    protected abstract void valueRowTouched(ValueRow valueRow);

    protected abstract void removeRow(ValueRow row);
    protected abstract void editSelected(ValueRow row);

    protected abstract void addRowTouched();

    protected abstract boolean shouldConfirmDelete();

    /**
     * A tap anywhere on the row calls addRowTouched; its text is set through setValueTitle.
     */
    protected class AddRow extends LinearLayout {
        protected ImageView mImageView;
        protected TextView mTextView;

        public AddRow(Context context) {
            super(context);
            View.inflate(getContext(), R.layout.view_multiplevalue_add_value, this);
            mImageView = (ImageView) findViewById(android.R.id.icon);
            mTextView = (TextView) findViewById(android.R.id.text1);

            this.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addRowTouched();
                }
            });
        }

        public void setValueTitle(String valueTitle) {
            mTextView.setText(valueTitle);
        }
    }

    /**
     * Created by init; a subclass may detach it from the layout but keeps the reference.
     */
    protected AddRow mEmptyRow = null;
    protected String mValueTitle = "";
    /**
     * Read by each ValueRow when it is built, so changing it affects only later rows.
     */
    protected boolean mShowEditButton = false;

    public ValueAutoComplete(Context context) {
        super(context);

        setOrientation(VERTICAL);

        // init is overridable and runs here, inside the base constructor, so a subclass override
        // runs before that subclass's own field initializers.
        init();
    }

    public ValueAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        init();
    }

    public ValueAutoComplete(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);

        init();
    }

    public String getValueTitle() { return mValueTitle; }

    public void setValueTitle(String valueTitle) {
        mValueTitle = valueTitle;
        // Sets the add row text to the title as given, without the prefix that the multi-value
        // initialize adds; relies on init having created the add row.
        mEmptyRow.setValueTitle(valueTitle);
    }

    protected void init() {
        // Animates rows as they are added and removed.
        setLayoutTransition(new LayoutTransition());
        mEmptyRow = new AddRow(getContext());
        setClipChildren(true);
        addView(mEmptyRow);
    }

    protected List<View> getChildren() {
        // A snapshot copy: indexOf on it gives a child's layout position, and changing the list
        // does not change the layout.
        List<View> children = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            children.add(getChildAt(i));
        }
        return children;
    }
}
