/*
 * Runs the cloud sync screen: it binds to CloudV2SyncService, fetches the current sync state, and
 * decides which action the single sync button performs. While the service syncs, it shows
 * progress, pending-change counts and a log. Once bound, the service connection registers
 * mSyncServiceListener and calls tryAndGetSyncState. That method sends at most one request at a
 * time, and mSyncStateCallback compares the server state with the last-synced values in Prefs to
 * install one SyncButtonOnClickListener through setOnClickListener. Tapping a sync listener starts
 * the service, whose listener callbacks lower the four pending counters, append log lines and
 * report mHasSyncChanges to the host activity. mLastSyncStateData doubles as a cache flag: setting
 * it to null is what allows the next tryAndGetSyncState call to fetch again.
 */
package com.renvinia.android.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;

import com.renvinia.CLZStringUtils;
import com.renvinia.R;
import com.renvinia.android.AppClasses;
import com.renvinia.android.AppConstants;
import com.renvinia.android.CLZApplication;
import com.renvinia.android.database.Database;
import com.renvinia.android.entity.Collectible;
import com.renvinia.android.iap.IapHelper;
import com.renvinia.android.iap.License;
import com.renvinia.android.service.CloudV2SyncService;
import com.renvinia.android.util.CLZResponse;
import com.renvinia.android.util.ContextUtils;
import com.renvinia.android.util.IntentUtils;
import com.renvinia.android.util.Prefs;
import com.google.inject.Inject;
import com.google.inject.Injector;

import jarjar.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * Retained fragment, so the bound service, counters and chosen button listener survive a
 * configuration change while the view is rebuilt. onViewCreated reapplies the remembered button
 * state to the new view.
 */
public class CloudV2Fragment extends RoboORMSherlockFragment {

    private static final String LOG = CloudV2Fragment.class.getSimpleName();

    /**
     * A result delivered with this request code makes onActivityResult call reset, which drops the
     * cached sync state and the log.
     */
    private static final int REQUEST_CODE_IAP_ACTIVITY = 1337;

    @Inject
    private AppClasses mAppClasses;

    @Inject
    private AppConstants mAppConstants;

    @Inject
    private ConnectivityManager mConnectivityManager;

    @Inject
    private Database mDatabase;

    @Inject
    private Prefs mPrefs;

    @Inject
    private IapHelper mIapHelper;

    @Inject
    private Injector mInjector;

    /**
     * RoboGuice fills these view fields from the views carrying the matching tag in the inflated
     * layout. Code that may run without a view checks getView() or posts to the view before
     * touching them.
     */
    @InjectView(tag = "progress_bar")
    private ProgressBar mProgressBar;

    @InjectView(tag = "progress_spinner")
    private ProgressBar mProgressSpinner;

    @InjectView(tag = "syncwarning")
    private TextView mSyncWarning;

    @InjectView(tag = "num_local_add_edit")
    private TextView mNumLocalAddEditTextView;

    @InjectView(tag = "num_local_delete")
    private TextView mNumLocalDeleteTextView;

    @InjectView(tag = "num_cloud_add_edit")
    private TextView mNumCloudAddEditTextView;

    @InjectView(tag = "num_cloud_delete")
    private TextView mNumCloudDeleteTextView;

    @InjectView(tag = "syncbutton")
    private Button mSyncButton;

    @InjectView(tag = "autosyncCheckbox")
    private CheckBox mAutoSyncCheckBox;

    private Animation mAlphaOne;
    private Animation mAlphaZero;

    private Animation mFadeInAnimation;
    private Animation mFadeOutAnimation;

    @InjectView(tag = "progress_log_listview")
    private ListView mLogListView;

    /**
     * Null until the service connection delivers the binder, and null again after a disconnect.
     * Callers that can run before binding, such as isRunning, cancelSync and onDestroy, check for
     * null first.
     */
    private CloudV2SyncService mCloudV2SyncService;

    /**
     * Built once in onCreate. The same intent is used for the bind in onActivityCreated.
     */
    private Intent mCloudV2SyncServiceIntent;

    /**
     * Four pending counters: local adds/edits, local deletes, cloud adds/edits and cloud deletes.
     * The sync-state callback and the sync listeners fill them from the database and the server
     * state. Each sync event lowers one by one without going below zero, and a completed sync sets
     * all four back to zero.
     */
    private int mNumLocalAddEdit = 0;
    private int mNumLocalDelete = 0;
    private int mNumCloudAddEdit = 0;
    private int mNumCloudDelete = 0;

    /**
     * True while a sync-state request is in flight. tryAndGetSyncState refuses to send a second
     * request, and mSyncStateCallback clears the flag when the answer arrives.
     */
    private boolean mIsGettingSyncState;
    /**
     * Set from outside through setShouldSyncImmediately. It only takes effect in the normal branch
     * of the sync-state callback, which clears it and fires a sync once.
     */
    private boolean mShouldSyncImmediately;
    /**
     * Last server state received. Null means no valid state is cached, and tryAndGetSyncState only
     * fetches in that case. Handlers that need fresh numbers null it before asking again.
     */
    private CloudV2SyncService.SyncStateData mLastSyncStateData = null;

    private List<String> mFailedCoverTransfers = new ArrayList<>();
    private boolean mDidShow = false;

    /**
     * The current button listener and enabled flag are kept here so onViewCreated can put them
     * back on the recreated button after a configuration change.
     */
    private SyncButtonOnClickListener mButtonOnClickListener;
    private boolean mButtonEnabled = false;

    private String mLogtext = "";
    /**
     * Backing list for mLogAdapter. addToLog appends to it through a post to the list view, so the
     * change and notifyDataSetChanged happen in the same queued step.
     */
    private List<String> mLogList = new ArrayList<>();

    private boolean mOnSaveInstanceStateCalled = false;

    /**
     * Progress dialog shown while a sync-state request runs. The callback dismisses it with state
     * loss allowed, because the answer can arrive after the state has been saved.
     */
    private IndeterminateProgressFragment mIndeterminateProgressFragment;

    private static final String INSTANCE_STATE_SYNCBUTTON_ENABLED = "INSTANCE_STATE_SYNCBUTTON_ENABLED";

    /**
     * Each dialog is shown under its tag, and onCreate finds dialogs by these tags to hand them
     * their listener again. This way a dialog that the child fragment manager re-creates still
     * reaches this fragment's handlers.
     */
    private static final String FRAGMENT_TAG_DIALOG_DIFFERENT_ACCOUNT = "FRAGMENT_TAG_DIALOG_DIFFERENT_ACCOUNT";
    private static final String FRAGMENT_TAG_DIALOG_LOCAL_ERROR_ENCOUNTERED = "FRAGMENT_TAG_DIALOG_LOCAL_ERROR_ENCOUNTERED";
    private static final String FRAGMENT_TAG_DIALOG_INVALID_LOGIN = "FRAGMENT_TAG_DIALOG_INVALID_LOGIN";

    private static final String FRAGMENT_TAG_DIALOG_SYNC_COMPLETED = "FRAGMENT_TAG_DIALOG_SYNC_COMPLETED";
    private static final String FRAGMENT_TAG_DIALOG_SYNC_CANCELED = "FRAGMENT_TAG_DIALOG_SYNC_CANCELED";
    private static final String FRAGMENT_TAG_DIALOG_SYNC_ERROR = "FRAGMENT_TAG_DIALOG_SYNC_ERROR";
    private static final String FRAGMENT_TAG_DIALOG_NEED_ACCOUNT = "FRAGMENT_TAG_DIALOG_NEED_ACCOUNT";
    private static final String FRAGMANT_TAG_DIALOG_SYNC_THE_OLD_WAY = "FRAGMANT_TAG_DIALOG_SYNC_THE_OLD_WAY";
    private static final String FRAGMENT_TAG_DIALOG_CLOUD_CLEARED = "FRAGMENT_TAG_DIALOG_CLOUD_CLEARED";

    /**
     * Makes sure the successful-sync-session counter in Prefs rises at most once for this fragment
     * instance, even across several completed syncs.
     */
    private boolean mDidIncreaseSuccessfulSyncSessions = false;

    /**
     * Becomes true once the sync has added, updated or removed anything in the app.
     * updateActivityResult passes it to the host activity.
     */
    private boolean mHasSyncChanges = false;

    /**
     * Registers the listener before requesting sync state, so no service callback is missed once a
     * sync can start.
     */
    private ServiceConnection mCloudV2SyncServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mCloudV2SyncService = ((CloudV2SyncService.ServiceBinder) service).getService();
            mCloudV2SyncService.addSyncServiceListener(mSyncServiceListener);

            tryAndGetSyncState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Unhooks the listener and forgets the service. The null checks elsewhere then treat
            // the service as unbound.
            mCloudV2SyncService.removeSyncServiceListener(mSyncServiceListener);
            mCloudV2SyncService = null;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Clones the inflater with a wrapper around the context's own theme, so the layout is
        // inflated with the appcompat ContextThemeWrapper in the chain.
        LayoutInflater themedInflater = inflater.cloneInContext(new ContextThemeWrapper(getContext(), getContext().getTheme()));
        return themedInflater.inflate(R.layout.fragment_cloudv2, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps the service reference and counters through rotation. The
        // options menu adds the help item.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        // No-op listener until a sync-state answer decides what the button should do.
        mButtonOnClickListener = mPlaceholderOnClickListener;

        mCloudV2SyncServiceIntent = new Intent(getActivity(), CloudV2SyncService.class);

        mAlphaZero = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_zero);
        mAlphaZero.setFillEnabled(true);
        mAlphaZero.setFillAfter(true);

        mAlphaOne = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_one);

        mFadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        mFadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);

        // Re-attaches button listeners to any of these dialogs that already exist in the child
        // fragment manager, for example after the activity was recreated. When no dialog with a
        // tag exists, connectClickListener does nothing.
        connectClickListener(FRAGMENT_TAG_DIALOG_DIFFERENT_ACCOUNT, mDifferentAccountClickListener);
        connectClickListener(FRAGMENT_TAG_DIALOG_LOCAL_ERROR_ENCOUNTERED, mLocalErrorEncounteredClickListener);
        connectClickListener(FRAGMENT_TAG_DIALOG_SYNC_CANCELED, mSyncCanceledClickListener);
        connectClickListener(FRAGMENT_TAG_DIALOG_SYNC_ERROR, mSyncErrorClickListener);
        connectClickListener(FRAGMENT_TAG_DIALOG_NEED_ACCOUNT, mNeedAccountClickListener);
        connectClickListener(FRAGMANT_TAG_DIALOG_SYNC_THE_OLD_WAY, mSyncTheOldWayClickListener);
        connectClickListener(FRAGMENT_TAG_DIALOG_CLOUD_CLEARED, mCloudClearedClickListener);
        // The invalid-login dialog is reconnected through the dialog class's own static binder
        // instead of connectClickListener.
        ThreeButtonDialogFragment.bindListener(getChildFragmentManager(), FRAGMENT_TAG_DIALOG_INVALID_LOGIN, mInvalidLoginOnClickListener);

        // The account dialog is shown under this tag from three places. Reconnecting its dismiss
        // listener keeps the refetch of sync state after it closes.
        AccountDialogFragment accountDialog = (AccountDialogFragment) getChildFragmentManager().findFragmentByTag("FRAGMENT_TAG_ACCOUNT_DIALOG");
        if (accountDialog != null) {
            accountDialog.setOnDismissListener(mAccountDialogOnDismissListener);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_cloud, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The help item opens the manual address supplied by AppConstants in a viewer, and the
        // item counts as handled.
        if (item.getItemId() == R.id.cloud_menu_help) {
            startActivity(new Intent(Intent.ACTION_VIEW, mAppConstants.getCloudManualURL()));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Binds through the application context rather than the activity, so the binding is not
        // tied to an activity instance that a rotation replaces while this retained fragment lives
        // on. onDestroy unbinds through the same context. BIND_AUTO_CREATE starts the service if
        // it is not running yet.
        getActivity().getApplicationContext().bindService(mCloudV2SyncServiceIntent, mCloudV2SyncServiceConnection, Context.BIND_AUTO_CREATE);

        // The adapter reads mLogList on every call, so lines added before this point appear as
        // soon as the list is attached.
        mLogListView.setAdapter(mLogAdapter);

        mOnSaveInstanceStateCalled = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        mOnSaveInstanceStateCalled = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes the listener first so a sync finishing later does not call back into a destroyed
        // fragment, then cancels a running sync. This cancel passes true, while the user-driven
        // cancels in this class pass false.
        if (mCloudV2SyncService != null) {
            mCloudV2SyncService.removeSyncServiceListener(mSyncServiceListener);
            if (mCloudV2SyncService.isRunning()) {
                mCloudV2SyncService.cancel(true, null);
            }
        }

        getActivity().getApplicationContext().unbindService(mCloudV2SyncServiceConnection);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A view recreated in the middle of a sync must show the progress UI again. Otherwise the
        // progress widgets are hidden.
        if (mCloudV2SyncService != null && mCloudV2SyncService.isRunning()) {
            enterSyncUI();
        } else {
            exitSyncUI();
        }

        // Puts back the enabled state and the listener with its title that were active before the
        // view was rebuilt.
        setSyncButtonEnabled(mButtonEnabled);
        setOnClickListener(mSyncButton, mButtonOnClickListener);

        // The box is checked before the listener is attached, so setting its initial state does
        // not write the same value back to Prefs.
        mAutoSyncCheckBox.setChecked(mPrefs.autoSyncEnabled());
        mAutoSyncCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                mPrefs.setAutoSyncEnabled(isChecked);
            }
        });

        // setButtonTintList exists on CompoundButton only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mAutoSyncCheckBox.setButtonTintList(getContext().getResources().getColorStateList(R.color.white));
        }

        // The optional profile link appears only when a user name is stored and is hidden
        // otherwise. The null check allows layouts without this view.
        final TextView visitYourCloudView = (TextView) view.findViewById(R.id.visitYourCloudTextView);
        if (visitYourCloudView != null) {
            if (!TextUtils.isEmpty(mPrefs.getClzUserName())) {
                String userName = mPrefs.getClzUserName();

                String clickText = "View your CLZ Cloud page: " + userName;

                SpannableString spannableString = new SpannableString(clickText);

                // Tapping the link first cancels a running sync, using the same non-forced cancel
                // as the cancel button. It then opens the user's profile page, built from the base
                // address, the stored user name and the app-specific path segment.
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        if (mCloudV2SyncService != null && mCloudV2SyncService.isRunning()) {
                            mCloudV2SyncService.cancel(false, null);
                        }
                        final String CLOUD_URL = "https://cloud.example/";
                        String profileURLString = CLOUD_URL + mPrefs.getClzUserName() + "/" + mAppConstants.getCloudURLAppExtension();
                        Uri profileURL = Uri.parse(profileURLString);

                        Intent intent = new Intent(Intent.ACTION_VIEW, profileURL);
                        startActivity(intent);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(Color.WHITE);
                    }
                };

                // The span covers the whole text, from index 0 to its length, so a tap anywhere on
                // it opens the page.
                spannableString.setSpan(clickableSpan, 0, clickText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                visitYourCloudView.setText(spannableString);
                // A ClickableSpan only receives taps when the TextView uses a link movement
                // method.
                visitYourCloudView.setMovementMethod(LinkMovementMethod.getInstance());

                visitYourCloudView.setVisibility(View.VISIBLE);
            } else {
                visitYourCloudView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // -2: database imported from the desktop app, syncing is disabled
        if (mPrefs.getLastUpdateCount() == -2) {
            // In this case no sync-state request is made, and tryAndGetSyncState makes the same
            // check again for calls from other paths.
            ThreeButtonDialogFragment.newInstance("CLZ Cloud Sync disabled",
                    "This database was imported directly from " + mAppConstants.getDesktopAppName() + " and can not be synced with the CLZ Cloud. To enable cloud syncing, please clear your database on this device using: ’Settings -> Empty Database'",
                    null, null, null, null).show(getChildFragmentManager(), null);
        } else if (!isConnected()) {
            // Without a connection, only a log line is added and the button keeps its previous
            // listener.
            addToLog("Your device is not connected, please connect to the Internet to start syncing.");
        } else if (StringUtils.isEmpty(mPrefs.getClzUserName())) {
            // With no stored user name, the button opens the account dialog instead of syncing,
            // and it is enabled so the user can reach that dialog.
            setOnClickListener(mSyncButton, mNoAccountOnClickListener);
            mSyncButton.setEnabled(true);
        } else {
            tryAndGetSyncState();
        }

        refreshLoggedInAs();

        // When a state is already cached, tryAndGetSyncState skips the request, so the labels are
        // refreshed from the counters kept from earlier.
        if (mLastSyncStateData != null) {
            updateChangeDeleteLabels();
        }

        scrollDownLog();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Takes a snapshot of URLs, credentials and last-synced values at call time. Each start or
     * state request builds new parameters, so changed credentials or Prefs apply to the next call.
     */
    private CloudV2SyncService.SyncParameters compileSyncParameters() {
        return new CloudV2SyncService.SyncParameters(
                mAppConstants.getCloudV2SyncURL(),
                mPrefs.getClzUserName(), mPrefs.getClzPassword(),
                mPrefs.getLastSyncDate(), mPrefs.getLastUpdateCount(),
                mAppConstants.getConnectXMLCollectibleTagString(), mAppConstants.getConnectXMLListTagString(), mAppConstants.getConnectXMLInfoTagString(),
                ContextUtils.threeNumberAppVersionString(getActivity()),
                mPrefs.getLastClearCount(),
                mAppConstants.getCloudV2FieldSetVersion());
    }

    private void refreshLoggedInAs() {
        boolean loggedIn = StringUtils.isNotBlank(mPrefs.getClzUserName());

    }

    /**
     * Pairs a click action with the title the button should show. setOnClickListener applies both
     * together, so the text always matches the action.
     */
    private abstract class SyncButtonOnClickListener implements View.OnClickListener {
        abstract String getSyncButtonTitle();
    }

    /**
     * Recounts the dirty and deleted records just before starting, so the labels match what this
     * sync will upload.
     */
    private SyncButtonOnClickListener mSyncOnClickListener = new SyncButtonOnClickListener() {
        @Override
        String getSyncButtonTitle() {
            return "Sync Changes";
        }

        @Override
        public void onClick(View v) {
            mNumLocalAddEdit = mDatabase.getDirtyGUIDs().size();
            mNumLocalDelete = mDatabase.getDeletedGUIDs().size();
            updateChangeDeleteLabels();

            tryStartSync();
        }
    };

    /**
     * Marks every record dirty so the whole database is uploaded. Connectivity is checked first,
     * so records are only flagged when a sync is about to start.
     */
    private SyncButtonOnClickListener mSyncForDirtyAllOnClickListener = new SyncButtonOnClickListener() {
        @Override
        String getSyncButtonTitle() {
            return "Sync Changes";
        }

        @Override
        public void onClick(View v) {
            if (isConnected()) {
                mDatabase.makeAllDirty();
                mNumLocalAddEdit = mDatabase.getDirtyGUIDs().size();
                mNumLocalDelete = mDatabase.getDeletedGUIDs().size();
                updateChangeDeleteLabels();

                tryStartSync();
            } else {
                ThreeButtonDialogFragment.newInstance(null, "Not connected to the internet", "OK", null, null, null).show(getChildFragmentManager(), null);
            }
        }
    };

    /**
     * Installed by syncServiceWillSync while a sync runs. A tap cancels only if the service still
     * reports a running sync.
     */
    private SyncButtonOnClickListener mSyncCancelOnClickListener = new SyncButtonOnClickListener() {

        @Override
        String getSyncButtonTitle() {
            return "Cancel Sync";
        }

        @Override
        public void onClick(View v) {
            if (mCloudV2SyncService.isRunning()) {
                mCloudV2SyncService.cancel(false, null);
            }
        }
    };

    /**
     * Does nothing when tapped. It holds the button's title before a state is known and after a
     * sync ends, cancels or fails.
     */
    private SyncButtonOnClickListener mPlaceholderOnClickListener = new SyncButtonOnClickListener() {
        @Override
        String getSyncButtonTitle() {
            return "Sync Changes";
        }

        @Override
        public void onClick(View v) {
        }
    };

    /**
     * Opens the account dialog under the shared tag. Its dismiss listener then fetches sync state
     * with the new credentials.
     */
    private SyncButtonOnClickListener mNoAccountOnClickListener = new SyncButtonOnClickListener() {
        @Override
        String getSyncButtonTitle() {
            return "Sync Changes";
        }

        @Override
        public void onClick(View v) {
            AccountDialogFragment accountDialog = new AccountDialogFragment();
            accountDialog.setOnDismissListener(mAccountDialogOnDismissListener);
            accountDialog.show(getChildFragmentManager(), "FRAGMENT_TAG_ACCOUNT_DIALOG");
        }
    };

    /**
     * Copies the four counters into their labels in a runnable posted to the view's message queue.
     * Without a view nothing is posted, and the next call, for example from onResume, shows the
     * current values.
     */
    private void updateChangeDeleteLabels() {
        if (getView() != null) {
            getView().post(new Runnable() {
                @Override
                public void run() {
                    mNumLocalAddEditTextView.setText(Integer.toString(mNumLocalAddEdit));
                    mNumLocalDeleteTextView.setText(Integer.toString(mNumLocalDelete));
                    mNumCloudAddEditTextView.setText(Integer.toString(mNumCloudAddEdit));
                    mNumCloudDeleteTextView.setText(Integer.toString(mNumCloudDelete));
                }
            });
        }
    }

    /**
     * Shows both progress widgets and hides the sync warning. The log is scrolled to the end after
     * a 200 ms delay, which gives the list time to lay out.
     */
    private void enterSyncUI() {
        if (getView() != null) {
            getView().post(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setVisibility(View.VISIBLE);
                    mProgressSpinner.setVisibility(View.VISIBLE);
                    mSyncWarning.setVisibility(View.GONE);
                }
            });
        }

        if (mLogListView != null) {
            mLogListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mLogListView.scrollTo(0, mLogListView.getMaxScrollAmount());
                }
            }, 200);
        }
    }

    /**
     * Hides both progress widgets. The sync warning hidden by enterSyncUI stays hidden.
     */
    private void exitSyncUI() {
        if (getView() != null) {
            getView().post(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setVisibility(View.GONE);
                    mProgressSpinner.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Requires mCloudV2SyncService to be bound. If a sync is already running, an error dialog is
     * shown instead of starting a second one.
     */
    private void tryStartSync() {
        if (!mCloudV2SyncService.isRunning()) {
            mCloudV2SyncService.start(compileSyncParameters(), false);
        } else {
            ThreeButtonDialogFragment.newInstance("Error", "Sync is still running").show(getChildFragmentManager());
        }
    }

    /**
     * Any active network counts as connected. The method does not check whether the network can
     * actually reach the server.
     */
    private boolean isConnected() {
        return mConnectivityManager.getActiveNetworkInfo() != null;
    }

    private void localErrorEncountered(String errorMessage) {
        addToLog(errorMessage);

        if (getActivity() != null && !getActivity().isFinishing()) {
            ThreeButtonDialogFragment.newInstance("Local Sync Error", errorMessage, "OK", null, null, mLocalErrorEncounteredClickListener).show(getChildFragmentManager(), FRAGMENT_TAG_DIALOG_LOCAL_ERROR_ENCOUNTERED);
        }
    }

    /**
     * Positive opens the account dialog to change login, neutral opens the support page for this
     * case, and negative only closes the dialog.
     */
    private ThreeButtonDialogFragment.OnButtonClickListener mDifferentAccountClickListener
            = new ThreeButtonDialogFragment.OnButtonClickListener() {
        @Override
        public void onPositiveButtonClicked(ThreeButtonDialogFragment threeButtonDialogFragment) {
            pushAccountFragment();
        }

        @Override
        public void onNegativeButtonClicked(ThreeButtonDialogFragment threeButtonDialogFragment) {

        }

        @Override
        public void onNeutralButtonClicked(ThreeButtonDialogFragment threeButtonDialogFragment) {
            startActivity(new Intent(Intent.ACTION_VIEW, mAppConstants.getCloudV2DifferentAccountSupportURL()));
        }
    };

    /**
     * Positive hides the progress UI and leaves the button disabled with the no-op listener. A new
     * sync then needs a fresh state fetch.
     */
    private ThreeButtonDialogFragment.OnButtonClickListener mLocalErrorEncounteredClickListener
            = new ThreeButtonDialogFragment.OnButtonClickListener() {
        @Override
        public void onPositiveButtonClicked(ThreeButtonDialogFragment threeButtonDialogFragment) {
            exitSyncUI();

            mSyncButton.setEnabled(false);
            setOnClickListener(mSyncButton, mPlaceholderOnClickListener);
        }

        @Override
        public void onNegativeButtonClicked(ThreeButtonDialogFragment threeButtonDialogFragment) {

        }

        @Override
        public void onNeutralButtonClicked(ThreeButtonDialogFragment threeButtonDialogFragment) {

        }
    };

    /**
     * Positive re-uploads everything. It marks all records dirty, resets the last update count to
     * 0 and adopts the server's clear count. With local clear count 2 and server 3, the dialog
     * appeared because 2 < 3; after storing 3 the check 3 < 3 fails, so it is not offered again.
     * This relies on mLastSyncStateData still holding the state that opened the dialog.
     */
    private ThreeButtonDialogFragment.OnButtonClickListener mCloudClearedClickListener
            = new ThreeButtonDialogFragment.OnButtonClickListener() {
        @Override
        public void onPositiveButtonClicked(ThreeButtonDialogFragment threeButtonDialogFragment) {
            if (isConnected()) {
                mDatabase.makeAllDirty();
                mPrefs.setLastUpdateCount(0);
                mPrefs.setLastClearCount(mLastSyncStateData.getClearCount());

                mNumLocalAddEdit = mDatabase.getDirtyGUIDs().size();
                mNumLocalDelete = mDatabase.getDeletedGUIDs().size();

                updateChangeDeleteLabels();
                tryStartSync();
            } else {
                ThreeButtonDialogFragment.newInstance(null, "Not connected to the internet", "OK", null, null, null).show(getChildFragmentManager(), null);
            }
        }

        @Override
        public void onNegativeButtonClicked(ThreeButtonDialogFragment threeButtonDialogFragment) {

        }

        @Override
        public void onNeutralButtonClicked(ThreeButtonDialogFragment threeButtonDialogFragment) {
            startActivity(new Intent(Intent.ACTION_VIEW, mAppConstants.getCloudV2ClearDatabaseSupportURL()));
        }
    };

    /**
     * Read only in the normal branch of mSyncStateCallback, which clears it before firing the
     * sync.
     */
    public void setShouldSyncImmediately(boolean shouldSyncImmediately) {
        mShouldSyncImmediately = shouldSyncImmediately;
    }

    /**
     * Appending, notifying the adapter and scrolling all run in one runnable posted to the list
     * view. The list view must exist when this is called.
     */
    private void addToLog(final String logEntry) {
        mLogListView.post(new Runnable() {
            @Override
            public void run() {
                mLogList.add(logEntry);
                mLogAdapter.notifyDataSetChanged();

                scrollDownLog();
            }
        });
    }

    /**
     * Handles each sync-state answer requested by tryAndGetSyncState and decides which listener
     * the sync button gets.
     */
    private CloudV2SyncService.SyncStateCallback mSyncStateCallback = new CloudV2SyncService.SyncStateCallback() {
        @Override
        public void callback(CloudV2SyncService.SyncStateData syncStateData, CLZResponse clzResponse) {
            Log.d(LOG, "Got sync state:");

            // The state is stored and the in-flight flag cleared before the view check. If the
            // view is gone when the answer arrives, later requests are therefore not blocked, and
            // onResume can show the cached numbers.
            mLastSyncStateData = syncStateData;
            mIsGettingSyncState = false;

            if (getView() == null) {
                return;
            }

            if (mIndeterminateProgressFragment != null) {
                mIndeterminateProgressFragment.dismissAllowingStateLoss();
            }

            if (!clzResponse.isError()) {
                // Last-synced values stored in Prefs, which the branches below compare with the
                // server's answer.
                int localLastUpdateCount = mPrefs.getLastUpdateCount();
                String localLastSyncedUserName = mPrefs.getLastSyncedUserID();
                int localLastClearCount = mPrefs.getLastClearCount();

                mNumLocalAddEdit = mDatabase.getDirtyGUIDs().size();
                mNumLocalDelete = mDatabase.getDeletedGUIDs().size();
                mNumCloudAddEdit = syncStateData.getUpdates();
                mNumCloudDelete = syncStateData.getDeletes();
                mDatabase.getTotalNumberOfCollectibles();

                if (CLZApplication.DEBUG) {
                    addToLog("local last usn: " + localLastUpdateCount);
                    addToLog("local last synced user name: " + localLastSyncedUserName);
                    addToLog("local last clear count: " + localLastClearCount);
                    addToLog("local changes: " + mNumLocalAddEdit);
                    addToLog("local removals: " + mNumLocalDelete);
                    addToLog("cloud changes: " + mNumCloudAddEdit);
                    addToLog("cloud removals: " + mNumCloudDelete);
                    addToLog("cloud usn: " + syncStateData.getUpdateCount());
                    addToLog("cloud clear count: " + syncStateData.getClearCount());
                    addToLog("cloud user name: " + syncStateData.getUserID());
                }

                Log.d(LOG, "local last usn: " + localLastUpdateCount);
                Log.d(LOG, "local last synced user name: " + localLastSyncedUserName);
                Log.d(LOG, "local last clear count: " + localLastClearCount);
                Log.d(LOG, "local changes: " + mNumLocalAddEdit);
                Log.d(LOG, "local removals: " + mNumLocalDelete);
                Log.d(LOG, "cloud changes: " + mNumCloudAddEdit);
                Log.d(LOG, "cloud removals: " + mNumCloudDelete);
                Log.d(LOG, "cloud usn: " + syncStateData.getUpdateCount());
                Log.d(LOG, "cloud clear count: " + syncStateData.getClearCount());
                Log.d(LOG, "cloud user name: " + syncStateData.getUserID());

                boolean hasPendingChanges = false;

                // With a local last update count of zero or less, cloud deletes are left out of
                // the counts. For example, 5 cloud updates and 3 cloud deletes become 5 and 0, so
                // 5 changes are pending.
                if (localLastUpdateCount <= 0) {
                    mNumCloudDelete = 0;
                }

                // The button is enabled in the normal branch only when at least one of the four
                // counters is non-zero.
                if (mNumLocalAddEdit + mNumLocalDelete + mNumCloudAddEdit + mNumCloudDelete > 0) {
                    hasPendingChanges = true;
                }

                // Shows the wrong-account dialog when a last-synced user is stored, it differs
                // from the server's user id ignoring case, and the cloud holds data, meaning an
                // update count above zero or pending cloud changes. The button stays unchanged in
                // this case.
                if (StringUtils.isNotEmpty(localLastSyncedUserName) && !CLZStringUtils.equalsCaseInsensitive(localLastSyncedUserName, syncStateData.getUserID())
                        && (syncStateData.getUpdateCount() > 0 || mNumCloudDelete + mNumCloudAddEdit > 0)) {
                    Log.d(LOG, "different account popup: last-> " + localLastSyncedUserName + " from server-> " + syncStateData.getUserID());

                    ThreeButtonDialogFragment.newInstance(null,
                            "This database was synced with a different CLZ Account. Log in with the correct account before syncing.",
                            "Change account info", "More info", "OK",  mDifferentAccountClickListener).show(getChildFragmentManager(), FRAGMENT_TAG_DIALOG_DIFFERENT_ACCOUNT);
                } else if (localLastUpdateCount == -1 && syncStateData.getUpdates() + syncStateData.getDeletes() == 0) {
                    Log.d(LOG, "first time sync + clound empty -> dirty all click listener set");
                    setOnClickListener(mSyncButton, mSyncForDirtyAllOnClickListener);
                    setSyncButtonEnabled(true);
                    updateChangeDeleteLabels();

                } else if (localLastUpdateCount == -1 && syncStateData.getUpdates() + syncStateData.getDeletes() > 0) {
                    Log.d(LOG, "first time sync + clound non empty -> sync the old way");
                    ThreeButtonDialogFragment.newInstance("Cloud V2", "The last time this device was synced with Cloud v1. Contact support to migrate to Cloud v2",
                            "Contact support", "More info", "OK", mSyncTheOldWayClickListener).show(getChildFragmentManager(), FRAGMANT_TAG_DIALOG_SYNC_THE_OLD_WAY);

                    updateChangeDeleteLabels();
                } else if (localLastUpdateCount > 0 && localLastClearCount < syncStateData.getClearCount()) {
                    Log.d(LOG, "cloud collection reset: last-> " + localLastClearCount + " from server-> " + syncStateData.getClearCount());

                    ThreeButtonDialogFragment.newInstance(null,
                            "You cleared your collection in CLZ Cloud. You can upload this database or start with a new one. Upload this database?",
                            "Upload this database", "More info", "Cancel", mCloudClearedClickListener).show(getChildFragmentManager(), FRAGMENT_TAG_DIALOG_CLOUD_CLEARED);
                } else {
                    // Normal case: the sync listener is installed and the button is enabled only
                    // when changes are pending. An immediate-sync request is consumed here by
                    // calling the listener's onClick directly, which recounts local changes and
                    // starts the service.
                    Log.d(LOG, "All OK");
                    updateChangeDeleteLabels();
                    setSyncButtonEnabled(hasPendingChanges);
                    setOnClickListener(mSyncButton, mSyncOnClickListener);

                    if (mShouldSyncImmediately) {
                        mShouldSyncImmediately = false;
                        mSyncOnClickListener.onClick(mSyncButton);
                    }

                }

                // The hint appears whenever any branch left the button enabled, including a state
                // that was enabled before this answer.
                if (mSyncButton.isEnabled()) {
                    addToLog("Tap “Sync Changes” to start processing the changes");
                }
            } else {
                // No dialog is shown once the child fragment manager has saved its state. An
                // invalid-login response code gets a dialog that leads to the account dialog, and
                // other errors show the server's message.
                if (!getChildFragmentManager().isStateSaved()) {
                    if (clzResponse.getResponseCode() == CloudV2SyncService.SyncResponseCode.INVALID_LOGIN.getCode()) {
                        ThreeButtonDialogFragment.newInstance("Unable to get sync state", "Cloud login failed, please check your login details.",
                                "Log in", "Cancel", null, mInvalidLoginOnClickListener).show(getChildFragmentManager(), FRAGMENT_TAG_DIALOG_INVALID_LOGIN);
                    } else {
                        ThreeButtonDialogFragment.newInstance("Unable to get sync state", clzResponse.getResponseMessage(), "OK", null, null, null).show(getChildFragmentManager(), null);
                    }
                }
            }
        }
    };

    /**
     * Positive hides the progress UI and fetches state again so the counters reflect a partly done
     * sync. The cache is cleared before the call because tryAndGetSyncState skips when a state is
     * cached. The no-op listener stays until the new answer installs one.
     */
    private ThreeButtonDialogFragment.OnButtonClickListener mSyncCanceledClickListener
            = new ThreeButtonDialogFragment.OnButtonClickListener() {
        @Override
        public void onPositiveButtonClicked(ThreeButtonDialogFragment threeButtonDialogFragment) {
            exitSyncUI();

            if (mFailedCoverTransfers.size() > 0) {
                showCoverErrorReport();
            }

            mLastSyncStateData = null;
            tryAndGetSyncState();

            setOnClickListener(mSyncButton, mPlaceholderOnClickListener);
        }

        @Override
        public void onNegativeButtonClicked(ThreeButtonDialogFragment threeButtonDialogFragment) {
        }

        @Override
        public void onNeutralButtonClicked(ThreeButtonDialogFragment threeButtonDialogFragment) {
        }
    };

    /**
     * Positive hides the progress UI and leaves the no-op listener on the button. Unlike the
     * cancel dialog, it does not fetch state again.
     */
    private ThreeButtonDialogFragment.OnButtonClickListener mSyncErrorClickListener
            = new ThreeButtonDialogFragment.OnButtonClickListener() {
        @Override
        public void onPositiveButtonClicked(ThreeButtonDialogFragment threeButtonDialogFragment) {
            exitSyncUI();
            setOnClickListener(mSyncButton, mPlaceholderOnClickListener);

            if (mFailedCoverTransfers.size() > 0) {
                showCoverErrorReport();
            }
        }

        @Override
        public void onNegativeButtonClicked(ThreeButtonDialogFragment threeButtonDialogFragment) {

        }

        @Override
        public void onNeutralButtonClicked(ThreeButtonDialogFragment threeButtonDialogFragment) {

        }
    };

    private void addToFailedCoverTransfers(String failedCoverTransfer) {
    }

    private void showCoverErrorReport() {
    }

    /**
     * Only the neutral button does something here: it opens the account dialog.
     */
    private ThreeButtonDialogFragment.OnButtonClickListener mNeedAccountClickListener
            = new ThreeButtonDialogFragment.OnButtonClickListener() {
        @Override
        public void onPositiveButtonClicked(ThreeButtonDialogFragment threeButtonDialogFragment) {

        }

        @Override
        public void onNegativeButtonClicked(ThreeButtonDialogFragment threeButtonDialogFragment) {

        }

        @Override
        public void onNeutralButtonClicked(ThreeButtonDialogFragment threeButtonDialogFragment) {
            pushAccountFragment();
        }
    };

    /**
     * Clears the cached state so that this dialog's dismiss listener actually fetches again. The
     * dialog closes only after this method returns, so clearing after show is in time.
     */
    private void pushAccountFragment() {
        AccountDialogFragment accountDialogFragment = new AccountDialogFragment();
        accountDialogFragment.setOnDismissListener(mAccountDialogOnDismissListener);
        accountDialogFragment.show(getChildFragmentManager(), "FRAGMENT_TAG_ACCOUNT_DIALOG");
        mLastSyncStateData = null;
    }


    /**
     * Positive opens an email chooser with a migration subject, and neutral opens the migration
     * support page.
     */
    private ThreeButtonDialogFragment.OnButtonClickListener mSyncTheOldWayClickListener
            = new ThreeButtonDialogFragment.OnButtonClickListener() {
        @Override
        public void onPositiveButtonClicked(ThreeButtonDialogFragment threeButtonDialogFragment) {
            Intent intent = IntentUtils.newEmailIntent(getContext(), mAppConstants, "Cloudv1 Migration.");
            startActivity(Intent.createChooser(intent, "Send E-Mail..."));

        }

        @Override
        public void onNegativeButtonClicked(ThreeButtonDialogFragment threeButtonDialogFragment) {

        }

        @Override
        public void onNeutralButtonClicked(ThreeButtonDialogFragment threeButtonDialogFragment) {
            startActivity(new Intent(Intent.ACTION_VIEW, mAppConstants.getCloudV2MigrationSupportURL()));
        }
    };

    /**
     * Re-attaches a listener to a dialog already present under the tag. When no dialog with that
     * tag exists, nothing happens.
     */
    private void connectClickListener(String fragmentTag, ThreeButtonDialogFragment.OnButtonClickListener onButtonClickListener) {
        ThreeButtonDialogFragment dialog = (ThreeButtonDialogFragment)getChildFragmentManager().findFragmentByTag(fragmentTag);
        if (dialog != null) {
            dialog.setOnButtonClickListener(onButtonClickListener);
        }
    }

    /**
     * Log rows are plain TextViews, reused through convertView when the list offers one. All rows
     * report as disabled, so they cannot be selected or clicked.
     */
    private BaseAdapter mLogAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mLogList.size();
        }

        @Override
        public Object getItem(int position) {
            return mLogList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView = convertView != null ? (TextView) convertView : new TextView(getActivity());

            textView.setText(mLogList.get(position));

            return textView;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }
    };

    /**
     * Shared dismiss listener of the account dialog. The fetch only happens if mLastSyncStateData
     * was cleared, as pushAccountFragment does.
     */
    private RoboORMSherlockDialogFragment.OnDismissListener mAccountDialogOnDismissListener = new RoboORMSherlockDialogFragment.OnDismissListener() {
        @Override
        public void dialogDidDismiss(RoboORMSherlockDialogFragment dialog) {
            refreshLoggedInAs();

            tryAndGetSyncState();
        }
    };

    /**
     * Fetches state only when the database is syncable, the service is bound, a user name is
     * stored, no state is cached and no request is in flight. The false flag matches the one
     * passed by didMakeTransition.
     */
    private void tryAndGetSyncState() {
        if (mPrefs.getLastUpdateCount() != -2) {
            if (mCloudV2SyncService != null && StringUtils.isNotEmpty(mPrefs.getClzUserName()) && mLastSyncStateData == null && !mIsGettingSyncState) {
                mIsGettingSyncState = true;

                if (getActivity() != null && !getActivity().isFinishing()) {
                    mIsGettingSyncState = true;
                    mIndeterminateProgressFragment = IndeterminateProgressFragment.newInstance(null, "Fetching sync state", false, null);
                    mIndeterminateProgressFragment.show(getChildFragmentManager(), null);

                    CloudV2SyncService.getSyncState(getActivity(), compileSyncParameters(), false, mSyncStateCallback);
                }
            } else {
                Log.d(LOG, "Skip getting sync state.");
            }
        }
    }

    /**
     * Sets the click handler and the matching title together. A null listener leaves an empty
     * title. The listener is remembered so onViewCreated can reapply it to a new button.
     */
    private void setOnClickListener(Button button, SyncButtonOnClickListener onClickListener) {
        button.setOnClickListener(onClickListener);
        if (onClickListener != null) {
            button.setText(onClickListener.getSyncButtonTitle());
        } else {
            button.setText("");
        }

        mButtonOnClickListener = onClickListener;
    }

    /**
     * Fetches state and stores the server's update count, time, clear count and user id as the
     * last-synced values, which are the same values mSyncStateCallback compares against. Errors
     * are ignored, and neither the UI nor mLastSyncStateData changes.
     */
    public void didMakeTransition() {
        CloudV2SyncService.getSyncState(getContext(), compileSyncParameters(), false, new CloudV2SyncService.SyncStateCallback() {
            @Override
            public void callback(CloudV2SyncService.SyncStateData syncStateData, CLZResponse clzResponse) {
                if (clzResponse.isError()) {
                    return;
                }
                mPrefs.setLastUpdateCount(syncStateData.getUpdateCount());
                mPrefs.setLastSyncDate(syncStateData.getTime());
                mPrefs.setLastClearCount(syncStateData.getClearCount());
                mPrefs.setLastSyncedUserID(syncStateData.getUserID());
            }
        });
    }

    /**
     * Keeps the flag in a field so the enabled state outlives the button when the view is
     * recreated.
     */
    private void setSyncButtonEnabled(boolean syncButtonEnabled) {
        mButtonEnabled = syncButtonEnabled;
        mSyncButton.setEnabled(mButtonEnabled);
    }

    /**
     * Posts the scroll so it runs after pending list updates, and skips the scroll when the log is
     * empty.
     */
    private void scrollDownLog() {
        if (mLogListView != null) {
            mLogListView.post(new Runnable() {
                @Override
                public void run() {
                    if (mLogList.size() > 0) {
                        mLogListView.smoothScrollToPosition(mLogList.size() - 1);
                    }
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_IAP_ACTIVITY) {
            reset();
        }
    }

    /**
     * Clears the cached state so the next tryAndGetSyncState fetches again. Replacing the list
     * works because the adapter reads the mLogList field on each call.
     */
    private void reset() {
        mLastSyncStateData = null;
        mLogList = new ArrayList<>();
        mLogAdapter.notifyDataSetChanged();
    }

    /**
     * Receives the service's lifecycle, progress and per-item events. It is registered in
     * onServiceConnected and removed on disconnect or destroy.
     */
    private CloudV2SyncService.SyncServiceListener mSyncServiceListener = new CloudV2SyncService.SyncServiceListener() {
        @Override
        public void syncServiceWillSync(CloudV2SyncService syncService) {
            Log.d(LOG, "syncServiceWillSync");

            mLogList.clear();
            mLogAdapter.notifyDataSetChanged();

            enterSyncUI();

            setSyncButtonEnabled(true);
            setOnClickListener(mSyncButton, mSyncCancelOnClickListener);
        }

        @Override
        public void syncServiceDidSync(CloudV2SyncService syncService) {
            Log.d(LOG, "syncServiceDidSync");

            // Fills the bar because the last progress update may fall short of the maximum.
            mProgressBar.setProgress(mProgressBar.getMax());

            if (mIapHelper != null) {
                // After a completed sync, the stored count of successful sessions rises once for
                // this fragment instance, and only when the license reports purchases.
                mIapHelper.checkLicense(false, new IapHelper.CheckLicenseListener() {
                    @Override
                    public void onLicenseChecked(final License license) {
                        if (!mDidIncreaseSuccessfulSyncSessions) {
                            if (license.hasPurchases()) {
                                mPrefs.incrementNumberOfSuccessfulSyncSessions();

                                mDidIncreaseSuccessfulSyncSessions = true;
                            }
                        }
                    }
                });
            }

            updateActivityResult();

            exitSyncUI();

            // All four counters return to zero and the button is disabled with the no-op listener.
            // A later sync needs a new state fetch to enable it again.
            mNumCloudAddEdit = 0;
            mNumCloudDelete = 0;
            mNumLocalAddEdit = 0;
            mNumLocalDelete = 0;

            updateChangeDeleteLabels();

            setOnClickListener(mSyncButton, mPlaceholderOnClickListener);
            setSyncButtonEnabled(false);

            if (mFailedCoverTransfers.size() > 0) {
                showCoverErrorReport();
            }

            addToLog(" ");
            addToLog("***");
            addToLog("Sync with CLZ Cloud completed.");
            addToLog("***");
            addToLog(" ");
        }

        @Override
        public void syncServiceDidCancel(CloudV2SyncService syncService) {
            Log.d(LOG, "syncServiceDidCancel");

            // The canceled dialog is skipped once the state is saved, but the activity result is
            // updated in both cases.
            if (!getChildFragmentManager().isStateSaved()) {
                ThreeButtonDialogFragment.newInstance("Sync Canceled", "Sync has been canceled", "OK", null, null, mSyncCanceledClickListener).show(getChildFragmentManager(), FRAGMENT_TAG_DIALOG_SYNC_CANCELED);
            }

            updateActivityResult();
        }

        @Override
        public void syncServiceDidUpdateProgress(CloudV2SyncService syncService, String stepName, int amount, int grandTotal) {
            // The maximum is set before the progress because a ProgressBar clamps progress to its
            // current maximum. With an old maximum of 10, setting progress 30 first would store 10
            // before the maximum becomes 50.
            mProgressBar.setMax(grandTotal);
            mProgressBar.setProgress(amount);
        }

        @Override
        public void syncServiceDidStopWithError(CloudV2SyncService syncService, CLZResponse clzResponse) {
            // As with cancel, no dialog is shown after the state is saved, but the result is still
            // reported.
            Log.d(LOG, "syncServiceDidStopWithError: " + clzResponse.getResponseMessage());

            if (!getChildFragmentManager().isStateSaved()) {
                ThreeButtonDialogFragment.newInstance("Local Sync Error", clzResponse.getResponseMessage(), "OK", null, null, mSyncErrorClickListener).show(getChildFragmentManager(), FRAGMENT_TAG_DIALOG_SYNC_ERROR);
            }

            updateActivityResult();
        }

        // A cloud change applied locally lowers the cloud add/edit count, never below zero, and
        // marks that the app's data changed.
        @Override
        public void didAddLocal(CloudV2SyncService syncService, Collectible collectible) {
            if (mNumCloudAddEdit > 0) {
                mNumCloudAddEdit--;
            }

            updateChangeDeleteLabels();

            addToLog("Added to app: '" + collectible.getSyncLogTitle() + "'");
            mHasSyncChanges = true;
        }

        @Override
        public void didUpdateLocal(CloudV2SyncService syncService, Collectible collectible) {
            if (mNumCloudAddEdit > 0) {
                mNumCloudAddEdit--;
            }

            updateChangeDeleteLabels();

            addToLog("Updated in app: '" + collectible.getSyncLogTitle() + "'");
            mHasSyncChanges = true;
        }

        // A null title still counts the delete and marks a change, but adds no log line.
        @Override
        public void didDeleteLocal(CloudV2SyncService syncService, String collectibleTitle) {
            if (mNumCloudDelete > 0) {
                mNumCloudDelete--;
            }

            updateChangeDeleteLabels();

            if (collectibleTitle != null) {
                addToLog("Removed from app: '" + collectibleTitle + "'");
            }
            mHasSyncChanges = true;
        }

        // A resolved conflict uses up one cloud add/edit but does not set mHasSyncChanges.
        @Override
        public void didEncounterConflict(CloudV2SyncService syncService, Collectible collectible) {
            if (mNumCloudAddEdit > 0) {
                mNumCloudAddEdit--;
            }

            updateChangeDeleteLabels();

            addToLog("Conflict resolved: '" + collectible.getSyncLogTitle() + "'");
        }

        // An upload lowers the local add/edit count. Cloud-side changes leave mHasSyncChanges
        // unchanged.
        @Override
        public void didAddRemote(CloudV2SyncService syncService, Collectible collectible) {
            if (mNumLocalAddEdit > 0) {
                mNumLocalAddEdit--;
            }

            updateChangeDeleteLabels();

            addToLog("Uploaded to cloud: '" + collectible.getSyncLogTitle() + "'");
        }

        // An empty or null title still counts the delete but adds no log line.
        @Override
        public void didDeleteRemote(CloudV2SyncService syncService, String collectibleTitle) {
            if (mNumLocalDelete > 0) {
                mNumLocalDelete--;
            }

            updateChangeDeleteLabels();

            if (!TextUtils.isEmpty(collectibleTitle)) {
                addToLog("Removed from cloud: '" + collectibleTitle + "'");
            }
        }

        @Override
        public void didUploadCover(CloudV2SyncService syncService, Collectible collectible) {
            addToLog("Cover uploaded for '" + collectible.getSyncLogTitle() + "'");
        }

        @Override
        public void didFailOnUploadingCover(CloudV2SyncService syncService, String errorString, Collectible collectible) {
            // Each failed cover upload is passed on to the failed-cover list and also written to
            // the log with the error text.
            addToFailedCoverTransfers("Failed to upload cover for: " + collectible.getSyncLogTitle());

            addToLog("Cover upload failed: '" + collectible.getSyncLogTitle() + "' - " + errorString);
        }

        // Passes free-form log lines from the service straight into the visible log.
        public void additionalLog(CloudV2SyncService syncService, String logEntry) {
            addToLog(logEntry);
        }
    };

    /**
     * Reports to the host activity, with a fixed result code, whether the app's data changed. It
     * is called after completion, cancel and error, and each call replaces the previous result.
     */
    private void updateActivityResult() {
        if (getActivity() != null) {
            Intent intent = new Intent();
            intent.putExtra("INTENT_RESULT_HAS_SYNC_CHANGES", mHasSyncChanges);
            getActivity().setResult(573, intent);
        }
    }

    /**
     * Positive opens the account dialog with its own dismiss listener, which clears the cached
     * state and fetches again. The dialog is not shown once the state is saved.
     */
    private ThreeButtonDialogFragment.OnButtonClickListener mInvalidLoginOnClickListener
            = new ThreeButtonDialogFragment.OnButtonClickListener() {
        @Override
        public void onPositiveButtonClicked(ThreeButtonDialogFragment threeButtonDialogFragment) {
            AccountDialogFragment accountDialogFragment = new AccountDialogFragment();
            accountDialogFragment.setOnDismissListener(new RoboORMSherlockDialogFragment.OnDismissListener() {
                @Override
                public void dialogDidDismiss(RoboORMSherlockDialogFragment dialog) {
                    mLastSyncStateData = null;
                    tryAndGetSyncState();
                }
            });

            if (!getChildFragmentManager().isStateSaved()) {
                accountDialogFragment.show(getChildFragmentManager(), "FRAGMENT_TAG_ACCOUNT_DIALOG");
            }
        }

        @Override
        public void onNegativeButtonClicked(ThreeButtonDialogFragment threeButtonDialogFragment) {

        }

        @Override
        public void onNeutralButtonClicked(ThreeButtonDialogFragment threeButtonDialogFragment) {

        }
    };

    /**
     * Reports false while the service is unbound.
     */
    public boolean isRunning() {
        if (mCloudV2SyncService != null) {
            return mCloudV2SyncService.isRunning();
        }

        return false;
    }

    /**
     * Non-forced cancel, the same one the cancel button uses. It does nothing while the service is
     * unbound.
     */
    public void cancelSync() {
        if (mCloudV2SyncService != null) {
            mCloudV2SyncService.cancel(false, null);
        }
    }
}
