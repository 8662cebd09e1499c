/*
 * Shows one weather reading, as a glyph from an icon typeface plus a description and a
 * temperature, taken from the latest result in LocationCache. Each doOnResume posts one message to
 * a main-thread handler. That handler calls refreshUI, which keeps the cached result in mCurrRes
 * only when its time is recent enough. With a usable result, the handler looks up the glyph by the
 * description text and prints the temperature. Otherwise it shows the placeholder and asks
 * LocationGuide for a new location on a pool thread.
 */
package com.tencent.qqpimsecure.plugin.locker.common.widget.clock;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.qqpimsecure.plugin.locker.R;
import com.tencent.qqpimsecure.plugin.locker.common.ActionDataSaver;
import com.tencent.qqpimsecure.plugin.locker.common.LockerPlugin;

import java.util.HashMap;

import locker.GuideConfig;
import locker.LocationCache;
import locker.LocationGuide;

import tcs.DimenUtil;
import tcs.ThreadPoolService;

public class WeatherView extends LinearLayout {
    protected GuideConfig mCurrRes;

    TextView mIconView;
    TextView mDescView;
    TextView mTempView;

    public WeatherView(Context context) {
        super(context);
        // The description map is filled before any refresh can read it.
        initIconMap();
        setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

        LinearLayout.LayoutParams lp0 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // A 3dp left margin; the same params object is reused for the temperature view below.
        lp0.setMargins(DimenUtil.dip2px(getContext(), 3), 0, 0, 0);
        setLayoutParams(lp0);
        this.setOrientation(LinearLayout.HORIZONTAL);

        mIconView = new TextView(context);
        mIconView.setTextColor(LockerPlugin.getInstance().getColor(R.color.clock_text));
        // Halved to 15, which setTextSize reads as sp, matching the clock's date size.
        mIconView.setTextSize(px2sp(30));

        Typeface iconTf = Typeface.createFromAsset(LockerPlugin.getInstance()
                .getPluginContext().getAssets(), "climacons.ttf");
        mIconView.setTypeface(iconTf);

        mIconView.setGravity(Gravity.CENTER_VERTICAL);
        mIconView.setIncludeFontPadding(false);
        addView(mIconView);

        Typeface sourceTf = Typeface.createFromAsset(LockerPlugin
                .getInstance().getPluginContext().getAssets(), "SourceHanSansCN-Light.ttf");
        mDescView = new TextView(context);
        mDescView.setTypeface(sourceTf);
        mDescView.setTextColor(LockerPlugin.getInstance().getColor(R.color.clock_text));
        mDescView.setTextSize(px2sp(30));
        mDescView.setGravity(Gravity.TOP);
        mDescView.setIncludeFontPadding(false);

        Typeface timeTf = Typeface.createFromAsset(LockerPlugin.getInstance()
                .getPluginContext().getAssets(), "ROBOTO-THIN.TTF");
        mTempView = new TextView(context);
        mTempView.setTypeface(timeTf);
        mTempView.setTextColor(LockerPlugin.getInstance().getColor(R.color.clock_text));
        mTempView.setTextSize(px2sp(30));
        mTempView.setGravity(Gravity.CENTER_HORIZONTAL);
        mTempView.setIncludeFontPadding(false);
        addView(mTempView, lp0);


        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // A click only records an action code and does not trigger a refresh.
                ActionDataSaver.saveAction(264549, null);
            }
        });
    }

    public void refreshWeatherAsyn() {
        ((ThreadPoolService) LockerPlugin.getInstance().getPluginContext().getService(4)).addTask(
                new Runnable() {

                    @Override
                    public void run() {
                        // Runs on the plugin's thread-pool service so the main thread is not
                        // blocked; nothing here waits for a result, and the view changes only on a
                        // later refresh.
                        LocationGuide.getInstance().requestLocation();
                    }
                },
                "");
    }


    public void showInitState() {
        // An empty icon and description with "--°" as the temperature mark that no usable reading
        // is present.
        mIconView.setText("");
        mDescView.setText("");
        mTempView.setText("--" + "\u00B0");
    }

    /**
     * Maps a description string, matched exactly, to the single character drawn as its glyph in
     * the icon typeface; several descriptions share one character.
     */
    HashMap<String, String> mDescriptionIcons = new HashMap<String, String>();

    void initIconMap() {
        mDescriptionIcons.put("晴", "I");
        mDescriptionIcons.put("大部晴朗", "I");
        mDescriptionIcons.put("多云", "!");
        mDescriptionIcons.put("少云", "!");
        mDescriptionIcons.put("阴", "!");
        mDescriptionIcons.put("阵雨", "%");
        mDescriptionIcons.put("局部阵雨", "%");
        mDescriptionIcons.put("小阵雨", "+");
        mDescriptionIcons.put("强阵雨", "+");
        mDescriptionIcons.put("阵雪", "7");
        mDescriptionIcons.put("小阵雪", "7");
        mDescriptionIcons.put("雾", "<");
        mDescriptionIcons.put("冻雾", "<");
        mDescriptionIcons.put("沙尘暴", "?");
        mDescriptionIcons.put("浮尘", "?");
        mDescriptionIcons.put("尘卷风", "?");
        mDescriptionIcons.put("扬沙", "?");
        mDescriptionIcons.put("强沙尘暴", "?");
        mDescriptionIcons.put("霾", "?");
        mDescriptionIcons.put("雷阵雨", "G");
        mDescriptionIcons.put("雷电", "F");
        mDescriptionIcons.put("雷暴", "F");
        mDescriptionIcons.put("雷阵雨伴有冰雹", "F");
        mDescriptionIcons.put("冰雹", "W");
        mDescriptionIcons.put("冰针", "W");
        mDescriptionIcons.put("冰粒", "W");
        mDescriptionIcons.put("雨夹雪", "W");
        mDescriptionIcons.put("小雨", "'");
        mDescriptionIcons.put("中雨", "0");
        mDescriptionIcons.put("大雨", "3");
        mDescriptionIcons.put("暴雨", "3");
        mDescriptionIcons.put("大暴雨", "3");
        mDescriptionIcons.put("特大暴雨", "3");
        mDescriptionIcons.put("小雪", "6");
        mDescriptionIcons.put("中雪", "6");
        mDescriptionIcons.put("大雪", "6");
        mDescriptionIcons.put("暴雪", "6");
        mDescriptionIcons.put("冻雨", "'");
        mDescriptionIcons.put("雪", "6");
        mDescriptionIcons.put("雨", "0");
        mDescriptionIcons.put("小到中雨", "0");
        mDescriptionIcons.put("中到大雨", "3");
        mDescriptionIcons.put("大到暴雨", "3");
        mDescriptionIcons.put("小到中雪", "6");
    }

    public static float px2sp(float pxValue) {
        return (pxValue / 2);
    }

    /**
     * Keeps the cached result only if res.time, read as seconds, is at most one day in the past or
     * at most ten hours ahead. For example, a delta of 86400 is kept and 86401 is not; -36000 is
     * kept and -36001 is not.
     */
    public void refreshUI() {
        // With no cached result, mCurrRes is cleared so the handler falls back to the placeholder.
        GuideConfig res = LocationCache.getInstance().getLatest();
        if (res == null) {
            mCurrRes = null;
        } else {
            // The cache time is compared in seconds, hence the division of the millisecond clock.
            long curSec = System.currentTimeMillis() / 1000;
            long delta = curSec - res.time;
            if (delta > 24 * 60 * 60 || (delta < -10 * 60 * 60)) {
                // 1天内的数据
                mCurrRes = null;
            } else {
                mCurrRes = res;
            }
        }
    }

    public void doOnResume() {
        // Only posts the message; the work runs on the main looper, so view updates stay on the UI
        // thread even when this is called from another thread.
        mHandler.sendEmptyMessage(1);
    }

    Handler mHandler = new android.os.Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    refreshUI();
                    // Without a usable result, the placeholder is shown and a new location request
                    // starts; with one, the text is set directly.
                    if (mCurrRes == null) {
                        showInitState();
                        refreshWeatherAsyn();
                    } else {
                        // A description that is not in the map gives null, which TextView shows as
                        // empty text.
                        String iconName = mDescriptionIcons
                                .get(mCurrRes.description);
                        mIconView.setText(iconName);
                        // The trailing space separates the description from what follows it.
                        mDescView.setText(mCurrRes.description + " ");
                        // The cast drops any fraction toward zero, so a temperature of 23.7 shows
                        // as "23°".
                        mTempView.setText((int) mCurrRes.temperature + "\u00B0");
                    }
                    break;
                default:
                    break;
            }
        }
    };

}
