/*
 * Shows a detail panel on the locker in one of two modes, picked by isFromFocus when loadData
 * runs. Lock mode shows the phone-use goal and today's use time, a weekly usage chart, a grid of
 * the most-used apps and an optional pedometer. Focus mode shows the session timer, the total
 * focus time and a step-based stage progress, refreshed once a second by mHandler while the screen
 * is on. onFinishInflate binds every child view and listener, and setLockerManager must supply the
 * controller before clicks or ticks arrive. App and chart data are gathered on a background
 * runnable and handed back to the main thread through mHandler.
 */
package com.tencent.qqpimsecure.plugin.locker.common.widget.focusmode;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.tencent.qqpimsecure.model.SoftwareUseageInfo;
import com.tencent.qqpimsecure.plugin.locker.R;
import com.tencent.qqpimsecure.plugin.locker.bg.LockerManager;
import com.tencent.qqpimsecure.plugin.locker.bg.PiLockerUD;
import com.tencent.qqpimsecure.plugin.locker.bg.pedometer.PedometerWidgetView;
import com.tencent.qqpimsecure.plugin.locker.bg.pedometer.StepCounter;
import com.tencent.qqpimsecure.plugin.locker.common.ActionDataSaver;
import com.tencent.qqpimsecure.plugin.locker.common.BlurUtil;
import com.tencent.qqpimsecure.plugin.locker.common.CustomTypefaceSpan;
import com.tencent.qqpimsecure.plugin.locker.common.LockerPlugin;
import com.tencent.qqpimsecure.plugin.locker.common.ScrollBarHelper;
import com.tencent.qqpimsecure.plugin.locker.common.UsageStatsHelper;
import com.tencent.qqpimsecure.plugin.locker.common.view.HourUsageForm;
import com.tencent.qqpimsecure.plugin.locker.common.view.ShowableView;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import locker.AppItem;

import tcs.AppInfo;
import tcs.AppInfoService;
import tcs.DimenUtil;
import tcs.EnvChecker;
import tcs.StatReporter;

import uilib.components.QTextView;

public class FocusModeDetailView extends FrameLayout implements ShowableView
{
    public static final int TYPE_LOCK = 1;
    public static final int TYPE_FOCUS = 2;
    /**
     * The only message mHandler handles; each tick posts the next one a second later, so a single
     * send keeps it going until removeMessages cancels it.
     */
    public static final int MSG_TICK = 1;
    /**
     * Upper bound, in hours, for the phone-use goal in the edit control; the lower bound is 1 and
     * both are enforced by mEditClickListener.
     */
    public static final int MAX_TIME_GOAL = 10;
    /**
     * Supplied by setLockerManager. The tick handler and several click handlers use it, so it must
     * be set before the view is shown.
     */
    LockerManager lockerController;
    private QTextView titleText;
    QTextView timerText;
    /**
     * While true, isEnterAnimating makes the click listeners return at once, so no action runs
     * during the entrance animation.
     */
    boolean doingEnterAnimation;
    boolean showing;
    /**
     * Chooses focus mode over lock mode in loadData, in the action button's handler, in onLayout
     * and in the top margin set by initLockMode.
     */
    public boolean isFromFocus = false;
    
    /**
     * Visibility flags for three widgets: index 0 is lockControls, 1 is extraControls and 2 is the
     * pedometer. They are written only in initLockMode, counted by expandWidgetOneIfSoEmpty and
     * reported by reportAllWidgetExposure.
     */
    private boolean[] widgetVisible = new boolean[3];
    
    /**
     * Parallel lists of at most eight entries, sorted by usage with the highest first.
     * loadDataInfoAsync fills them on a background thread, and refreshAppList reads them on the
     * main thread.
     */
    private List<Drawable> appIcons = new ArrayList<Drawable>();
    private List<Integer> appUsageValues = new ArrayList<Integer>();
    
    /**
     * Stage images indexed by the step item's current value in refreshProgress, so that value must
     * stay within 0 to 5. The last entry is shown once the final stage and the goal are both
     * reached.
     */
    int[] stageDrawables = new int[] {
            R.drawable.b1,
            R.drawable.b2,
            R.drawable.b3,
            R.drawable.b4,
            R.drawable.b5,
            R.drawable.b6
    };
    public ImageView bgWallpaper;
    private Bitmap backgroundBitmap;
    private View progressContainer;
    private QTextView progressCountText;
    private QTextView goalMaxText;
    private QTextView hintText;
    private int focusTitleTopMargin;
    /**
     * Stage names indexed by the same stage value as stageDrawables.
     */
    private String[] stageNames;
    LinearLayout focusControls;
    LinearLayout lockControls;
    LinearLayout extraControls;
    QTextView elapsedText;
    ImageView stageIcon;
    ProgressBar stageProgressBar;
    private View appGridContainer;
    private QTextView widgetToggle;
    private QTextView appListToggle;
    /**
     * Both toggles keep their state only in their label text. A click while the label reads
     * collapseLabel switches it to expandLabel and opens the section, and a click on expandLabel
     * reverses this.
     */
    private String expandLabel;
    private String collapseLabel;
    private HourUsageForm usageChart;
    private QTextView weekRangeText;
    /**
     * Backing list of appAdapter. fillAppItems rebuilds it in place and then notifies the adapter.
     */
    private List<AppItem> appItems = new ArrayList<AppItem>();
    QTextView goalText;
    QTextView goalLimitHint;
    Button actionButton;
    Button stopButton;
    private QTextView stageNameText;
    private View focusHeader;
    /**
     * Shared by the two image views bound in onFinishInflate and by the empty-list button that
     * fillAppItems wires up. Whatever the id, it ends by calling showGoalDisplay, which drops any
     * unsaved goal edit.
     */
    View.OnClickListener actionClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            if (isEnterAnimating()) {
                return;
            }
            // Cancels the focus-mode tick before any action; nothing in this listener restarts it,
            // only initFocusMode does.
            mHandler.removeMessages(MSG_TICK);
            int actionId = v.getId();
            switch (actionId) {
                case R.id.a8:
                    if (lockerController != null) {
                        lockerController.showPullMode();
                    }
                    break;
                case R.id.a9:
                    if (lockerController != null) {
                        lockerController.removeDetailView();
                        lockerController.openPage(2);
                    }
                    break;
                case R.id.ax: {
                    // Sends a request bundle with an empty result bundle, then hides the locker.
                    Bundle bundle = new Bundle();
                    bundle.putInt("todo", 22347796);
                    bundle.putInt("req_priority", 4);
                    PiLockerUD.getInstance().sendRequest(bundle, new Bundle());
                    lockerController.hideLocker(false);
                    break;
                }
                default:
                    break;
            }
            showGoalDisplay();
        }
    };
    
    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that builds
     * the view. Besides ticking, it is how the background loaders post work back to that thread.
     */
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
            case MSG_TICK:
                
                // While the screen is off the texts are not refreshed, but the tick keeps
                // rescheduling itself so updates resume as soon as the screen is on.
                if (lockerController.screenOn) {
                    refreshProgress();
                    refreshTimeTexts();
                }
                
                sendEmptyMessageDelayed(MSG_TICK, 1000);
                // Asks FocusManager to tick now once the elapsed time has passed INTERVAL by more
                // than a second.
                if (FocusManager.getInstance().getElapsed() > FocusManager.INTERVAL + 1000) {
                    FocusManager.getInstance().tickNow();
                }
                break;
            }
        }
    };
    
    LinearLayout goalDisplayLayout;
    LinearLayout goalEditLayout;
    Button increaseButton;
    Button decreaseButton;
    QTextView goalValueText;
    
    private QTextView goalTimeText;
    private View widgetHeader;
    private View usageContainer;
    private ProgressBar goalProgressBar;
    private QTextView weekLabelText;
    private ImageView goalIconLeft;
    private ImageView goalIconRight;
    /**
     * Height of the collapsed app-grid container, captured before the first expand animation; 0
     * means it has not been captured yet. collapse shrinks back to it.
     */
    private int appGridHeight;
    public View bgWallpaperBackup;
    /**
     * Left margin below which positionProgressLabel hides the step-count label instead of showing
     * it.
     */
    private float minLabelOffset;
    PedometerWidgetView pedometerWidget;
    private GridView appGrid;
    private AppGridAdapter appAdapter;
    QTextView statusText;
    
    /**
     * Handles the plus and minus buttons bound in initLockMode. It starts from the number
     * currently shown, or 3 when that text does not parse. Example: 10 shown, plus pressed, value
     * becomes 11, the limit hint is shown and 10 is written back.
     */
    public View.OnClickListener mEditClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            int value = 3;
            
            try {
                value = Integer.valueOf(goalValueText.getText().toString());
            } catch (NumberFormatException e) {
                
            }
            
            int actionId = v.getId();
            switch (actionId) {
                case R.id.ah:
                    value--;
                    break;
                case R.id.ai:
                    value++;
                    break;
            }
            
            // Any value outside 1..10 shows the hint and is clamped into range; any in-range value
            // hides the hint again.
            if (value < 1 || value > MAX_TIME_GOAL) {
                
                goalLimitHint.setVisibility(View.VISIBLE);
                value = Math.max(1, Math.min(value, MAX_TIME_GOAL));
            } else {
                goalLimitHint.setVisibility(View.GONE);
            }
            goalValueText.setText(String.valueOf(value));
        }
    };
    /**
     * True while the edit layout is visible. The next toggleGoalEdit call saves the value shown
     * and returns to the display layout.
     */
    boolean editingGoal;
    /**
     * 3,600,000 ms; used to split durations into hours and to turn the goal into milliseconds.
     */
    public static final int ONE_HOUR_MILLIS = 1000 * 60 * 60;
    
    public FocusModeDetailView(Context context)
    {
        super(context);
    }
    
    public FocusModeDetailView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    @Override
    public boolean isShowing()
    {
        return showing;
    }
    
    @Override
    public void setIsShowing(boolean isShowing)
    {
        this.showing = isShowing;
    }
    
    /**
     * Runs once after inflation and binds every field that the other methods dereference, so no
     * other method may be called before it. In the layout editor it returns early and nothing is
     * bound.
     */
    @Override
    @TargetApi(11)
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        if (isInEditMode()) {
            return;
        }
        
        titleText = (QTextView) findViewById(R.id.d);
        // Wanted gap for the title in focus mode; onLayout subtracts the timer's space below its
        // baseline from it.
        focusTitleTopMargin = (int) LockerPlugin.getInstance().getResources()
                .getDimension(R.dimen.j);
        minLabelOffset = LockerPlugin.getInstance().getResources().getDimension(R.dimen.i);
         pedometerWidget  = (PedometerWidgetView) findViewById(R.id.b0);
        
        ScrollView scrollView = (ScrollView) findViewById(R.id.a2);
        ScrollBarHelper.setScrollBarThumb(scrollView, false);
        expandLabel = LockerPlugin.getInstance().getString(R.string.c5);
        collapseLabel = LockerPlugin.getInstance().getString(R.string.c6);
        
        widgetToggle = (QTextView) findViewById(R.id.a_);
        appListToggle = (QTextView) findViewById(R.id.at);
        focusHeader = findViewById(R.id.b1);
        // Opens or closes the usage panel. A click while the label reads collapseLabel opens it
        // and sends a report with "0"; otherwise the panel is collapsed to zero height, which
        // hides it.
        widgetToggle.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (widgetToggle.getText().toString().equals(collapseLabel)) {
                    widgetToggle.setText(expandLabel);

                    PiLockerUD.getInstance().reportWhenReady(264729, "0");
                    // Before widgetHeader is laid out there is no width to measure the panel
                    // against, so the panel is shown at WRAP_CONTENT at once instead of animating.
                    if (widgetHeader.getWidth() == 0 || widgetHeader.getHeight() == 0) {
                        usageContainer.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
                        usageContainer.setVisibility(View.VISIBLE);
                        usageContainer.requestLayout();
                    } else {
                        expand(usageContainer, widgetHeader, false);
                    }
                } else {
                    widgetToggle.setText(collapseLabel);
                    collapse(usageContainer, 0, null);
                }
            }
        });
        
        // Kept invisible until loadDataInfoAsync finds more than four apps; refreshAppList treats
        // a hidden toggle as a fixed list of four.
        appListToggle.setVisibility(View.INVISIBLE);
        appListToggle.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Flips the label first and reports "1" when the list is opened; refreshAppList
                // then reads the new label to decide between expanding and collapsing.
                if (appListToggle.getText().toString().equals(collapseLabel)) {
                    appListToggle.setText(expandLabel);

                    PiLockerUD.getInstance().reportWhenReady(264729, "1");
                } else {
                    appListToggle.setText(collapseLabel);
                }
                
                refreshAppList(false);
            }
        });
        
        appAdapter = new AppGridAdapter(getContext(), 0, appItems);
        appGrid = (GridView) findViewById(R.id.az);
        appGrid.setScrollingCacheEnabled(false);

        appGrid.setAlwaysDrawnWithCacheEnabled(false);
        appGrid.setAnimationCacheEnabled(false);
        appGrid.setDrawingCacheEnabled(false);
        appGrid.setWillNotCacheDrawing(true);
        appGridContainer = findViewById(R.id.ay);
        // Four columns, so the collapsed list of four apps fills one row and the expanded list of
        // eight fills two.
        appGrid.setNumColumns(4);
        appGrid.setAdapter(appAdapter);
        
        goalTimeText = (QTextView) findViewById(R.id.am);
        widgetHeader = findViewById(R.id.aa);
        usageChart = (HourUsageForm) findViewById(R.id.ap);
        usageContainer = findViewById(R.id.ao);
        weekRangeText = (QTextView) findViewById(R.id.aq);
        // Placeholder text until refreshWeekChart posts the real week range.
        weekRangeText.setText("    ");
        goalProgressBar = (ProgressBar) findViewById(R.id.al);
        // Progress is a percentage, computed in resetGoalAndTime from use time over the goal.
        goalProgressBar.setMax(100);
        weekLabelText = (QTextView) findViewById(R.id.as);
        String[] weekLabels = new String[] {
                LockerPlugin.getInstance().getString(R.string.at),
                LockerPlugin.getInstance().getString(R.string.be)
        };
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(LockerManager.getInstance().getContext(), R.layout.a1, weekLabels);
        adapter.setDropDownViewResource(R.layout.a0);
        bgWallpaper = (ImageView) findViewById(R.id.a1);
        bgWallpaperBackup = findViewById(R.id.a0);
        goalIconLeft = (ImageView) findViewById(R.id.ae);
        goalIconRight = (ImageView) findViewById(R.id.aj);
        // Both goal icons toggle between the display layout and the edit layout, and do nothing
        // during the entrance animation.
        OnClickListener goalIconListener = new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (isEnterAnimating()) {
                    return;
                }
                toggleGoalEdit();
            }
        };
        goalIconLeft.setOnClickListener(goalIconListener);
        goalIconRight.setOnClickListener(goalIconListener);
        
        focusControls  = (LinearLayout) findViewById(R.id.a3);
        lockControls  = (LinearLayout) findViewById(R.id.a4);
        extraControls  = (LinearLayout) findViewById(R.id.ar);
        elapsedText  = (QTextView) findViewById(R.id.e);
        stageProgressBar = (ProgressBar) findViewById(R.id.j);
        stageNameText = (QTextView) findViewById(R.id.l);
        stageNames = LockerPlugin.getInstance().getResources().getStringArray(R.array.i);
        stageIcon = (ImageView) findViewById(R.id.o);
        goalText = (QTextView) findViewById(R.id.ad);
        Typeface typeface = Typeface.createFromAsset(LockerPlugin.getInstance().getResources().getAssets(), "ROBOTO-THIN.TTF");
        goalText.setTypeface(typeface);
        goalLimitHint = (QTextView) findViewById(R.id.ak);
        goalDisplayLayout  = (LinearLayout) findViewById(R.id.ab);
        goalEditLayout  = (LinearLayout) findViewById(R.id.af);
        goalValueText  = (QTextView) findViewById(R.id.ag);
        goalLimitHint.setTypeface(typeface);
        statusText = (QTextView) findViewById(R.id.an);
        goalMaxText = (QTextView) findViewById(R.id.m);
        progressCountText = (QTextView) findViewById(R.id.k);
        hintText = (QTextView) findViewById(R.id.n);
        progressContainer = findViewById(R.id.g);
        completedText = (QTextView) findViewById(R.id.p);
        timerText  = (QTextView) findViewById(R.id.c);
        timerText.setTypeface(typeface);
        stopButton  = (Button) findViewById(R.id.b2);
        // Stops focus mode, hides all locker views and the locker, then reports the session length
        // in whole seconds. For example, a total of 125,400 ms reports "125".
        stopButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (isEnterAnimating()) {
                    return;
                }
                FocusManager manager = FocusManager.getInstance();
                FocusSession session = manager.getSession();
                // The total is read from the session and FocusManager before stopFocusMode is
                // called, so the report uses values from before the stop.
                long totalMillis = session.sessionIntervals * FocusManager.INTERVAL + manager.getElapsed();
                manager.stopFocusMode();
                lockerController.hideAllViews();
                lockerController.hideLocker(false);
                ArrayList<String> values = new ArrayList<String>();
                values.add(String.valueOf((int)(totalMillis/1000)));
                PiLockerUD.getInstance().reportWithStrings(264725, values);
                StatReporter.report(PiLockerUD.getInstance().getPluginContext(), 264541, 4);
            }
        });
        actionButton  = (Button) findViewById(R.id.b4);
        actionButton.setShadowLayer(25, 0, 0, Color.WHITE);
        // Its text is set by initFocusMode or initLockMode. In focus mode it asks the controller
        // to show focus mode; otherwise it resets the goal display and shows the controller's
        // focus-mode view with false.
        actionButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (isEnterAnimating()) {
                    return;
                }
                mHandler.removeMessages(MSG_TICK);
                if (lockerController != null) {
                    if (isFromFocus) {
                        StatReporter.report(PiLockerUD.getInstance().getPluginContext(), 264542, 4);
                        lockerController.showFocusMode(true);
                    } else {
                        StatReporter.report(PiLockerUD.getInstance().getPluginContext(), 264455, 4);
                        FocusModeDetailView.this.showGoalDisplay();
                        lockerController.getFocusModeView().setVisibility(View.VISIBLE);
                        lockerController.getFocusModeView().showFocusMode(false);
                    }
                }
            }
        });
        
        ((ImageView)findViewById(R.id.a8)).setOnClickListener(actionClickListener);
        ((ImageView)findViewById(R.id.a9)).setOnClickListener(actionClickListener);
    }
    
    /**
     * Grows target from a small height to its natural height and leaves it at WRAP_CONTENT. The
     * width used for measuring is target's measured width, or widgetHeader's width when that is 0.
     * The height spec of 0 means UNSPECIFIED. The duration is one millisecond per dp of the final
     * height: 300 px at density 2 runs 150 ms.
     */
    public static void expand(final View target, final View widgetHeader, boolean init)
    {
        int widthReferOffset = target.getMeasuredWidth();
        if (widthReferOffset == 0 && widgetHeader != null) {
            widthReferOffset = widgetHeader.getWidth();
        }
        target.measure(
                MeasureSpec.makeMeasureSpec(widthReferOffset, MeasureSpec.EXACTLY),
                0);
        final int targetHeight = target.getMeasuredHeight();
        
        // The animation starts from 1 px, unless init is set, in which case it continues from the
        // current height; refreshAppList uses this to grow the grid from its collapsed size.
        int initialHeight = 1;
        if (init) {
            initialHeight = target.getHeight();
        }
        target.getLayoutParams().height = initialHeight;
        target.setVisibility(View.VISIBLE);
        final int fInitialHeight= initialHeight;
        
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t)
            {
                // Linear interpolation between the two heights. From 1 px to 301 px at time 0.5
                // this gives 151.
                int newHeight = (int) (fInitialHeight + (targetHeight - fInitialHeight) * interpolatedTime);
                // On the last frame the height goes back to WRAP_CONTENT, so later content changes
                // can still resize the view.
                if (interpolatedTime == 1) {
                    newHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                target.getLayoutParams().height = newHeight;
                target.requestLayout();
            }
            
            @Override
            public boolean willChangeBounds()
            {
                return true;
            }
        };
        
        // 1dp/ms
        a.setDuration((int) (targetHeight / target.getContext().getResources().getDisplayMetrics().density));
        target.startAnimation(a);
    }
    
    /**
     * Shrinks target from its measured height to endHeight over one millisecond per dp of the
     * starting height. The listener's onAnimationEnd is called from the final frame and then
     * cleared, so a repeated final frame cannot call it twice. With endHeight 0 the last frame
     * sets the view GONE instead of writing a height.
     */
    public static void collapse(final View target, final int endHeight, Animation.AnimationListener listener)
    {
        final int initialHeight = target.getMeasuredHeight();
        Animation a = new Animation()
        {
            private AnimationListener pendingListener = listener;

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t)
            {
                if (interpolatedTime == 1) {
                    if (pendingListener != null) {
                        pendingListener.onAnimationEnd(this);
                        pendingListener = null;
                    }
                    if (endHeight == 0) {
                        target.setVisibility(View.GONE);
                        return;
                    }
                }
                // Example: from 400 to 200 at time 0.25 the height is 400 - 50 = 350.
                target.getLayoutParams().height = initialHeight - (int) ((initialHeight - endHeight) * interpolatedTime);
                target.requestLayout();
            }
            
            @Override
            public boolean willChangeBounds()
            {
                return true;
            }
        };
        
        // 1dp/ms
        a.setDuration((int) (initialHeight / target.getContext().getResources().getDisplayMetrics().density));
        target.startAnimation(a);
    }
    
    /**
     * Entry point once the mode is set. Focus mode only initialises its views and the tick; lock
     * mode also starts the background load of app usage and the week chart.
     */
    public void loadData()
    {
        if (isFromFocus) {
            initFocusMode();
        } else {
            initLockMode();

            loadDataInfoAsync();
        }
    }
    
    /**
     * Restores both goal texts from the session's goal, which drops any unsaved value in the
     * editor, and leaves edit mode.
     */
    void showGoalDisplay()
    {
        goalDisplayLayout.setVisibility(View.VISIBLE);
        goalEditLayout.setVisibility(View.INVISIBLE);
        FocusSession session = FocusManager.getInstance().getSession();
        String hours = String.valueOf(session.getPhoneUseTimeGoal());
        goalValueText.setText(hours);
        goalText.setText(String.format(LockerPlugin.getInstance().getString(R.string.au), session.getPhoneUseTimeGoal()));
        editingGoal = false;
    }
    
    /**
     * The first call opens the editor. The second call saves the shown value into the session,
     * with 3 if it does not parse, redraws the goal and use time, and reports the new value.
     */
    void toggleGoalEdit()
    {
        if (editingGoal) {
            int value = 3;
            
            try {
                value = Integer.valueOf(goalValueText.getText().toString());
            } catch (NumberFormatException e) {
                
            }

            FocusManager.getInstance().getSession().setPhoneUseTimeGoal(value);
            showGoalDisplay();
            resetGoalAndTime();

            ArrayList<String > values = new ArrayList<String>();
            values.add(String.valueOf(value));
            StatReporter.report(PiLockerUD.getInstance().getPluginContext(), 264452, values, 4);
        }  else {
            
            goalDisplayLayout.setVisibility(View.INVISIBLE);
            goalEditLayout.setVisibility(View.VISIBLE);
            editingGoal = true;
        }
        
        
    }

    /**
     * Formats the session's phone-use time and colours the goal bar. Example: 5,025,000 ms gives
     * hours 1, minute 23 and second 45, and the hours branch shows only hours and minutes. With
     * hours 0, the minutes-and-seconds format is used, or the seconds-only format when minutes are
     * also 0.
     */
    public void resetGoalAndTime()
    {
        FocusSession session = FocusManager.getInstance().getSession();
        int hours = (int) (session.getPhoneUseTime() / ONE_HOUR_MILLIS);
        int minute = (int) ((session.getPhoneUseTime() - hours * ONE_HOUR_MILLIS) / (1000 * 60));
        int second = (int) ((session.getPhoneUseTime() - hours * ONE_HOUR_MILLIS - minute * (1000 * 60)) / 1000);

        String time;
        if (hours == 0) {
            if (minute == 0) {
                time = String.format(LockerPlugin.getInstance().getString(R.string.bf), second);
            } else {
                time = String.format(LockerPlugin.getInstance().getString(R.string.bg), minute, second);
            }
        } else {
            time = String.format(LockerPlugin.getInstance().getString(R.string.bc), hours, minute);
        }
        goalTimeText.setText(time);

        // Once use time exceeds the goal converted to milliseconds, a fixed text is shown;
        // otherwise the text is formatted with the session's extra hours.
        if (session.getPhoneUseTime() > session.getPhoneUseTimeGoal() * ONE_HOUR_MILLIS) {
            statusText.setText(LockerPlugin.getInstance().getString(R.string.ax));
        } else {
             String status = String.format(LockerPlugin.getInstance().getString(R.string.aw), session.getExtraHours());
             statusText.setText(status);
        }
       

        // Percent of goal used. Example: 1.5 h against a 3 h goal gives 50. At 4.5 h the result is
        // 150, which ProgressBar caps at its max of 100, and the drawable switches because goal is
        // at least the max.
        int goal = (int) ((1.0f * session.getPhoneUseTime() / (float)ONE_HOUR_MILLIS) / session.getPhoneUseTimeGoal() * 100);
        goalProgressBar.setProgress(goal);
        if (goal >= goalProgressBar.getMax()) {
            goalProgressBar.setProgressDrawable(LockerPlugin.getInstance().getDrawable(R.drawable.f));
        } else {
            goalProgressBar.setProgressDrawable(LockerPlugin.getInstance().getDrawable(R.drawable.e));
        }
        
        usageChart.setGoal(session.getPhoneUseTimeGoal());
    }
    
    /**
     * Sets up lock mode: shows the goal row and use time, hides the focus-only views, binds the
     * goal editor buttons and shows the pedometer only when a step sensor exists. It finishes by
     * saving an action record.
     */
    public void initLockMode()
    {
        
        
        resetGoalAndTime();

        lockControls.setVisibility(View.VISIBLE);
        // Records which widgets are visible for expandWidgetOneIfSoEmpty and
        // reportAllWidgetExposure.
        widgetVisible[0] = true;
        extraControls.setVisibility(View.GONE);
        widgetVisible[1] = false;
        focusControls.setVisibility(View.GONE);
        focusHeader.setVisibility(View.GONE);
        
        actionButton.setText(LockerPlugin.getInstance().getString(R.string.az));
        stopButton.setVisibility(View.GONE);
        findViewById(R.id.b3).setVisibility(View.GONE);
        goalLimitHint.setVisibility(View.GONE);
        View positionView = findViewById(R.id.a5);

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) positionView.getLayoutParams();
        // The margin depends on isFromFocus; on the loadData path this method runs only when
        // isFromFocus is false.
        layoutParams.topMargin = LockerPlugin.getInstance().getResources().getDimensionPixelSize(isFromFocus ? R.dimen.h : R.dimen.g);
        positionView.setLayoutParams(layoutParams);
        Typeface typeface = Typeface.createFromAsset(LockerPlugin.getInstance().getResources().getAssets(), "ROBOTO-THIN.TTF");
        goalValueText.setTypeface(typeface);
        // The plus and minus buttons get their listener here rather than in onFinishInflate, so
        // the editor only changes the value after initLockMode has run.
        increaseButton  = (Button) findViewById(R.id.ai);
        increaseButton.setOnClickListener(mEditClickListener);
        decreaseButton  = (Button) findViewById(R.id.ah);
        decreaseButton.setOnClickListener(mEditClickListener);
        
        goalDisplayLayout.setVisibility(View.VISIBLE);
        goalEditLayout.setVisibility(View.INVISIBLE);
        
        FocusSession session = FocusManager.getInstance().getSession();
        goalText.setText(String.format(LockerPlugin.getInstance().getString(R.string.au), session.getPhoneUseTimeGoal()));
        String hours = String.valueOf(session.getPhoneUseTimeGoal());
        goalValueText.setText(hours);

            if (!StepCounter.getInstance().hasStepSensor()) {
                pedometerWidget.setVisibility(View.GONE);
                widgetVisible[2] = false;
            } else {
                pedometerWidget.setVisibility(View.VISIBLE);
                widgetVisible[2] = true;
            }
        
        
        ActionDataSaver.saveAction(264451, null);
    }
    
    /**
     * Counts the visible widgets. When at most two are visible and the usage panel is still
     * closed, it opens the panel by clicking widgetToggle after 100 ms. The label is checked again
     * inside the runnable, because a click in between would have changed it.
     */
    public void expandWidgetOneIfSoEmpty() {
        int count = 0;
        for (boolean item : widgetVisible) {
            if (item) {
                count++;
            }
        }
        
        if (count <= 2 && widgetToggle.getText().toString().equals(collapseLabel)) {
            postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    if (widgetToggle.getText().toString().equals(collapseLabel)) {
                        widgetToggle.performClick();
                    }
                }
            }, 100);
        }
    }
    
    /**
     * Divides by a fixed factor of 2, so px2sp(100) returns 50.
     */
    public static float px2sp(float pxValue) {
        return pxValue / 2f;
    }
    
    /**
     * Sets up focus mode: step progress, focus-only controls, the button labels and the two time
     * texts. It then restarts the one-second tick, removing any pending tick first so that only
     * one chain runs.
     */
    public void initFocusMode()
    {
        
        FocusManager manager = FocusManager.getInstance();
        FocusSession session = manager.getSession();
        
        refreshProgress();
        
        focusHeader.setVisibility(View.VISIBLE);
        
        lockControls.setVisibility(View.GONE);
        extraControls.setVisibility(View.GONE);
        
        PiLockerUD.getInstance().reportWhenReady(264731, null);
        focusControls.setVisibility(View.VISIBLE);
        
        actionButton.setText(LockerPlugin.getInstance().getString(R.string.b6));
        stopButton.setText(LockerPlugin.getInstance().getString(R.string.b3));
        stopButton.setVisibility(View.VISIBLE);
        findViewById(R.id.b3).setVisibility(View.VISIBLE);

        // Session length is the completed intervals times INTERVAL plus the time elapsed in the
        // current interval; refreshTimeTexts repeats this sum on every tick.
        long totalMillis = session.sessionIntervals * FocusManager.INTERVAL + manager.getElapsed();

        elapsedText.setText(getTimeString(session.getTotalFocus() + manager.getElapsed(), false, true));
        // Timer text size is 50 sp, through px2sp's fixed factor.
        timerText.setTextSize(px2sp(100));
        timerText.setText(getTimeString(totalMillis, true, false));
        // Keeps the session texts and the stage current, once a second.
        mHandler.removeMessages(MSG_TICK);
        mHandler.sendEmptyMessageDelayed(MSG_TICK, 1000);

        pedometerWidget.setVisibility(View.GONE);
    }

    /**
     * Skips setText when the text would not change, so the once-a-second refresh does not rewrite
     * identical text.
     */
    private static void setTextIfChanged(final QTextView textView, final String newText) {
        if (textView != null && !textView.getText().toString().equals(newText)) {
            textView.setText(newText);
        }
    }

    /**
     * Reads FocusManager's item 0 as a StepFocusItem. When the current stage equals the last
     * threshold and the total has reached the goal, it shows a full bar, the last stage image and
     * a completed text with the accumulated count. Otherwise the bar runs from 0 to the goal, the
     * count label is moved to the bar's filled end, and the stage image and name follow the
     * current stage.
     */
    void refreshProgress()
    {
        FocusManager manager = FocusManager.getInstance();
        StepFocusItem stepFocusItem = (StepFocusItem)manager.getFocusItem(0);
        
        int count = stepFocusItem.getAccumulatedTotal();
        if (stepFocusItem.getCurrentValue() == stepFocusItem.getThresholds()[stepFocusItem.getThresholds().length - 1] && stepFocusItem.getTotal() >= stepFocusItem.getGoal()) {
            
            stageProgressBar.setProgress(stageProgressBar.getMax());
            stageIcon.setImageDrawable(LockerPlugin.getInstance().getDrawable(stageDrawables[stageDrawables.length - 1]));
            progressContainer.setVisibility(View.GONE);
            completedText.setVisibility(View.VISIBLE);

            setTextIfChanged(completedText, String.format(LockerPlugin.getInstance().getString(R.string.bj), count));
        } else {
            progressContainer.setVisibility(View.VISIBLE);
            completedText.setVisibility(View.GONE);
            stageProgressBar.setVisibility(View.VISIBLE);
            stageProgressBar.setMax(stepFocusItem.getGoal());
            stageProgressBar.setProgress(stepFocusItem.getTotal());
            // the bar may not be laid out yet; retry once after a short delay
            if (stageProgressBar.getWidth() != 0) {
                positionProgressLabel();
            } else {
                stageProgressBar.postDelayed(new Runnable() {
                    
                    @Override
                    public void run() {
                        if (stageProgressBar.getWidth() != 0) {
                            positionProgressLabel();
                        }                        
                    }
                }, 100);
            }
            

            setTextIfChanged(progressCountText, String.format(LockerPlugin.getInstance().getString(R.string.bi), stepFocusItem.getTotal()));
            setTextIfChanged(goalMaxText, String.format(LockerPlugin.getInstance().getString(R.string.bm), stepFocusItem.getGoal()));
            setTextIfChanged(hintText, LockerPlugin.getInstance().getString(R.string.b0));
            // This stage index selects from both stageDrawables and stageNames, so it must be
            // valid for both arrays.
            int stage = stepFocusItem.getCurrentValue();
            stageIcon.setImageDrawable(LockerPlugin.getInstance().getDrawable(stageDrawables[stage]));
            setTextIfChanged(stageNameText, stageNames[stage]);
        }
        
    }
    private QTextView completedText;
    /**
     * Places the count label so that its right edge sits 3 dp left of the bar's filled end.
     * Example: bar left 20, width 600, progress 2,500 of 5,000 gives 320; a label 80 wide and 3 dp
     * = 6 px leave a margin of 234. Below minLabelOffset the label becomes invisible but still
     * moves, and layout is requested only when the margin changes.
     */
    private void positionProgressLabel()
    {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) progressCountText.getLayoutParams();
        int offset = stageProgressBar.getLeft() + stageProgressBar.getWidth() * stageProgressBar.getProgress() / stageProgressBar.getMax() - progressCountText.getWidth() - DimenUtil.dip2px(getContext(), 3);
        if (offset < minLabelOffset) {
            progressCountText.setVisibility(View.INVISIBLE);
        } else {
            progressCountText.setVisibility(View.VISIBLE);
        }
        if (layoutParams.leftMargin != offset) {
            layoutParams.leftMargin = offset;

            progressCountText.requestLayout();
        }
    }
    
    /**
     * Same two time texts as initFocusMode, recomputed on each tick from the session and the
     * elapsed time.
     */
    void refreshTimeTexts()
    {
        FocusManager manager = FocusManager.getInstance();
        FocusSession session = manager.getSession();
        long totalMillis = session.sessionIntervals * FocusManager.INTERVAL + manager.getElapsed();

        elapsedText.setText(getTimeString(session.getTotalFocus() + manager.getElapsed(), false, true));
        timerText.setText(getTimeString(totalMillis, true, false));
    }

    /**
     * Picks a format by size: days, hours, minutes or seconds. Example: 90,061,000 ms is 1 day, 1
     * h, 1 min, 1 s; longVersion shows only days and hours. 3,725,000 ms gives 1 h 2 min 5 s, and
     * 125,000 ms gives 2 min 5 s. longVersion changes only the day and hour branches.
     */
    public static CharSequence getTimeString(long millis, boolean skipSeconds, boolean longVersion)
    {
        String str;
        if (millis >= (1000 * 60 * 60 * 24)) {
            int day = (int) (millis / (1000 * 60 * 60 * 24));
            int hour = (int) (millis % (1000 * 60 * 60 * 24) / ONE_HOUR_MILLIS);
            int minute = (int) (millis % ONE_HOUR_MILLIS) / (1000 * 60);
            int second = (int) (millis % (1000 * 60)) / 1000;
            if (longVersion) {
                str = String.format(LockerPlugin.getInstance().getString(R.string.bs), day, hour);
            } else {
                str = String.format(LockerPlugin.getInstance().getString(R.string.bq), day, hour, minute, second);
            }
        } else if (millis >= ONE_HOUR_MILLIS) {

            int hour = (int) ((millis / ONE_HOUR_MILLIS));
            int minute = (int) (millis % ONE_HOUR_MILLIS) / (1000 * 60);
            int second = (int) (millis % (1000 * 60)) / 1000;
            if (longVersion) {
                str = String.format(LockerPlugin.getInstance().getString(R.string.br), hour, minute);
            } else {
                str = String.format(LockerPlugin.getInstance().getString(R.string.bp), hour, minute, second);
            }
        } else if (millis >= (1000 * 60)) {
            // The cast comes before the division, and the value fits in an int because this branch
            // only sees values below 3,600,000.
            int minute = (int) millis / (1000 * 60);
            int second = (int) (millis % (1000 * 60)) / 1000;
            str = String.format(LockerPlugin.getInstance().getString(R.string.bo), minute, second);
        } else {
            int second = (int) millis / (1000);
            str = String.format(LockerPlugin.getInstance().getString(R.string.bn), second);
        }
        CharSequence result;
        // With skipSeconds set, the first occurrence of each of four unit strings is shrunk to 40%
        // and drawn in a light typeface, leaving the digits at full size. Without it, the plain
        // string is returned.
        if (skipSeconds) {
            SpannableString spannableString = new SpannableString(str);
            result = spannableString;
            
            String[] texts = new String[] {
                    LockerPlugin.getInstance().getString(R.string.a1),
                    LockerPlugin.getInstance().getString(R.string.a2),
                    LockerPlugin.getInstance().getString(R.string.a3),
                    LockerPlugin.getInstance().getString(R.string.a4)
            };
            
            // The typeface is loaded from assets on every call, which happens once a second for
            // the timer.
            Typeface typeface = Typeface.createFromAsset(LockerPlugin.getInstance().getResources().getAssets(), "SourceHanSansCN-Light.ttf");
            for (String s : texts) {
                int foundIndex = str.indexOf(s);
                if (foundIndex >= 0) {
                    spannableString.setSpan(new RelativeSizeSpan(0.4f), foundIndex, foundIndex + s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableString.setSpan(new CustomTypefaceSpan("", typeface), foundIndex,  foundIndex + s.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                }
                
            }
        } else {
            result = str;
        }
        return result;
    }
    
    public void setLockerManager(LockerManager controller)
    {
        this.lockerController = controller;
    }
    
    /**
     * Asks the plugin's service 12 for the package's app info, with flag 4, and returns its icon,
     * or null when no info comes back.
     */
    public static Drawable getAppIcon(String packName)
    {
        AppInfo pkgInfo = 
                ((AppInfoService) PiLockerUD.getInstance().getPluginContext().getService(12)).getAppInfo(packName, 4);
        if (pkgInfo == null) {
            return null;
        }
        return pkgInfo.getIcon();
    }
    
    /**
     * In focus mode, sets the title's top margin to focusTitleTopMargin minus the timer's height
     * below its baseline. Example: timer height 140, baseline 110 and a wanted margin of 60 give a
     * margin of 30. The check skips the update once the margin already matches. setLayoutParams is
     * posted so that it runs after this layout pass instead of requesting layout in the middle of
     * it.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        if (isFromFocus) {
            int bottomGap = timerText.getHeight() - timerText.getBaseline();
            final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) titleText.getLayoutParams();
            int newMargin = focusTitleTopMargin - bottomGap;
            if (layoutParams.topMargin + bottomGap != focusTitleTopMargin) {
                layoutParams.topMargin = newMargin;
                post(new Runnable() {
                    
                    @Override
                    public void run() {
                        titleText.setLayoutParams(layoutParams);
                    }
                });
            }
        }
    }

    /**
     * Runs on LockerManager's background queue with no delay. It skips this app and system apps,
     * drops apps with no usage info or no icon, and inserts the rest in descending usage order.
     * Example: values [50, 20] plus 30 gives [50, 30, 20]. A value equal to an existing one goes
     * after it, because the comparison is strict. The top eight go into appIcons and
     * appUsageValues, and the grid is refreshed on mHandler's thread.
     */
    public void loadDataInfoAsync()
    {
        LockerManager.getInstance().postBackground(new Runnable() {
            
            @Override
            public void run() {
                List<AppInfo> appList = 
                        ((AppInfoService) LockerPlugin.getInstance().getPluginContext().getService(12))
                        .getAppList(2, 2);
                
                String piPkgName = LockerPlugin.getInstance().getPluginContext().appContext.getPackageName();

                List<Drawable> drawableLst = new ArrayList<Drawable>();
                List<Integer> usageValues = new ArrayList<Integer>();
                List<CharSequence> names = new ArrayList<CharSequence>();
                List<String> pkgNameList = new ArrayList<String>();

                for (AppInfo item : appList) {
                    if (piPkgName.equals(item.getPackageName()) || item.isSystemApp()) {
                        continue;
                    }
                    
                    SoftwareUseageInfo info = UsageStatsHelper.getInstance(getContext())
                            .getUsageInfo(item.getPackageName());
                    if (info != null) {
                        // keep the lists sorted by usage, highest first
                        int targetIndex = -1;
                        for (int i = 0; i < usageValues.size(); i++) {
                            if (info.usageValue > usageValues.get(i)) {
                                targetIndex = i;
                                break;
                            }
                        }
                        
                        String pkgName = item.getPackageName();
                        Drawable iconDrawable = getAppIcon(pkgName);
                        if (iconDrawable != null) {
                            if (targetIndex == -1) {
                                usageValues.add(info.usageValue);
                                drawableLst.add(iconDrawable);
                                names.add(item.getAppName());
                                pkgNameList.add(pkgName);
                            } else {
                                usageValues.add(targetIndex, info.usageValue);
                                drawableLst.add(targetIndex, iconDrawable);
                                names.add(targetIndex, item.getAppName());
                                pkgNameList.add(targetIndex, pkgName);
                            }
                        }

                        
                    }
                }  // end of for

                // Only the first eight sorted apps are kept; refreshAppList shows four or eight of
                // them.
                final int maximumCount = 8;
                appIcons.clear();
                appUsageValues.clear();
                for (int i = 0; i < Math.min(maximumCount, drawableLst.size()); i++) {
                    appIcons.add(drawableLst.get(i));
                    appUsageValues.add(usageValues.get(i));
                    
                }
                // Called on this background thread; refreshWeekChart posts its own label update to
                // mHandler.
                refreshWeekChart();
                
                if (pedometerWidget != null) {
                    pedometerWidget.refreshStep();
                }
                
                
                // 在主线程更新GridView
                mHandler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        // The toggle appears only when there are more than the four apps the
                        // collapsed grid can show.
                        if (appIcons.size() > 4) {
                            appListToggle.setVisibility(View.VISIBLE);
                        }
                        refreshAppList(false);
                    }
                });
            }
        }, 0);
    }

    /**
     * Reports the indexes of the visible widgets. Example: flags [true, false, true] report [0,
     * 2].
     */
    public void reportAllWidgetExposure()
    {
        ArrayList<Integer> params = new ArrayList<Integer>();
        for (int i = 0; i < widgetVisible.length; i++) {
            if (widgetVisible[i]) {
                params.add(i);
            }
        }
        PiLockerUD.getInstance().reportWithIntegers(264728, params);
    }
    
    /**
     * Fills the usage chart with this week's use time. The goal comes from FocusModeConfig, not
     * from the session, and negative entries count as 0. DAY_OF_WEEK runs from Sunday 1 to
     * Saturday 7; the steps below turn it into Monday 0 up to Sunday 6, so Wednesday's 4 becomes
     * 2.
     */
    private void refreshWeekChart() {
        usageChart.setGoal(FocusModeConfig.getInstance().getPhoneUseTimeGoal());

        long[] usages = FocusManager.getInstance().getWeekPstime();
        for (int i = 0; i < usages.length; i++) {
            if (usages[i] < 0) {
                usages[i] = 0;
            }
        }
        
        GregorianCalendar calendar = new GregorianCalendar();
        
        calendar.setTimeInMillis(System.currentTimeMillis());
        int day = calendar.get(GregorianCalendar.DAY_OF_WEEK) - 1;
        if (day == 0) {
            day = 7;
        }
        day--; // 0-based day index
        usageChart.setTodayIndex(day);
        // Steps back to Monday to get the start of the range, then forward six days to Sunday for
        // the end. Months are shifted to 1-based, and the label reads month.day-month.day.
        calendar.add(GregorianCalendar.DATE, -day);
        final int startMonth = calendar.get(GregorianCalendar.MONTH) + 1;
        final int startDate = calendar.get(GregorianCalendar.DATE);
        calendar.add(GregorianCalendar.DATE, 6);
        final int endMonth = calendar.get(GregorianCalendar.MONTH) + 1;
        final int endDate = calendar.get(GregorianCalendar.DATE);
       
        final String rangeLabel = String.format("%d.%d-%d.%d", startMonth, startDate, endMonth, endDate);
        float[] hours = new float[7];
        // Only the first seven entries are read, so getWeekPstime must return at least seven.
        // Milliseconds become hours: 5,400,000 ms is 1.5.
        for (int i = 0; i < 7; i++) {
            hours[i] = (float) (usages[i] / 1000.0 / 60 / 60);
        }
        usageChart.setData(hours);
        
        // The range label is posted to mHandler because this method runs on the background thread
        // in loadDataInfoAsync.
        mHandler.post(new Runnable() {
            
            @Override
            public void run() {
                weekRangeText.setText(rangeLabel);
            }
        });
    }
    
    /**
     * The list state lives in the appListToggle label. If the toggle is hidden, which happens
     * while there are four or fewer apps, four items are shown with no animation. If the label
     * reads expandLabel, eight items are filled and the container grows from its current height.
     * Otherwise eight items stay visible while the container shrinks back to appGridHeight, and a
     * second call with collapseAnimation true then trims the list to four.
     */
    private void refreshAppList(boolean collapseAnimation)
    {

        int maximumCount = 8;
        Boolean expandAnimation = null; // just refresh the list, init state
        if (appListToggle != null && appListToggle.getVisibility() == View.VISIBLE) {
            if (appListToggle.getText().toString().equals(expandLabel)) {
                maximumCount = 8; // refresh data in current state
                expandAnimation = true;
                // Records the collapsed height before the first expansion, so that a later
                // collapse has a height to return to.
                if (appGridHeight == 0) {
                    appGridHeight = appGridContainer.getHeight();
                }
            } else {
                if (!collapseAnimation) {
                    expandAnimation = false;
                    // If the grid has never been expanded there is no height to shrink to, so the
                    // list is cut to four at once and the collapse animation below is skipped.
                    if (appGridHeight == 0) {
                        maximumCount = 4;
                    }
                } else {
                    maximumCount = 4;
                }
            }
        } else {
            maximumCount = 4;
        }
        fillAppItems(appIcons, appUsageValues, maximumCount);
        
        if (expandAnimation != null) {

            if (expandAnimation) {
                // With init set, the grid grows from its current, collapsed height instead of from
                // 1 px.
                expand(appGridContainer, null, true);
            } else  {
                if (appGridHeight != 0) {
                    collapse(appGridContainer, appGridHeight, new Animation.AnimationListener() {
                        
                        @Override
                        public void onAnimationStart(Animation animation) {
                            
                        }
                        
                        @Override
                        public void onAnimationRepeat(Animation animation) {
                            
                        }
                        
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            
                            // Posted so that the second pass, which trims the list to four, runs
                            // after the final animation frame rather than inside
                            // applyTransformation.
                            mHandler.post(new Runnable() {
                                
                                @Override
                                public void run() {
                                    refreshAppList(true);
                                    appGrid.postInvalidate();
                                    appGridContainer.postInvalidate();
                                }
                            });
                        }
                    });
                }
            }
        }
    }
    
    /**
     * Rebuilds appItems from the first count entries, limited by both lists, and labels each item
     * with its usage value. Whether the list is empty is judged on the given icon list: when it is
     * empty, the empty layout replaces the grid.
     */
    void fillAppItems(List<Drawable> appIcons, List<Integer> appUsageValues,
            int count)
    {
        appItems.clear();
        for (int i = 0; i < Math.min(count, appIcons.size()) && i < appUsageValues.size(); i++) {
            AppItem item = new AppItem();
            item.icon = appIcons.get(i);
            item.name = String.format(LockerPlugin.getInstance().getString(R.string.bt), appUsageValues.get(i));
            appItems.add(item);
        }
        
        if (appIcons.size() == 0) {
            LinearLayout emptyLayout = (LinearLayout) findViewById(R.id.au);
            emptyLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.az).setVisibility(View.GONE);
            QTextView primaryText = (QTextView) emptyLayout.findViewById(R.id.av);
            QTextView secondaryText = (QTextView) emptyLayout.findViewById(R.id.aw);
            secondaryText.setVisibility(View.GONE);
            Button button = (Button) emptyLayout.findViewById(R.id.ax);
            button.setVisibility(View.GONE);
            int textresid = R.string.b9;
                // When EnvChecker is not ready, the empty state uses the other message and shows
                // the secondary text and the button, which is wired to actionClickListener.
                if (!EnvChecker.isReady()) {
                    textresid = R.string.b_;
                    secondaryText.setVisibility(View.VISIBLE);
                    button.setVisibility(View.VISIBLE);
                    button.setOnClickListener(actionClickListener);
                }
            primaryText.setText(LockerPlugin.getInstance().getString(textresid));
        } else {
            findViewById(R.id.au).setVisibility(View.GONE);
            findViewById(R.id.az).setVisibility(View.VISIBLE);
            appAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Ignores null. Otherwise it stores the bitmap and waits for the next pre-draw; the listener
     * removes itself, so it fires only once. Blurring the bitmap then goes to the front of the
     * controller's background queue, and bgWallpaper is invalidated from there through
     * postInvalidate. The controller must be set by then.
     */
    public void inputBgBitmap(Bitmap bitmap)
    {
        if (bitmap == null) {
            return;
        }
        backgroundBitmap = bitmap;

        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            
            @Override
            public boolean onPreDraw() {
                getViewTreeObserver().removeOnPreDrawListener(this);

                lockerController.getBackgroundHandler().postAtFrontOfQueue(new Runnable() {
                    
                    @Override
                    public void run() {
                        BlurUtil.blurBitmap(backgroundBitmap, 3, true);
                        bgWallpaper.postInvalidate();
                    }
                });
                return true;
            }
        });
    }

    @Override
    public View getView()
    {
        return this;
    }
    
    /**
     * Set by the caller around the entrance animation; the click listeners read it through
     * isEnterAnimating.
     */
    public void setDoingEnterAnimation(boolean value)
    {
        doingEnterAnimation = value;
    }
    
    boolean isEnterAnimating()
    {
        return doingEnterAnimation;
    }
    
    @Override
    public void requestLayout()
    {
        super.requestLayout();
    }
}
