/*
 * Draws one dot per adapter page of a bound ViewPager, plus a white rounded pill that stretches
 * between dots while the pager scrolls. setViewPager registers this view as the pager's page
 * change listener. onPageScrolled feeds position and offset into currentPage and pageOffset.
 * onPageSelected records a pending page, and onPageScrollStateChanged commits it once scrolling
 * goes idle; each callback is forwarded to an optional outside listener. onDraw reads these fields
 * to place the dots and size the pill, onMeasure sizes the view from the page count, radius and
 * roundWidth, and the saved state holds one page index.
 */
package com.tencent.qqpimsecure.plugin.locker.common.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewConfiguration;

import uilib.pages.viewpager.ViewConfigurationCompat;
import uilib.pages.viewpager.ViewPager;

/**
 * Draws a line of page circles and animates a rounded rect fill between
 * them.
 */
public class RoundRectPageIndicator extends View implements PageIndicator {
    /**
     * Dot radius in pixels; it is also half the pill's height and the pill's corner radius.
     */
    private float radius;
    private final Paint pagePaint;
    private final Paint fillPaint;
    private final Paint strokePaint;
    /**
     * currentPage follows live scrolling; settledPage changes only on a selection made while
     * snapping or idle, and on restore; pendingPage holds a selection until scrolling goes idle.
     */
    private int currentPage;
    private int settledPage;
    /**
     * Fraction of the way from currentPage toward the next page, as reported by onPageScrolled.
     */
    private float pageOffset;
    private ViewPager pager;
    private ViewPager.OnPageChangeListener pageChangeListener; // listerner for page change
    private int orientation;
    private boolean centered;
    /**
     * When true, onDraw uses settledPage and ignores pageOffset for the shift, and onPageSelected
     * applies a selection at once.
     */
    private boolean snap;
    private int touchSlop;
    private float downX = -1;
    private int activePointerId = -1;
    /**
     * Spacing term in pixels: neighbouring dot centres are max(roundWidth, radius) + 2 * radius
     * apart.
     */
    private int roundWidth = 25;
    private int pendingPage = 0;

    /**
     * Last state passed to onPageScrollStateChanged; onPageSelected compares it with idle.
     */
    private int scrollState;

    /**
     * Default constructor.
     *
     * @param context view context
     */
    public RoundRectPageIndicator(Context context) {
        this(context, null);
    }

    /**
     * Inflate RoundRectPageIndicator from XML.
     *
     * @param context view context
     * @param attrs   xml attributes
     */
    public RoundRectPageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflate RoundRectPageIndicator from XML.
     *
     * @param context      view context
     * @param attrs        xml attributes
     * @param defStyleAttr default style attribute.
     */
    public RoundRectPageIndicator(Context context, AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // In the layout editor only the paints exist; radius stays 0 and no defaults are applied.
        if (isInEditMode()) {
            return;
        }

        final Resources res = getResources();
        final int defaultPageColor = Color.parseColor("#FFDDDDDD");
        final float defaultStrokeWidth = TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        1,
                        res.getDisplayMetrics());
        final float defaultRadius = TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        3,
                        res.getDisplayMetrics());
        final boolean defaultCentered = true;
        // 0 = horizontal
        final int defaultOrientation = 0;

        //Apply defaults
        centered = defaultCentered;
        orientation = defaultOrientation;

        //Set up paints
        pagePaint.setStyle(Paint.Style.FILL);
        // A transparent page fill makes onDraw skip the fill circle until setPageColor gives the
        // colour some alpha.
        pagePaint.setColor(0x00000000);
        // The stroke paint fills, so each dot shows as a solid disc of the full radius at alpha
        // 127; a later setStrokeColor replaces that alpha with the new colour's own.
        strokePaint.setStyle(Paint.Style.FILL);
        strokePaint.setColor(defaultPageColor);
        strokePaint.setStrokeWidth(defaultStrokeWidth);
        strokePaint.setAlpha(127);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0xFFFFFFFF);
        radius = defaultRadius;
        snap = false;
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = ViewConfigurationCompat.getTouchSlop(configuration);
    }

    public void setCentered(boolean centered) {
        this.centered = centered;
        invalidate();
    }

    public boolean isCentered() {
        return centered;
    }

    public void setPageColor(int pageColor) {
        pagePaint.setColor(pageColor);
        invalidate();
    }

    public int getPageColor() {
        return pagePaint.getColor();
    }

    public void setFillColor(int fillColor) {
        fillPaint.setColor(fillColor);
        invalidate();
    }

    public int getFillColor() {
        return fillPaint.getColor();
    }

    /**
     * Only 0 (horizontal) and 1 (vertical) are accepted; a layout pass is requested because
     * onMeasure swaps the axes.
     */
    public void setOrientation(int orientation) {
        switch (orientation) {
            case 0: // horizontal
            case 1: // vertical
                this.orientation = orientation;
                requestLayout();
                break;

            default:
                throw new IllegalArgumentException(
                        "Orientation must be either HORIZONTAL or VERTICAL.");
        }
    }

    public int getOrientation() {
        return orientation;
    }

    public void setStrokeColor(int strokeColor) {
        strokePaint.setColor(strokeColor);
        invalidate();
    }

    public int getStrokeColor() {
        return strokePaint.getColor();
    }

    public void setStrokeWidth(float strokeWidth) {
        strokePaint.setStrokeWidth(strokeWidth);
        invalidate();
    }

    public float getStrokeWidth() {
        return strokePaint.getStrokeWidth();
    }

    public void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    public float getRadius() {
        return radius;
    }

    public void setSnap(boolean snap) {
        this.snap = snap;
        invalidate();
    }

    public boolean isSnap() {
        return snap;
    }

    /**
     * The new value changes the spacing used by onDraw and measureWidth the next time they run.
     */
    public void setRoundWidth(int roundWidth) {
        this.roundWidth = roundWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until a pager is bound and its adapter has pages.
        if (pager == null) {
            return;
        }
        final int count = pager.getAdapter().getCount();
        if (count == 0) {
            return;
        }
        // If the adapter shrank below currentPage, the pager moves to the last page and this frame
        // is skipped; setCurrentItem invalidates, so the next frame draws.
        if (currentPage >= count) {
            setCurrentItem(count - 1);
            return;
        }

        int longSize;
        int paddingStart;
        int paddingEnd;
        int paddingTop;
        // In vertical layout the long axis is the height, and the left padding serves as the
        // offset on the cross axis.
        if (orientation == 0) {
            longSize = getWidth();
            paddingTop = getPaddingTop();
            paddingStart = getPaddingLeft();
            paddingEnd = getPaddingRight();
        } else {
            longSize = getHeight();
            paddingTop = getPaddingLeft();
            paddingStart = getPaddingTop();
            paddingEnd = getPaddingBottom();
        }

        final int roundW = this.roundWidth;
        // Example: radius 6 and roundWidth 25 give 25 + 12 = 37 pixels between dot centres.
        final float stepDistance = Math.max(roundW, radius) + 2
                * radius;
        final float page = snap ? settledPage : currentPage;
        // Example: page 1 with offset 0.5 and step 37 gives a shift of 55.5.
        float shift = page * stepDistance;
        if (!snap) {
            shift += this.pageOffset * stepDistance;
        }

        float dX;
        float dY;

        //Draw page circles
        dY = radius + paddingTop;
        // dY centres the dots on the cross axis, just inside the top (or left) padding.
        dX = paddingStart;
        if (centered) {
            final float spaceWidth = longSize - paddingStart
                    - paddingEnd;
            // Example: width 200, no padding, 3 pages and step 37 give dX = 100 - 111 / 4 = 72.25.
            dX += ((spaceWidth) / 2f) - (count * stepDistance)
                    / 4;
        }

        final float strokeOffset = strokePaint.getStrokeWidth() / 2f;
        float circleRadius = this.radius;
        //Only paint stroke if a stroke width is positive
        if (strokePaint.getStrokeWidth() > 0) {
            // Shrinking the fill circle by half the stroke width keeps it inside the outer circle
            // drawn at the full radius.
            circleRadius -= strokeOffset;
        }
        for (int iLoop = 0; iLoop < count; iLoop++) {
            float drawLong = dX + iLoop * stepDistance;
            float drawShort = dY;
            // In vertical layout the coordinates swap, so the dots run down the view.
            if (orientation != 0) {
                final float tmp = drawShort;
                drawShort = drawLong;
                drawLong = tmp;
            }
            //Only paint fill if not completely transparent
            if (pagePaint.getAlpha() > 0) {
                canvas.drawCircle(drawLong, drawShort, circleRadius,
                        pagePaint);
            }
            //Only paint stroke if a stroke width is positive
            if (circleRadius != this.radius) {
                // circleRadius differs from radius only when the stroke width is positive.
                canvas.drawCircle(drawLong,
                        drawShort,
                        this.radius,
                        strokePaint);
            }
        }

        final float cx = dX + shift;
        float cy = dY;
        // In horizontal layout dX becomes start plus shift, which the translate below subtracts
        // again.
        if (orientation == 0) {
            dX = cx;
        } else {
            dX = dY;
            cy = cx;
        }

        // progress runs from 0 to 1 across a scroll; eased = sin(progress * PI)^4 is 0 at both
        // ends and 1 at the middle.
        float progress = currentPage == 0 ? this.pageOffset : 1 - this.pageOffset;
        float eased = (float) Math.sin((float) (progress * Math.PI));
        eased = eased * eased * eased * eased;
        // Trace with step 37: progress 0 gives a circle of width 2 * radius at 0; progress 0.5
        // gives eased 1 and a pill step + 2 * radius long starting at 0; progress 0.75 gives eased
        // 0.25, startPoint 27.75 and length 9.25 + 2 * radius, ending where the 0.5 pill ended;
        // near 1 it shrinks to a circle at 37, the next dot.
        final float startPoint = progress >= 0.5 ? (1 - eased)
                * stepDistance : 0;
        final float progressDistance = eased * stepDistance;

        RectF rect = new RectF(startPoint, 0, startPoint + progressDistance
                + 2 * radius, 2 * radius);

        // In horizontal layout this moves the origin to the first dot's left edge, so startPoint
        // alone places the pill; the inverse translate below restores the canvas.
        canvas.translate(dX - shift - radius, cy - radius);
        canvas.drawRoundRect(rect, radius, radius, fillPaint);
        canvas.translate(-(dX - shift - radius),
                -(cy - radius));
    }

    public void setViewPager(ViewPager view) {
        // Binding the same pager again does nothing; otherwise the old pager's listener is cleared
        // first.
        if (pager == view) {
            return;
        }
        if (pager != null) {
            //Clear us from the old pager.
            pager.setOnPageChangeListener(null);
        }
        // An adapter is required because onDraw and measureWidth read its count.
        if (view.getAdapter() == null) {
            throw new IllegalStateException(
                    "ViewPager does not have adapter instance.");
        }

        pager = view;
        // Outside code gets page events through setOnPageChangeListener on this view, which
        // forwards each callback.
        pager.setOnPageChangeListener(this);
        invalidate();
    }

    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    /**
     * Moves the bound ViewPager and the indicator to the given page.
     *
     * @param item page index
     */
    public void setCurrentItem(int item) {
        if (pager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        pager.setCurrentItem(item);
        currentPage = item;
        invalidate();
    }

    /**
     * Notify the indicator that the fragment list has changed.
     */
    public void notifyDataSetChanged() {
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        scrollState = state;
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrollStateChanged(state);
        }
        // At rest the pending selection becomes currentPage and the offset is cleared, so the pill
        // settles on a single dot.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            currentPage = pendingPage;
            pageOffset = 0;
            invalidate();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
            int positionOffsetPixels) {
        // This runs on every scroll frame, so every frame triggers a redraw.
        currentPage = position;
        pageOffset = positionOffset;
        invalidate();
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrolled(position,
                    positionOffset,
                    positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        this.pendingPage = position;
        // During a drag or settle the change waits until the state reaches idle; with snap, or
        // when already idle, it applies at once.
        if (snap || scrollState == ViewPager.SCROLL_STATE_IDLE) {
            currentPage = position;
            settledPage = position;
            invalidate();
        }

        if (pageChangeListener != null) {
            pageChangeListener.onPageSelected(position);
        }
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener rListener) {
        pageChangeListener = rListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // In vertical layout the axes swap, so the row of dots is measured against the height
        // spec.
        if (orientation == 0) {
            setMeasuredDimension(measureWidth(widthMeasureSpec),
                    measureHeight(heightMeasureSpec));
        } else {
            setMeasuredDimension(measureHeight(widthMeasureSpec),
                    measureWidth(heightMeasureSpec));
        }
    }

    /**
     * Determine the width of this view
     *
     * @param measureSpec A measureSpec packed into an int
     * @return The width of the view, honoring constraints from measureSpec
     */
    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        // An exact spec, or no bound pager, takes the spec size as it is.
        if (specMode == MeasureSpec.EXACTLY || pager == null) {
            //We were told how big to be
            result = specSize;
        } else {
            //Calculate the width according the views count
            final int count = pager.getAdapter().getCount();
            // Dots are spaced as in onDraw. For 3 pages, radius 6, roundWidth 25 and no padding
            // this gives 36 + 50 + 1 = 87. The +1 covers the truncation of the int cast.
            result = (int) (getPaddingLeft() + getPaddingRight()
                    + (count * 2 * radius) + (count - 1) * Math.max(roundWidth, radius) + 1);
            //Respect AT_MOST value if that was what is called for by measureSpec
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    /**
     * Determine the height of this view
     *
     * @param measureSpec A measureSpec packed into an int
     * @return The height of the view, honoring constraints from measureSpec
     */
    private int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        // Example: radius 6 with 4 pixels of top and bottom padding gives 12 + 8 + 1 = 21.
        if (specMode == MeasureSpec.EXACTLY) {
            //We were told how big to be
            result = specSize;
        } else {
            //Measure the height
            result = (int) (2 * radius + getPaddingTop() + getPaddingBottom() + 1);
            //Respect AT_MOST value if that was what is called for by measureSpec
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Expects the SavedState built by onSaveInstanceState; any other Parcelable fails the
        // cast.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        currentPage = savedState.savedPage;
        settledPage = savedState.savedPage;
        requestLayout();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        // Only currentPage is stored; settledPage, pendingPage and pageOffset are not.
        savedState.savedPage = currentPage;
        return savedState;
    }

    /**
     * Does nothing.
     */
    public void setPageOffset(float pageOffset) {

    }

    static class SavedState extends BaseSavedState {
        int savedPage;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            // Reads in the same order that writeToParcel writes: superclass state first, then the
            // page index.
            super(in);
            savedPage = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(savedPage);
        }

        /**
         * The framework uses CREATOR to rebuild the state from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
