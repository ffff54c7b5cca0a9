/*
 * Lets the user create or edit one pick-list lookup item in a dialog. Subclasses supply the fields
 * and checks through abstract hooks. Callers set the pick-list info, optionally the lookup item,
 * and a listener before the dialog starts; a null item means a new entry. The OK handler added in
 * onResume validates through hasEmptyField and lookupItemExists, writes through setChanges and the
 * database, and marks each collectible returned for the item dirty and saves it. It then stores
 * whether anything changed in the activity result and dismisses. A failed check opens a child
 * message dialog whose negative callback asks the listener to close this fragment.
 */
package com.renvinia.android.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renvinia.CLZStringUtils;
import com.renvinia.R;
import com.renvinia.android.AppConstants;
import com.renvinia.android.CLZApplication;
import com.renvinia.android.database.Database;
import com.renvinia.android.entity.Collectible;
import com.renvinia.android.entity.LookUpItem;
import com.renvinia.android.pojo.ManagePickListInfo;

import java.util.List;

public abstract class ManagePickListDetailFragment extends OptionalFullscreenDialogFragment {

    /**
     * Implemented by the host to close this fragment when a message dialog's negative callback
     * fires.
     */
    public interface ManagePickListDetailFragmentListener {
        void requestClose(ManagePickListDetailFragment managePickListDetailFragment);
    }

    private static final String FRAGMENT_TAG_DIALOG_EMPTY = "FRAGMENT_TAG_DIALOG_EMPTY";
    private static final String FRAGMENT_TAG_DIALOG_ALEADY_EXISTS = "FRAGMENT_TAG_DIALOG_ALEADY_EXISTS";

    private Database mDatabase;

    /**
     * Supplies the title used in the warning and window title and the lookup class for new items;
     * it must be set before onStart, which reads it without a null check.
     */
    protected ManagePickListInfo mManagePickListInfo;
    /**
     * Null while creating a new entry; the OK handler replaces it with the fetched or inserted
     * item, so windowTitle and any later click treat the entry as existing.
     */
    private LookUpItem mLookUpItem;
    private Collectible mCollectible;

    private String mEditValue;

    /**
     * Kept apart from the view so setHideWarning can be called before onStart finds the warning
     * view; updateWarning applies it again in onResume.
     */
    private boolean mHideWarning;
    /**
     * Sticky across clicks: once a save finds changed values it stays true, and it is what
     * saveActivityResults reports.
     */
    private boolean mDidChange;

    protected String mQueryString;

    private AppConstants mAppConstants;

    private TextView mWarningTextView;

    private ManagePickListDetailFragmentListener mManagePickListDetailFragmentListener;

    /**
     * Returns the trimmed text, or an empty string when the field or its text is null, so callers
     * can test for emptiness without null checks; e.g. "  Rock " gives "Rock".
     */
    protected static String trimmedString(EditText editText) {
        String text = "";
        if ((editText != null) && (editText.getText() != null))
            text = editText.getText().toString().trim();
        return text;
    }

    public String getEditValue() {
        return mEditValue;
    }

    public void setEditValue(String value) {
        mEditValue = value;
    }

    public Database getDatabase() {
        return mDatabase;
    }

    public boolean didChange() { return  mDidChange; }

    public void setQueryString(String queryString) {
        mQueryString = queryString;
    }

    public void setHideWarning(boolean hideWarning) {
        mHideWarning = hideWarning;
        // Applied at once if the view exists; otherwise the stored flag takes effect in onResume.
        updateWarning();
    }

    private void updateWarning() {
        if (mWarningTextView != null) {
            mWarningTextView.setVisibility(mHideWarning ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Puts the change flag under "RESULT_KEY_DID_CHANGE" with result code 578 on the host
     * activity; nothing is set if the fragment is detached.
     */
    private void saveActivityResults() {
        if (getActivity() != null) {
            Intent intent = new Intent();
            intent.putExtra("RESULT_KEY_DID_CHANGE", mDidChange);
            getActivity().setResult(578, intent);
        }
    }

    public static String getFragmentTagDialogEmpty() {
        return FRAGMENT_TAG_DIALOG_EMPTY;
    }

    /**
     * Only the negative callback acts, asking the listener to close this fragment; the other two
     * do nothing.
     */
    private ThreeButtonDialogFragment.OnButtonClickListener mEmptyDisplayNameDialogListener = new ThreeButtonDialogFragment.OnButtonClickListener() {

        @Override
        public void onPositiveButtonClicked(ThreeButtonDialogFragment dialogFragment) {

        }

        @Override
        public void onNeutralButtonClicked(ThreeButtonDialogFragment dialogFragment) {

        }

        @Override
        public void onNegativeButtonClicked(ThreeButtonDialogFragment dialogFragment) {
            if (mManagePickListDetailFragmentListener != null) {
                mManagePickListDetailFragmentListener.requestClose(ManagePickListDetailFragment.this);
            }
        }
    };

    /**
     * Behaves the same as the empty-name listener, but serves the duplicate-item message.
     */
    private ThreeButtonDialogFragment.OnButtonClickListener mAlreadyExistsDialogListener = new ThreeButtonDialogFragment.OnButtonClickListener() {
        @Override
        public void onPositiveButtonClicked(ThreeButtonDialogFragment dialogFragment) {

        }

        @Override
        public void onNeutralButtonClicked(ThreeButtonDialogFragment dialogFragment) {

        }

        @Override
        public void onNegativeButtonClicked(ThreeButtonDialogFragment dialogFragment) {
            if (mManagePickListDetailFragmentListener != null) {
                mManagePickListDetailFragmentListener.requestClose(ManagePickListDetailFragment.this);
            }
        }
    };

    public LookUpItem getLookUpItem() {
        return mLookUpItem;
    }

    /**
     * Runs both subclass hooks in this order, recordInitialValues before fillFields, on every
     * call, including with null.
     */
    public void setLookUpItem(LookUpItem lookUpItem) {
        mLookUpItem = lookUpItem;

        recordInitialValues();

        fillFields();
    }

    public void setManagePickListDetailFragmentListener(ManagePickListDetailFragmentListener managePickListDetailFragmentListener) {
        mManagePickListDetailFragmentListener = managePickListDetailFragmentListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Database and constants come from the application singleton before the superclass setup
        // runs.
        mDatabase = CLZApplication.getInstance().getDatabase();
        mAppConstants = CLZApplication.getInstance().getAppConstants();


        super.onCreate(savedInstanceState);

        setHasOptionsMenu(false);


        // Pairs each tag used by the two show methods with its listener in the child fragment
        // manager, so a message dialog found under that tag reports back to this fragment.
        ThreeButtonDialogFragment.bindListener(getChildFragmentManager(), FRAGMENT_TAG_DIALOG_ALEADY_EXISTS, mAlreadyExistsDialogListener);
        ThreeButtonDialogFragment.bindListener(getChildFragmentManager(), FRAGMENT_TAG_DIALOG_EMPTY, mEmptyDisplayNameDialogListener);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Clears entries added by others so only this fragment's menu items show.
        menu.clear();

        inflater.inflate(R.menu.managepicklist_details, menu);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Hides the soft keyboard with the activity window's token once the dialog closes.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);

    }



    @Override
    public void onStart() {
        super.onStart();

        // Cached for updateWarning; it stays null if the layout has no warning view, and the
        // warning text is then skipped.
        mWarningTextView = (TextView) getViewForID(R.id.warningmsg);
        if (mWarningTextView != null) {
            // Chooses the article from the title's first letter: a title "Artist" reads "editing
            // an Artist entry", and "Genre" reads "editing a Genre entry". The collectible name is
            // lower-cased inside the sentence.
            boolean beginsWithVowel = CLZStringUtils.beginsWithVowel(mManagePickListInfo.getTitle());
            mWarningTextView.setText("Note: you are now editing a" + (beginsWithVowel ? "n " : " ") + mManagePickListInfo.getTitle() + " entry.\nAny changes you make here will affect all " + mAppConstants.getCollectibleName().toLowerCase() + " entries that also use this " + mManagePickListInfo.getTitle() + " item.");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Handler handler = new Handler();

        // The keyboard request waits 100 ms and is skipped if the fragment has left its activity
        // by then; it targets the subclass's first edit text.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(getFirstEditText(), InputMethodManager.SHOW_IMPLICIT);
            }
        }, 100);

        updateWarning();

        // Replacing the positive button's own click listener overrides AlertDialog's default
        // handling, which dismisses on every click. The dialog therefore stays open when a check
        // fails and closes only through dismiss() below.
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            okButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // For an existing item the duplicate check runs only when identifying fields
                    // changed, so an unchanged name is never checked against existing items.
                    if (mLookUpItem != null) {
                        if (hasEmptyField()) {
                            showEmptyDisplayNameDialog();
                            return;
                        }

                        if (didChangeIdentifyingFields()) {
                            if (lookupItemExists()) {
                                showAlreadyExistsDialog();
                                return;
                            }
                        }

                        // OR-ing keeps an earlier true result; with no value change nothing is
                        // written, but the result is still saved and the dialog closes.
                        mDidChange |= didValuesChange();

                        if (didValuesChange()) {
                            setChanges();
                            mDatabase.saveLookupItemChanges(mLookUpItem);
                            mDatabase.doAdditionalMarkingForModificationsToLookUpItem(mLookUpItem);

                            // Each collectible returned for the item is flagged dirty and saved
                            // again, with both boolean flags true.
                            List<Collectible> collectibles = mDatabase.getCollectiblesForLookUpItem(mLookUpItem);
                            for (Collectible collectible: collectibles) {
                                collectible.setDirty(true);
                                mDatabase.saveCollectibleChanges(collectible,true,true);
                            }
                        }

                        saveActivityResults();
                        dismiss();

                    } else {
                        // For a new item the emptiness and existence checks always run, and a
                        // click that passes them always counts as a change.
                        if (hasEmptyField()) {
                            showEmptyDisplayNameDialog();
                            return;
                        }

                        if (lookupItemExists()) {
                            showAlreadyExistsDialog();
                            return;
                        }

                        mDidChange = true;
                        // Creates or reuses the item by lookup class and entered display name;
                        // setChanges then runs on the returned item before it is saved.
                        mLookUpItem = mDatabase.getOrInsertLookUpItem(mManagePickListInfo.getLookupItemClass(), getEnteredDisplayName());

                        setChanges();

                        mDatabase.saveLookupItemChanges(mLookUpItem);

                        List<Collectible> collectibles = mDatabase.getCollectiblesForLookUpItem(mLookUpItem);
                        for (Collectible collectible : collectibles) {
                            collectible.setDirty(true);
                            mDatabase.saveCollectibleChanges(collectible, true, true);
                        }

                        saveActivityResults();

                        dismiss();
                    }
                }
            });
        }


    }

    private void showAlreadyExistsDialog() {
        // Shown under its tag in the child fragment manager, which matches the listener bound in
        // onCreate.
        ThreeButtonDialogFragment dialog = ThreeButtonDialogFragment.newInstance(null, "This item already exists", "OK", null, null, mAlreadyExistsDialogListener);
        dialog.show(getChildFragmentManager(), FRAGMENT_TAG_DIALOG_ALEADY_EXISTS);
    }

    private void showEmptyDisplayNameDialog() {
        ThreeButtonDialogFragment dialog = ThreeButtonDialogFragment.newInstance(null, "Please enter a display name", "OK", null, null, mEmptyDisplayNameDialogListener);
        dialog.show(getChildFragmentManager(), FRAGMENT_TAG_DIALOG_EMPTY);
    }

    public void setManagePickListInfo(ManagePickListInfo managePickListInfo) {
        mManagePickListInfo = managePickListInfo;
    }

    @Override
    protected abstract int getLayoutResourceID();

    @Override
    public String windowTitle() {
        // A null item gives "New <title>", otherwise "Edit <title>"; e.g. "Edit Genre".
        if (mLookUpItem == null) {
            return "New " + mManagePickListInfo.getTitle();
        }

        return "Edit " + mManagePickListInfo.getTitle();
    }


    @Override
    protected void setDialogButtons(AlertDialog.Builder dialogBuilder) {
        // Both buttons get empty listeners here. The positive button's real work is attached in
        // onResume, and Cancel relies on the dialog's default dismissal.
        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int whichButton) { }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int whichButton) {}
        });
    }

    protected EditText getEditTextForID(int ID)
    {
        return (EditText)getViewForID(ID);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected <T extends View> T getViewForID(int ID) {
        View view = null;

        if (getDialog() != null) {
            view = getDialog().findViewById(ID);
        }

        if (view == null) {
            if (getView() != null) {
                view = getView().findViewById(ID);
            }
        }
        return (T) view;
    }



    public Collectible getCollectible() {
        return mCollectible;
    }

    public void setCollectible(Collectible collectible) {
        mCollectible = collectible;
    }

    /**
     * Fixed width of 372 dp, with the height fitting the content.
     */
    @Override
    protected int desiredDialogWidthDP() {
        return 372;
    }

    @Override
    protected int desiredDialogHeightDP() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    /**
     * Subclass hooks called by setLookUpItem and the OK handler. hasEmptyField,
     * didChangeIdentifyingFields and lookupItemExists gate saving, and setChanges runs before each
     * save of mLookUpItem.
     */
    protected abstract void recordInitialValues();
    protected abstract boolean didChangeIdentifyingFields();
    protected abstract boolean lookupItemExists();
    protected abstract void setChanges();
    protected abstract void fillFields();

    protected abstract boolean didValuesChange();

    protected abstract EditText getFirstEditText();

    protected abstract String getEnteredDisplayName();
    protected abstract boolean hasEmptyField();

    @Override
    protected boolean onBackPressed()
    {
        return false;
    }
}
