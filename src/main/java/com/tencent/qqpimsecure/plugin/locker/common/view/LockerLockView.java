/*
 * Lock-screen view with a two-page pager. Page 0 is a bare FrameLayout that receives the shared
 * focus-mode detail view. Page 1 is the main page, holding the clock, pendant, notification or
 * permission-guide area, bottom bar and settings button. On page 1 a DragHelper lets the pager be
 * dragged upward; a release past distance and velocity thresholds slides the main page out and
 * asks the locker manager to hide the locker, otherwise it settles back. A touch-down in the
 * bottom-right camera corner starts a separate swipe that shifts drawing and launches the camera.
 * Page callbacks move focusModeView, dim and blur the wallpaper, and time page stays through
 * pageStartTime. lockerManager and focusModeView must be set before page 0 is instantiated or any
 * page callback fires, because both are used there without null checks.
 */
package com.tencent.qqpimsecure.plugin.locker.common.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.tencent.qqpimsecure.plugin.locker.R;
import com.tencent.qqpimsecure.plugin.locker.bg.LockerManager;
import com.tencent.qqpimsecure.plugin.locker.bg.PiLockerUD;
import com.tencent.qqpimsecure.plugin.locker.common.LockerPlugin;
import com.tencent.qqpimsecure.plugin.locker.common.ViewTransformAnimation;
import com.tencent.qqpimsecure.plugin.locker.common.permission.PermissionConfigs;
import com.tencent.qqpimsecure.plugin.locker.common.widget.focusmode.FocusModeConfig;
import com.tencent.qqpimsecure.plugin.locker.common.widget.focusmode.FocusModeDetailView;
import com.tencent.qqpimsecure.plugin.locker.common.widget.focusmode.FocusModeView;
import com.tencent.qqpimsecure.plugin.locker.common.widget.focusmode.DateUtil;
import com.tencent.qqpimsecure.plugin.locker.common.widget.focusmode.widget.PandentWidget;
import com.tencent.qqpimsecure.plugin.locker.common.widget.notification.ActionListener;
import com.tencent.qqpimsecure.plugin.locker.common.widget.notification.PermissionGuideContainer;

import java.lang.reflect.Field;
import java.util.Date;

import locker.DragHelper;
import locker.LifecycleView;
import locker.LockerPrefs;
import locker.SlideInterpolator;
import locker.ViewManager;

import tcs.DimenUtil;

import uilib.pages.viewpager.PagerAdapter;
import uilib.pages.viewpager.ViewPager;

public class LockerLockView extends RelativeLayout implements ShowableView {
	/**
	 * Pager index of the main lock page; it matches pages[1] and the setCurrentItem(1) calls.
	 */
	public static final int MAIN_CONTAINER_ITEM = 1;
	public static final int TARGET_PAGE_ITEM = 0;

	public LockerLockView(Context context) {
		super(context);
	}

	public LockerLockView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LockerLockView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Used to hide the locker, open pages, launch the camera and post background work; only the
	 * settings click checks it for null.
	 */
	LockerManager lockerManager;

	public void setLockerManager(LockerManager lockerManager) {
	    this.lockerManager = lockerManager;
    }

	public void injectFocusModeView(FocusModeView view) {
	    focusModeView = view;
    }

    ContentView parentView;

	public void setParentView(ContentView parentView) {
		this.parentView = parentView;
	}

	private View backgroundView;
	private StrictViewPager viewPager;
	MainPageContainer mainPage;
	/**
	 * The adapter hands out these same two instances and never creates new ones, so a destroyed
	 * page is re-added as the same object later.
	 */
	private View[] pages = new View[2];
	/**
	 * Last selected pager index. Drag capture and touch interception are active only while it is
	 * 1.
	 */
	private int currentPage = 0;
	private RoundRectPageIndicator pageIndicator;
	AlphaWallpaper wallpaper;
    private DragHelper dragHelper;
	private FocusModeView focusModeView;

	/**
	 * Created by ViewManager with type codes 1 (clock), 2 (notification) and 3 (pendant); the
	 * notification one may be null.
	 */
	LifecycleView clockWidget, notificationWidget, pandentWidget;
	View bottomBar;
	/**
	 * Camera/settings swipe state. swipeOffset is positive when the finger has moved up, and
	 * dispatchDraw shifts the canvas up by it.
	 */
	float touchDownY = 0;
	float swipeOffset = 0;
	private int touchSlop;                      // 触摸拖动的阈值
    /**
     * Unscaled copy of the system slop, used to set the pager's slop to four times this value.
     */
    private int touchSlopBase;
    /**
     * 400 dp/s in pixels; at density 2.0 this is 800 px/s.
     */
    private int flingThreshold;
	private int maxFlingVelocity;

	/**
	 * While either flag is true, onTouchEvent routes to handleForCameraAndSettings and
	 * dispatchDraw draws the shifted, black-backed frame; cleanUp clears both.
	 */
	boolean cameraGestureActive;
	boolean settingsGestureActive;
	/**
	 * swipeStartTime detects quick taps; a pageStartTime of zero means no page stay is being
	 * timed.
	 */
	long swipeStartTime;
	long pageStartTime;
	/**
	 * Gates page-stay reporting so detaching or screen events before attach report nothing.
	 */
	boolean attachedToWindow;
	/**
	 * Recomputed on every drag move; it is true only when the latest move went upward, and a
	 * release unlocks only while it is true.
	 */
	boolean canUnlock = true;

	double centerX = 600;



    /**
     * Wallpaper blur level for the main page, either 0 or 1; page transitions interpolate from it
     * to full blur on page 0.
     */
    private float blurAlpha = 0;

    int pendingPage = -1;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The layout preview skips all setup, so dragHelper stays null there; computeScroll
        // repeats this check for that reason.
        if (isInEditMode()) {
            return;
        }
        pageIndicator = (RoundRectPageIndicator) findViewById(R.id.ba);

        backgroundView = findViewById(R.id.b_);
        wallpaper = (AlphaWallpaper) findViewById(R.id.b8);
        viewPager = (StrictViewPager) findViewById(R.id.b9);

        // Sizes the background view to the drawable's intrinsic height so the image is not
        // stretched vertically.
        ViewGroup.LayoutParams params = backgroundView.getLayoutParams();
        Drawable d = LockerPlugin.getInstance().getDrawable(R.drawable.as);
        params.height = d.getIntrinsicHeight();
        backgroundView.setLayoutParams(params);

        ViewConfiguration vc = ViewConfiguration.get(getContext());
        touchSlop = vc.getScaledTouchSlop();
        touchSlopBase = vc.getScaledTouchSlop();
        float density = getContext().getResources().getDisplayMetrics().density;
        flingThreshold = (int) (density * 400f);
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();

        // Must run after viewPager is found, since it writes into that instance.
        enlargeViewPagerTouchSlop();

        mainPage = new MainPageContainer(getContext());

        pages[0] = new FrameLayout(getContext());
        pages[1] = mainPage;
        // Adapter over the fixed pages array; saveState returns null, so no pager adapter state is
        // kept across restores.
        viewPager.setAdapter(new PagerAdapter() {

            public void startUpdate(View container) {
            }

            public void finishUpdate(View container) {
            }

            public Object instantiateItem(View container, int position) {
                View view = pages[position];
                if (position == 0) {
                   // The detail view must be attached before the lookup below, because the
                   // ScrollView is searched for inside page 0 after it is added.
                   attachFocusModeDetail();
                    ScrollView scroll = (ScrollView) view.findViewById(R.id.a2);
                    viewPager.setStrictScrollView(scroll);
                }
                ((ViewGroup)container).addView(view);
                return view;
            }

            // Only removes the view from the pager; pages still holds it, so the same instance
            // returns on the next instantiate.
            public void destroyItem(View container, int position, Object object) {
                ((ViewGroup)container).removeView((View) object);
            }

            @Override
            public int getCount() {
                return pages.length;
            }

            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            public Parcelable saveState() {
                return null;
            }

            public void restoreState(Parcelable state, ClassLoader loader) {

            }

        });
        // The page listener is registered through the indicator, which wraps the pager.
        pageIndicator.setViewPager(viewPager);

        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // On idle, snaps to the final state. Page 1 puts focusModeView in place with no
                // dim and blur at blurAlpha; page 0 pushes it one width to the right with full dim
                // and blur.
                switch (state) {
                case ViewPager.SCROLL_STATE_IDLE:
                    if (currentPage == 1) {
                        focusModeView.setVisibility(View.VISIBLE);
                        ViewTransformAnimation.setViewTranslationX(focusModeView, 0);
                        wallpaper.setDimAlpha(0);
                        wallpaper.setGaussianBlurAlpha(blurAlpha);
                    }else{
                        focusModeView.setVisibility(View.INVISIBLE);
                        ViewTransformAnimation.setViewTranslationX(focusModeView, getWidth());
                        wallpaper.setDimAlpha(1.0f);
                        wallpaper.setGaussianBlurAlpha(1.0f);
                    }
                    break;

                case ViewPager.SCROLL_STATE_DRAGGING:
                    // Stops ancestors from stealing the horizontal swipe once paging has begun.
                    if (viewPager.getParent() != null)
                        viewPager.getParent().requestDisallowInterceptTouchEvent(true);
                    break;

                default:
                    break;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Runs during a scroll between pages 0 and 1. With width 1080 and offset 0.25 (270
                // px), focusModeView sits at 810, dim is 0.75, blur is blurAlpha +
                // (1-blurAlpha)*0.75 (0.75 when blurAlpha is 0) and background alpha is 0.25. At
                // offset 1 these values equal the page-1 idle state.
                if (position != 1) {
                    focusModeView.setVisibility(View.VISIBLE);
                    ViewTransformAnimation.setViewTranslationX(focusModeView, getWidth() - positionOffsetPixels);
                    wallpaper.setDimAlpha(1-positionOffset);
                    wallpaper.setGaussianBlurAlpha(blurAlpha + (1-blurAlpha) * (1-positionOffset));
                    ViewTransformAnimation.setViewAlpha(backgroundView, positionOffset);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Tells StrictViewPager which item is current.
                viewPager.inputCurItem(position);
                currentPage = position;
                if (position == 0) {
                    // Reports the sub-page view at most once per calendar day by comparing against
                    // the stored last-shown time.
                    long now = System.currentTimeMillis();
                    if(!DateUtil.isSameDay(new Date(now), new Date(FocusModeConfig.getInstance().getLastDayShowVice()))){
                        FocusModeConfig.getInstance().setLastDayShowVice(now);
                        PiLockerUD.getInstance().reportSimple(264727);
                    }

                    reportAllWidgetExposure();

                    if(pandentWidget!=null){
                        ((PandentWidget) pandentWidget).onEnterSubPage();
                    }
                    //自动展开第一个非空widget
                   lockerManager.getFocusDetailView(false).expandWidgetOneIfSoEmpty();
                }
                // The interval measured is the time on the page being left; it is reported under
                // the newly selected index, the same convention used by onScreenOff and
                // onDetachedFromWindow with 1 - currentPage.
                reportPageStay(position);
                markPageStart();
            }

            public void setPageOffset(float offset) {
            }

        });

        // Starts on the main lock page.
        viewPager.setCurrentItem(1);

        // Ids chain the RelativeLayout rules: clock is 1, pendant 4 below it, bottom bar 3 at the
        // bottom, and the notification slot sits below 4 and above 3.
        addClockWidget();
        addPandentWidget();
        addBottomBar();
        addNotificationWidget();
        addSettingsButton();

        // Captures only the pager and only on page 1. The clamp keeps top at or below 0, so
        // dragging works upward only. touchSlop serves as the vertical drag range.
        dragHelper = DragHelper.create(this, 0.5f, new DragHelper.Callback() {

			@Override
			public boolean tryCaptureView(View child, int pid) {
				return child == viewPager && currentPage==1;
			}

			@Override
			public int clampViewPositionVertical(View child, int top, int dy) {
				// For example, top 30 becomes 0 and top -120 stays -120.
				return top>0 ? 0 : top;
			}

			@Override
			public int getViewVerticalDragRange(View child) {
				return touchSlop;
			}

			@Override
			public void onViewPositionChanged(View changedView, int left,
					int top, int dx, int dy) {
				super.onViewPositionChanged(changedView, left, top, dx, dy);
				canUnlock = dy <0;
				// The focus view moves proportionally. With top -540, height 1920 and a GuaJian
				// height of 300 it moves by about -84, while backgroundView follows top one to
				// one.
				ViewTransformAnimation.setViewTranslationY(focusModeView, top*focusModeView.getGuaJianHeight()/getHeight());
				ViewTransformAnimation.setViewTranslationY(backgroundView, top);
			}

			@Override
			public void onViewReleased(View releasedChild, float xvel, float yvel) {
				super.onViewReleased(releasedChild, xvel, yvel);

				// Upward drag distance in pixels.
				int delta = -releasedChild.getTop();

				VelocityTracker velocityTracker = dragHelper.getVelocityTracker();
				// Thresholds are raw pixels. With flingThreshold 800, any drag over 400 unlocks.
				// Over 300 needs |vy| of at least 1600, over 200 needs 3200, and over 100 needs
				// 6400; shorter drags always settle back.
				if (canUnlock && (delta > 400 ||
						(delta > 300 && Math.abs(velocityTracker.getYVelocity()) >= 2 * flingThreshold) ||
						(delta > 200 && Math.abs(velocityTracker.getYVelocity()) >= 4 * flingThreshold) ||
						(delta > 100 && Math.abs(velocityTracker.getYVelocity()) >= 8 * flingThreshold))) {
					slideOutMainPage();
				} else {
					// Starts settling to the origin; computeScroll keeps it moving frame by frame.
					dragHelper.settle(0, 0);
					invalidate();
				}
			}

		});
    }


    /**
     * Gets the detail view from the singleton but posts through the injected manager, with a delay
     * argument of 1000.
     */
    private void reportAllWidgetExposure() {
        final FocusModeDetailView detailview = LockerManager.getInstance().getFocusDetailView(false);
        lockerManager.postBackground(new Runnable() {
			@Override
			public void run() {
				detailview.reportAllWidgetExposure();
			}
		}, 1000);

    }



    /**
     * Reflectively raises the pager's private slop to 4x the base so horizontal paging needs a
     * longer move. getDeclaredField looks only at the runtime class itself, and any failure is
     * swallowed, leaving the pager's own slop in place.
     */
    private void enlargeViewPagerTouchSlop() {
    	try{
    		Field field = viewPager.getClass().getDeclaredField("mTouchSlop");
    		field.setAccessible(true);
    		field.set(viewPager, 4*touchSlopBase);
    	}
    	catch(Exception ex) {

    	}
	}


	/**
	 * Property animators, setAlpha and setTranslationY need API 11.
	 */
	static boolean supportsAnimator() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    @TargetApi(11)
	void slideOutMainPage() {
        // Hides the focus view before the slide-out starts.
        lockerManager.setFocusVisibility(View.INVISIBLE);
    	//滑出
        if (supportsAnimator()) {
        	// Over 250 ms, mainPage moves from its top to one full height above. Each frame fades
        	// this whole view and moves focusModeView and backgroundView from their full offsets
        	// back to 0; at fraction 0.5 with height 1920 the background is at 960.
        	float start = mainPage.getTop();
        	float end = -getHeight();
        	ObjectAnimator animator = ObjectAnimator.ofFloat(mainPage, "TranslationY", start, end);
        	animator.setDuration(250);
        	animator.setInterpolator(new SlideInterpolator() );
        	animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@TargetApi(12)
                @Override
				public void onAnimationUpdate(ValueAnimator animation) {
                    // getAnimatedFraction needs API 12, so older devices only see the translation.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
						float alpha = animation.getAnimatedFraction();
						setAlpha(1-alpha);
						int translationY = (int)(focusModeView.getGuaJianHeight() * (1-alpha));
						ViewTransformAnimation.setViewTranslationY(focusModeView, translationY);
						ViewTransformAnimation.setViewTranslationY(backgroundView,LockerLockView.this.getHeight()*(1-alpha));
					}
				}
			});
        	animator.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(android.animation.Animator animation) {
				}
				@Override
				public void onAnimationRepeat(android.animation.Animator animation) {
				}
				@Override
				public void onAnimationEnd(android.animation.Animator animation) {
					// The locker is hidden only when the animation ends; a cancel leaves it shown.
					lockerManager.hideLocker(false);
				}

				@Override
				public void onAnimationCancel(android.animation.Animator animation) {
				}
			});

        	animator.start();
        }
        else{
            slideOutMainPageCompat();
        }
    }

	/**
	 * Pre-animator path. The 250 ms fade finishes before the 500 ms translation and triggers
	 * hideLocker, and fillAfter keeps both end states until cleanUp clears the animation.
	 */
	void slideOutMainPageCompat() {
        float start = mainPage.getTop();
        float end = -getHeight();
		TranslateAnimation animation = new TranslateAnimation( 0, 0, start, end );
		animation.setDuration( 500 );
		animation.setInterpolator(new DecelerateInterpolator());
		animation.setFillAfter( true );

	    AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
	    alphaAnimation.setDuration(250);
	    alphaAnimation.setInterpolator(new AccelerateInterpolator());
	    alphaAnimation.setFillAfter(true);
	    alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) { }
			@Override
			public void onAnimationRepeat(Animation animation) { }
			@Override
			public void onAnimationEnd(Animation animation) {
				lockerManager.hideLocker(false);
			}
	    });

	    mainPage.startAnimation( animation );
		startAnimation(alphaAnimation);
	}

	/**
	 * Centered clock, 105 dp from the top; id 1 is the anchor for the pendant.
	 */
	public void addClockWidget() {
        clockWidget = ViewManager.getInstance(getContext()).createView(1);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.setMargins(0, DimenUtil.dip2px(getContext(), 105), 0, 0);
        clockWidget.getView().setId(1);
        mainPage.addView(clockWidget.getView(), params);
    }

	/**
	 * Pendant fills the width below the clock with 10 dp vertical padding; id 4 anchors the
	 * notification slot. Operating it hides it with GONE.
	 */
	public void addPandentWidget(){
	    pandentWidget = ViewManager.getInstance(getContext()).createView(3);
	    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	    params.addRule(CENTER_IN_PARENT);
	    params.addRule(RelativeLayout.BELOW, 1);
	    int padding = DimenUtil.dip2px(getContext(), 10);
	    pandentWidget.getView().setPadding(0, padding, 0, padding);
	    pandentWidget.getView().setId(4);

	    ((PandentWidget)pandentWidget).setOnOperateListener(new PandentWidget.OperateListener() {
            @Override
            public void onOperate(PandentWidget widget) {
                pandentWidget.getView().setVisibility(GONE);
            }
        });


	    mainPage.addView(pandentWidget.getView(), params);

    }

    /**
     * Null check allows calls before inflation has finished.
     */
    public void refreshWallpaper() {
        if (wallpaper != null) {
            wallpaper.showDimBackground();
        }
    }

    /**
     * Stores the level so later page transitions blend from it, and applies it at once.
     */
    public void setMainPageBlurEnable(boolean enable) {
        blurAlpha = enable ? 1 : 0;
        wallpaper.setGaussianBlurAlpha(blurAlpha);
    }

    /**
     * Top-right button, 18 dp from the top, that opens manager page 1.
     */
    private void addSettingsButton() {
        ImageView settingButton = new ImageView(getContext());
        settingButton.setImageDrawable(LockerPlugin.getInstance().getDrawable(R.drawable.bp));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_RIGHT);
        params.addRule(ALIGN_PARENT_TOP);
        params.topMargin = DimenUtil.dip2px(getContext(), 18);
        settingButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (lockerManager != null) {
                    lockerManager.openPage(1);
                }
            }
        });
        mainPage.addView(settingButton, params);
    }

	/**
	 * A null widget leads to the permission guide, which fills the same slot between ids 4 and 3.
	 */
	public void addNotificationWidget() {
        notificationWidget = ViewManager.getInstance(getContext()).createView(2);
        if (notificationWidget != null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params.addRule(CENTER_IN_PARENT);
            params.addRule(RelativeLayout.BELOW, 4);
            params.addRule(RelativeLayout.ABOVE, 3);
            notificationWidget.getView().setId(2);
            mainPage.addView(notificationWidget.getView(), params);
        } else {
            //没有通知权限,加引导图
            if (PermissionConfigs.getStatusFlags() > 0
                    && (System.currentTimeMillis() - LockerPrefs.getInstance().getPermissionGuideTime()) > 2 * DateUtils.WEEK_IN_MILLIS //第一次展示距上次完全权限引导时间间隙不能太近
                    && (System.currentTimeMillis() - LockerPrefs.getInstance().getPermissionNextTime()) > DateUtils.WEEK_IN_MILLIS){ //用户点击稍后时间间隔不能太近
                PiLockerUD.getInstance().reportSimple(264711);
                final PermissionGuideContainer permissionContainer = new PermissionGuideContainer(getContext());
                // Open sends a request, stamps the guide time, removes the guide's container and
                // hides the locker. Cancel stamps the next time, which restarts the one-week gate.
                permissionContainer.setOnOperateListener(new ActionListener() {
                    @Override
                    public void onOpen(View view) {
                        Bundle extra = new Bundle();
                        extra.putInt("todo", 22347796);
                        extra.putInt("req_priority", 4);

                        Bundle out = new Bundle();
                        PiLockerUD.getInstance().sendRequest(extra, out);

                        PiLockerUD.getInstance().reportSimple(264712);
                        LockerPrefs.getInstance().setPermissionGuideTime(System.currentTimeMillis());

                        mainPage.removeView((View) view.getParent());
                        LockerManager.getInstance().hideLocker(false);
                    }
                    @Override
                    public void onCancel(View view) {
                        mainPage.removeView((View) view.getParent());
                        PiLockerUD.getInstance().reportSimple(264713);
                        LockerPrefs.getInstance().setPermissionNextTime(System.currentTimeMillis());
                    }
                });

                // Wrapped in a LinearLayout so 10 dp side margins apply; the 6 bottom margin is
                // raw pixels.
                LinearLayout linearL = new LinearLayout(getContext());
                LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                int padding = DimenUtil.dip2px(getContext(), 10);
                mlp.setMargins(padding, 0, padding, 6);
                linearL.addView(permissionContainer, mlp);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                params.addRule(CENTER_IN_PARENT);
                params.addRule(RelativeLayout.BELOW, 4);
                params.addRule(RelativeLayout.ABOVE, 3);
                mainPage.addView(linearL, params);
            }
        }
    }


	/**
	 * Full-width bar at the bottom; id 3 anchors the notification slot's ABOVE rule.
	 */
	public void addBottomBar() {
        bottomBar = LockerPlugin.getInstance().inflate(getContext(), R.layout.d, null);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomBar.setId(3);
        mainPage.addView(bottomBar, params);
    }


	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attachedToWindow = true;
		// Integer division: width 1081 gives 540.
		centerX = getMeasuredWidth()/2;

        // Waits 100 ms for layout, then hands the manager the pendant content's on-screen rect,
        // widened 15 px above and below. It relies on the type-3 widget being a PandentWidget.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                RelativeLayout pendentLL = ((PandentWidget)pandentWidget).getContentLayout();
                int[] location = new int[2];
                pendentLL.getLocationOnScreen(location);

                RectF rect = new RectF();
                rect.top = location[1] - 15;
                rect.left = location[0];
                rect.right = location[0] + pendentLL.getWidth();
                rect.bottom = location[1] + pendentLL.getHeight() + 15;
                lockerManager.setOtherAnchorRect(rect);
            }
        }, 100);
	}

	@Override
	protected void onDetachedFromWindow() {
		// The flag prevents a second report if detach happens without a fresh attach.
		if(attachedToWindow)reportPageStay(Math.abs(1-currentPage));
		attachedToWindow = false;
		super.onDetachedFromWindow();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Compares raw screen coordinates with this view's size, so the region is the bottom-right
		// corner only when the view starts at the screen origin. With width 1080 and an indicator
		// 200 wide, rawX must exceed 880.
		if (currentPage == 1) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
                View cameraIndicator = findViewById(R.id.s);
                if (cameraIndicator != null && event.getRawX() > getWidth() - cameraIndicator.getWidth()
                        && event.getRawY() > getHeight() - cameraIndicator.getHeight()) {
					cameraGestureActive = true;
					return true;
				}
			}
			return dragHelper.shouldInterceptTouchEvent(event);
		}
		else {
			return super.onInterceptTouchEvent(event);
		}
	}

	@Override
	public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
		super.requestDisallowInterceptTouchEvent(disallowIntercept);
	}

	/**
	 * Every event is consumed: a camera swipe takes priority, and all others feed the DragHelper.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (handleForCameraAndSettings(event))
			return true;
		if (handleForUnLock(event))
			return true;
		return true;
	}

	/**
	 * Runs only while a camera or settings swipe is active, and then consumes every event.
	 */
	public boolean handleForCameraAndSettings(MotionEvent event) {
        if (!cameraGestureActive && !settingsGestureActive) {
			return false;
		}
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			touchDownY = event.getY();
			swipeOffset = 0;
			swipeStartTime = System.currentTimeMillis();
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			swipeOffset = touchDownY - event.getY();
			// Succeeds past one third of the height (640 px at 1920). It then shifts the drawing a
			// full height up and lifts the focus view completely. The flags stay set until
			// cleanUp.
			if (swipeOffset > (getHeight()/3)) {
                if (cameraGestureActive) {
                	lockerManager.launchCamera();
                } else {
                    lockerManager.openPage(2);
                }
				swipeOffset = getHeight();
                ViewTransformAnimation.setViewTranslationY(focusModeView, -focusModeView.getGuaJianHeight());
				postInvalidate();
			} else {
				// A release that moved under 50 px within 200 ms of the down event counts as a tap
				// and plays the bounce hint.
				if (Math.abs(swipeOffset) < 50 && swipeStartTime>System.currentTimeMillis()-200) {
					bounceHint();
				}
				swipeStartTime = 0;
				cameraGestureActive = false;
				settingsGestureActive = false;
				swipeOffset = 0;
				touchDownY = 0;
                ViewTransformAnimation.setViewTranslationY(focusModeView, 0);
				postInvalidate();
			}
			break;

		case MotionEvent.ACTION_MOVE:
			swipeOffset = touchDownY - event.getY();
			// Only upward movement redraws and moves the focus view, proportionally to the GuaJian
			// height.
			if (swipeOffset > 0) {
				postInvalidate();
                ViewTransformAnimation.setViewTranslationY(focusModeView, -swipeOffset * focusModeView.getGuaJianHeight() / getHeight());
            }
			break;
		}
		return true;
	}

	@TargetApi(11)
	private void bounceHint() {
		// Nudges the whole view up and back as a hint: 200 px with a bounce over 1000 ms, or 20 dp
		// up and down in two 200 ms steps before API 11.
		if (supportsAnimator()) {
        	ObjectAnimator animator = ObjectAnimator.ofFloat(this, "TranslationY", 0, -200, 0);
			animator.setDuration(1000);
			animator.setInterpolator(new BounceInterpolator() );
			animator.start();
		} else {
			final int distance = -DimenUtil.dip2px(getContext(), 20);
			TranslateAnimation animation = new TranslateAnimation(0, 0, 0, distance);
			animation.setDuration(200);
			animation.setFillAfter(true);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) { }
				@Override
				public void onAnimationRepeat(Animation animation) { }
				@Override
				public void onAnimationEnd(Animation animation) {
					TranslateAnimation animation2 = new TranslateAnimation(0, 0, distance, 0);
					animation2.setDuration(200);
					startAnimation(animation2);
				}
		    });
		    startAnimation(animation);
		}
	}

	/**
	 * Fills black, then draws the children shifted up by swipeOffset so black shows beneath.
	 */
	protected void dispatchDrawForCameraAndSettings(Canvas canvas) {
		canvas.save();
		canvas.drawColor(0xFF000000);
		canvas.translate(0, -swipeOffset);
		super.dispatchDraw(canvas);
		canvas.restore();
	}

	/**
	 * Any exception thrown by the drag helper falls through to unlocking.
	 */
	public boolean handleForUnLock(MotionEvent event) {
    	try{
    		dragHelper.processTouchEvent(event);
    	}catch(Exception ex){
    		slideOutMainPage();
    	}
    	return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (!cameraGestureActive && !settingsGestureActive) {
			super.dispatchDraw(canvas);
		}
		else {
			dispatchDrawForCameraAndSettings(canvas);
		}
	}

	/**
	 * Gets the shared detail view (creating it if needed), detaches it from any previous parent,
	 * and adds it to page 0 with its own bgWallpaper hidden. The listener detaches it again and
	 * shows that wallpaper when focus mode is shown.
	 */
	private void attachFocusModeDetail() {
		final FocusModeDetailView detailview = LockerManager.getInstance().getFocusDetailView(true);
		if (detailview.getParent()!=null) {
			((ViewGroup) detailview.getParent()).removeView(detailview);
			detailview.setIsShowing(false);
		}
		focusModeView.setOnShowFocusListener(new FocusModeView.OnShowFocusListener() {
			@Override
			public void onShowFocus() {
				detailview.bgWallpaper.setVisibility(VISIBLE);
				if (detailview.getParent()!=null) {
					((ViewGroup) detailview.getParent()).removeView(detailview);
					detailview.setIsShowing(false);
				}
			}
		});

		detailview.bgWallpaper.setVisibility(INVISIBLE);
		((ViewGroup) pages[0]).addView(detailview);
	}

	/**
	 * 复位，防止显示、销毁半个状态
	 */
	@TargetApi(11)
	public void cleanUp() {
		// Puts the detail view back in page 0 and returns to the main page.
		if (viewPager!=null) {
			attachFocusModeDetail();
			//设置索引至锁屏页
			viewPager.setCurrentItem(1);
		}

		ViewTransformAnimation.setViewTranslationY(focusModeView, 0);
		ViewTransformAnimation.setViewTranslationY(backgroundView, 0);
		// Translations are reset only on API 11+; before that, clearAnimation below undoes the
		// compat translation.
		if (supportsAnimator()) {
	        mainPage.setTranslationY(0);
		    setTranslationY(0);
		}
		// Clears the blur but leaves blurAlpha unchanged, so the next page transition uses the
		// stored level again. Alpha is restored separately by setAlphaToNormal.
		wallpaper.setGaussianBlurAlpha(0);

		touchDownY = 0;
		swipeOffset = 0;
		cameraGestureActive = false;
		settingsGestureActive = false;

		canUnlock = true;
		clearAnimation();
	}

	@TargetApi(11)
	public void setAlphaToNormal() {
		if (supportsAnimator()) {
			setAlpha(1);
		}
	}

	@TargetApi(16)//SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
	@Override
	public void computeScroll() {
	    if (isInEditMode()) {
	        return;
	    }
	    // Drives the settle started on release until the helper reports it is done.
	    if (dragHelper.continueSettling(true)) {
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                postInvalidateOnAnimation();
            } else {
                postInvalidate();
            }
	    }
	}

    /**
     * Only stored and returned here for ShowableView.
     */
    private boolean showing = false;

	@Override
	public boolean isShowing() {
		return showing;
	}

	@Override
    public void setIsShowing(boolean isShowing) {
        this.showing = isShowing;
    }

    @Override
    public View getView() {
        return this;
    }

    void markPageStart() {
        pageStartTime = System.currentTimeMillis();
    }

    void reportPageStay(int page) {
        // Whole seconds are reported: 125400 ms becomes "125". Nothing is sent if timing had not
        // started, and the start is always cleared, so each interval is reported once.
        long duration = System.currentTimeMillis() - pageStartTime;

        //防止记录错了
        if(duration>0L && pageStartTime>0L){
            if(page == 0){
                PiLockerUD.getInstance().reportWhenReady(264750, duration/1000+"");
            }
            else if(page == 1){
                PiLockerUD.getInstance().reportWhenReady(264751, duration/1000+"");
            }
        }
        pageStartTime = 0L;
    }

    public void onScreenOn() {
        // Restarts page-stay timing when the screen comes on.
        if (attachedToWindow) {
            markPageStart();
        }
    }

    public void onScreenOff() {
        // Ends the current page-stay interval when the screen goes off.
        if (attachedToWindow) {
            reportPageStay(Math.abs(1-currentPage));
        }
    }
}
