/*
 * Shows one online search result as a title line, a details line, a cover loaded with Picasso and
 * an AddAutoAddButton. The result, listener and hide flag can be set at any time and are kept in
 * fields. onViewCreated binds the views and applies the fields, and updateViews does nothing while
 * no view exists. The button's status is read from Prefs when the view is created and again on
 * each ChangeAddModeEvent. The fragment receives those events from onViewCreated to onDestroyView.
 */
package com.renvinia.android.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvinia.R;
import com.renvinia.android.CLZApplication;
import com.renvinia.android.CoreSearchResult;
import com.renvinia.android.add.AddAutoAddButton;
import com.renvinia.android.enums.CollectionStatus;
import com.renvinia.android.util.Prefs;
import com.renvinia.android.view.ResizableController;
import com.renvinia.android.view.Size;
import com.squareup.picasso.Picasso;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Details of one search result from the online catalogue, with its cover and an add button. The
 * add button adds the result with the button's collection status through the add listener. A tap
 * on the cover is handed to handleLinkUrl as the front cover link, so subclasses can show it.
 */
public class AddAutoDetailFragment<T extends CoreSearchResult> extends RoboORMSherlockFragment implements ResizableController
{
	/**
	 * Implemented by the host. The add call carries the status shown on the button at the moment
	 * it is pushed.
	 */
	public interface AddListener
	{
		void shouldAddSearchResult(AddAutoDetailFragment<?> fragment, CoreSearchResult searchResult, CollectionStatus collectionStatus);

		void shouldShowAddAutoCollectionStatusDialogFragment(View addButton);
	}

	/**
	 * Handed to handleLinkUrl when the cover is tapped, so subclasses can compare against it.
	 */
	protected static final String LINK_FRONT_COVER = "clz://front.html";

	private T mCoreSearchResult;
	private AddListener mAddListener;
	/**
	 * Kept so the visibility can be applied in onViewCreated when it is set before the view
	 * exists.
	 */
	private boolean mHideAddButton = false;
	private Prefs mPrefs;

	private ImageView mCoverImageView;
	private TextView mTitleTextView;
	private TextView mDetailsTextView;
	private AddAutoAddButton mAddAutoAddButton;

	public T getCoreSearchResult()
	{
		return mCoreSearchResult;
	}

	/**
	 * Null clears the page. May be called before the view exists.
	 */
	public void setCoreSearchResult(T coreSearchResult)
	{
		mCoreSearchResult = coreSearchResult;
		updateViews();
	}

	public void setAddListener(AddListener addListener)
	{
		mAddListener = addListener;
	}

	public void setHideAddButton(boolean hideAddButton)
	{
		mHideAddButton = hideAddButton;
		// The button is null before onViewCreated and after onDestroyView; the flag is applied in
		// onViewCreated then.
		if (mAddAutoAddButton != null)
		{
			mAddAutoAddButton.setVisibility(hideAddButton ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		// Set here, before the view is created, because onViewCreated and onEvent read the add
		// status from it.
		mPrefs = CLZApplication.getInstance().getPrefs();
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_addauto_details, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		mCoverImageView = view.findViewById(R.id.coverImageView);
		mTitleTextView = view.findViewById(R.id.titleTextView);
		mDetailsTextView = view.findViewById(R.id.detailsTextView);
		mAddAutoAddButton = view.findViewById(R.id.addAutoAddButton);

		mCoverImageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				handleLinkUrl(LINK_FRONT_COVER);
			}
		});

		mAddAutoAddButton.setAddButtonListener(new AddAutoAddButton.AddAutoAddButtonInterface()
		{
			@Override
			public void addButtonPushed(AddAutoAddButton addButton)
			{
				// Without a result nothing is added; updateAddButtonText also disables the button
				// in that case.
				if (mAddListener != null && mCoreSearchResult != null)
				{
					mAddListener.shouldAddSearchResult(AddAutoDetailFragment.this, mCoreSearchResult, addButton.getCollectionStatus());
				}
			}

			@Override
			public void addButtonOptionButtonPushed()
			{
				if (mAddListener != null)
				{
					mAddListener.shouldShowAddAutoCollectionStatusDialogFragment(mAddAutoAddButton);
				}
			}
		});
		// Each new view starts from the status stored in Prefs, not from any earlier button.
		mAddAutoAddButton.setCollectionStatus(mPrefs.getAddAutoCollectionStatus());
		mAddAutoAddButton.setVisibility(mHideAddButton ? View.GONE : View.VISIBLE);

		// Registered while the view exists, so the button follows changes of the add mode.
		EventBus.getDefault().register(this);

		// Shows a result that was set before the view existed.
		updateViews();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// This pairs with the register in onViewCreated. EventBus rejects registering an object
		// that is already registered, so a recreated view depends on this call.
		EventBus.getDefault().unregister(this);
		// Clearing the views makes updateViews, updateAddButtonText and setHideAddButton skip
		// their work until the next onViewCreated.
		mAddAutoAddButton = null;
		mCoverImageView = null;
		mTitleTextView = null;
		mDetailsTextView = null;
	}

	@Subscribe
	public void onEvent(AddAutoAddButton.ChangeAddModeEvent changeAddModeEvent)
	{
		if (mAddAutoAddButton != null)
		{
			mAddAutoAddButton.setCollectionStatus(mPrefs.getAddAutoCollectionStatus());
		}
		// Also refreshes the text, which depends on the status.
		updateAddButtonText();
	}

	private void updateViews()
	{
		// All views are bound and cleared together, so the title view stands for all of them.
		if (mTitleTextView == null)
		{
			return;
		}

		T result = mCoreSearchResult;
		mTitleTextView.setText(result != null ? result.getPrimaryDetailsString() : null);
		mDetailsTextView.setText(result != null ? result.getSecondaryDetailsString() : null);

		// Cancelling the pending load stops an earlier result's cover from arriving after this
		// one. Clearing the image drops the old cover when the new result has no URL.
		Picasso.get().cancelRequest(mCoverImageView);
		mCoverImageView.setImageDrawable(null);
		// The large cover is preferred. For example, an empty large URL with a thumbnail set loads
		// the thumbnail, and both empty loads nothing.
		String coverUrl = result != null ? (TextUtils.isEmpty(result.getCoverLargeUrl()) ? result.getThumbURLString() : result.getCoverLargeUrl()) : null;
		if (!TextUtils.isEmpty(coverUrl))
		{
			Picasso.get().load(coverUrl).into(mCoverImageView);
		}

		updateAddButtonText();
	}

	/**
	 * The text follows the number of collectibles the result adds and the collection status.
	 */
	protected void updateAddButtonText()
	{
		if (mAddAutoAddButton != null)
		{
			// Without a result the count is 0.
			int count = mCoreSearchResult != null ? mCoreSearchResult.getNumberOfCollectiblesToAdd() : 0;
			mAddAutoAddButton.setButtonText(AddAutoAddButton.getDefaultAddAutoButtonStringFor(count, mAddAutoAddButton.getCollectionStatus()));
			mAddAutoAddButton.setEnabled(mCoreSearchResult != null);
		}
	}

	/**
	 * Links of the page; returns whether it was handled. The base handles none, subclasses handle
	 * their own (e.g. the covers).
	 */
	protected boolean handleLinkUrl(String url)
	{
		// The base returns false, so a cover tap does nothing unless a subclass handles
		// LINK_FRONT_COVER.
		return false;
	}

	/**
	 * Shows the image at the URL over the whole screen; a tap closes it.
	 */
	protected void showImageFullScreen(String url)
	{
		// Without a context, for example once detached, nothing is shown.
		if (TextUtils.isEmpty(url) || getContext() == null)
		{
			return;
		}

		// A full-screen theme with no title bar, so the image covers the whole screen.
		final Dialog dialog = new Dialog(requireContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		ImageView imageView = new ImageView(requireContext());
		imageView.setBackgroundColor(Color.BLACK);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		dialog.setContentView(imageView);
		Picasso.get().load(url).into(imageView);
		dialog.show();
	}

	@Override
	public View getResizableView()
	{
		return getView();
	}

	@Override
	public Size getMinimumSizeDp()
	{
		// The smallest size, in dp, that this page reports to the ResizableController.
		return new Size(250, 100);
	}
}
