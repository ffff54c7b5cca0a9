/*
 * Shows the details of a list of collectibles, either in one reused DetailFrameLayout
 * (single-panel mode) or as ViewPager pages that each hold their own DetailFrameLayout rendered
 * with the template from Prefs. setCollectibles stores the list and selected index and then
 * reconfigures whichever mode is active; the pager adapter reads mCollectibles directly, and a
 * sequential loader makes the page views load one after another. Links clicked in the web views go
 * through handleLinkUrl: cover links push a full-cover scroller child fragment onto the back
 * stack, and the collection-status link opens a dialog whose save writes to the database and
 * refreshes. setInSinglePanelMode must be called before onViewCreated, because that method picks
 * view visibility and attaches the adapter based on it. Listeners tell the host about edits, menu
 * presses, full-cover show and hide, and page changes.
 */
package com.renvinia.android.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.renvinia.R;
import com.renvinia.XMLStringBuilder;
import com.renvinia.android.CLZApplication;
import com.renvinia.android.database.Database;
import com.renvinia.android.database.PartialResult;
import com.renvinia.android.entity.Collectible;
import com.renvinia.android.enums.CollectionStatus;
import com.renvinia.android.iap.IapHelper;
import com.renvinia.android.main.ChangeCollectionStatusDialogFragment;
import com.renvinia.android.util.Prefs;
import com.renvinia.android.view.CLZViewPager;
import com.renvinia.android.view.DetailFrameLayout;
import com.renvinia.android.view.DetailWebView;
import com.renvinia.android.view.ResizableController;
import com.renvinia.android.view.Size;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.collections4.ListUtils;

/**
 * Serves as the ResizableController for its own view and as the XmlBuilderExtraOptions provider
 * passed to every DetailFrameLayout it configures.
 */
public class CollectibleDetailFragment extends RoboORMSherlockFragment implements ResizableController, DetailWebView.XmlBuilderExtraOptions {
    private static final String LOG = "CollectibleDetailFragment";

    public static final String FRAGMENT_FULLCOVER = "FRAGMENT_FULLCOVER";
    protected static final String FRAGMENT_TAG_CHANGE_COLLECTION_STATUS = "FRAGMENT_TAG_CHANGE_COLLECTION_STATUS";
    protected static final String FRAGMENT_TAG_CHANGE_RATING = "FRAGMENT_TAG_CHANGE_RATING";

    /**
     * With a limit of 1 the pager keeps only the pages directly before and after the current one
     * alive, which is why onPageScrollStateChanged only checks the neighbours at index minus one
     * and plus one.
     */
    private static final int OFFSCREEN_LIMIT = 1;

    /**
     * Read by onViewCreated, setCollectibles, setCollectibleIndex and handleLinkUrl; visibilities
     * chosen in onViewCreated are not redone if this changes later.
     */
    private boolean mInSinglePanelMode = true;

    private FrameLayout mRootLayout;
    private FrameLayout mContent;
    private CLZViewPager mViewPager;
    protected LinearLayout mToolbar;
    private Button mActionButton;
    private Button mEditButton;
    private FrameLayout mBackdropContainer;
    private ImageView mBackdropImageView;

    /**
     * Created in onCreateView and added to the content frame; in single-panel mode it is brought
     * to front and reloaded for each new selection instead of creating new views.
     */
    private DetailFrameLayout mSingleDetailFrameLayout;

    protected DetailFragmentListener mListener;

    private FullCoverScrollFragment mFullCoverScrollFragment;

    /**
     * Holds the reference passed to setCollectibles rather than a copy, and is read live by
     * mPagerAdapter, so the adapter count follows whatever list is stored here.
     */
    protected List<PartialResult> mCollectibles = new ArrayList<>();
    /**
     * Updated by setCollectibleIndex, setCollectibles and onPageSelected; getCurrentCollectible
     * and showingCollectible bounds-check it before use.
     */
    protected int mCollectibleIndex = 0;    // 0-based index

    /**
     * Replaced in onResume and onDestroyView, which drops any queued layouts and the one marked as
     * loading.
     */
    private DetailViewSequentialLoader mDetailViewSequentialLoader = new DetailViewSequentialLoader();

    private DetailWebView.OnYoutubeFullscreenListener mYoutubeFullscreenListener;

    /**
     * Set when the status dialog opens and cleared on cancel or save, so saveCollectionStatus
     * knows which collectible the dialog applies to.
     */
    private Collectible mCollectibleToEdit = null;

    private Prefs mPrefs;
    private Database mDatabase;
    private IapHelper mIapHelper;

    private OnDetailFragmentDidScrollListener mOnDetailFragmentDidScrollListener;

    /**
     * Checked each time insets reach the toolbar, so changing it only takes effect on the next
     * inset dispatch.
     */
    public boolean bottomSystemBarMarginEnabled = false;

    public CollectibleDetailFragment() {
        Log.d(LOG, "Created");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Starts each resume with an empty load queue.
        mDetailViewSequentialLoader = new DetailViewSequentialLoader();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mDetailViewSequentialLoader = new DetailViewSequentialLoader();
    }

    public void setInSinglePanelMode(boolean inSinglePanelMode) {
        mInSinglePanelMode = inSinglePanelMode;
    }

    public void setListener(DetailFragmentListener listener) {
        mListener = listener;
    }

    public void setYoutubeFullscreenListener(DetailWebView.OnYoutubeFullscreenListener listener) {
        mYoutubeFullscreenListener = listener;
    }

    public boolean hasContent() {
        return (mCollectibles.size() > 0);
    }

    /**
     * Shows the cover only when the path is non-empty and the file exists on disk; otherwise
     * resource 0 clears the image. Needs onViewCreated to have run, since the image view is
     * assigned there.
     */
    public void updateBackDrop(String coverPath) {
        if (!TextUtils.isEmpty(coverPath) && new File(coverPath).exists()) {
            mBackdropImageView.setImageURI(Uri.fromFile(new File(coverPath)));
        } else {
            mBackdropImageView.setImageResource(0);
        }
    }

    public int getCollectibleIndex() {
        return mCollectibleIndex;
    }

    /**
     * Negative values are clamped to 0, but there is no upper clamp, so the index must be below
     * the list size. In pager mode the pager move fires onPageSelected, which updates the index
     * and the scroll listener; in single mode the single view is reloaded directly.
     */
    public void setCollectibleIndex(int index) {
        mCollectibleIndex = index;
        if (mCollectibleIndex < 0) {
            mCollectibleIndex = 0;
        }
        if (!mInSinglePanelMode) {
            mViewPager.setCurrentItem(mCollectibleIndex);
        } else {
            mSingleDetailFrameLayout.setCollectible(mCollectibles.get(mCollectibleIndex));
            mSingleDetailFrameLayout.load(mPrefs.getTemplate());
        }
    }

    /**
     * Returns null for a null list or an out-of-range index, for example index 0 of an empty list.
     */
    public PartialResult getCurrentCollectible() {
        if (mCollectibles != null && mCollectibleIndex >= 0 && mCollectibleIndex < mCollectibles.size()) {
            return mCollectibles.get(mCollectibleIndex);
        }
        return null;
    }

    public List<PartialResult> getCollectibles() {
        return mCollectibles;
    }

    /**
     * Returns the id of the shown collectible, or -1 under the same conditions where
     * getCurrentCollectible returns null.
     */
    public int showingCollectible() {
        if (mCollectibles != null && mCollectibleIndex >= 0 && mCollectibleIndex < mCollectibles.size()) {
            return mCollectibles.get(mCollectibleIndex).getId();
        }
        return -1;
    }

    /**
     * Re-runs setCollectibles with the stored list and index, which reloads the single view or
     * rebuilds the pager pages.
     */
    public void refresh() {
        setCollectibles(mCollectibles, mCollectibleIndex);
    }

    /**
     * Unlike hasContent this tolerates a null list, which setCollectibles can store in
     * single-panel mode.
     */
    public boolean hasCollectibles() {
        return (mCollectibles != null && mCollectibles.size() > 0);
    }

    public void setBackdropEnabled(boolean enabled) {
        mBackdropContainer.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * List and index are stored before the view check, so a call before the view exists only
     * records them; in pager mode the adapter attached in onViewCreated then counts the stored
     * list.
     */
    public void setCollectibles(List<PartialResult> collectibles, int selectedCollectibleIndex) {
        if (selectedCollectibleIndex < 0) {
            selectedCollectibleIndex = 0;
        }

        setBottomBarButtonsEnabled(collectibles != null && collectibles.size() > 0);

        mCollectibles = collectibles;
        mCollectibleIndex = selectedCollectibleIndex;

        if (getView() == null) {
            return;
        }

        if (mInSinglePanelMode) {
            // Raises the single view above the pager inside the shared content frame.
            mContent.bringChildToFront(mSingleDetailFrameLayout);
            if (collectibles != null && collectibles.size() > 0) {
                mSingleDetailFrameLayout.setCollectible(collectibles.get(selectedCollectibleIndex));
                mSingleDetailFrameLayout.load(mPrefs.getTemplate());

                // An open full-cover scroller is re-pointed at the new list, starting at the
                // selected image.
                if (mFullCoverScrollFragment != null) {
                    FullCoverScrollFragment.FullCoverScrollDataSource dataSource = new CollectibleFrontCoverDataSource(mDatabase, collectibles);
                    mFullCoverScrollFragment.setDataSource(dataSource, selectedCollectibleIndex);
                }
            } else {
                // Null or empty list: the single view loads with no collectible and an open cover
                // scroller gets an empty source at index 0.
                mSingleDetailFrameLayout.setCollectible((PartialResult) null);
                mSingleDetailFrameLayout.load(mPrefs.getTemplate());
                if (mFullCoverScrollFragment != null) {
                    FullCoverScrollFragment.FullCoverScrollDataSource dataSource = new CollectibleFrontCoverDataSource(mDatabase, new ArrayList<>());
                    mFullCoverScrollFragment.setDataSource(dataSource, 0);
                }
            }
        } else {
            if (collectibles != null && collectibles.size() > 0) {
                mContent.bringChildToFront(mViewPager);

                DetailFrameLayout detailFrameLayout = (DetailFrameLayout) LayoutInflater.from(getActivity()).inflate(R.layout.detailframelayout, null);
                detailFrameLayout.setOnLinkClickListener(mOnLinkClickListener);
                detailFrameLayout.setYoutubeFullscreenListener(mYoutubeFullscreenListener);
                detailFrameLayout.setXmlBuilderExtraOptions(this);
                if (mCollectibles != null && selectedCollectibleIndex < mCollectibles.size()) {
                    detailFrameLayout.setCollectible(mCollectibles.get(selectedCollectibleIndex));

                    // An open full-cover scroller is moved to the new list at the selected index,
                    // matching the pager.
                    if (mFullCoverScrollFragment != null) {
                        FullCoverScrollFragment.FullCoverScrollDataSource dataSource = new CollectibleFrontCoverDataSource(mDatabase, collectibles);
                        mFullCoverScrollFragment.setDataSource(dataSource, selectedCollectibleIndex);
                    }
                }
            } else {
                // A null or empty list is replaced with an empty ArrayList, so the adapter count
                // becomes 0 and later reads do not meet null.
                mCollectibles = new ArrayList<>();
                mCollectibleIndex = 0;
            }

            // Detached while the adapter is reset and the page is set, so these steps do not run
            // onPageSelected; the scroll listener is instead told once, explicitly, below.
            mViewPager.removeOnPageChangeListener(mOnPageChangeListener);

            // Setting the same adapter again makes the pager discard its pages and instantiate new
            // ones from the current list.
            mPagerAdapter.notifyDataSetChanged();
            mViewPager.setAdapter(mPagerAdapter);
            mViewPager.setCurrentItem(selectedCollectibleIndex);
            mCollectibleIndex = selectedCollectibleIndex;

            mViewPager.addOnPageChangeListener(mOnPageChangeListener);

            // Reports the selection once after a rebuild, bounds-checked: with 5 items and index 2
            // it calls detailFragmentDidScroll(2, id of item 2); with an empty list nothing is
            // sent.
            if (mOnDetailFragmentDidScrollListener != null) {
                if (mCollectibles != null && mCollectibleIndex < mCollectibles.size()) {
                    mOnDetailFragmentDidScrollListener.detailFragmentDidScroll(selectedCollectibleIndex, mCollectibles.get(mCollectibleIndex).getId());
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Prefs, Database and the IAP helper come from the application instance and are used later
        // by loading, data sources and link handling.
        mPrefs = CLZApplication.Companion.getInstance().getPrefs();
        mDatabase = CLZApplication.Companion.getInstance().getDatabase();
        mIapHelper = CLZApplication.Companion.getInstance().getIapHelper();

        super.onCreate(savedInstanceState);

        // After recreation the child fragment manager restores the full-cover fragment under its
        // tag, but the listeners are fields of this instance, so they are attached again here.
        mFullCoverScrollFragment = (FullCoverScrollFragment) getChildFragmentManager().findFragmentByTag(FRAGMENT_FULLCOVER);
        if (mFullCoverScrollFragment != null) {
            mFullCoverScrollFragment.setOnFullCoverScrollListener(mOnFullCoverScrollListener);
            mFullCoverScrollFragment.setOnFullCoverTouchListener(mOnFullCoverTouchListener);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_details, container, false);

        // Inflated with attachToRoot false and then added to the content frame by hand, so the
        // field keeps a direct reference to it.
        mSingleDetailFrameLayout = (DetailFrameLayout) inflater.inflate(R.layout.detailframelayout_single, container, false);
        mSingleDetailFrameLayout.setOnLinkClickListener(mOnLinkClickListener);
        mSingleDetailFrameLayout.setYoutubeFullscreenListener(mYoutubeFullscreenListener);
        mSingleDetailFrameLayout.setXmlBuilderExtraOptions(this);
        mSingleDetailFrameLayout.setAddBottomPaddingInHtml(true);

        FrameLayout contentLayout = v.findViewById(R.id.content);
        contentLayout.addView(mSingleDetailFrameLayout);

        setBottomBarButtonsEnabled(false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRootLayout = view.findViewById(R.id.collectibledetailsfragment_root);
        mContent = view.findViewById(R.id.content);
        mViewPager = view.findViewById(R.id.collectibledetailsfragment_viewpager);
        mToolbar = view.findViewById(R.id.bottomtoolbar);

        mActionButton = view.findViewById(R.id.actionButton);
        mEditButton = view.findViewById(R.id.editButton);

        mBackdropContainer = view.findViewById(R.id.backdropContainer);
        mBackdropImageView = view.findViewById(R.id.backdropImageView);
        mViewPager.setPageMargin(0);

        // Single mode shows the backdrop and hides flexibleView2; pager mode attaches the adapter,
        // hides the backdrop and hides flexibleView1.
        if (mInSinglePanelMode) {
            mBackdropContainer.setVisibility(View.VISIBLE);
            view.findViewById(R.id.flexibleView2).setVisibility(View.GONE);
        } else {
            mViewPager.setAdapter(mPagerAdapter);
            mBackdropContainer.setVisibility(View.GONE);
            view.findViewById(R.id.flexibleView1).setVisibility(View.GONE);
        }

        mViewPager.setOffscreenPageLimit(OFFSCREEN_LIMIT);

        // Both bottom buttons only forward to the host listener and do nothing when none is set;
        // the action button passes itself along with the fragment.
        mEditButton.setOnClickListener(view1 -> {

            if (mListener != null) {
                mListener.editButtonPushed(CollectibleDetailFragment.this);
            }

        });
        mActionButton.setOnClickListener(view1 -> {

            if (mListener != null) {
                mListener.menuButtonPushed(CollectibleDetailFragment.this, mActionButton);
            }

        });

        // When the flag is set, the toolbar's bottom padding becomes the system bar inset and the
        // other paddings stay as they are; the insets are returned unchanged either way.
        ViewCompat.setOnApplyWindowInsetsListener(mToolbar, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
                if (bottomSystemBarMarginEnabled) {
                    int bottomInset = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
                    view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), bottomInset);
                }
                return insets;
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops video in the single view when the fragment pauses; null-checked because the view
        // may not exist yet.
        if (mSingleDetailFrameLayout != null) {
            mSingleDetailFrameLayout.stopYoutubePlayback();
        }
    }

    @Override
    public void onDestroy() {
         super.onDestroy();
        Log.d(LOG, "Destroyed");
    }

    /**
     * Keeps the pager on the same collectible as the image the user scrolls to in the full-cover
     * scroller.
     */
    private FullCoverScrollFragment.OnFullCoverScrollListener mOnFullCoverScrollListener = new FullCoverScrollFragment.OnFullCoverScrollListener() {

        @Override
        public void onFullCoverScroll(int collectibleIndex) {
            mViewPager.setCurrentItem(collectibleIndex);
        }
    };

    /**
     * Pops the entry pushed by showFullCoverScrollerWithDataSource if there is one; otherwise
     * removes a restored full-cover fragment directly. The host is told in both cases.
     */
    private FullCoverScrollFragment.OnFullCoverTouchListener mOnFullCoverTouchListener = new FullCoverScrollFragment.OnFullCoverTouchListener() {

        @Override
        public void onFullCoverTouch() {
            if (getChildFragmentManager().getBackStackEntryCount() > 0) {
                getChildFragmentManager().popBackStack();
            } else {
                if (getChildFragmentManager().findFragmentByTag(FRAGMENT_FULLCOVER) != null) {
                    getChildFragmentManager().beginTransaction().remove(mFullCoverScrollFragment).commit();
                }
            }

            if (mListener != null) {
                mListener.willHideFullCover(CollectibleDetailFragment.this);
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    public void setOnDetailFragmentDidScrollListener(OnDetailFragmentDidScrollListener listener) {
        mOnDetailFragmentDidScrollListener = listener;
    }

    /*
        Handle links clicked in the webview for front cover, back cover, and edit collection status
     */
    private DetailWebView.OnLinkClickListener mOnLinkClickListener = new DetailWebView.OnLinkClickListener() {

        @Override
        public void onLinkClicked(DetailWebView detailWebView, String url) {
            handleLinkUrl(detailWebView, url);
        }
    };

    /**
     * Matches by substring, checking front covers first, then back covers, then the status page;
     * returns true for these three kinds and false for any other url. Cover links need a
     * collectible at mCollectibleIndex. Pager mode opens the scroller on the whole list at the
     * current index, single mode on a one-item list at index 0; back covers always use one item.
     */
    public boolean handleLinkUrl(DetailWebView detailWebView, String url) {
        if (url.contains("http://front") || url.contains("https://front")) {

            detailWebView.getHitTestResult();
            if (!mInSinglePanelMode) {
                FullCoverScrollFragment.FullCoverScrollDataSource dataSource = new CollectibleFrontCoverDataSource(mDatabase, mCollectibles);
                showFullCoverScrollerWithDataSource(dataSource, mCollectibleIndex);
            } else {
                List<PartialResult> tempList = new ArrayList<>();
                tempList.add(mCollectibles.get(mCollectibleIndex));
                FullCoverScrollFragment.FullCoverScrollDataSource dataSource = new CollectibleFrontCoverDataSource(mDatabase, tempList);
                showFullCoverScrollerWithDataSource(dataSource, 0);
            }
            return true;
        } else if (url.contains("http://back") || url.contains("https://back")) {
            detailWebView.getHitTestResult();

            List<PartialResult> tempList = new ArrayList<>();
            tempList.add(mCollectibles.get(mCollectibleIndex));
            FullCoverScrollFragment.FullCoverScrollDataSource dataSource = new CollectibleBackCoverDataSource(mDatabase, tempList);
            showFullCoverScrollerWithDataSource(dataSource, 0);

            return true;
        } else if (url.contains("://editcollectionstatus.html")) {
            // The status dialog opens only when the license allows basic use, but the link counts
            // as handled either way.
            if (mIapHelper.getLicense().canDoBasicAppStuff()) {
                Collectible collectible = detailWebView.getCollectible();
                ChangeCollectionStatusDialogFragment dialogFragment = new ChangeCollectionStatusDialogFragment();
                dialogFragment.setListener(mChangeCollectionStatusDialogFragmentListener);
                dialogFragment.setCurrentCollectionStatus(collectible.getCollectionStatus());
                dialogFragment.show(getChildFragmentManager(), FRAGMENT_TAG_CHANGE_COLLECTION_STATUS);

                // Stored so the dialog listener can update this collectible when the user saves.
                mCollectibleToEdit = collectible;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Skipped when the child manager has saved its state, because committing a transaction after
     * that throws an IllegalStateException. The transaction goes on the back stack so the touch
     * listener can pop it, and the host is only told when the scroller is actually added.
     */
    protected void showFullCoverScrollerWithDataSource(FullCoverScrollFragment.FullCoverScrollDataSource dataSource, int startingImageIndex) {
        if (!getChildFragmentManager().isStateSaved()) {
            mFullCoverScrollFragment = new FullCoverScrollFragment();
            mFullCoverScrollFragment.setOnFullCoverScrollListener(mOnFullCoverScrollListener);
            mFullCoverScrollFragment.setOnFullCoverTouchListener(mOnFullCoverTouchListener);
            mFullCoverScrollFragment.setDataSource(dataSource, startingImageIndex);
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.addToBackStack(null);
            transaction.add(mRootLayout.getId(), mFullCoverScrollFragment, FRAGMENT_FULLCOVER);
            transaction.commit();

            if (mListener != null) {
                mListener.willShowFullCover(CollectibleDetailFragment.this);
            }
        }
    }

    /**
     * Any url with the file scheme, in any letter case, is ignored; other urls go to an
     * ACTION_VIEW intent, and if no activity can handle it an error dialog appears instead of a
     * crash.
     */
    protected void openURL(String url) {
        // local file urls are not opened
        if (url.toLowerCase().startsWith("file:")) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            ThreeButtonDialogFragment.newInstance("Error", "IMDb url is invalid.").show(getChildFragmentManager());
        }

    }

    /**
     * Reads mCollectibles live, so setCollectibles must call notifyDataSetChanged after changing
     * the list to keep the pager's count in step.
     */
    private PagerAdapter mPagerAdapter = new PagerAdapter() {

        @Override
        public int getCount() {
            return mCollectibles != null ? mCollectibles.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Each page object is its own view, so identity is enough.
            return view == o;
        }

        // Pages are queued in the sequential loader instead of loading at once. The tag "DTL_"
        // plus the position, for example "DTL_3", lets onPageScrollStateChanged find neighbouring
        // pages.
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            DetailFrameLayout detailFrameLayout = (DetailFrameLayout) LayoutInflater.from(getActivity()).inflate(R.layout.detailframelayout, container, false);

            detailFrameLayout.setCollectible(mCollectibles.get(position));
            detailFrameLayout.setOnLinkClickListener(mOnLinkClickListener);
            detailFrameLayout.setYoutubeFullscreenListener(mYoutubeFullscreenListener);
            detailFrameLayout.setXmlBuilderExtraOptions(CollectibleDetailFragment.this);
            detailFrameLayout.setOnLoadListener(mDetailViewSequentialLoader);
            detailFrameLayout.setAddBottomPaddingInHtml(true);

            Log.d(LOG, "Instantiating position: " + position);
            mDetailViewSequentialLoader.enqueue(detailFrameLayout);

            container.addView(detailFrameLayout);
            detailFrameLayout.setTag("DTL_" + position);
            return detailFrameLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Stops any load in progress and removes the page from the loader, so if it was the
            // one loading the next queued page can start.
            container.removeView((View) object);

            DetailFrameLayout detailFrameLayout = (DetailFrameLayout) object;
            detailFrameLayout.stopLoading();
            mDetailViewSequentialLoader.dequeue(detailFrameLayout);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
        }
    };

    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            Log.d(LOG, "ViewPager page selected: " + position);
            // Keeps the stored index in step with swipes; the scroll listener gets the new index
            // and that collectible's id.
            mCollectibleIndex = position;
            if (mOnDetailFragmentDidScrollListener != null) {
                mOnDetailFragmentDidScrollListener.detailFragmentDidScroll(mCollectibleIndex, mCollectibles.get(mCollectibleIndex).getId());
            }

        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == 0 && getView() != null) { // idle: stop youtube playback on the pages at -1 and +1
                // For index 4 this looks up DTL_3 and DTL_5; at the list ends, or for pages
                // already destroyed, the lookup returns null and is skipped.
                View v = getView().findViewWithTag("DTL_" + (mCollectibleIndex - 1));
                if (v != null) {
                    if (v instanceof DetailFrameLayout) {
                        ((DetailFrameLayout) v).stopYoutubePlayback();
                    }
                }
                v = getView().findViewWithTag("DTL_" + (mCollectibleIndex + 1));
                if (v != null) {
                    if (v instanceof DetailFrameLayout) {
                        ((DetailFrameLayout) v).stopYoutubePlayback();
                    }
                }
            }
        }

    };

    /**
     * Callbacks through which the host reacts to user actions in this fragment; each passes the
     * fragment itself.
     */
    public static interface DetailFragmentListener {
        public void shouldFindAndShow(CollectibleDetailFragment collectibleDetailFragment, int collectibleID);

        public void editButtonPushed(CollectibleDetailFragment collectibleDetailFragment);

        public void collectibleInTemplateEdited(CollectibleDetailFragment collectibleDetailFragment);

        public void menuButtonPushed(CollectibleDetailFragment collectibleDetailFragment, Button buttonView);

        public void willShowFullCover(CollectibleDetailFragment collectibleDetailFragment);

        public void willHideFullCover(CollectibleDetailFragment collectibleDetailFragment);
    }

    /**
     * Receives the page index and the id of the collectible shown there.
     */
    public interface OnDetailFragmentDidScrollListener {
        public void detailFragmentDidScroll(int atIndex, int collectibleId);
    }

    /**
     * Reports exactly one image and returns the same path for any index.
     */
    protected static class SingleImageDataSource implements FullCoverScrollFragment.FullCoverScrollDataSource {

        private final String mCoverPath;

        SingleImageDataSource(String coverPath) {
            mCoverPath = coverPath;
        }

        @Override
        public int getNumberOfImages() {
            return 1;
        }

        @Override
        public String getImagePathForIndex(int index) {
            return mCoverPath;
        }
    }

    /**
     * Maps each index to the front cover path the database gives for that collectible's id as a
     * string; a null list means 0 images. It holds the list reference, so it sees later changes to
     * that list.
     */
    protected static class CollectibleFrontCoverDataSource implements FullCoverScrollFragment.FullCoverScrollDataSource {

        private List<PartialResult> mCollectiblePartialResults = null;
        private Database mDatabase;

        protected CollectibleFrontCoverDataSource(Database database, List<PartialResult> collectibles) {
            mDatabase = database;
            mCollectiblePartialResults = collectibles;
        }

        @Override
        public int getNumberOfImages() {
            return mCollectiblePartialResults != null ? mCollectiblePartialResults.size() : 0;
        }

        @Override
        public String getImagePathForIndex(int index) {
            return mDatabase.getFrontCoverPathForCollectibleId("" + mCollectiblePartialResults.get(index).getId());
        }
    }

    /**
     * Same lookup as the front-cover source but for back covers; emptyIfNull makes a null list
     * count as 0 images.
     */
    private static class CollectibleBackCoverDataSource implements FullCoverScrollFragment.FullCoverScrollDataSource {

        private List<PartialResult> mCollectiblePartialResults = null;
        private Database mDatabase;

        private CollectibleBackCoverDataSource(Database database, List<PartialResult> selected) {
            mDatabase = database;
            mCollectiblePartialResults = selected;
        }

        @Override
        public int getNumberOfImages() {
            return ListUtils.emptyIfNull(mCollectiblePartialResults).size();
        }

        @Override
        public String getImagePathForIndex(int index) {
            return mDatabase.getBackCoverPathForCollectibleId("" + mCollectiblePartialResults.get(index).getId());
        }
    }

    /**
     * Loads at most one DetailFrameLayout at a time, first in, first out. For example, enqueueing
     * pages 0 and 1 starts page 0 and holds page 1 until onDidLoad for page 0 arrives, and then
     * page 1 starts.
     */
    private class DetailViewSequentialLoader implements DetailFrameLayout.OnLoadListener {

        /**
         * The no-argument Handler binds to the Looper of the thread that builds the loader.
         */
        private Handler mHandler = new Handler();
        private List<DetailFrameLayout> mQueue = new LinkedList<>();
        private DetailFrameLayout mCurrentLayout = null;

        public void enqueue(DetailFrameLayout layout) {
            mQueue.add(layout);
            processNext();
        }

        public void dequeue(DetailFrameLayout layout) {
            mQueue.remove(layout);
            // Clearing the current slot when its layout is removed keeps the queue from waiting
            // for a load callback that will not come.
            if (mCurrentLayout == layout) {
                mCurrentLayout = null;
            }

            processNext();
        }

        @Override
        public void onDidLoad(DetailFrameLayout layout) {
            // Callbacks from a layout that is no longer current are ignored, so they cannot start
            // a second load at the same time.
            if (mCurrentLayout != layout) {
                return;
            }
            mCurrentLayout = null;
            processNext();

        }

        private void processNext() {
            if (mCurrentLayout == null && mQueue.size() > 0) {
                mCurrentLayout = mQueue.get(0);
                mQueue.remove(0);

                final DetailFrameLayout layout = mCurrentLayout;
                // Posted rather than run inline, so the load starts after the current call
                // returns, for example after instantiateItem has added the page to the pager.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The template is read when the load runs, so it uses the current Prefs
                        // value.
                        layout.load(mPrefs.getTemplate());
                    }
                });
            }
        }
    }

    /**
     * On save the remembered collectible gets the new status, is marked dirty, is saved through
     * the database and the views are refreshed; the host is told on every save, even when no
     * collectible was remembered.
     */
    private final ChangeCollectionStatusDialogFragment.ChangeCollectionStatusDialogFragmentListener mChangeCollectionStatusDialogFragmentListener = new ChangeCollectionStatusDialogFragment.ChangeCollectionStatusDialogFragmentListener() {

        @Override
        public void cancelCollectionStatusDialogFragment(ChangeCollectionStatusDialogFragment dialogFragment) {
            mCollectibleToEdit = null;
        }

        @Override
        public void saveCollectionStatus(ChangeCollectionStatusDialogFragment dialogFragment, CollectionStatus collectionStatus) {
            if (mCollectibleToEdit != null) {
                mCollectibleToEdit.setCollectionStatus(collectionStatus);
                mCollectibleToEdit.setDirty(true);

                mDatabase.saveCollectibleChanges(mCollectibleToEdit, true, true);
                refresh();
            }

            mCollectibleToEdit = null;

            if (mListener != null) {
                mListener.collectibleInTemplateEdited(CollectibleDetailFragment.this);
            }
        }
    };

    /**
     * Reports a minimum of 300 by 300 dp to whatever resizes this fragment's view.
     */
    @Override
    public Size getMinimumSizeDp() {
        return new Size(300, 300);
    }

    @Override
    public View getResizableView() {
        return getView();
    }

    /**
     * Null-checked because it can run before onViewCreated has assigned the buttons, for example
     * from onCreateView or an early setCollectibles.
     */
    public void setBottomBarButtonsEnabled(boolean enabled) {
        if (mActionButton != null) {
            mActionButton.setEnabled(enabled);
        }
        if (mEditButton != null) {
            mEditButton.setEnabled(enabled);
        }
    }

    /**
     * Appends nothing; a subclass can override this to add its own options to the detail XML.
     */
    @Override
    public void appendExtraOptionsToXmlBuilder(XMLStringBuilder xmlBuilder) {
    }
}
