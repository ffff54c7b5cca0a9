/*
 * Draws five star outlines and fills them from mCurrentRating, two points per star, with one point
 * filling the left half. starSize and starsLeft place the stars, and both drawing and touch
 * handling use them, so the hit areas match what is drawn. Touches go through updateRatingForX,
 * which stores the rating, redraws and calls the listener. The colour is read from the image tint
 * on every draw.
 */
package com.renvinia.android.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.widget.ImageViewCompat;

/**
 * A row of five stars for the personal rating, 0 to 10 (each half star is one point). Tapping or
 * sliding along the row sets the rating; the listener hears every change made by the user. The
 * stars take the image tint colour.
 */
public class RatingSliderView extends AppCompatImageView {

    public static final int MAX_RATING = 10;
    private static final int NUMBER_OF_STARS = 5;
    private static final int DEFAULT_COLOR = 0xFFFFB300;

    public interface RatingChangedListener {
        void onRatingChanged(RatingSliderView ratingSliderView, int rating);
    }

    private int mCurrentRating = 0;
    private RatingChangedListener mListener;

    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mStarPath = new Path();

    public RatingSliderView(Context context) {
        super(context);
        init();
    }

    public RatingSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RatingSliderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mFillPaint.setStyle(Paint.Style.FILL);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(getResources().getDisplayMetrics().density * 1.5f);
        setClickable(true);
    }

    public int getCurrentRating() {
        return mCurrentRating;
    }

    /**
     * Values are clamped to 0..10. The listener is not told; it only hears changes by the user.
     */
    public void setCurrentRating(int currentRating) {
        // Example: -3 becomes 0 and 14 becomes 10.
        mCurrentRating = Math.max(0, Math.min(MAX_RATING, currentRating));
        invalidate();
    }

    public RatingChangedListener getListener() {
        return mListener;
    }

    public void setListener(RatingChangedListener listener) {
        mListener = listener;
    }

    @Override
    public void setImageTintList(ColorStateList tint) {
        // onDraw reads the tint, so a new tint needs a redraw.
        super.setImageTintList(tint);
        invalidate();
    }

    @Override
    public void setSupportImageTintList(ColorStateList tint) {
        super.setSupportImageTintList(tint);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Asks for 40 dp per star plus padding, for example 400 by 80 pixels at density 2 with no
        // padding. resolveSize lets the parent's spec override this.
        int desiredHeight = (int) (40 * density) + getPaddingTop() + getPaddingBottom();
        int desiredWidth = (int) (NUMBER_OF_STARS * 40 * density) + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec), resolveSize(desiredHeight, heightMeasureSpec));
    }

    private float starSize() {
        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // Takes the smaller of the content height and one fifth of the content width, so five
        // square cells fit both ways.
        return Math.min(contentHeight, contentWidth / (float) NUMBER_OF_STARS);
    }

    private float starsLeft() {
        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        // Centres the row of stars horizontally inside the padding.
        return getPaddingLeft() + (contentWidth - starSize() * NUMBER_OF_STARS) / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        ColorStateList tint = ImageViewCompat.getImageTintList(this);
        // Falls back to DEFAULT_COLOR when no tint is set; otherwise the colour follows the view's
        // drawable state.
        int color = tint != null ? tint.getColorForState(getDrawableState(), tint.getDefaultColor()) : DEFAULT_COLOR;
        mFillPaint.setColor(color);
        mStrokePaint.setColor(color);

        float size = starSize();
        // Nothing is drawn before layout, or when the padding leaves no room.
        if (size <= 0) {
            return;
        }
        float left = starsLeft();
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;

        for (int i = 0; i < NUMBER_OF_STARS; i++) {
            float starLeft = left + i * size;
            buildStar(starLeft + size / 2f, top + size / 2f, size * 0.45f);

            // The points left for this star. Example with rating 7: stars 0 to 2 get 7, 5 and 3
            // and are filled; star 3 gets 1 and is half filled; star 4 gets -1 and stays an
            // outline.
            int pointsForStar = mCurrentRating - i * 2;
            if (pointsForStar >= 2) {
                canvas.drawPath(mStarPath, mFillPaint);
            } else if (pointsForStar == 1) {
                canvas.save();
                // Clipping to the left half of the cell fills half the star. save and restore
                // remove the clip before the next star is drawn.
                canvas.clipRect(starLeft, top, starLeft + size / 2f, top + size);
                canvas.drawPath(mStarPath, mFillPaint);
                canvas.restore();
            }
            canvas.drawPath(mStarPath, mStrokePaint);
        }
    }

    /**
     * Rebuilds the shared mStarPath for a single star, so each star must be drawn before the next
     * one is built.
     */
    private void buildStar(float centerX, float centerY, float outerRadius) {
        float innerRadius = outerRadius * 0.4f;
        mStarPath.reset();
        for (int point = 0; point < 10; point++) {
            // Places ten vertices 36 degrees apart, starting straight up (minus 90 degrees, with y
            // growing downward) and alternating between the outer and inner radius.
            double angle = Math.PI / 5 * point - Math.PI / 2;
            float radius = point % 2 == 0 ? outerRadius : innerRadius;
            float x = centerX + (float) (radius * Math.cos(angle));
            float y = centerY + (float) (radius * Math.sin(angle));
            if (point == 0) {
                mStarPath.moveTo(x, y);
            } else {
                mStarPath.lineTo(x, y);
            }
        }
        mStarPath.close();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view consumes no touches, so the rating cannot change.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking over a sideways slide.
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                updateRatingForX(event.getX());
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    performClick();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Left of the first star is 0; each half star further right is one more point.
     */
    private void updateRatingForX(float x) {
        float size = starSize();
        if (size <= 0) {
            return;
        }
        // Gives the position in half-star units from the left of the first star. Rounding up means
        // a touch anywhere inside a half star selects it. Example: with star size 80 and starsLeft
        // 0, x = 100 gives 2.5, which rounds up to 3.
        float position = (x - starsLeft()) / (size / 2f);
        int rating = (int) Math.ceil(position);
        // Touches left of the row give 0, and touches right of it give 10.
        rating = Math.max(0, Math.min(MAX_RATING, rating));
        // The listener hears only real changes, so moving within one half star does not call it
        // again.
        if (rating != mCurrentRating) {
            mCurrentRating = rating;
            invalidate();
            if (mListener != null) {
                mListener.onRatingChanged(this, rating);
            }
        }
    }
}
