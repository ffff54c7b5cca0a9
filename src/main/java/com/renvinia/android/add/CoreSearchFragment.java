/*
 * Shows a queue of searches in an expandable list and lets the user open, select, remove or clear
 * them. Searches appear through three row types defined here: a no-results row, a single-result
 * row, and a parent row whose children are result rows. Each item delegates view-holder creation
 * to a factory and binds its search or result. Clicks go from view holders to the registered
 * listener, but only outside action mode. Every selection change goes through didChangeSelection,
 * which refreshes the bottom bar, the action-mode menu and the listener. A long-clicked search is
 * kept in mSelectedCoreSearch until its delete confirmation comes back.
 */
package com.renvinia.android.add;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;

import com.renvinia.R;
import com.renvinia.android.CoreSearch;
import com.renvinia.android.CoreSearchResult;
import com.renvinia.android.fragment.ThreeButtonDialogFragment;
import com.renvinia.android.view.ResizableController;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractExpandableItem;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.ListUtils;

public
abstract
class CoreSearchFragment<CS extends CoreSearch> extends CoreFragment<CS> implements ActionMode.Callback,
                                                                                    AddAutoBarcodeQueueInterface,
                                                                                    OnboardingViewAddable
{
  /**
   * These tags are passed to show and again to bindListener in onCreate, so a dialog found under a
   * tag is given this instance's listener.
   */
  private static final String FRAGMENT_TAG_CONFIRM_DELETE = "FRAGMENT_TAG_CONFIRM_DELETE";
  private static final String FRAGMENT_TAG_CONFIRM_CLEAR_QUEUE = "FRAGMENT_TAG_CONFIRM_CLEAR_QUEUE";

  /**
   * These layout ids also serve as the view types passed to selectAll, so select-all covers all
   * four row kinds.
   */
  private static final int NO_RESULT_LAYOUT_ID = R.layout.search_noresults;
  private static final int SINGLE_RESULT_LAYOUT_ID = R.layout.search_singleresult;
  private static final int PARENT_RESULT_LAYOUT_ID = R.layout.search_parentresult;
  private static final int CHILD_RESULT_LAYOUT_ID = R.layout.search_childresult;

  public interface CoreSearchFragmentListener
  {
    public void didChangeSelection(CoreSearchFragment coreSearchFragment);
    public void shouldClearQueue(CoreSearchFragment coreSearchFragment);
    public void didSelectNoResults(CoreSearchFragment coreSearchFragment, CoreSearch coreSearch);
    public void didSelectSearch(CoreSearchFragment coreSearchFragment, CoreSearch coreSearch);
    public void didSelectSearchResult(CoreSearchFragment coreSearchFragment, CoreSearchResult coreSearchResult);

    public void shouldRemoveSearches(List<CoreSearch> coreSearches);

    public void shouldShowFullCover(CoreSearchFragment coreSearchFragment, String title, View urlCoverView);
  }

  /**
   * Shared by the single-result, parent and no-results view holders. Each constructor copies the
   * current value as a string id and then increments it; it is never reset.
   */
  private int mIDCounter = 0;
  private CoreSearchFragmentListener mListener;
  private ActionMode mActionMode;
  /**
   * Set on a long click and read only when the delete dialog's positive button fires, because that
   * callback receives just the dialog. It is not cleared after use.
   */
  private CoreSearch mSelectedCoreSearch;

  /**
   * Wraps the captured search in a one-element list. Nothing happens if no listener is set or no
   * search was captured.
   */
  private ThreeButtonDialogFragment.OnPositiveButtonClickListener mConfirmDeleteClickListener = new ThreeButtonDialogFragment.OnPositiveButtonClickListener()
  {
    @Override
    public void onPositiveButtonClicked(ThreeButtonDialogFragment dialogFragment)
    {
      if (mListener != null && mSelectedCoreSearch != null)
      {
        mListener.shouldRemoveSearches(Collections.<CoreSearch>singletonList(mSelectedCoreSearch));
      }
    }
  };

  /**
   * Hands the fragment itself to the listener, which decides what clearing the queue means.
   */
  private ThreeButtonDialogFragment.OnPositiveButtonClickListener mConfirmClearQueueListener = new ThreeButtonDialogFragment.OnPositiveButtonClickListener()
  {
    @Override
    public void onPositiveButtonClicked(ThreeButtonDialogFragment dialogFragment)
    {
      if (mListener != null)
      {
        mListener.shouldClearQueue(CoreSearchFragment.this);
      }
    }
  };

  //////////////////////////////////////////////////////////////////////////////////////
  public
  CoreSearchFragmentListener getListener()
  {
    return mListener;
  }

  @Override
  public
  void setListener(CoreSearchFragmentListener listener)
  {
    mListener = listener;
  }

  //////////////////////////////////////////////////////////////////////////////////////

  @Override
  public
  void addCoreItemsAndScrollDownLol(List<? extends CoreSearch> coreSearches)
  {
    // The cast is unchecked: the elements are taken to be CS without being checked.
    addCoreItemsAndScrollDown((List<CS>)coreSearches);
  }

  @Override
  public
  void setCoreItemsLol(List<? extends CoreSearch> coreSearches)
  {
    setCoreItems((List<CS>)coreSearches);
  }

  @Override
  public
  void reloadList()
  {
    // Resubmits the current list so every row is rebuilt from the existing data.
    setCoreItems(getCoreItems());
  }

  @Override
  public
  void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // The handlers are assigned directly to the adapter's fields.
    getFlexibleAdapter().mItemClickListener = new FlexibleAdapter.OnItemClickListener()
    {
      @Override
      public
      boolean onItemClick(View v, int position)
      {
        // Mode 0 is the idle mode, in which nothing gets selected
        if (getFlexibleAdapter().getMode() != 0)
        {
          // The toggle happens only outside idle mode. The label update and the listener call
          // still run on every click, and the click is always reported as handled.
          getFlexibleAdapter().toggleSelection(position);
        }

        CoreSearchFragment.this.updateSelectedLabel();

        didChangeSelection();

        return true;
      }
    };

    getFlexibleAdapter().mItemLongClickListener = new FlexibleAdapter.OnItemLongClickListener()
    {
      @Override
      public
      void onItemLongClick(int position)
      {
        // Child rows hold a result rather than a search, so a long click on one returns early and
        // does nothing.
        AbstractFlexibleItem item = (AbstractFlexibleItem)getFlexibleAdapter().getItem(position);
        if (item instanceof ChildItem)
        {
          return;
        }

        CoreSearch coreSearch = null;

        if (item instanceof NoResultsItem)
        {
          coreSearch = ((NoResultsItem)item).mCoreSearch;
        }
        else if (item instanceof SingleResultItem)
        {
          coreSearch = ((SingleResultItem)item).mCoreSearch;
        }
        else if (item instanceof ParentItem)
        {
          coreSearch = ((ParentItem)item).mCoreSearch;
        }
        // Other item types leave coreSearch null. No dialog is shown, but the label and selection
        // state are still refreshed.
        if (coreSearch != null)
        {
          // Stored in a field because the confirm listener is shared and only receives the dialog.
          mSelectedCoreSearch = coreSearch;

          ThreeButtonDialogFragment dialogFragment = ThreeButtonDialogFragment.newInstance("Confirm",
                                                                                           "Do you want to remove this search from the queue?",
                                                                                           "Yes",
                                                                                           null,
                                                                                           "Cancel",
                                                                                           mConfirmDeleteClickListener, false);
          dialogFragment.show(getChildFragmentManager(), FRAGMENT_TAG_CONFIRM_DELETE);
        }

        CoreSearchFragment.this.updateSelectedLabel();

        didChangeSelection();
      }
    };

    ThreeButtonDialogFragment.bindListener(getChildFragmentManager(), FRAGMENT_TAG_CONFIRM_DELETE, mConfirmDeleteClickListener);
    ThreeButtonDialogFragment.bindListener(getChildFragmentManager(), FRAGMENT_TAG_CONFIRM_CLEAR_QUEUE, mConfirmClearQueueListener);
  }

  @Override
  public
  void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);

    // getClearQueueButton may return null, in which case no clear action is wired.
    View clearQueueButton = getClearQueueButton();
    if(clearQueueButton!=null) {
      clearQueueButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {

          ThreeButtonDialogFragment dialogFragment = ThreeButtonDialogFragment.newInstance("Clear queue",
                  "Do you want to remove all barcodes from the search queue?",
                  "Yes",
                  null,
                  "Cancel",
                  mConfirmClearQueueListener, false);
          dialogFragment.show(getChildFragmentManager(), FRAGMENT_TAG_CONFIRM_CLEAR_QUEUE);
        }
      });
    }
  }

  //////////////////////////////////////////////////////////////////////////////////////
  // ActionMode.Callback
  @Override
  public
  boolean onCreateActionMode(ActionMode mode, Menu menu)
  {
    // Kept so that isInActionMode, the label and the click guards in the view holders can see that
    // action mode is active. onDestroyActionMode clears it.
    mActionMode = mode;

    MenuInflater menuInflater = mActionMode.getMenuInflater();
    menuInflater.inflate(R.menu.coresearch_select, menu);

    // Sets the title to the current count as soon as the mode starts.
    updateSelectedLabel();

    return true;
  }

  @Override
  public
  boolean onPrepareActionMode(ActionMode mode, Menu menu)
  {
    MenuItem selectAllItem = menu.findItem(R.id.selectAll);
    if (selectAllItem != null)
    {
      // Compares the selected count with the total item count. With 3 of 5 selected the title
      // reads "Select All"; with 5 of 5 it reads "Deselect All". Returns false when the menu has
      // no selectAll entry.
      if (getFlexibleAdapter().getSelectedItemCount() != getFlexibleAdapter().getItemCount())
      {
        selectAllItem.setTitle("Select All");
      }
      else
      {
        selectAllItem.setTitle("Deselect All");
      }
      return true;
    }
    return false;
  }

  @Override
  public
  boolean onActionItemClicked(ActionMode mode, MenuItem item)
  {
    if (item.getItemId() == R.id.selectAll)
    {
      if (getFlexibleAdapter().getSelectedItemCount() != getFlexibleAdapter().getItemCount())
      {
        // All four view types are passed, so every row kind, child rows included, becomes
        // selected.
        getFlexibleAdapter().selectAll(NO_RESULT_LAYOUT_ID, SINGLE_RESULT_LAYOUT_ID, PARENT_RESULT_LAYOUT_ID, CHILD_RESULT_LAYOUT_ID);
      }
      else
      {
        getFlexibleAdapter().clearSelection();
      }

      // Refreshes the title and then notifies, which invalidates the menu so onPrepareActionMode
      // can retitle the select-all item.
      updateSelectedLabel();
      didChangeSelection();
      return true;
    }
    else
    {
      // Returning false tells the action mode that other menu items are not handled here.
      return false;
    }
  }

  @Override
  public
  void onDestroyActionMode(ActionMode mode)
  {
    // Cleared first so that didChangeSelection and shouldShowAddButton below see the fragment as
    // out of action mode.
    mActionMode = null;

    getFlexibleAdapter().clearSelection();
    // Puts the adapter back in the mode returned by getSelectionMode.
    getFlexibleAdapter().setMode(getSelectionMode());

    didChangeSelection();
  }

  @Override
  public
  boolean isInActionMode()
  {
    return mActionMode != null;
  }

  //////////////////////////////////////////////////////////////////////////////////
  @Override
  public
  void stopActionMode()
  {
    if (isInActionMode())
    {
      // finish leads to onDestroyActionMode, which does the cleanup.
      mActionMode.finish();
    }
  }

  //////////////////////////////////////////////////////////////////////////////////
  @Override
  public
  void reloadCellForSearch(CoreSearch modifiedSearch)
  {
    // indexOf relies on the search's equals. A match is replaced at the same index in the list
    // returned by getCoreItems, then the whole list is resubmitted. Without a match nothing
    // changes.
    List<CS> coreItems = getCoreItems();
    int index = coreItems.indexOf(modifiedSearch);
    if (index >= 0)
    {
      coreItems.remove(index);
      coreItems.add(index, (CS)modifiedSearch);
      setCoreItemsLol(coreItems);
    }
  }

  //////////////////////////////////////////////////////////////////////////////////
  private
  void updateSelectedLabel()
  {
    if (mActionMode != null)
    {
      // For example, two selected rows give the title "2 selected".
      mActionMode.setTitle(getFlexibleAdapter().getSelectedItemCount() + " selected");
    }
  }

  public
  int numberOfSelectedItemsInActionMode()
  {
    // Returns 0 outside action mode, even if the adapter still reports selected items.
    if (isInActionMode())
    {
      return getFlexibleAdapter().getSelectedItemCount();
    }

    return 0;
  }

  protected
  void didChangeSelection()
  {
    // The bottom bar is refreshed first, then the action-mode menu is re-prepared, then the
    // listener is told.
    updateBottomBarAndButtonVisibility();

    if (mActionMode != null)
    {
      mActionMode.invalidate();
    }

    if (mListener != null)
    {
      mListener.didChangeSelection(this);
    }
  }

  /**
   * An inner class, so it reads the fragment's listener, action mode and id counter directly.
   * Subclasses fill the row in updateExist.
   */
  abstract
  class SingleResultViewHolder<CS extends CoreSearch> extends FlexibleViewHolder
  {
    private String mID;
    private CS mCoreSearch;

    SingleResultViewHolder(View view, FlexibleAdapter adapter)
    {
      super(view, adapter);

      // The first holder created gets "0", and the counter moves to 1.
      mID = "" + mIDCounter;
      mIDCounter++;
    }

    public
    void bind(CS coreSearch)
    {
      mCoreSearch = coreSearch;

      updateExist(coreSearch);
    }

    @Override
    public
    void onClick(View v)
    {
      super.onClick(v);

      // In action mode a click only affects selection through the adapter, so no search is opened.
      if (mListener != null && mActionMode == null)
      {
        mListener.didSelectSearch(CoreSearchFragment.this, mCoreSearch);
      }
    }

    @Override
    public
    boolean onLongClick(View v)
    {
      return super.onLongClick(v);
    }

    abstract
    void updateExist(CS coreSearch);
  }

  /**
   * Rows are matched by search identity: two items are equal only if they hold the same search
   * instance.
   */
  class SingleResultItem<CS extends CoreSearch, SRVH extends SingleResultViewHolder, VHF extends ViewHolderFactory<SRVH>> extends AbstractFlexibleItem<SRVH>
  {
    private CS mCoreSearch;
    private VHF mViewHolderFactory;

    SingleResultItem(CS coreSearch, VHF viewHolderFactory)
    {
      mCoreSearch = coreSearch;
      mViewHolderFactory = viewHolderFactory;
    }

    @Override
    public
    boolean equals(Object o)
    {
      if (o instanceof SingleResultItem)
      {
        SingleResultItem singleResultItem = (SingleResultItem)o;
        return mCoreSearch == singleResultItem.mCoreSearch;
      }

      return false;
    }

    @Override
    public
    int getLayoutRes()
    {
      return SINGLE_RESULT_LAYOUT_ID;
    }

    @Override
    public
    SRVH createViewHolder(View view, FlexibleAdapter adapter)
    {
      // The cast to SRVH is unchecked. The factory decides the concrete holder class.
      return (SRVH)mViewHolderFactory.getNewViewHolder(view, adapter);
    }

    @Override
    public
    void bindViewHolder(FlexibleAdapter<IFlexible> adapter, SRVH holder, int position, List<Object> payloads)
    {
      holder.bind(mCoreSearch);
    }
  }

  /**
   * Static, so it has no outer fragment. The fragment reaches it through bind, which is why
   * ChildItem carries a fragment reference.
   */
  abstract
  static class ChildItemViewHolder<CSR extends CoreSearchResult> extends FlexibleViewHolder
  {
    private CSR mCoreSearchResult;
    CoreSearchFragment mCoreSearchFragment;

    ChildItemViewHolder(View view, FlexibleAdapter adapter)
    {
      super(view, adapter);
    }

    public
    void bind(CSR coreSearchResults, CoreSearchFragment coreSearchFragment)
    {
      mCoreSearchResult = coreSearchResults;
      mCoreSearchFragment = coreSearchFragment;

      updateExist(mCoreSearchResult);
    }

    @Override
    public
    void onClick(View v)
    {
      super.onClick(v);

      // The fragment is known only after bind, so it is null-checked along with the listener and
      // the action mode.
      if (mCoreSearchFragment != null &&
          mCoreSearchFragment.mListener != null &&
          mCoreSearchFragment.mActionMode == null)
      {
        mCoreSearchFragment.mListener.didSelectSearchResult(mCoreSearchFragment, mCoreSearchResult);
      }
    }

    abstract
    void updateExist(CSR coreSearchResult);
  }

  /**
   * Lets subclasses decide which concrete child item ParentItem creates for each result.
   */
  static
  abstract
  class ChildItemFactory<SR extends CoreSearchResult, CVH extends ChildItemViewHolder<SR>, CVHF extends ViewHolderFactory<CVH>, CI extends ChildItem<SR, CVH, CVHF>>
  {
    public abstract
    CI getNewChildItem(CVHF coreViewHolderFactory, SR searchResult);
  }

  /**
   * Static, like its view holder, so it passes the fragment to the holder explicitly in
   * bindViewHolder.
   */
  static
  class ChildItem<CSR extends CoreSearchResult, CIVH extends ChildItemViewHolder, VHF extends ViewHolderFactory<CIVH>> extends AbstractFlexibleItem<CIVH>
  {
    private CSR mCoreSearchResult;
    private VHF mViewHolderFactory;
    private CoreSearchFragment mCoreSearchFragment;

    ChildItem(CSR coreSearchResult, VHF viewHolderFactory, CoreSearchFragment coreSearchFragment)
    {
      mCoreSearchResult = coreSearchResult;
      mViewHolderFactory = viewHolderFactory;
      mCoreSearchFragment = coreSearchFragment;
    }

    @Override
    public
    boolean equals(Object o)
    {
      if (o instanceof ChildItem)
      {
        ChildItem childItem = (ChildItem)o;
        // Equality is by result identity, matching how the other row types compare their searches.
        return mCoreSearchResult == childItem.mCoreSearchResult;
      }

      return false;
    }

    @Override
    public
    int getLayoutRes()
    {
      return CHILD_RESULT_LAYOUT_ID;
    }

    @Override
    public
    CIVH createViewHolder(View view, FlexibleAdapter adapter)
    {
      return (CIVH)mViewHolderFactory.getNewViewHolder(view, adapter);
    }

    @Override
    public
    void bindViewHolder(FlexibleAdapter<IFlexible> adapter, CIVH holder, int position, List<Object> payloads)
    {
      holder.bind(mCoreSearchResult, mCoreSearchFragment);
    }
  }

  /**
   * A parent row holding the top text, the selected count, the barcode text, a thumbnail and an
   * expand button. Each view is looked up by id and may be null where the layout lacks it.
   */
  class ParentViewHolder<CS extends CoreSearch> extends CoreFragment.MyExpandableViewHolder
  {
    TextView mTopTextView;
    TextView mNumSelectedTextView;
    TextView mBarcodeTextView;
    private ImageButton mExpandButton;
    ImageView mThumbImageView;
    protected CS mCoreSearch;

    private String mID;

    ParentViewHolder(View view, FlexibleAdapter adapter)
    {
      super(view, adapter);

      // Each parent holder takes its own id from the shared counter.
      mID = "" + mIDCounter;
      mIDCounter++;

      mTopTextView = (TextView)view.findViewById(R.id.topTextView);
      mNumSelectedTextView = (TextView)view.findViewById(R.id.numSelectedView);
      mBarcodeTextView = (TextView)view.findViewById(R.id.bottomTextView);
      mExpandButton = (ImageButton)view.findViewById(R.id.expandButton);
      mThumbImageView = (ImageView)view.findViewById(R.id.thumb);

      // Wires the expand button before its first icon update.
      setExpandButtonClickListener(mExpandButton);

      updateExpandButtonImage(mExpandButton, false);
    }

    public
    void bind(CS coreSearch)
    {
      mCoreSearch = coreSearch;

      if (mNumSelectedTextView != null)
      {
        // Two checked results out of five give "2 out of 5 selected".
        mNumSelectedTextView.setText(coreSearch.getNumberOfCheckedSearchResults() + " out of " + coreSearch.getCoreSearchResults().size() + " selected");
      }

      if (mExpandButton != null)
      {
        updateExpandButtonImage(mExpandButton, false);
      }

      updateExist(coreSearch);
    }

    @Override
    public
    void onClick(View v)
    {
      // The position is read before toggling. getAbsoluteAdapterPosition returns -1 when the
      // holder is not bound, and that case skips the scroll.
      final int position = getAbsoluteAdapterPosition();

      super.onClick(v);

      toggleExpansion();

      // Scroll the item to the top once the expansion has been toggled.
      if (position >= 0)
      {
        // Posted with a 100 ms delay so the scroll runs after the current click handling. Offset 0
        // puts the row's top at the top of the list.
        getRecyclerView().postDelayed(new Runnable()
        {
          @Override
          public
          void run()
          {
            getLayoutManager().scrollToPositionWithOffset(position, 0);
          }
        }, 100L);
      }
    }

    /**
     * Empty by default. Subclasses override it to fill the parent row.
     */
    void updateExist(CS coreSearch)
    {
    }

    void setExpandButtonClickListener(final ImageButton expandButton)
    {
      expandButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public
        void onClick(View v)
        {
          final int position = getAbsoluteAdapterPosition();
          // Toggles through myToggleExpansion and then refreshes the icon to match the new state.
          myToggleExpansion();
          updateExpandButtonImage(expandButton, true);

          // Scroll the item to the top once the expansion has been toggled.
          if (position >= 0)
          {
            getRecyclerView().postDelayed(new Runnable()
            {
              @Override
              public
              void run()
              {
                getLayoutManager().scrollToPositionWithOffset(position, 0);
              }
            }, 100L);
          }
        }
      });
    }

    /**
     * Posts the icon change 50 ms later and reads the adapter's expansion state at that moment.
     * The icon points down when expanded and left when collapsed.
     */
    void updateExpandButtonImage(final ImageButton expandButton, boolean addDelay)
    {
      final long delayTime = 50L;
      itemView.postDelayed(new Runnable()
      {
        @Override
        public
        void run()
        {
          expandButton.setImageResource(mAdapter.isExpanded(getFlexibleAdapterPosition()) ?
                                        R.drawable.ic_disclose_down_24dp : R.drawable.ic_disclose_left_24dp);
        }
      }, delayTime);
    }
  }

  class ParentItem<CR extends CoreSearchResult, CS extends CoreSearch, VH extends ParentViewHolder<CS>, CVH extends ChildItemViewHolder<CR>, CI extends ChildItem<CR, CVH, CVHF>, CVHF extends ViewHolderFactory<CVH>, PVHF extends ViewHolderFactory<VH>, CIF extends ChildItemFactory<CR, CVH, CVHF, CI>> extends AbstractExpandableItem<VH, CI>
  {
    private PVHF mParentViewHolderFactory;
    private CS mCoreSearch;

    ParentItem(PVHF parentViewHolderFactory, CIF childItemFactory, CVHF childViewHolderFactory, CS coreSearch)
    {
      mParentViewHolderFactory = parentViewHolderFactory;
      mCoreSearch = coreSearch;

      // With more than one result, each result becomes a child. Otherwise the children come from
      // the first result's sub-results, so at least one result is required. Three results give
      // three children; one result with four sub-results gives four.
      if (coreSearch.getCoreSearchResults().size() > 1)
      {
        for (CoreSearchResult coreSearchResult : coreSearch.getCoreSearchResults())
        {
          addSubItem(childItemFactory.getNewChildItem(childViewHolderFactory, (CR)coreSearchResult));
        }
      }
      else
      {
        for (CoreSearchResult subSearchResult : coreSearch.getCoreSearchResults().get(0).getSubResults())
        {
          addSubItem(childItemFactory.getNewChildItem(childViewHolderFactory, (CR)subSearchResult));
        }
      }
    }

    @Override
    public
    boolean equals(Object o)
    {
      if (o instanceof ParentItem)
      {
        ParentItem singleResultItem = (ParentItem)o;
        // Parents are equal only when they wrap the same search instance.
        return mCoreSearch == singleResultItem.mCoreSearch;
      }

      return false;
    }

    @Override
    public
    int getLayoutRes()
    {
      return PARENT_RESULT_LAYOUT_ID;
    }

    @Override
    public
    VH createViewHolder(View view, FlexibleAdapter adapter)
    {
      return (VH)mParentViewHolderFactory.getNewViewHolder(view, adapter);
    }

    @Override
    public
    void bindViewHolder(FlexibleAdapter<IFlexible> adapter, VH holder, int position, List<Object> payloads)
    {
      // The parent binds only its search; the children are built once, in the constructor.
      holder.bind(mCoreSearch);
    }
  }

  /**
   * A row for a search that found nothing. It only records its search and reports clicks.
   */
  class NoResultsViewHolder<CS extends CoreSearch> extends FlexibleViewHolder
  {
    private String mID;
    private CS mCoreSearch;

    NoResultsViewHolder(View view, FlexibleAdapter adapter)
    {
      super(view, adapter);

      // Takes a distinct id from the same counter as the other holders.
      mID = "" + mIDCounter;
      mIDCounter++;
    }

    public
    void bind(CS coreSearch)
    {
      mCoreSearch = coreSearch;
    }

    @Override
    public
    void onClick(View v)
    {
      super.onClick(v);

      // As with the other rows, a click opens nothing while action mode is active.
      if (mListener != null && mActionMode == null)
      {
        mListener.didSelectNoResults(CoreSearchFragment.this, mCoreSearch);
      }
    }
  }

  class NoResultsItem<CS extends CoreSearch, NRVH extends NoResultsViewHolder, VHF extends ViewHolderFactory<NRVH>> extends AbstractFlexibleItem<NRVH>
  {
    private CS mCoreSearch;
    private VHF mViewHolderFactory;

    NoResultsItem(CS coreSearch, VHF viewHolderFactory)
    {
      mCoreSearch = coreSearch;
      mViewHolderFactory = viewHolderFactory;
    }

    @Override
    public
    boolean equals(Object o)
    {
      if (o instanceof NoResultsItem)
      {
        NoResultsItem noResultsItem = (NoResultsItem)o;
        // Equality is by search identity.
        return mCoreSearch == noResultsItem.mCoreSearch;
      }

      return false;
    }

    @Override
    public
    int getLayoutRes()
    {
      return NO_RESULT_LAYOUT_ID;
    }

    @Override
    public
    NRVH createViewHolder(View view, FlexibleAdapter adapter)
    {
      return (NRVH)mViewHolderFactory.getNewViewHolder(view, adapter);
    }

    @Override
    public
    void bindViewHolder(FlexibleAdapter<IFlexible> adapter, NRVH holder, int position, List<Object> payloads)
    {
      holder.bind(mCoreSearch);
    }

    public
    CS getCoreSearch()
    {
      // Exposes the wrapped search; the other item types keep theirs private.
      return mCoreSearch;
    }
  }

  //////////////////////////////////////////////////////////////////////////////////
  @Override
  public
  List<CoreSearchResult> getCheckedCoreSearchResults()
  {
    // Flattens the checked results of every search in queue order. A null queue yields an empty
    // list.
    List<CoreSearchResult> checkedCoreSearchResults = new ArrayList<CoreSearchResult>();
    for (CoreSearch coreSearch : ListUtils.emptyIfNull(getCoreItems()))
    {
      checkedCoreSearchResults.addAll(coreSearch.getCheckedSearchResults());
    }

    return checkedCoreSearchResults;
  }

  @Override
  protected
  boolean shouldShowAddButton()
  {
    // Hidden during action mode, and shown otherwise only when at least one result across the
    // queue is checked.
    return mActionMode == null && getCheckedCoreSearchResults().size() > 0;
  }

  @Override
  protected
  boolean shouldShowClearButton()
  {
    // The clear button shows whenever the queue holds any search; a null queue counts as empty.
    return ListUtils.emptyIfNull(getCoreItems()).size()>0;
  }

  @Override
  public
  Fragment getFragment()
  {
    // The fragment serves as the returned object for all three of these roles.
    return this;
  }

  @Override
  public
  OnboardingViewAddable getOnboardingViewAddable()
  {
    return this;
  }

  @Override
  public
  ResizableController getResizableController()
  {
    return this;
  }
}
