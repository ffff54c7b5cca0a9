/*
 * Runs the movie title search screen. Typing in the search bar fires instant searches, and their
 * results appear in a RecyclerView laid over the main ListView. Pressing search or Enter, or
 * tapping the "show all" row, builds a CoreSearchMovies and runs it in the background, and
 * coreSearchDidEnd then fills the ListView. mInstantSearchResults decides both whether the overlay
 * is attached and what InstantSearchAdapter shows. mCurrentSearchResults keeps the last full
 * results so a recreated view can refill the list. Tapping a full result opens a results-list or
 * detail fragment through the parent tab fragment, and the text watcher is attached only between
 * onResume and onPause.
 */
package com.renvinia.android.fragment;

import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvinia.CLZUtils;
import com.renvinia.R;
import com.renvinia.android.CoreSearch;
import com.renvinia.android.CoreSearchMovies;
import com.renvinia.android.CoreSearchResult;
import com.renvinia.android.MoviePrefs;
import com.renvinia.android.activity.AddAutoActivity;
import com.renvinia.android.add.AddAutoDetailFragmentMovies;
import com.renvinia.android.database.Database;
import com.renvinia.android.search.InstantSearchManager;
import com.renvinia.android.search.InstantSearchResult;
import com.renvinia.android.search.InstantSearchResultMovie;
import com.renvinia.android.util.CLZArrayAdapter;
import com.renvinia.android.util.CLZSnackBar;
import com.renvinia.android.util.ChangedTextWatcher;
import com.renvinia.android.util.ConnectivityTester;
import com.renvinia.android.view.DividerItemDecoration;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;

import roboguice.inject.InjectView;

public class AddAutoTitleSearchFragmentMovies extends AddAutoSearchFragment
{
  @InjectView(tag = "addauto_searchlistview")
  private ListView mListView;

  @InjectView(tag = "searchBarContainer")
  private ViewGroup mSearchBarContainer;

  @InjectView(tag = "listsContainer")
  private FrameLayout mListsContainer;

  @InjectView(tag = "recyclerView")
  private RecyclerView mRecyclerView;

  @InjectView(tag = "addauto_searchbar1")
  private EditText mSearchBar;

  @InjectView(tag = "addauto_checkbox1")
  private CheckBox mSeriesOnlyCheckBox;

  private MyAdapter mArrayAdapter;

  /**
   * Last full result list shown in the ListView, reapplied in onViewCreated so a recreated view
   * shows it again; null until a search ends or an instant result is chosen.
   */
  private List<CoreSearchResult> mCurrentSearchResults;

  /**
   * Null or empty means the instant-search overlay is detached; set by the text watcher callback
   * and cleared by createSearch, by a touch on the ListView, or by choosing an instant result.
   */
  private List<InstantSearchResult> mInstantSearchResults;

  @Inject
  private InstantSearchManager mInstantSearchManager;

  @Inject
  private MoviePrefs mPrefs;

  @Inject
  private Database mDatabase;

  @Inject
  private InputMethodManager mInputMethodManager;

  @Inject
  private Injector mInjector;

  @Inject
  private ConnectivityTester mConnectivityTester;

  /**
   * Only the most recent search is kept; getCoreSearches reports it and low-memory handling frees
   * it.
   */
  private CoreSearch mCurrentCoreSearch;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);

    View view = inflater.inflate(R.layout.fragment_titlesearch, container, false);

    return view;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

  }

  @Override
  protected void addCoreSearch(final CoreSearch coreSearch)
  {
    super.addCoreSearch(coreSearch);

    mCurrentCoreSearch = coreSearch;

    // Passes this fragment as the listener, so coreSearchDidEnd receives the outcome.
    coreSearch.startSearchingInBackground(this);

    // Moves focus from the search bar to the result list while the search runs.
    mListView.requestFocus();

    getParentTabFragment().setMenuFragment(getParentTabFragment().getMenuFragment());
  }

  @Override
  public void onLowMemoryForcedImplementation()
  {
    // Null before the first search, so there may be nothing to free.
    if (mCurrentCoreSearch != null)
      mCurrentCoreSearch.freeMemory();
  }

  @Override
  public List<CoreSearch> getCoreSearches()
  {
    // Returns a fresh list with zero or one element, never null.
    List<CoreSearch> coreSearches = new ArrayList<CoreSearch>();

    if (mCurrentCoreSearch != null)
      coreSearches.add(mCurrentCoreSearch);

    return coreSearches;
  }

  @Override
  public void refreshList()
  {
    mArrayAdapter.notifyDataSetChanged();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);

    // The RecyclerView starts detached from its container; updateListViews attaches it only while
    // instant results exist.
    mListsContainer.removeView(mRecyclerView);

    // The overlay's margins depend on the search bar's laid-out position, so it is repositioned on
    // every layout change; the listener is removed again in onDestroyView.
    getView().addOnLayoutChangeListener(mOnLayoutChangeListener);

    mSearchBar.setOnEditorActionListener(new TextView.OnEditorActionListener()
    {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
      {
        // Handles both the keyboard's search action and a hardware Enter key-down; both are
        // consumed even when no search starts.
        if (actionId == EditorInfo.IME_ACTION_SEARCH ||
            (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
        {
          // When offline, shows a message and consumes the event without searching.
          if (mConnectivityTester.isConnected() == false)
          {
            CLZSnackBar.showSnackBar(getActivity(), "Not connected", 0);

            return true;
          }

          // Empty text is consumed but starts nothing, so an empty title is never searched.
          if (mSearchBar.getText() != null && StringUtils.isNotEmpty(mSearchBar.getText().toString()))
          {
            mInputMethodManager.hideSoftInputFromWindow(mSearchBar.getWindowToken(), 0);

            createSearch();
          }

          return true;
        }

        return false;
      }
    });

    mSearchBar.setOnTouchListener(new View.OnTouchListener()
    {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent)
      {
        // Expands the menu fragment on touch-down; returning false lets the EditText still take
        // focus and place the cursor.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
        {
          getParentTabFragment().expandMenuFragment();
        }

        return false;
      }
    });

    mArrayAdapter = new MyAdapter(getActivity(), com.renvinia.javamobile.android.movies.R.layout.search_listviewitem);

    mListView.setAdapter(mArrayAdapter);

    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {

      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
      {
        // Taps are ignored while the parent tab fragment reports it is loading.
        if (getParentTabFragment().isLoading())
          return;

        CoreSearchResult coreSearchResult;

        coreSearchResult = mArrayAdapter.getItem(position);

        // A result with sub-results opens a results-list fragment given a one-element list holding
        // it; any other result opens the detail fragment directly.
        if (coreSearchResult.getNumberOfSubResults() > 0)
        {
          AddAutoSearchResultsFragmentMovies fragment;

          fragment = mInjector.getInstance(AddAutoSearchResultsFragmentMovies.class);

          List<CoreSearchResult> coreSearchResults;

          coreSearchResults = new ArrayList<CoreSearchResult>();
          coreSearchResults.add(coreSearchResult);

          fragment.setCoreSearchResultList(coreSearchResults);

          dismissKeyboard();
          getParentTabFragment().addFragment(AddAutoTitleSearchFragmentMovies.this, fragment);
        }
        else
        {
          AddAutoDetailFragmentMovies fragment;

          fragment = mInjector.getInstance(AddAutoDetailFragmentMovies.class);
          fragment.setCoreSearchResult(coreSearchResult);

          dismissKeyboard();
          getParentTabFragment().addFragment(AddAutoTitleSearchFragmentMovies.this, fragment);
        }

      }
    });

    // In tablet mode the list keeps one checked row.
    if (((AddAutoActivity) getActivity()).inTabletMode())
    {
      mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    // The checkbox mirrors the stored preference, and each change is written straight back.
    mSeriesOnlyCheckBox.setChecked(mPrefs.getSearchTVShowOnly());

    mSeriesOnlyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        mPrefs.setSearchTVShowOnly(isChecked);
      }
    });

    mRecyclerView.setAdapter(new InstantSearchAdapter());
    mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

    DividerItemDecoration decoration = new DividerItemDecoration(getContext(), 1, 2);

    mRecyclerView.addItemDecoration(decoration);

    // Restores the previous full results after view recreation; null on first creation.
    mArrayAdapter.setItems(mCurrentSearchResults);

    mSearchBar.requestFocus();

    // Forces the soft keyboard open with focus already on the search bar.
    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

    LayoutTransition transition = new LayoutTransition();

    long duration = 200;
    long startDelay = 0;

    // The animators have no target because LayoutTransition applies them to each appearing child;
    // an added overlay scales from 0.9 to 1 and fades in over 200 ms with no delay.
    AnimatorSet set = new AnimatorSet();
    set.setStartDelay(startDelay);
    set.playTogether(
        ObjectAnimator.ofFloat(null, View.SCALE_X, 0.9f, 1f),
        ObjectAnimator.ofFloat(null, View.SCALE_Y, 0.9f, 1f),
        ObjectAnimator.ofFloat(null, View.ALPHA, 0f, 1f)
    );

    transition.setDuration(LayoutTransition.APPEARING, duration);
    transition.setAnimator(LayoutTransition.APPEARING, set);
    transition.setStartDelay(LayoutTransition.APPEARING, startDelay);

    // Only mRecyclerView is added to and removed from this container, so the transition animates
    // the overlay appearing.
    mListsContainer.setLayoutTransition(transition);

    updateListViews();

    positionInstantSearch();
    
    // While instant results are showing, the first touch on the list clears them and is consumed,
    // so it hides the overlay instead of selecting a row; otherwise the touch passes through.
    mListView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        boolean consumeResponse = false;
        if (ListUtils.emptyIfNull(mInstantSearchResults).size() > 0) {
          mInstantSearchResults = new ArrayList<InstantSearchResult>();
          consumeResponse = true;
        }
        updateListViews();
        
        return consumeResponse;
      }
    });
  }

  @Override
  public void onDestroyView()
  {
    super.onDestroyView();

    getView().removeOnLayoutChangeListener(mOnLayoutChangeListener);
  }

  private View.OnLayoutChangeListener mOnLayoutChangeListener =
      new View.OnLayoutChangeListener()
      {
        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
        {
          positionInstantSearch();
        }
      };

  /**
   * Places the overlay just under the search bar. Example: at density 2, a bar container with top
   * 0, height 200 px and width 1000 px gives topMargin 200 − 32 = 168, width 850 + 24 = 874 and
   * leftMargin −16.
   */
  private void positionInstantSearch()
  {
    int searchBarBottom = mSearchBarContainer.getTop() + mSearchBarContainer.getHeight();

    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mRecyclerView.getLayoutParams();

    // Subtracting 16dp pulls the overlay up to overlap the bottom of the search bar.
    params.topMargin = searchBarBottom - (int) (CLZUtils.convertDpToPixel(16));
    params.width = (int) (mSearchBarContainer.getWidth() * 0.85 + (int) (CLZUtils.convertDpToPixel(12)));
    params.leftMargin = -(int) CLZUtils.convertDpToPixel(8);
  }

  private ChangedTextWatcher mChangedTextWatcher =
      new ChangedTextWatcher()
      {
        @Override
        public void textDidChange(String string)
        {
          // Each text change queries the instant search manager with the trimmed text; the
          // callback replaces the overlay's results and hides the database limit view.
          mInstantSearchManager.doSearch(
              mSearchBar.getText().toString().trim(), new InstantSearchManager.InstantSearchManagerListener()
              {
                @Override
                public void didGetResults(List<InstantSearchResult> searchResults)
                {
                  mInstantSearchResults = searchResults;

                  hideDatabaseLimitView();

                  updateListViews();
                }
              });
        }
      };

  @Override
  public void onResume()
  {
    super.onResume();

    // Text changes are tracked only while the fragment is resumed; onPause removes the watcher.
    mSearchBar.addTextChangedListener(mChangedTextWatcher);

    positionInstantSearch();
  }

  @Override
  public void onPause()
  {
    super.onPause();

    mSearchBar.removeTextChangedListener(mChangedTextWatcher);
  }

  /**
   * Attaches the overlay when there are results and removes it when the list is null or empty; the
   * parent checks keep it from being added twice or removed when absent.
   */
  private void updateListViews()
  {
    if (ListUtils.emptyIfNull(mInstantSearchResults).size() > 0)
    {
      if (mRecyclerView.getParent() == null)
      {
        mListsContainer.addView(mRecyclerView);
        // Brings the overlay to the front so it draws above the ListView in the same FrameLayout.
        mRecyclerView.bringToFront();
      }
    }
    else
    {
      if (mRecyclerView.getParent() != null)
        mListsContainer.removeView(mRecyclerView);
    }

    // Always refreshes, because the overlay's rows come straight from mInstantSearchResults.
    mRecyclerView.getAdapter().notifyDataSetChanged();
  }

  @Override
  public void coreSearchDidEnd(CoreSearch aSearch, CoreSearch.Response response)
  {
    super.coreSearchDidEnd(aSearch, response);

    mCurrentCoreSearch = aSearch;

    // The finished search's results replace the list contents and are kept for view recreation.
    mArrayAdapter.setItems(aSearch.getCoreSearchResults());

    mCurrentSearchResults = aSearch.getCoreSearchResults();

    // Scrolls back to the top of the new results.
    mListView.setSelectionAfterHeaderView();

    // An error message takes precedence; otherwise a null or empty result list shows "No results
    // found".
    if (aSearch.isResponseIsError())
    {
      CLZSnackBar.showSnackBar(getActivity(), aSearch.getResponseMessage(), 0);
    }
    else if (aSearch.getCoreSearchResults() == null || aSearch.getCoreSearchResults().size() == 0)
    {
      CLZSnackBar.showSnackBar(getActivity(), "No results found", 0);
    }
  }

  private void createSearch()
  {
    CoreSearchMovies coreSearch;

    coreSearch = mInjector.getInstance(CoreSearchMovies.class);
    // The title is the raw search bar text, untrimmed, unlike the trimmed text sent to instant
    // search.
    coreSearch.setTitle(mSearchBar.getText().toString());

    coreSearch.setQueryType(CoreSearchMovies.QueryType.MOVIE_SEARCH);

    addCoreSearch(coreSearch);

    // Clearing instant results detaches the overlay once the full search starts.
    mInstantSearchResults = null;
    
    updateListViews();
  }

  private void dismissKeyboard()
  {
    // Does nothing when the fragment is detached or has no view.
    if (getActivity() != null && getView() != null)
    {
      InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

      imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }
  }

  private class ShowAllViewHolder extends RecyclerView.ViewHolder
  {
    private TextView mTextView;

    public ShowAllViewHolder(View view)
    {
      super(view);

      mTextView = (TextView) view.findViewById(android.R.id.text1);
    }
  }

  private class InstantSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
  {
    /**
     * Row 0 is the "show all" row whenever any results exist; instant result i is shown at
     * position i + 1.
     */
    private static final int ITEM_TYPE_RESULT = 0;
    private static final int ITEM_TYPE_SHOW_ALL = 1;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
      RecyclerView.ViewHolder holder = null;

      if (viewType == ITEM_TYPE_RESULT)
      {
        holder = new InstantSearchViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.instant_search_item, parent, false));
      }
      else if (viewType == ITEM_TYPE_SHOW_ALL)
      {
        // Builds the "show all" row for ITEM_TYPE_SHOW_ALL; any other view type gets a null
        // holder.
        holder = new ShowAllViewHolder(LayoutInflater.from(parent.getContext()).inflate(com.renvinia.javamobile.android.movies.R.layout.instant_show_all, parent, false));
      }

      return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
      if (getItemViewType(position) == ITEM_TYPE_RESULT)
      {
        final InstantSearchViewHolder theHolder = (InstantSearchViewHolder) holder;
        // Subtracts 1 to skip the "show all" row at position 0; results are assumed to be movie
        // results.
        final InstantSearchResultMovie result = (InstantSearchResultMovie) mInstantSearchResults.get(position - 1);
        theHolder.mTitleView.setText(result.getTitle());
        theHolder.mYearView.setText(result.getReleaseYear());

        // An empty cover URL loads the placeholder drawable itself instead of leaving a stale
        // image.
        if (StringUtils.isNotEmpty(result.getCoverURL()))
        {
          Picasso.with(getContext())
              .load(result.getCoverURL())
              .placeholder(com.renvinia.javamobile.android.movies.R.drawable.cover_placeholder_thumb)
              .into(theHolder.mImageView);
        }
        else
        {
          Picasso.with(getContext())
              .load(com.renvinia.javamobile.android.movies.R.drawable.cover_placeholder_thumb)
              .into(theHolder.mImageView);
        }

        theHolder.itemView.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            InstantSearchResult theResult = result;

            // Fetches the full results for this instant result; the callbacks show and hide the
            // loading dialog. On completion the ListView is replaced with those results, the
            // overlay is cleared, and a results-list fragment opens with them.
            theResult.getCoreSearchResult(new InstantSearchResult.ResultLoadListener()
            {
              @Override
              public void onLoading()
              {
                showLoadingDialog("Loading...", null);
              }

              @Override
              public void onStopLoading()
              {
                hideLoadingDialog();
              }

              @Override
              public void onComplete(List<CoreSearchResult> coreSearchResults)
              {
                AddAutoSearchResultsFragmentMovies fragment;

                fragment = mInjector.getInstance(AddAutoSearchResultsFragmentMovies.class);

                mArrayAdapter.setItems(coreSearchResults);
                mCurrentSearchResults = coreSearchResults;
                
                mInstantSearchResults = null;
                updateListViews();
                
                fragment.setCoreSearchResultList(coreSearchResults);

                dismissKeyboard();
                getParentTabFragment().addFragment(AddAutoTitleSearchFragmentMovies.this, fragment);
              }
            });

          }
        });
      }
      else if (getItemViewType(position) == ITEM_TYPE_SHOW_ALL)
      {
        ShowAllViewHolder theHolder = (ShowAllViewHolder) holder;

        // The label quotes the current untrimmed search bar text; tapping it runs the same full
        // search as pressing Enter.
        theHolder.mTextView.setText("Show all results for \"" + mSearchBar.getText().toString() + "\"");

        theHolder.itemView.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            createSearch();
          }
        });
      }
    }

    @Override
    public int getItemViewType(int position)
    {
      int type = ITEM_TYPE_RESULT;

      // With results present, position 0 is the "show all" row and every other position is a
      // result.
      if (getItemCount() > 0 && position == 0)
        type = ITEM_TYPE_SHOW_ALL;

      return type;
    }

    @Override
    public int getItemCount()
    {
      int count = ListUtils.emptyIfNull(mInstantSearchResults).size();

      // one extra row for the "show all" entry
      if (count > 0)
        count++;

      return count;
    }
  }

  private class InstantSearchViewHolder extends RecyclerView.ViewHolder
  {
    private ImageView mImageView;
    private TextView mTitleView;
    private TextView mYearView;

    public InstantSearchViewHolder(View itemView)
    {
      super(itemView);

      mImageView = (ImageView) itemView.findViewById(android.R.id.icon);
      mTitleView = (TextView) itemView.findViewById(android.R.id.text1);
      mYearView = (TextView) itemView.findViewById(android.R.id.text2);
    }
  }

  /**
   * This screen offers no barcode scanning.
   */
  @Override
  public boolean supportsBarcodeScanning()
  {
    return false;
  }

  private class MyAdapter extends CLZArrayAdapter<CoreSearchResult>
  {
    public MyAdapter(Context context, int resource)
    {
      super(context, resource);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, CoreSearchResult result)
    {
      // Looks up the child views of the row on each bind; convertView is the row the adapter
      // passes in.
      TextView titleTextView = (TextView) convertView.findViewById(com.renvinia.javamobile.android.movies.R.id.search_listviewitem_title);
      TextView yearTextView = (TextView) convertView.findViewById(com.renvinia.javamobile.android.movies.R.id.search_listviewitem_year);
      TextView numResultsTextView = (TextView) convertView.findViewById(com.renvinia.javamobile.android.movies.R.id.search_listviewitem_numresults);
      CheckBox checkBox = (CheckBox) convertView.findViewById(com.renvinia.javamobile.android.movies.R.id.search_listviewitem_checkbox);
      ImageView image = (ImageView) convertView.findViewById(com.renvinia.javamobile.android.movies.R.id.search_listviewitem_thumb);

      Picasso.with(AddAutoTitleSearchFragmentMovies.this.getContext())
          .load(result.getThumbURLString())
          .placeholder(com.renvinia.javamobile.android.movies.R.drawable.cover_placeholder_thumb)
          .into(image);
      // The row checkbox is always hidden on this screen.
      checkBox.setVisibility(View.GONE);

      titleTextView.setText(result.getPrimaryDetailsString());
      yearTextView.setText(result.getSecondaryDetailsString());
      
      setHighLightedIfExists(result, false, titleTextView, yearTextView);

      // INVISIBLE rather than GONE keeps the count's space, so rows with and without sub-results
      // line up.
      if (result.getNumberOfSubResults() == 0)
      {
        numResultsTextView.setText(null);
        numResultsTextView.setVisibility(View.INVISIBLE);
      }
      else
      {
        numResultsTextView.setVisibility(View.VISIBLE);
        numResultsTextView.setText("" + result.getNumberOfSubResults());
      }

      return convertView;
    }
  }

}
