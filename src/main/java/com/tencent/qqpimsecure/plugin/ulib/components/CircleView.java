/*
 * Stacks an AnimateArc, or a MyAnimateArc when requested, filling a FrameLayout with a centered
 * block of three text views: position1 on the left, and position2 above position3 in a column to
 * its right. onMeasure derives all three text sizes from the frame's shorter side. The first
 * dispatchDraw applies those sizes and only then makes the views visible, so text never shows at
 * an unscaled size. Ring value, colors, snapping and bottom text are passed straight through to
 * the arc view.
 */
package com.tencent.qqpimsecure.plugin.ulib.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.tencent.qqpimsecure.plugin.locker.common.LockerPlugin;
import com.tencent.qqpimsecure.plugin.locker.common.ViewTransformAnimation;
import com.tencent.qqpimsecure.plugin.locker.common.view.MyAnimateArc;

import uilib.components.QTextView;

public class CircleView extends FrameLayout {

    private AnimateArc arcView;

    /**
     * One-time flag: text sizes and visibility are applied only on the first dispatchDraw.
     */
    private boolean textSizeApplied;
    private QTextView position1View;
    private QTextView position2View;
    private QTextView position3View;

    private int position1TextSize;
    private int position2TextSize;
    private int position3TextSize;

    private float middleTextSizeRate = 0.2f;
    private RelativeLayout textContainer;

    /**
     * initViews must run before the textContainer is added below, because that is where the
     * container is created.
     */
    public CircleView(Context context, boolean isMyArcView) {
        super(context);
        initViews();
        if (isMyArcView) {
            arcView = new MyAnimateArc(context);
        } else {
            arcView = new AnimateArc(context);
        }
        ViewTransformAnimation.setViewRotation(arcView, 180);
        LayoutParams arcViewLP = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        addView(arcView, arcViewLP);

        LayoutParams textContainerLP = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        textContainerLP.gravity = Gravity.CENTER;
        addView(textContainer, textContainerLP);
    }

    /**
     * INVISIBLE keeps the text block's layout space, so the arc does not shift.
     */
    public void hideTextView(){
        textContainer.setVisibility(View.INVISIBLE);
    }

    public void showTextView(){
        textContainer.setVisibility(View.VISIBLE);
    }

    private void initViews() {
        position1View = new QTextView(getContext());
        position2View = new QTextView(getContext());
        position3View = new QTextView(getContext());
        textContainer = new RelativeLayout(getContext());
        position1View.setTextColor(0xffffffff);
        position2View.setTextColor(0xffffffff);
        position3View.setTextColor(0xffffffff);
        // Hidden until dispatchDraw has applied the sizes computed in onMeasure.
        position1View.setVisibility(View.INVISIBLE);
        position2View.setVisibility(View.INVISIBLE);
        position3View.setVisibility(View.INVISIBLE);
        // Only the large position1 text uses this typeface; the other two keep the default.
        Typeface tf = Typeface.createFromAsset(LockerPlugin.getInstance().getPluginContext().getAssets(), "ROBOTO-THIN.TTF");
        position1View.setTypeface(tf);
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(position2View);
        linearLayout.addView(position3View);

        RelativeLayout.LayoutParams position1LP =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        position1LP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        position1LP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // Together with the column's left padding of 5, this leaves a 10 px gap between the number
        // and the column.
        position1View.setPadding(0, 0, 5, 0);
        textContainer.addView(position1View, position1LP);
        // The id must be set before the RIGHT_OF rule below reads it through getId.
        position1View.setId(999);
        RelativeLayout.LayoutParams linearLayoutSPAMP =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        linearLayoutSPAMP.addRule(RelativeLayout.RIGHT_OF, position1View.getId());
        // Centers the two-line column vertically against the taller position1 text.
        linearLayoutSPAMP.addRule(RelativeLayout.CENTER_VERTICAL);
        linearLayout.setPadding(5, 0, 0, 0);
        textContainer.addView(linearLayout, linearLayoutSPAMP);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = getMeasuredHeight();
        int width = getMeasuredWidth();
        int shortestOne;
        if (width > height) {
            shortestOne = height;
        } else {
            shortestOne = width;
        }
        // Example: a 300 px shorter side gives 60 px for position1 and 21 px for positions 2 and
        // 3.
        position1TextSize = (int) (shortestOne * middleTextSizeRate);
        position2TextSize = (int) (position1TextSize * 0.35);
        position3TextSize = (int) (position1TextSize * 0.35);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Sizes are applied only once, so a later remeasure or setMiddleTextSizeRate does not
        // change text that has already been drawn.
        if (!textSizeApplied) {
            textSizeApplied = true;
            position1View.setTextSize(TypedValue.COMPLEX_UNIT_PX, position1TextSize);
            position2View.setTextSize(TypedValue.COMPLEX_UNIT_PX, position2TextSize);
            position3View.setTextSize(TypedValue.COMPLEX_UNIT_PX, position3TextSize);
            position1View.setVisibility(View.VISIBLE);
            position2View.setVisibility(View.VISIBLE);
            position3View.setVisibility(View.VISIBLE);
        }
    }

    public void setBgColor(int bgColor) {
        arcView.setBgColor(bgColor);
    }

    public void setArcColor(int dataColor, int bgColor) {
        arcView.setArcColor(dataColor, bgColor);
    }

    public void setBottomTextColor(int color) {
        arcView.setBottomTextColor(color);
    }

    public void setMiddleTextColor(int color) {
        position1View.setTextColor(color);
        position2View.setTextColor(color);
        position3View.setTextColor(color);
    }

    /**
     * Both longs are converted to float for the sweep calculation; maxValue must be nonzero.
     */
    public void setValue(long value, long maxValue, boolean animate) {
        arcView.setRingValue(value, maxValue, animate);
    }

    public void setRingSnap(boolean snap) {
        arcView.setRingSnap(snap);
    }

    public void setRingRectFNull() {
        arcView.setRingRectFNull();
    }

    public void setRingRadiusBigger() {
        arcView.setRingRadiusBigger();
    }

    public void setBottomText(CharSequence text) {
        arcView.setBottomText(text);
    }

    public void setBottomText(CharSequence text, CharSequence text2) {
        arcView.setBottomText(text, text2);
    }

    public void setPosition1Text(CharSequence text) {
        position1View.setText(text);
    }

    public void setPosition2Text(CharSequence text) {
        position2View.setText(text);
    }

    public void setPosition3Text(CharSequence text) {
        position3View.setText(text);
    }

    /**
     * Values outside (0, 1] are ignored; the rate only affects sizes applied on the first draw.
     */
    public void setMiddleTextSizeRate(float rate) {
        if (rate > 0 && rate <= 1.0f) {
            middleTextSizeRate = rate;
        }
    }

    public void setBottomTextSizeRate(float rate) {
        arcView.setBottomTextSizeRate(rate);
    }
}
