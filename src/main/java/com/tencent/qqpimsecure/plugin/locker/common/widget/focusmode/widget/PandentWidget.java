/*
 * Shows the focus item's hint as a left-aligned text bubble that slides in from the left and can
 * be swiped leftward to dismiss. On resume it asks item 0 of FocusManager for a hint. It shows the
 * hint when the manager is showing, and hides itself when there is no hint. Touch handling tracks
 * a leftward-only offset that dispatchDraw applies to the children. A swipe past a quarter of the
 * width notifies the OperateListener and clears the item's state, and a quick tap plays a bounce.
 */
package com.tencent.qqpimsecure.plugin.locker.common.widget.focusmode.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.tencent.qqpimsecure.plugin.locker.R;
import com.tencent.qqpimsecure.plugin.locker.common.LockerPlugin;
import com.tencent.qqpimsecure.plugin.locker.common.widget.focusmode.FocusManager;

import locker.DecelerateInterpolator2;
import locker.LifecycleView;

import tcs.DimenUtil;

import uilib.components.QTextView;

public class PandentWidget extends FrameLayout implements LifecycleView {
	QTextView textView;
	int mID;
	boolean released = false;
	/**
	 * downX, offsetX and pressTime hold the current gesture; offsetX is kept at zero or below, so
	 * the content moves only left.
	 */
	float downX = 0;
	float offsetX = 0;
	long pressTime;
	FocusManager manager;
	OperateListener listener;
	RelativeLayout contentLayout;

	public PandentWidget(Context context) {
		super(context);
		manager = FocusManager.getInstance();
		initViews();
	}

	public void initViews() {
		contentLayout = new RelativeLayout(getContext());
		manager.getFocusItem(0).getCurrentValue();
		textView = new QTextView(getContext());
		textView.setTextStyleByName("f_gray");
		textView.setTextColor(LockerPlugin.getInstance().getResources()
				.getColor(R.color.d));
		textView.setBackgroundDrawable(LockerPlugin.getInstance().getDrawable(
				R.drawable.n));
		// Starts hidden; only showText makes it visible, and only when there is a hint.
		this.setVisibility(View.GONE);
		textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		contentLayout.addView(textView, contentParams);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.LEFT;
		addView(contentLayout, params);
	}

	public RelativeLayout getContentLayout() {
		return contentLayout;
	}

	private void showText(String text) {
		textView.setText(text);
		// The slide-in plays only on the change from hidden to visible; refreshes while it is
		// shown just swap the text.
		if (this.getVisibility() != View.VISIBLE) {
			int width = textView.getWidth();
			// Before the first layout the width is 0, so the text is measured unconstrained to get
			// the slide distance.
			if (width == 0) {
				textView.measure(0, 0);
				width = textView.getMeasuredWidth();
			}
			// Starts a full text width to the left; e.g. a 200 px bubble slides in from -200 px.
			Animation anim = new TranslateAnimation(-width, 0, 0, 0);
			anim.setInterpolator(new DecelerateInterpolator2());
			anim.setDuration(300);
			textView.startAnimation(anim);
			setVisibility(VISIBLE);
		}
	}

	void refreshUI() {
		String text = manager.getFocusItem(0).getHint();
		// A hint that arrives while the manager isn't showing leaves the visibility unchanged.
		if (!TextUtils.isEmpty(text)) {
			if (manager.isShowing()) {
				showText(text);
			}
		} else {
			if (TextUtils.isEmpty(text)) {
				setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onCreate() {

	}

	@Override
	public void onStart() {

	}

	@Override
	public void onResume() {
		refreshUI();
	}

	@Override
	public void onPause() {

	}

	@Override
	public void onStop() {

	}

	@Override
	public void onDestroy() {

	}

	@Override
	public int getWidgetId() {
		return this.mID;
	}

	@Override
	public void setWidgetId(int id) {
		this.mID = id;
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		float old = this.offsetX;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// A down to the right of the bubble starts no gesture, yet the method still returns
			// true and consumes it.
			if (event.getX() > textView.getWidth()) {
				break;
			}
			released = false;
			downX = event.getX();
			offsetX = 0;
			pressTime = System.currentTimeMillis();
			// Arms a one-time request, sent on the first leftward move, asking the parent not to
			// intercept the drag.
			disallowRequested = true;
			break;
		case MotionEvent.ACTION_UP:
			released = true;
			this.offsetX = event.getX() - downX;
			// A rightward release counts as no movement.
			if (offsetX > 0) {
				offsetX = 0;
			}
			// E.g. on a 400 px wide widget, a release more than 100 px left of the down point
			// dismisses; without a listener nothing happens, not even clearState.
			if (Math.abs(offsetX) > getWidth() / 4) {
				if (listener != null) {
					listener.onOperate(this);
					manager.getFocusItem(0).clearState();
				}
			} else if (Math.abs(offsetX) < 50
					&& pressTime > System.currentTimeMillis() - 200) {
				bounceBack();
			}
			downX = 0;
			offsetX = 0;
			pressTime = 0;
			break;
		case MotionEvent.ACTION_CANCEL:
			downX = 0;
			offsetX = 0;
			pressTime = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			this.offsetX = event.getX() - downX;
			if (offsetX >= 0) {
				this.offsetX = 0;
			} else {
				if (disallowRequested) {
					disallowRequested = false;
					if (getParent() != null) {
						getParent().requestDisallowInterceptTouchEvent(true);
					}
				}
			}
			break;
		}

		// dispatchDraw reads offsetX, so a redraw is needed only when it changed.
		if (old != offsetX) {
			invalidate();
		}
		// Always consumes, so the widget keeps getting the rest of the gesture.
		return true;
	}

	private boolean disallowRequested = false;

	private void bounceBack() {
		// Slides 50 dp left and holds there with fill-after; the second animation then returns
		// from that spot to rest.
		final int offset = -DimenUtil.dip2px(this.getContext(), 50);
		TranslateAnimation anim = new TranslateAnimation(0, offset, 0, 0);
		anim.setDuration(200);
		anim.setFillAfter(true);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				TranslateAnimation anim2 = new TranslateAnimation(offset, 0, 0,
						0);
				anim2.setDuration(200);
				startAnimation(anim2);
			}
		});
		startAnimation(anim);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.save();
		// Shifts all children by the drag offset without changing the layout.
		canvas.translate(offsetX, 0);
		super.dispatchDraw(canvas);
		canvas.restore();
	}

	public void setOnOperateListener(OperateListener listener) {
		this.listener = listener;
	}

	public void onEnterSubPage() {
		// Item 0 decides from its own state whether to hide this widget.
		manager.getFocusItem(0).hideView(this);
	}

	public interface OperateListener {
		public void onOperate(PandentWidget view);
	}
}
