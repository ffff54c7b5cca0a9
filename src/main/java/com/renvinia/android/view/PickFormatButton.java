/*
 * A frame layout that shows one format's tinted icon and name, built from the pick_format_button
 * layout. Every constructor calls init, which inflates the layout, finds the icon and text1 views
 * and fetches Prefs from the RoboGuice injector; setFormatInfo depends on those views existing.
 * The held FormatInfo is what getFormatInfo returns to callers.
 */
package com.renvinia.android.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.graphics.drawable.DrawableCompat;

import com.renvinia.android.add.FormatSyncService;
import com.renvinia.android.enums.FormatIcon;
import com.renvinia.android.util.Prefs;
import com.renvinia.javamobile.android.movies.R;

import roboguice.RoboGuice;

public class PickFormatButton extends FrameLayout {

    private FormatSyncService.FormatInfo mFormatInfo;

    private AppCompatImageView mImageView;
    private TextView mTextView;

    private Prefs mPrefs;

    public PickFormatButton(Context context) {
        super(context);
        init();
    }

    public PickFormatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PickFormatButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public FormatSyncService.FormatInfo getFormatInfo() {
        return mFormatInfo;
    }

    /**
     * A null info clears the icon with resource 0 and blanks the text; otherwise the icon comes
     * from matching the format's name through FormatIcon, so unknown names show OTHER's icon.
     */
    public void setFormatInfo(FormatSyncService.FormatInfo mFormatInfo) {
        this.mFormatInfo = mFormatInfo;

        if (this.mFormatInfo != null) {
            mPrefs.getCurrentTheme();

            FormatIcon icon = FormatIcon.iconForFormatName(this.mFormatInfo.getName());

            Drawable imageDrawable = getContext().getResources().getDrawable(icon.getDrawableID());
            imageDrawable = DrawableCompat.wrap(imageDrawable);

            // Always uses the light tint color ID, not the dark one.
            int colorID = icon.getColorTintID();
            int color = getResources().getColor(colorID);

            // Wrapping and then mutating gives this view its own drawable state, so the tint does
            // not spread to other users of the same resource.
            DrawableCompat.setTint(imageDrawable.mutate(), color);

            mImageView.setImageDrawable(imageDrawable);
            mTextView.setText(this.mFormatInfo.getName());
        } else {
            mImageView.setImageResource(0);
            mTextView.setText("");
        }
    }

    private void init() {
        View.inflate(getContext(), R.layout.pick_format_button, this);

        mImageView = (AppCompatImageView) findViewById(android.R.id.icon);
        mTextView = (TextView) findViewById(android.R.id.text1);

        mPrefs = RoboGuice.getInjector(getContext()).getInstance(Prefs.class);
    }
}
