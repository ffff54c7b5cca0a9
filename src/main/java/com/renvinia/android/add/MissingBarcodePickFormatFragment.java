/*
 * Lets the user choose a format for one search result: the result appears in a single-row list and
 * a child detail fragment, next to nine format buttons filled from the list FormatSyncService
 * fetches. onCreate starts and binds the service; on connect the fragment registers as its
 * listener and starts the fetch, and didFetchFormats fills and highlights the buttons, which
 * onResume repeats in case the fetch finished before the view existed. A tap stores the picked
 * format, highlights its button, sets it as the result's override format and asks the activity to
 * show the floating action button. The instance is retained across configuration changes, and
 * onDestroy unbinds the service.
 */
package com.renvinia.android.add;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.recyclerview.widget.RecyclerView;

import com.renvinia.android.CoreSearchResultMovies;
import com.renvinia.android.activity.FloatingActionButtonActivityInterface;
import com.renvinia.android.activity.FloatingActionButtonFragmentInterface;
import com.renvinia.android.fragment.RoboORMSherlockFragment;
import com.renvinia.android.service.BackgroundRoboService;
import com.renvinia.android.util.ListUtil;
import com.renvinia.android.view.PickFormatButton;
import com.renvinia.javamobile.android.movies.R;
import com.google.inject.Inject;
import com.google.inject.Injector;

import java.util.List;

import roboguice.inject.InjectView;

/**
 * As the floating-action-button fragment, it reports that the button should show only once a
 * format has been picked.
 */
public class MissingBarcodePickFormatFragment extends RoboORMSherlockFragment implements FloatingActionButtonFragmentInterface, FormatSyncService.FormatSyncServiceListener {

  @Inject private Injector mInjector;

  @InjectView(tag = "searchResultRecyclerView") private RecyclerView mRecyclerView;
  @InjectView(tag = "btn1") private PickFormatButton mPickFormatButton1;
  @InjectView(tag = "btn2") private PickFormatButton mPickFormatButton2;
  @InjectView(tag = "btn3") private PickFormatButton mPickFormatButton3;
  @InjectView(tag = "btn4") private PickFormatButton mPickFormatButton4;
  @InjectView(tag = "btn5") private PickFormatButton mPickFormatButton5;
  @InjectView(tag = "btn6") private PickFormatButton mPickFormatButton6;
  @InjectView(tag = "btn7") private PickFormatButton mPickFormatButton7;
  @InjectView(tag = "btn8") private PickFormatButton mPickFormatButton8;
  @InjectView(tag = "btn9") private PickFormatButton mPickFormatButton9;

  private SearchMissingBarcodeActivity.LoadingListener mLoadingListener;
  private MissingBarcodePickFormatListener mMissingBarcodePickFormatListener;
  private CoreSearchResultMovies mCoreSearchResult;
  /**
   * Index 0 through 8 maps to buttons 1 through 9, so the list needs at least nine entries; a
   * shorter one makes get throw.
   */
  private List<FormatSyncService.FormatInfo> mFormatInfoList;
  /**
   * Compared by reference in updateActivate, so it must be the same object held by one of the
   * buttons.
   */
  private FormatSyncService.FormatInfo mPickedFormatInfo;
  private AddAutoDetailFragmentMovies mDetailFragment;
  private FloatingActionButtonActivityInterface mFloatingActionButtonActivityInterface;

  private FormatSyncService mFormatSyncService;
  /**
   * True only when bindService returned true; it guards the unbind in onDestroy.
   */
  private boolean mFormatSyncServiceBound;
  private Intent mFormatSyncServiceIntent;
  private ServiceConnection mFormatSyncServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The binder must be a BackgroundServiceBinder or this cast fails.
      mFormatSyncService = (FormatSyncService) ((BackgroundRoboService.BackgroundServiceBinder)service).getService();
      mFormatSyncService.setFormatSyncServiceListener(MissingBarcodePickFormatFragment.this);
      // The listener is registered before the action starts, so formats reported by that action
      // reach this fragment.
      mFormatSyncService.startBackgroundAction();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      mFormatSyncService.setFormatSyncServiceListener(null);
      mFormatSyncService = null;
    }
  };

  private View.OnClickListener mOnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Buttons that have no format yet ignore taps, so nothing is picked before the fetch
      // completes.
      PickFormatButton b = (PickFormatButton)v;
      if (b.getFormatInfo() == null) {
        return;
      }
      mPickedFormatInfo = b.getFormatInfo();
      updateButtonActivation();

      // The detail fragment gets the result and the result gets the picked format as an override,
      // so both show the chosen format.
      mDetailFragment.setCoreSearchResult(mCoreSearchResult);
      mCoreSearchResult.setOverrideFormatInfo(mPickedFormatInfo);

      if (mFloatingActionButtonActivityInterface != null) {
        mFloatingActionButtonActivityInterface.requestFloatingActionButtonVisible(true);
      }

    }
  };

  public void setLoadingListener(SearchMissingBarcodeActivity.LoadingListener loadingListener) {
    mLoadingListener = loadingListener;
  }

  public FormatSyncService.FormatInfo getPickedFormatInfo() {
    return mPickedFormatInfo;
  }

  public CoreSearchResultMovies getCoreSearchResult() {
    return mCoreSearchResult;
  }

  public void setCoreSearchResult(CoreSearchResultMovies coreSearchResult) {
    this.mCoreSearchResult = coreSearchResult;
    // The list adapter always holds exactly this one result.
    mCoreSearchResultAdapter.setCoreSearchResults(ListUtil.asList(new CoreSearchResultMovies[]{coreSearchResult}));
  }

  public void setMissingBarcodePickFormatListener(MissingBarcodePickFormatListener listener) {
    mMissingBarcodePickFormatListener = listener;
  }

  private CoreSearchResultAdapter<MovieSearchResultViewHolder, CoreSearchResultMovies> mCoreSearchResultAdapter
          = new CoreSearchResultAdapter<MovieSearchResultViewHolder, CoreSearchResultMovies>() {
    @Override
    public MovieSearchResultViewHolder getNewSearchResultViewHolder(ViewGroup parent) {
      return MovieSearchResultViewHolder.newMovieSearchResultViewHolder(parent);
    }

    @Override
    public void bindViewHolder(MovieSearchResultViewHolder viewHolder, CoreSearchResultMovies coreSearchResult) {
      viewHolder.bind(coreSearchResult);
    }

    @Override
    public void didSelectResult(CoreSearchResultMovies coreSearchResult) {
      if (mMissingBarcodePickFormatListener != null) {
        mMissingBarcodePickFormatListener.shouldShowDetailForSearchResult(coreSearchResult);
      }
    }
  };

  public void setFloatingActionButtonActivityInterface(FloatingActionButtonActivityInterface floatingActionButtonActivityInterface) {
    mFloatingActionButtonActivityInterface = floatingActionButtonActivityInterface;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    // The inflater is cloned with a theme wrapper of the current context's theme before inflating.
    inflater = inflater.cloneInContext(new ContextThemeWrapper(getContext(), getContext().getTheme()));
    return inflater.inflate(R.layout.fragment_missing_barcode_pick_format, container, false);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setRetainInstance(true);

    // The service is started as well as bound so it runs apart from the binding, and it is bound
    // through the application context so the binding is not tied to the hosting activity.
    mFormatSyncServiceIntent = new Intent(getContext(), FormatSyncService.class);

    if (mFormatSyncService == null) {
      getContext().startService(mFormatSyncServiceIntent);
      mFormatSyncServiceBound = getContext().getApplicationContext().bindService(mFormatSyncServiceIntent, mFormatSyncServiceConnection, Context.BIND_AUTO_CREATE);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Unbinds only when the service is bound; the field is cleared so nothing calls it
    // afterwards.
    if (mFormatSyncServiceBound) {
      // Unbinds through the same application context used in onCreate; unbinding through a
      // different context would fail.
      getContext().getApplicationContext().unbindService(mFormatSyncServiceConnection);
      mFormatSyncServiceBound = false;
      mFormatSyncService = null;
    }

  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // The detail fragment comes from the layout by id and must be an AddAutoDetailFragmentMovies;
    // its own add button is hidden here.
    AddAutoDetailFragmentMovies coreDetailFragment = (AddAutoDetailFragmentMovies) getChildFragmentManager().findFragmentById(R.id.detailFragment);
    mDetailFragment = coreDetailFragment;
    mDetailFragment.setHideAddButton(true);

    mRecyclerView.setAdapter(mCoreSearchResultAdapter);

    mPickFormatButton1.setOnClickListener(mOnClickListener);
    mPickFormatButton2.setOnClickListener(mOnClickListener);
    mPickFormatButton3.setOnClickListener(mOnClickListener);
    mPickFormatButton4.setOnClickListener(mOnClickListener);
    mPickFormatButton5.setOnClickListener(mOnClickListener);
    mPickFormatButton6.setOnClickListener(mOnClickListener);
    mPickFormatButton7.setOnClickListener(mOnClickListener);
    mPickFormatButton8.setOnClickListener(mOnClickListener);
    mPickFormatButton9.setOnClickListener(mOnClickListener);

    // Passes whatever result is set now, which is null if setCoreSearchResult has not been called
    // yet.
    coreDetailFragment.setCoreSearchResult(mCoreSearchResult);
  }

  private void updateButtonActivation() {

    // Before the first fetch there are no formats to compare against, so the buttons keep their
    // current state.
    if (mFormatInfoList == null) {
      return;
    }

    updateActivate(mPickFormatButton1);
    updateActivate(mPickFormatButton2);
    updateActivate(mPickFormatButton3);
    updateActivate(mPickFormatButton4);
    updateActivate(mPickFormatButton5);
    updateActivate(mPickFormatButton6);
    updateActivate(mPickFormatButton7);
    updateActivate(mPickFormatButton8);
    updateActivate(mPickFormatButton9);
  }

  private void updateActivate(PickFormatButton btn) {
    // With a picked format that one button becomes active and the rest inactive, a plain reference
    // comparison per button.
    boolean activate = (btn.getFormatInfo() == mPickedFormatInfo);
    btn.setActivated(activate);
  }

  @Override
  public boolean shouldShowFloatingActionButton() {
    return (mPickedFormatInfo != null);
  }

  @Override
  public void didFetchFormats(List<FormatSyncService.FormatInfo> formatInfoList) {
    // Can arrive before the view exists; updateFormatButtons then returns early and onResume fills
    // the buttons later.
    mFormatInfoList = formatInfoList;
    updateFormatButtons();
    updateButtonActivation();
  }

  private void updateFormatButtons() {
    // Buttons are injected views, so both the view and the fetched list must exist before filling.
    if (getView() == null || mFormatInfoList == null) {
      return;
    }

    mPickFormatButton1.setFormatInfo(mFormatInfoList.get(0));
    mPickFormatButton2.setFormatInfo(mFormatInfoList.get(1));
    mPickFormatButton3.setFormatInfo(mFormatInfoList.get(2));
    mPickFormatButton4.setFormatInfo(mFormatInfoList.get(3));
    mPickFormatButton5.setFormatInfo(mFormatInfoList.get(4));
    mPickFormatButton6.setFormatInfo(mFormatInfoList.get(5));
    mPickFormatButton7.setFormatInfo(mFormatInfoList.get(6));
    mPickFormatButton8.setFormatInfo(mFormatInfoList.get(7));
    mPickFormatButton9.setFormatInfo(mFormatInfoList.get(8));
  }

  @Override
  public void onResume() {
    super.onResume();

    // Covers a fetch that finished while the view was absent, e.g. after a configuration change
    // with the retained instance.
    updateFormatButtons();
    updateButtonActivation();
  }

  public interface MissingBarcodePickFormatListener {
    void shouldShowDetailForSearchResult(CoreSearchResultMovies coreSearchResultMovies);
  }
}
