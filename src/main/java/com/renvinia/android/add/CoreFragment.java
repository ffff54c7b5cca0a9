/*
 * Shows a list of core items in a RecyclerView driven by one FlexibleAdapter, with an optional
 * child header fragment and a bottom toolbar holding an add button and a clear button. Subclasses
 * turn core items into flexible items and report which search results are checked. Changes to the
 * items or the selection end in updateBottomBarAndButtonVisibility, which shows, hides, pulses and
 * relabels the add button from that checked list. The adapter and item list live as long as the
 * fragment, while view references are set in onViewCreated and cleared in onDestroyView, so
 * methods that touch views work only between those two calls. Pressing add hands the checked
 * results and the button's collection status to the CoreFragmentListener.
 */
package com.renvinia.android.add;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvinia.CLZUtils;
import com.renvinia.R;
import com.renvinia.android.CLZApplication;
import com.renvinia.android.CoreSearchResult;
import com.renvinia.android.database.Database;
import com.renvinia.android.enums.CollectionStatus;
import com.renvinia.android.fragment.RoboORMSherlockFragment;
import com.renvinia.android.util.Prefs;
import com.renvinia.android.view.RFastScroller;
import com.renvinia.android.view.ResizableController;
import com.renvinia.android.view.Size;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IExpandable;
import eu.davidea.viewholders.ExpandableViewHolder;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public abstract class CoreFragment<CoreItem> extends RoboORMSherlockFragment implements ResizableController, OnboardingViewAddable {
    private static final String FRAGMENT_TAG_HEADER = "FRAGMENT_TAG_HEADER";
    
    public interface SelectionModeListener {
        public void fragmentDidStartActionMode(CoreFragment fragment);
        public void didChangeSelection(CoreFragment fragment);
        public void fragmentDidEndActionMode(CoreFragment fragment);
    }
    
    public interface CoreFragmentListener {
        public void shouldAddSearchResultsFromCoreFragment(CoreFragment coreFragment, List<CoreSearchResult> results, CollectionStatus collectionStatus);
        public void coreFragmentDidStartScrolling(CoreFragment coreFragment);
        public void shouldShowAddAutoCollectionStatusDialogFragment(View addButton);
    }
    
    public interface ExpansionListener {
        public void fragmentDidChangeExpansionStatus();
    }
    
    /**
     * Created with the fragment and kept when the view is recreated; onViewCreated attaches it to
     * each new RecyclerView and onDestroyView detaches it.
     */
    private FlexibleAdapter mFlexibleAdapter = new FlexibleAdapter(new ArrayList<AbstractFlexibleItem>());
    /**
     * Mirrors the adapter's mode; while it is 0, item clicks in onItemClick change no selection.
     */
    private int mSelectionMode = 0;
    private RecyclerView mRecyclerView;
    private CoreFragmentListener mCoreFragmentListener;
    protected AddAutoAddButton mAddAutoAddButton;
    protected LinearLayout mBottomToolbar;
    private View mClearQueueButton;
    private ExpansionListener mExpansionListener;
    /**
     * Null until setCoreItems runs; addCoreItems relies on it having been set first.
     */
    private List<CoreItem> mCoreItems;
    private LinearLayoutManager mLayoutManager;
    private Fragment mHeaderFragment;
    protected EventBus mEventBus = EventBus.getDefault();
    /**
     * Whether the add button was visible at the last visibility update, so the button pulses only
     * when it goes from hidden to shown.
     */
    private boolean mAddButtonVisible = false;
    private Database mDatabase;
    private Prefs mPrefs;
    private FrameLayout mRootFrameLayout;

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    public LinearLayoutManager getLayoutManager() {
        return mLayoutManager;
    }

    protected View getClearQueueButton() {
        return mClearQueueButton;
    }
    
    public ExpansionListener getExpansionListener() {
        return mExpansionListener;
    }

    public void setCoreFragmentListener(CoreFragmentListener coreFragmentListener) {
        mCoreFragmentListener = coreFragmentListener;
    }

    public void setExpansionListener(ExpansionListener expansionListener) {
        mExpansionListener = expansionListener;
    }

    public List<CoreItem> getCoreItems() {
        return mCoreItems;
    }

    /**
     * Copies the given list, so later changes to the caller's list do not reach mCoreItems, then
     * replaces every adapter row with the subclass's flexible items for the copy.
     */
    public void setCoreItems(List<CoreItem> coreItems) {
        mCoreItems = new ArrayList<>();
        mCoreItems.addAll(coreItems);
        List<AbstractFlexibleItem> flexibleItems = getFlexibleItemsForCoreItems(mCoreItems);

        updateDataSet(flexibleItems);

        updateBottomBarAndButtonVisibility();
    }
    
    /**
     * Appends to the existing list and adapter instead of rebuilding them: only the new items are
     * converted, and each resulting row is added at the adapter's end. Requires a prior
     * setCoreItems call, since mCoreItems starts as null.
     */
    public void addCoreItems(List<CoreItem> coreItems) {
        mCoreItems.addAll(coreItems);
        
        List<AbstractFlexibleItem> flexibleItems = getFlexibleItemsForCoreItems(coreItems);
        for (AbstractFlexibleItem flexibleItem : flexibleItems) {
            mFlexibleAdapter.addItem(flexibleItem);
        }

        updateBottomBarAndButtonVisibility();
    }

    /**
     * Changes only mCoreItems; the adapter rows stay as they are until updateDataSet or reload
     * runs.
     */
    public void removeCoreItemFromDataSource(CoreItem coreItem) {
        mCoreItems.remove(coreItem);
    }

    /**
     * The expansion listener is told after every full replacement, because a new data set can
     * change which sections are expanded.
     */
    protected void updateDataSet(List<AbstractFlexibleItem> flexibleItems) {
        mFlexibleAdapter.updateDataSet(flexibleItems);

        if (getExpansionListener() != null) {
            getExpansionListener().fragmentDidChangeExpansionStatus();
        }
    }
    
    public abstract static class ViewHolderFactory<VH extends FlexibleViewHolder> {
        public abstract VH getNewViewHolder(View v, FlexibleAdapter adapter);
    }

    abstract static class MyExpandableViewHolder extends ExpandableViewHolder {
        MyExpandableViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter, true);
        }

        /**
         * Collapses the section at this holder's position if the adapter reports it expanded,
         * otherwise expands it. Before collapsing, only the first entry of the selected positions
         * is examined, so the selection is cleared only when that entry's item belongs to this
         * section.
         */
        void myToggleExpansion() {
            int position = getFlexibleAdapterPosition();
            if (mAdapter.isExpanded(position)) {
                // clear the selection if it lies within the section being collapsed
                List selectedPositions = mAdapter.getSelectedPositions();
                if (selectedPositions.size() > 0) {
                    int selectedPosition = (Integer) selectedPositions.get(0);
                    if (mAdapter.getCurrentChildren((IExpandable) mAdapter.getItem(position)).contains(mAdapter.getItem(selectedPosition))) {
                        mAdapter.clearSelection();
                    }
                }
                collapseView(position);
            } else {
                expandView(position);
            }
        }
    }
    
    public Fragment getHeaderFragment() {
        return mHeaderFragment;
    }
    
    public void setHeaderFragment(Fragment headerFragment) {
        mHeaderFragment = headerFragment;
    }
    
    public FlexibleAdapter getFlexibleAdapter() {
        return mFlexibleAdapter;
    }
    
    public int getSelectionMode() {
        return mSelectionMode;
    }
    
    /**
     * Keeps the stored mode and the adapter's mode in step, so getSelectionMode reports what the
     * adapter uses.
     */
    public void setSelectionMode(int selectionMode) {
        mSelectionMode = selectionMode;
        mFlexibleAdapter.setMode(mSelectionMode);
    }
    
    public int getNumberOfExpandedSections() {
        return getFlexibleAdapter().getExpandedItems().size();
    }
    
    /**
     * Drives the add button: the size of this list decides its visibility, enabling and label, and
     * the list itself is what addButtonPushed passes to the listener.
     */
    public abstract List<CoreSearchResult> getCheckedCoreSearchResults();

    /**
     * Called with the full list by setCoreItems and with only the new items by addCoreItems, so it
     * cannot assume it sees every item.
     */
    public abstract List<AbstractFlexibleItem> getFlexibleItemsForCoreItems(List<CoreItem> coreItems);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Database and prefs come from the application singleton; setHighLightedWithAttribute and
        // the add-button setup in onViewCreated use them.
        mDatabase = CLZApplication.Companion.getInstance().getDatabase();
        mPrefs = CLZApplication.Companion.getInstance().getPrefs();

        super.onCreate(savedInstanceState);

        // Clicks toggle a row's selection only while the adapter's mode is non-zero; in mode 0
        // nothing changes, yet the click is reported as handled in both cases.
        mFlexibleAdapter.mItemClickListener = new FlexibleAdapter.OnItemClickListener() {
            @Override
            public boolean onItemClick(View view, int position) {
                if (mFlexibleAdapter.getMode() != 0)
                {
                    mFlexibleAdapter.toggleSelection(position);
                }
                return true;
            }
        };

    }
    
    public void clearSelection() {
        mFlexibleAdapter.clearSelection();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout comes from getLayoutID so subclasses can supply their own, which must still
        // contain every view ID looked up in onViewCreated.
        return inflater.inflate(getLayoutID(), container, false);
    }
    
    protected int getLayoutID() {
        return R.layout.fragment_core;
    }

    /**
     * Called once per view creation, so subclasses can return a different LinearLayoutManager for
     * each new RecyclerView.
     */
    protected LinearLayoutManager getNewLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        mAddAutoAddButton = (AddAutoAddButton) view.findViewById(R.id.addbutton);
        mClearQueueButton = view.findViewById(R.id.clearButton);
        mRootFrameLayout = (FrameLayout) view.findViewById(R.id.coreFragmentRoot);

        mBottomToolbar = (LinearLayout)view.findViewById(R.id.toolbar);

        // The same adapter instance is reattached on every view creation, so its items survive the
        // view being destroyed.
        mRecyclerView.setAdapter(mFlexibleAdapter);
        mLayoutManager = getNewLayoutManager();
        mRecyclerView.setLayoutManager(mLayoutManager);
        applyItemDecorations(mRecyclerView);

        RFastScroller fastScroller = new RFastScroller(
                mRecyclerView,
                ContextCompat.getColor(getActivity(), R.color.textColorSecondary),
                ContextCompat.getColor(getActivity(), R.color.colorPrimary)
        );

        // The isAdded check keeps the header from being added a second time when the view is
        // recreated while the header fragment is still attached.
        if (mHeaderFragment != null && mHeaderFragment.isAdded() == false) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.add(R.id.header, mHeaderFragment, FRAGMENT_TAG_HEADER);
            ft.commit();
        }
        
        // Pressing add passes the checked results and the button's current collection status to
        // the listener; with no listener set, a toast is shown instead.
        mAddAutoAddButton.setAddButtonListener(new AddAutoAddButton.AddAutoAddButtonInterface() {
            @Override
            public void addButtonPushed(AddAutoAddButton addButton) {
                if (mCoreFragmentListener != null) {
                    mCoreFragmentListener.shouldAddSearchResultsFromCoreFragment(CoreFragment.this, getCheckedCoreSearchResults(), addButton.getCollectionStatus());
                } else {
                    Toast.makeText(getContext(), "Error while adding: Code 6", Toast.LENGTH_LONG).show();
                }
            }
            @Override
            public void addButtonOptionButtonPushed() {
                if (mCoreFragmentListener != null && mAddAutoAddButton != null) {
                    mCoreFragmentListener.shouldShowAddAutoCollectionStatusDialogFragment(mAddAutoAddButton);
                }
            }
        });
        // The button starts with the collection status stored in prefs; onEvent reloads it from
        // prefs when a ChangeAddModeEvent arrives.
        mAddAutoAddButton.setCollectionStatus(mPrefs.getAddAutoCollectionStatus());

        updateBottomBarAndButtonVisibility();

        // Registered here and unregistered in onDestroyView, so add-mode events arrive only while
        // the view exists.
        mEventBus.register(this);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Only the start of a user drag is reported; settling after a fling does not call
                // the listener.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    if (mCoreFragmentListener != null) {
                        mCoreFragmentListener.coreFragmentDidStartScrolling(CoreFragment.this);
                    }
                }
            }
        });

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching the adapter and nulling every view field lets the old view hierarchy go while
        // the fragment and its adapter live on; the null checks in
        // updateBottomBarAndButtonVisibility, updateAddButtonText and onEvent then skip the
        // missing views.
        mEventBus.unregister(this);
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
        }
        mRecyclerView = null;
        mLayoutManager = null;
        mAddAutoAddButton = null;
        mBottomToolbar = null;
        mClearQueueButton = null;
        mRootFrameLayout = null;
    }

    /**
     * Called once for each new RecyclerView after its layout manager is set; subclasses override
     * it to add decorations.
     */
    protected void applyItemDecorations(RecyclerView recyclerView) {
        // special item decorations
    }

    public void addCoreItemsAndScrollDown(List<CoreItem> coreItems) {
        addCoreItems(coreItems);
        
        // Posted to the RecyclerView so the scroll runs after the new rows are laid out; the
        // target is the adapter's last position, so 12 rows scroll to position 11. Needs a live
        // view, since mRecyclerView is null after onDestroyView.
        mRecyclerView.post(new Runnable() {

            @Override
            public void run() {
                    mRecyclerView.smoothScrollToPosition(mRecyclerView.getAdapter().getItemCount() - 1);
                }
        });
    }

    public void scrollToTop() {
        // Also posted, so it runs after pending layout; unlike addCoreItemsAndScrollDown it jumps
        // without animation.
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                mRecyclerView.scrollToPosition(0);
            }
        });
    }
    
    /**
     * Rebinds all rows without changing the adapter's item list, then refreshes the toolbar for
     * the current checked results.
     */
    public void reload() {
        mFlexibleAdapter.notifyDataSetChanged();
        updateBottomBarAndButtonVisibility();
    }
    
    protected void setSwipeEnabled(boolean enabled) {
        mFlexibleAdapter.setSwipeEnabled(enabled); 
    }
    
    protected void setHighLightedIfExists(boolean parentColor, CoreSearchResult coreSearchResult, boolean fuzzyCheck, TextView... textViews) {
        setHighLightedWithAttribute(parentColor, coreSearchResult, fuzzyCheck, android.R.attr.textColorPrimary, textViews);
    }

    protected void setHighLightedIfExistsSecondary(boolean parentColor, CoreSearchResult coreSearchResult, boolean fuzzyCheck, TextView... textViews) {
        setHighLightedWithAttribute(parentColor, coreSearchResult, fuzzyCheck, android.R.attr.textColorSecondary, textViews);
    }

    /**
     * Starts from the theme colour for the given attribute, then asks the search result for its
     * collection status against the database and the current collection hash. A non-null status
     * replaces that colour with the status's list-bar colour, while null keeps the theme colour.
     * The parentColor flag chooses which of the two overridable colour methods is used, and the
     * result goes to every given text view.
     */
    private void setHighLightedWithAttribute(boolean parentColor, CoreSearchResult coreSearchResult, boolean fuzzyCheck, int defaultColorAttribute, TextView... textViews) {
        TypedValue a = new TypedValue();
        getContext().getTheme().resolveAttribute(defaultColorAttribute, a, true);
        int color = a.data;
        CollectionStatus collectionStatus = coreSearchResult.getExistsStatus(mDatabase, fuzzyCheck, mPrefs.getCurrentCollectionHash());
        color = parentColor ? parentColorForExistStatus(collectionStatus, color) : childColorForExistStatus(collectionStatus, color);
        setTextColor(color, textViews);
    }

    protected void setTextColor(int color, TextView... textViews) {
        for (TextView textView : textViews) {
            textView.setTextColor(color);
        }
    }
    
    /**
     * Subclasses may override this and childColorForExistStatus separately; in this class both map
     * a status to its list-bar colour.
     */
    protected int parentColorForExistStatus(CollectionStatus existStatus, int defaultColor) {
        if (existStatus != null) {
            return ContextCompat.getColor(getContext(), existStatus.getListBarColorId());
        } else {
            return defaultColor;
        }
    }
    
    protected int childColorForExistStatus(CollectionStatus existStatus, int defaultColor) {
        if (existStatus != null) {
            return ContextCompat.getColor(getContext(), existStatus.getListBarColorId());
        } else {
            return defaultColor;
        }
    }
    
    protected int getDefaultPrimaryTextColor() {
        return getColorForAttribute(android.R.attr.textColorPrimary);
    }

    protected int getDefaultSecondaryTextColor() {
        return getColorForAttribute(android.R.attr.textColorSecondary);
    }

    /**
     * Resolves the theme attribute with reference resolution on and returns the TypedValue's raw
     * data as the colour.
     */
    private int getColorForAttribute(int defaultColorAttribute) {
        TypedValue a = new TypedValue();
        getContext().getTheme().resolveAttribute(defaultColorAttribute, a, true);
        return a.data;
    }
    
    /**
     * The toolbar is shown when either button would be. The add button pulses only on a
     * hidden-to-shown change tracked by mAddButtonVisible, so repeated updates while it stays
     * visible do not pulse again. Each view is skipped when null, so this can be called before
     * onViewCreated or after onDestroyView.
     */
    public void updateBottomBarAndButtonVisibility() {
        if (mBottomToolbar != null) {
            mBottomToolbar.setVisibility((shouldShowAddButton() || shouldShowClearButton()) ? View.VISIBLE : View.GONE);
        }
        if (mAddAutoAddButton != null) {
            if (shouldShowAddButton() && !mAddButtonVisible) {
                mAddAutoAddButton.pulse();
            }
            mAddAutoAddButton.setVisibility(shouldShowAddButton() ? View.VISIBLE : View.GONE);
            mAddButtonVisible = shouldShowAddButton();
        }
        if (mClearQueueButton != null) {
            mClearQueueButton.setVisibility(shouldShowClearButton() ? View.VISIBLE : View.GONE);
        }
        updateAddButtonText();
    }
    
    protected boolean shouldShowAddButton() {
        return getCheckedCoreSearchResults().size() > 0; 
    }

    /**
     * The base class always hides the clear button; subclasses override this to show it.
     */
    protected boolean shouldShowClearButton() {
        return false;
    }

    /**
     * The label comes from the checked count and the current collection status, so 3 checked
     * results give the default text for 3 with that status; with 0 checked the button is disabled.
     */
    protected void updateAddButtonText() {
        if (mAddAutoAddButton != null) {
            List<CoreSearchResult> checkedCoreSearchResults = getCheckedCoreSearchResults();
            CollectionStatus collectionStatus = mAddAutoAddButton.getCollectionStatus();
            int changedCount = checkedCoreSearchResults.size();
            mAddAutoAddButton.setButtonText(AddAutoAddButton.getDefaultAddAutoButtonStringFor(changedCount, collectionStatus));
            mAddAutoAddButton.setEnabled(checkedCoreSearchResults.size() > 0);
        }
    }

    @Subscribe
    public void onEvent(AddAutoAddButton.ChangeAddModeEvent changeAddModeEvent) {
        if (mAddAutoAddButton != null && mPrefs != null) {
            mAddAutoAddButton.setCollectionStatus(mPrefs.getAddAutoCollectionStatus());
        }
        updateAddButtonText();
    }

    // RESIZING DIALOG
    @Override
    public View getResizableView() {
        return getView();
    }

    @Override
    public Size getMinimumSizeDp() {
        // Minimum size for the resizable view is 250 by 100 dp.
        return new Size(250, 100);
    }

    // ONBOARDING

    @Override
    public void addOnboardingView(ViewGroup onboardingView, int leftMarginDp, int topMarginDp) {
        // The onboarding view is added to the root frame, centred horizontally with a 4 dp top
        // margin converted to pixels; mRootFrameLayout is set only while the view exists.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.topMargin = CLZUtils.convertDpToPixel(4);

        onboardingView.setLayoutParams(params);

        mRootFrameLayout.addView(onboardingView);
    }
}
