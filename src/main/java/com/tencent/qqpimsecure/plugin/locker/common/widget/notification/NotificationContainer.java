/*
 * Wraps one lock-screen notification row. The row is either the platform notification's
 * RemoteViews, inflated and recoloured, or, when given null, a permission prompt panel with cancel
 * and open buttons. onInterceptTouchEvent takes over horizontal drags once they pass the touch
 * slop. onTouchEvent then moves the content by the drag offset, which dispatchDraw applies. On
 * release, a drag past a third of the width calls ActionListener.onOpen when it went right and
 * onCancel when it went left. Gestures that start on the panel are never dragged; releasing over a
 * button fires the matching callback instead.
 */
package com.tencent.qqpimsecure.plugin.locker.common.widget.notification;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.tencent.qqpimsecure.plugin.locker.R;
import com.tencent.qqpimsecure.plugin.locker.common.LockerPlugin;
import com.tencent.qqpimsecure.plugin.locker.common.permission.PermissionConfigs;
import com.tencent.qqpimsecure.plugin.locker.common.view.StrictViewPager;

import java.util.ArrayList;

import locker.StatusBarNotificationUtil;
import locker.ViewFinder;
import locker.ViewManager;

import tcs.DimenUtil;
import tcs.ErrorReporter;

public class NotificationContainer extends FrameLayout {

	public StatusBarNotification notification;
	float downX = 0;
	float offsetX = 0;
	View openView;
	View cancelView;
	LinearLayout panel;
    long pressTime;
	boolean released = false;
	ActionListener listener;
	/**
	 * Set on every intercepted down: true when the gesture began on the prompt panel, which sends
	 * it to the button handling instead of dragging.
	 */
	boolean touchOnPanel;
	private boolean dragging = false;
	/**
	 * touchSlop is the platform's minimum drag distance; lastX and activePointerId follow the
	 * driving pointer, and -1 means none.
	 */
	private int touchSlop;
	private int lastX;
	private int activePointerId;
	private NotificationWidget notificationWidget;
	private static final String TAG = NotificationContainer.class
			.getSimpleName();

	public NotificationContainer(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context) {
	    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// The cast requires the lifecycle view registered under id 2 to be a NotificationWidget.
		notificationWidget = (NotificationWidget) ViewManager.getInstance(context)
				.getLifecycleView(2);
	}

	View createPanelView() {
		View view = LockerPlugin.getInstance().inflate(getContext(),
				R.layout.q, null);
		panel = (LinearLayout) LockerPlugin.findView(view, R.id.bo);
		cancelView = LockerPlugin.findView(view, R.id.bp);
		openView = LockerPlugin.findView(view, R.id.bq);
		int flags = PermissionConfigs.getStatusFlags();
		String title = null;
		String desc = null;
		String button = null;
		// Each recognised status flag value, 1, 16 or 256, selects a title, description and button
		// text; any other value keeps the layout's own texts.
		if (flags > 0 && flags == 1) {
			title = LockerPlugin.getInstance().getString(
					R.string.cq);
			desc = LockerPlugin.getInstance().getString(
					R.string.cr);
			button = LockerPlugin.getInstance().getString(
					R.string.cw);
		}
		if (flags > 0
				&& flags == 16) {
			title = LockerPlugin.getInstance().getString(
					R.string.cs);
			desc = LockerPlugin.getInstance().getString(
					R.string.ct);
			button = LockerPlugin.getInstance().getString(
					R.string.cx);
		}
		if (flags > 0
				&& flags == 256) {
			title = LockerPlugin.getInstance().getString(
					R.string.cu);
			desc = LockerPlugin.getInstance().getString(
					R.string.cv);
			button = LockerPlugin.getInstance().getString(
					R.string.cx);
		}
		if (title != null) {
			((TextView) LockerPlugin.findView(view, R.id.bm))
					.setText(title);
			((TextView) LockerPlugin.findView(view, R.id.bn))
					.setText(desc);
			((Button) openView).setText(button);
		}
		try {
            // With the buttons not clickable, their touches fall through to this container, whose
            // onTouchEvent finds the button by position.
            cancelView.setClickable( false );
            openView.setClickable( false );
            
            ((Button) openView).setShadowLayer(25f,0f,0f, 0xffffffff);
        } catch (Exception e) {
            // A failure is reported and the panel is still returned.
            ErrorReporter.report(e, "find view err",null);
        }
		
		return view;
	}

	public void setNotification(StatusBarNotification sbn) {
		notification = sbn;
		View view = null;
		// null selects the permission prompt panel instead of a notification view.
		if (notification == null) {
			view = createPanelView();
		} else {
			RemoteViews contentView = StatusBarNotificationUtil.getNotification(sbn).contentView;
			if (contentView != null) {
				try {
					// Inflates the notification's own layout into this context; a failure is
					// reported and nothing is added.
					view = contentView.apply(this.getContext(), null);
					// Laid out at the height of a collapsed notification, as the platform lays it out.
					view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, DimenUtil.dip2px(getContext(), 88)));
					view.setBackgroundColor(LockerPlugin.getInstance().getColor(
							R.color.f));
					tintText(view);
				} catch (Exception e) {
	                ErrorReporter.report(e, "find view err",null);
	            }
			}
		}
		// Nothing is added when the notification has no content view or inflating it failed.
		if (view != null) {
			addView(view);
		}
	}

	void tintText(View view) {
		// The first text view ViewFinder returns gets one colour and every later one another; a
		// view that isn't a ViewGroup is left alone.
		if (view == null)
			return;
		if (view instanceof ViewGroup) {
			ArrayList<TextView> textViews = ViewFinder.findTextViews(view);
			for (int i = 0; i < textViews.size(); i++) {
				TextView text = textViews.get(i);
				if (i == 0) {
					text.setTextColor(LockerPlugin.getInstance().getColor(
							R.color.b));
				} else {
					text.setTextColor(LockerPlugin.getInstance().getColor(
							R.color.e));
				}
			}
		}

	}

	public void setOnOperateListener(ActionListener listener) {
		this.listener = listener;
	}

	boolean isTouchInside(MotionEvent event, View v) {
		if (event == null || v == null) {
			return false;
		}
		// Compares raw screen coordinates with the view's window position; points on an edge count
		// as outside.
		int width = v.getWidth();
		int height = v.getHeight();
		int[] location = new int[2];
		v.getLocationInWindow(location);

		if (event != null && event.getRawX() > location[0]
				&& event.getRawX() < width + location[0]
				&& event.getRawY() > location[1]
				&& event.getRawY() < height + location[1]) {
			return true;
		}
		return false;
	}

	@TargetApi(Build.VERSION_CODES.FROYO)
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
	    final int action = ev.getAction();
        // Once a drag has started, every move is taken from the children with no further checks.
        if (action == MotionEvent.ACTION_MOVE && dragging) {
            return true;
        }

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE: {
                final int activePointerId = this.activePointerId;
                if (activePointerId == -1) {
                    break;
                }

                final int pointerIndex = ev.findPointerIndex(activePointerId);
                if (pointerIndex == -1) {
                    break;
                }
                final int x = (int) ev.getX(pointerIndex);
                final int xDiff = Math.abs(x - lastX);
                // E.g. with a slop of 16 and a down at x 100, the drag starts once the pointer
                // passes 116 or goes below 84.
                if (xDiff > touchSlop) {
                    dragging = true;
                    lastX = x;
                    if (getParent() != null) {
                        // Marks NotificationWidget to allow one intercept, then asks the ancestors
                        // not to intercept, so the drag stays here.
                        notificationWidget.markAllowInterceptOnce();
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_DOWN: {
                downX = lastX = (int) ev.getX();
                activePointerId = ev.getPointerId(0);
                // Downs on the panel are never intercepted, so the events reach onTouchEvent
                // through the non-clickable children.
                if (isTouchInside(ev, panel)) {
                    touchOnPanel = true;
                    return false;
                } else {
                    dragging = false;
                }
                touchOnPanel = false;
				// Walks up to the nearest StrictViewPager and calls markTempDisallowIntercept on
				// it, so the pager doesn't claim the gesture before a drag is decided; the walk
				// stops at the first parent that isn't a ViewGroup.
				ViewParent parent = getParent();  
				while (parent != null){
					if (parent instanceof StrictViewPager){
						((StrictViewPager)parent).markTempDisallowIntercept();
						break;
					}
					if (parent instanceof ViewGroup){
						parent = parent.getParent();
					} else {
						break;
					}
				}
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                // Tracking switches to the pointer that just went down; getActionIndex needs API
                // level 8.
                if (Build.VERSION.SDK_INT >= 8) {
                    final int index = ev.getActionIndex();
                    lastX = (int) ev.getX(index);
                    activePointerId = ev.getPointerId(index);
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                lastX = (int) ev.getX(ev.findPointerIndex(activePointerId));
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                dragging = false;
                activePointerId = -1;
                // A gesture that began on the panel is not intercepted at its end either.
                if(touchOnPanel) {
                    return false;
                }
                break;
        }
        // Intercepts only while a drag is under way.
        return dragging;
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = true;
		if (touchOnPanel) {
			// Panel gestures act only on release: inside cancel calls onCancel, inside open calls
			// onOpen, elsewhere nothing, and the framework's own touch handling then runs.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (isTouchInside(event, cancelView)) {
					if (listener != null) {
						listener.onCancel(this);
					}
				} else if (isTouchInside(event, openView)) {
					if (listener != null) {
						listener.onOpen(this);
					}
				}
				handled = super.onTouchEvent(event);
            }
		} else {
			final int action = event.getAction();
			switch (action & MotionEvent.ACTION_MASK) {
        		case MotionEvent.ACTION_DOWN: {
        			// A down that reaches here, with no child taking it, starts the bookkeeping
        			// for a possible drag.
        			released = false;
                    downX = event.getX();
                    offsetX = 0;
                    pressTime = System.currentTimeMillis();
                    lastX = (int) event.getX();
                    activePointerId = event.getPointerId(0);
        			break;
        		}
    			case MotionEvent.ACTION_MOVE: {
    				final int pointerIndex = event.findPointerIndex(activePointerId);
    				if (pointerIndex == -1) {
    					break;
    				}
    				final int x = (int) event.getX(pointerIndex);
    				final int xDiff = lastX - x;
    				if (!dragging && Math.abs(xDiff) > touchSlop) {
    					ViewParent parent = getParent();
    					if (parent != null) {
    						notificationWidget.markAllowInterceptOnce();
    						parent.requestDisallowInterceptTouchEvent(true);
    					}
                        dragging = true;
                    }
                    if (dragging) {
                        // The offset is measured from the down point rather than lastX, so the
                        // content follows the finger in either direction.
                        offsetX = event.getX() - downX;
                        postInvalidate();
                    }
    				break;
    			}
    			case MotionEvent.ACTION_UP: {
    				if (dragging) {
                        activePointerId = -1;
                        dragging = false;
                    }
                    released = true;
                    offsetX = event.getX() - downX;
                    // E.g. at 600 px wide, a release more than 200 px right opens and more than
                    // 200 px left cancels; both happen without a listener check on the drag state.
                    if (offsetX > getWidth() / 3) {
                        if (listener != null) {
                            listener.onOpen(this);
                        }
                    } else if (offsetX < 0 && Math.abs(offsetX) > getWidth() / 3) {
                        if (listener != null) {
                            listener.onCancel(this);
                        }
                    } else if (Math.abs(offsetX) < 50 && pressTime > System.currentTimeMillis() - 200) {
                        bounceBack();
                    }
                    postInvalidate();
                    // The redraw is only posted, so it runs after the offset is cleared and shows
                    // the content unshifted.
                    downX = 0;
                    offsetX = 0;
                    pressTime = 0;
                    break;
    			}
    			case MotionEvent.ACTION_CANCEL: {
    				if (dragging) {
                        activePointerId = -1;
                        dragging = false;
                    }
                    downX = 0;
                    offsetX = 0;
                    pressTime = 0;
                    postInvalidate();
                    break;
    			}
			}
		}
		return handled;
	}

	private void bounceBack() {
		// This bounce goes 50 dp to the right and is held there by fill-after until the second
		// animation brings it back.
		final int offset = DimenUtil.dip2px(this.getContext(), 50);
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
		// Children are shifted only during a drag, so an offset left over after release is never
		// drawn.
		if (offsetX != 0 && dragging) {
			canvas.save();
			canvas.translate(offsetX, 0);
			super.dispatchDraw(canvas);
			canvas.restore();
		} else {
			super.dispatchDraw(canvas);
		}
	}
}
