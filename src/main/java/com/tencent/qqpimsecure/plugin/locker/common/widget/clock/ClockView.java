/*
 * Shows a large hours:minutes clock above a line holding the month/day and the weekday, with a
 * weather view optionally pushed to the right end of that line. The constructor builds the views
 * and fills them once. After that, doOnResume starts a main-thread handler that wakes every second
 * and rewrites the text only when the minute number changes, and doOnStop ends that loop. The date
 * line has a negative top margin that its own onLayout keeps correcting, so the date text sits
 * just under the time digits. All child views are built only outside edit mode, and the text
 * updates rely on that path having run.
 */
package com.tencent.qqpimsecure.plugin.locker.common.widget.clock;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.qqpimsecure.plugin.locker.R;
import com.tencent.qqpimsecure.plugin.locker.common.LockerPlugin;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ClockView extends LinearLayout {
    public TextView mTimeView;
    public TextView mDateView;
    public boolean isShowWeather = true;
    public LinearLayout mLine2;
    public TextView mDateView2;
    private boolean mCompact;
    private Context mContext;
    public WeatherView mWeatherView;

    public ClockView(Context context, boolean needWeatherInfo, boolean compactMode) {
        super(context);
        mContext = context;
        mCompact = compactMode;
        initViews(context, needWeatherInfo);

        // Views exist only outside edit mode, so the first fill is guarded the same way; in edit
        // mode mTimeView stays null.
        if (!isInEditMode()) {
            setTimeAndDate(new Date());
        }
    }

    /**
     * Halves the value, and callers pass the result to setTextSize, which reads it as sp: 130
     * gives 65sp for the time and 30 gives 15sp for the date.
     */
    public static float px2sp(float pxValue) {
        return pxValue / 2;
    }

    void initViews(Context context, boolean needWeatherInfo) {
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        if (!isInEditMode()) {
            mTimeView = new TextView(context);
            mTimeView.setTextColor(LockerPlugin.getInstance().getColor(R.color.clock_text));
            mTimeView.setTextSize(px2sp(130));
            // The same thin typeface is reused for the date digits below.
            Typeface timeTf = Typeface.createFromAsset(LockerPlugin.getInstance()
                    .getPluginContext().getAssets(), "ROBOTO-THIN.TTF");
            mTimeView.setTypeface(timeTf);
            mTimeView.setPadding(mTimeView.getPaddingLeft(),
                    mTimeView.getPaddingTop(), mTimeView.getPaddingRight(), 0);
            mTimeView.setIncludeFontPadding(false);
            addView(mTimeView);

            // 第一行：日期，一星期
            mDateView = new TextView(context);
            mDateView.setTextColor(LockerPlugin.getInstance().getColor(R.color.clock_text));
            mDateView.setTextSize(px2sp(30));
            mDateView.setGravity(Gravity.TOP);
            mDateView.setTypeface(timeTf);
            mDateView.setIncludeFontPadding(false);
            mDateView2 = new TextView(context);
            mDateView2.setTextColor(LockerPlugin.getInstance().getColor(R.color.clock_text));
            mDateView2.setTextSize(px2sp(30));
            mDateView2.setGravity(Gravity.TOP);
            Typeface sourceTf = Typeface.createFromAsset(LockerPlugin
                    .getInstance().getPluginContext().getAssets(), "SourceHanSansCN-Light.ttf");
            mDateView2.setTypeface(sourceTf);
            mDateView2.setIncludeFontPadding(false);
            // 整个布局
            mLine2 = new DateLine(context);
            mLine2.setBaselineAligned(true);
            mLine2.setOrientation(LinearLayout.HORIZONTAL);
            mLine2.setGravity(Gravity.TOP);
            {
                // 日期，一星期
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                mLine2.addView(mDateView, lp);
                lp = new LinearLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                mLine2.addView(mDateView2, lp);
            }
            // Recorded so that doOnResume only forwards to the weather view when one was
            // requested.
            isShowWeather = needWeatherInfo;
            // 天气
            if (needWeatherInfo) {
                // Adds to the line after the two date views, so the weather view ends up
                // rightmost.
                showWeather();
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // The same -30 goes into the params and into DateLine, which later replaces the params
            // value with -30 minus the date view's top offset.
            lp.topMargin = ((DateLine) mLine2).topMargin = -30;
            // Compact mode insets the date line by 6 pixels on each side.
            if (mCompact) {
                lp.leftMargin = 6;
                lp.rightMargin = 6;
            }
            addView(mLine2, lp);
        }
    }

    public void showWeather() {
        // 空白填充
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                0, LayoutParams.MATCH_PARENT);
        // A zero-width filler with weight 1 takes all spare width and pushes the weather view to
        // the right end.
        lp.weight = 1;
        mLine2.addView(new LinearLayout(mContext), lp);
        // 天气
        mWeatherView = new WeatherView(mContext);
        lp = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        mLine2.addView(mWeatherView, lp);
        // The weather view starts with placeholder text until a refresh finds cached data.
        mWeatherView.showInitState();
    }

    /**
     * Holds the date text at a fixed offset from its slot in the parent, however far down inside
     * this line the date view is placed.
     */
    private class DateLine extends LinearLayout {

        public DateLine(Context context) {
            super(context);
        }

        public int topMargin;

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) getLayoutParams();
            int y = mDateView.getTop();
            // Subtracts the date view's top inside this line. If that top is 4, the margin becomes
            // -34, so the date text starts 30 pixels above the slot, under the time digits. The
            // params are reset only when the value differs, because setLayoutParams requests
            // another layout and resetting every time would loop.
            if (llp.topMargin != topMargin - y) {
                llp.topMargin = topMargin - y;
                setLayoutParams(llp);
            }
        }
    }

    Boolean mFlag = false;
    SimpleDateFormat mTimeFormat12 = new SimpleDateFormat(
            "hh:mm");
    SimpleDateFormat mTimeFormat24 = new SimpleDateFormat(
            "HH:mm");
    SimpleDateFormat mDateFormat = new SimpleDateFormat(
            "MM/dd");
    /**
     * The leading space separates the weekday from the month/day text in the neighbouring view.
     */
    SimpleDateFormat mWeekFormat = new SimpleDateFormat(" E");

    /**
     * Minutes since the epoch that were last shown; -1 and 0 never match a real reading, so either
     * value forces the next tick to redraw.
     */
    long mLastMinute = -1;
    Handler mTickHandler = new android.os.Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // Integer division gives whole minutes since the epoch, so ticks within the same
                // minute skip the redraw.
                long cMinute = (System.currentTimeMillis() / 1000 / 60);
                if (mLastMinute != cMinute) {
                    mLastMinute = cMinute;
                    setTimeAndDate(new Date());
                }
                // Clearing before rescheduling leaves at most one pending tick, so the loop keeps
                // a one-second pace.
                removeMessages(1);
                sendEmptyMessageDelayed(1, 1000);
            }
        }
    };

    /**
     * Read on every update, so a change to the system 12/24-hour setting shows at the next minute
     * change or resume.
     */
    boolean is24HourFormat() {
        return DateFormat.is24HourFormat(LockerPlugin.getInstance().getPluginContext().appContext);
    }

    public void doOnResume() {
        if (isShowWeather && mWeatherView != null) {
            mWeatherView.doOnResume();
        }
        // Resetting the remembered minute makes the first tick after resuming redraw even within
        // the same minute; removing before sending avoids a second parallel loop.
        mLastMinute = 0;
        mTickHandler.removeMessages(1);
        mTickHandler.sendEmptyMessage(1);
    }

    protected void setTimeAndDate(Date now) {
        // A null date is ignored and the old text stays.
        if (now != null) {
            SimpleDateFormat sdf = is24HourFormat() ? mTimeFormat24
                    : mTimeFormat12;
            sdf.setTimeZone(TimeZone.getDefault());

            mTimeView.setText(sdf.format(now));
            mDateView.setText(mDateFormat.format(now));
            mDateView2.setText(mWeekFormat.format(now));
        }
    }

    public void doOnStop() {
        // Dropping the pending tick ends the loop until the next doOnResume.
        mTickHandler.removeMessages(1);
    }

    IntentFilter mTimeSetFilter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
}
