/*
 * Base for fragments that run CoreSearch searches. It counts searches in flight to show and hide
 * the parent's loading screen, and it shows a banner stating the database limit with a link to
 * IAPActivity. It registers on the default EventBus in onCreate and unregisters in onDestroy, and
 * while registered, each DidRefreshDBLimitEvent re-evaluates the banner. The banner is also
 * re-evaluated in onActivityCreated and onResume. Subclasses supply their searches, whether they
 * support barcode scanning, and their low-memory handling, which onLowMemory forwards to after the
 * superclass call.
 */
package com.renvinia.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvinia.R;
import com.renvinia.android.AppConstants;
import com.renvinia.android.AppPermissionsManager;
import com.renvinia.android.CoreSearch;
import com.renvinia.android.activity.AddAutoActivity;
import com.renvinia.android.activity.IAPActivity;
import com.renvinia.android.database.Database;
import com.google.inject.Inject;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import roboguice.inject.InjectView;

@Deprecated
public abstract class AddAutoSearchFragment extends AddAutoFragment implements CoreSearch.CoreSearchListener {
    private static final String LOG = "AddAutoSearchFragment";


    @Inject
    private Database mDatabase;

    /**
     * These views are looked up by tag once the view is created and can be null before that. That
     * is why the banner methods check mDatabaseLimitView first.
     */
    @InjectView(tag="addauto_dblimittextview")
    private TextView mDatabaseLimitTextView;

    @InjectView(tag="addauto_dblimitlink")
    private TextView mDatabaseLimitLink;
    @InjectView(tag="addauto_dblimitview")
    private LinearLayout mDatabaseLimitView;

    @Inject
    private AppConstants mAppConstants;
    @Inject
    private AppPermissionsManager mAppPermissionsManager;


    /**
     * This is the process-wide default bus, shared with whoever posts DidRefreshDBLimitEvent.
     */
    private EventBus mBus = EventBus.getDefault();

    /**
     * Counts searches in flight: incremented on start, decremented on end. The loading screen is
     * hidden only once it drops to zero.
     */
    private int mNumberOfLoadingElements = 0;

    public AddAutoSearchFragment() {}

    public abstract List<CoreSearch> getCoreSearches();
    public abstract boolean supportsBarcodeScanning();

    /**
     * Adding a search hides the limit banner.
     */
    protected void addCoreSearch(CoreSearch search) {
        mDatabaseLimitView.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregistering stops the bus from delivering events to a destroyed fragment.
        mBus.unregister(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration happens before the view exists, so onEvent may run while the tagged views
        // are still null.
        mBus.register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_addauto_search, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This is the first point where the tagged views are available for the banner refresh.
        refreshDBLimitCell();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshDBLimitCell();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void coreSearchDidStart(CoreSearch coreSearch) {
        // The parent may be null while the fragment is detached. The count still rises so that the
        // matching end call balances it.
        mNumberOfLoadingElements++;
        if (getParentTabFragment() != null) {
            getParentTabFragment().showLoadingScreen();
        }
    }

    @Override
    public void coreSearchDidEnd(CoreSearch coreSearch, CoreSearch.Response response) {
        // Two searches starting gives a count of 2. The first end leaves 1 and the screen stays
        // up, and the second end reaches 0 and hides it. An unmatched end drives the count
        // negative and still hides the screen.
        mNumberOfLoadingElements--;
        if (mNumberOfLoadingElements <= 0 && getParentTabFragment() != null) {
            getParentTabFragment().hideLoadingScreen();
        }
    }

    public abstract void onLowMemoryForcedImplementation();
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        onLowMemoryForcedImplementation();
    }

    @Subscribe
    public void onEvent(AppPermissionsManager.DidRefreshDBLimitEvent evt) {
        refreshDBLimitCell();
    }

    /**
     * Returns early until the views are injected. didSearch stays false unless the host is an
     * AddAutoActivity. This method only ever hides the banner and never sets it visible, so its
     * initial visibility comes from the layout.
     */
    private void refreshDBLimitCell() {
        if (mDatabaseLimitView == null) {
            return;
        }

        boolean didSearch = false;
        if (getActivity() instanceof AddAutoActivity) {
            didSearch = ((AddAutoActivity)getActivity()).didSearch();
        }

        int currentDBLimit = mAppPermissionsManager.getCurrentDatabaseLimit();
        int currentDBCount = (int) mDatabase.getTotalNumberOfCollectibles();

        // -1 means there is no database limit
        if (currentDBLimit != -1 && !didSearch) {

            // With a limit of 100 and 40 stored items, this reads "limited to 100 <plural name>
            // (60 left)". The long count is cast to int before subtracting.
            mDatabaseLimitTextView.setText("This " + mAppConstants.getAppPrettyName() + " app is limited to " + currentDBLimit + " " + mAppConstants.getCollectibleNamePlural().toLowerCase() + " (" + (currentDBLimit - currentDBCount) + " left)");
            SpannableString spanString = new SpannableString("Unlock Full App (no limits)");
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    Intent iapIntent = new Intent(getActivity(), IAPActivity.class);
                    startActivity(iapIntent);
                }
            };
            // The span covers the whole link text because its end is taken from the length of the
            // same literal. LinkMovementMethod below is what makes the span react to taps.
            spanString.setSpan(clickableSpan, 0, "Unlock Full App (no limits)".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mDatabaseLimitLink.setText(spanString);
            mDatabaseLimitLink.setMovementMethod(LinkMovementMethod.getInstance());
            // Even when the activity reports no search, a search recorded by the parent tab
            // fragment still hides the banner.
            if (getParentTabFragment().didSearch()) {
                mDatabaseLimitView.setVisibility(View.GONE);
            }
        } else {
            mDatabaseLimitView.setVisibility(View.GONE);
        }

    }

    /**
     * This null check lets subclasses call it before the view is created.
     */
    protected void hideDatabaseLimitView() {
        if (mDatabaseLimitView != null) {
            mDatabaseLimitView.setVisibility(View.GONE);
        }
    }


}
