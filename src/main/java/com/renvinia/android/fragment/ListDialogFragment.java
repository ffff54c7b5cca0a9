/*
 * Shows a list of strings as a tappable dialog and reports which row was picked. Callers set the
 * title, options and listener before showing it. In onStart the fragment looks up the RecyclerView
 * in its layout and attaches a vertical layout manager, a divider and a fresh adapter. The inner
 * adapter reads the options list each time it binds a row. A tap passes the row index to the
 * listener, if there is one, and then dismisses the dialog.
 */
package com.renvinia.android.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvinia.R;
import com.renvinia.android.view.DividerItemDecoration;

import java.util.List;

import org.apache.commons.collections4.ListUtils;

public class ListDialogFragment extends OptionalFullscreenDialogFragment
{
  /**
   * Callback for a tapped row; selectedIndex is the position in the list given to setOptions.
   */
  public interface OnOptionPickListener
  {
    void onOptionPicked(ListDialogFragment listDialogFragment, int selectedIndex);
  }

  private String mTitle;
  /**
   * Read by the adapter when it counts and binds rows, and the adapter is never told about later
   * changes, so set this before the dialog starts.
   */
  private List<String> mOptions;
  private OnOptionPickListener mOnOptionPickListener;

  public void setTitle(String title)
  {
    mTitle = title;
  }
  public void setOnOptionPickListener(OnOptionPickListener onOptionPickListener)
  {
    mOnOptionPickListener = onOptionPickListener;
  }
  public void setOptions(List<String> options)
  {
    mOptions = options;
  }


  @Override
  protected int getLayoutResourceID()
  {
    return R.layout.recyclerview_layout;
  }

  @Override
  protected String windowTitle()
  {
    // The value given to setTitle, or null if it was never set.
    return mTitle;
  }

  @Override
  public void onStart()
  {
    super.onStart();

    RecyclerView recyclerView = getViewForID(R.id.recyclerview);
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    // onStart can run more than once on the same view, for example when the dialog comes back to
    // the foreground, so this guard keeps dividers from stacking up.
    if (recyclerView.getItemDecorationCount() == 0) {
      recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL, 2));
    }
    // A new adapter is built on every start, so the rows always reflect the current mOptions.
    recyclerView.setAdapter(new MyAdapter());
  }

  @Override
  protected int desiredDialogWidthDP()
  {
    // Passes the layout-params WRAP_CONTENT constant rather than a dp count, in both dimensions.
    return ViewGroup.LayoutParams.WRAP_CONTENT;
  }

  @Override
  protected int desiredDialogHeightDP()
  {
    return ViewGroup.LayoutParams.WRAP_CONTENT;
  }

  @Override
  protected boolean onBackPressed()
  {
    return false;
  }

  @Override
  protected boolean dismissOnTouchOutside()
  {
    return true;
  }

  private class MyViewHolder extends RecyclerView.ViewHolder
  {
    private TextView mTextView;

    public MyViewHolder(View itemView)
    {
      super(itemView);

      mTextView = itemView.findViewById(android.R.id.text1);
    }
  }

  private class MyAdapter extends RecyclerView.Adapter<MyViewHolder>
  {
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
      View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_selectable_list_item, parent, false);
      return new MyViewHolder(view);
    }

    @Override
    public int getItemCount()
    {
      // A null options list yields zero rows instead of a NullPointerException, so
      // onBindViewHolder is never reached with a null list.
      return ListUtils.emptyIfNull(mOptions).size();
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position)
    {
      // A final copy of the position, captured by the click listener below.
      final int pos = position;
      holder.mTextView.setText(mOptions.get(position));
      holder.itemView.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          // The listener is optional, and the dialog is dismissed whether or not one is set.
          if (mOnOptionPickListener != null) {
            mOnOptionPickListener.onOptionPicked(ListDialogFragment.this, pos);
          }
          dismiss();
        }
      });
    }
  }

}
