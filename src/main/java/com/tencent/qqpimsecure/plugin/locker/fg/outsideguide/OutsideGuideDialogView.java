/*
 * Builds the desktop view that PiLocker.a(int, Bundle, Activity) returns for id 22347777: a panel
 * with a title, a confirm button, a close button and an underlined link. The "OUTSIDE_GUIDE_TYPE"
 * value from the bundle selects the title and the report ids. Type 0 shows the stored outside
 * usage time in hours, and type 1 shows the stored outside unlock count. onCreate() inflates and
 * wires the views and reports the panel as shown. Each handled click finishes the hosting
 * activity, after starting GuidePage (confirm) or setting the never-warn preference (link).
 */
package com.tencent.qqpimsecure.plugin.locker.fg.outsideguide;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.qqpimsecure.plugin.locker.R;
import com.tencent.qqpimsecure.plugin.locker.common.LockerPlugin;
import com.tencent.qqpimsecure.plugin.locker.fg.PiLocker;

import locker.LockerPrefs;

import meri.pluginsdk.PluginIntent;

import tcs.DimenUtil;

import uilib.components.DesktopBaseView;
import uilib.components.QButton;

public class OutsideGuideDialogView extends DesktopBaseView {


    ImageView iconView;
    TextView titleView;
    ImageView closeButton;
    QButton confirmButton;
    TextView linkView;

    RelativeLayout contentLayout;

    /**
     * Stays 0 when the bundle is null or lacks the key. Any value other than 0 or 1 leaves the
     * title null and sends no reports.
     */
    int guideType;   //引导类型

    public OutsideGuideDialogView(Bundle argv, Activity context) {
        super(argv, context);
        if (argv != null) {
            guideType = argv.getInt("OUTSIDE_GUIDE_TYPE");

        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The views are looked up in this inflated layout, so inflation has to come before the
        // findView and listener calls.
        contentLayout = (RelativeLayout) LockerPlugin.getInstance().inflate(mContext, R.layout.s, null);
        titleView = (TextView) LockerPlugin.findView(contentLayout, R.id.bt);
        confirmButton = (QButton) LockerPlugin.findView(contentLayout, R.id.bv);
        closeButton = (ImageView) LockerPlugin.findView(contentLayout, R.id.bw);
        // All three clickable views share this object as their listener, and onClick() tells them
        // apart by id.
        confirmButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        confirmButton.setText(LockerPlugin.getInstance().getString(R.string.cc));
        confirmButton.setButtonByType(3);

        iconView = (ImageView) LockerPlugin.findView(contentLayout, R.id.bs);
        linkView = (TextView) LockerPlugin.findView(contentLayout, R.id.bu);
        // Wrapping the string in <u> makes Html.fromHtml return underlined text.
        linkView.setText(
                Html.fromHtml("<u>" + LockerPlugin.getInstance().getString(R.string.cf) + "</u>"));
        linkView.setOnClickListener(this);


        String title = null;
        if (guideType == 0) {
            long usage = LockerPrefs.getInstance().getOutsideUsageTime();
            // Integer division truncates: 9,000,000 ms / 3,600,000 gives 2 hours. Anything under
            // one hour is raised to 1, so the title never shows 0.
            usage = usage / DateUtils.HOUR_IN_MILLIS;
            if (usage < 1) {
                usage = 1;
            }
            title = String.format(LockerPlugin.getInstance().getString(R.string.cd), usage);
        } else if (guideType == 1) {

            int times = LockerPrefs.getInstance().getOutsideUnlockTimes();
            // A stored count of 0 or less is shown as 1.
            if(times < 1)times = 1;
            title = String.format(LockerPlugin.getInstance().getString(R.string.ce),times);
        }

        titleView.setText(title);


        // Width is the intrinsic width of drawable a4. Height is its intrinsic height plus
        // 150 dp.
        addView(contentLayout, getImageWidth(), getContentHeight());


        if (guideType == 0) {
            // Shown events are reported as 264733 for type 0 and 264895 for type 1.
            PiLocker.getInstance().report(264733);
        } else if (guideType == 1) {
            PiLocker.getInstance().report(264895);
        }
    }

    private int getImageWidth() {
        return LockerPlugin.getInstance().getDrawable(R.drawable.a4).getIntrinsicWidth();
    }


    private int getContentHeight() {
        // dip2px converts the extra 150 dp into pixels for the current screen density.
        return LockerPlugin.getInstance().getDrawable(R.drawable.a4).getIntrinsicHeight()
                + DimenUtil.dip2px(mContext, 150.0F);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bv: { //confirm button
                startTargetPage();
                mActivity.finish();
                break;
            }
            case R.id.bw: { //close button
                mActivity.finish();
                break;
            }
            case R.id.bu: {
                // Only the link sets this preference. The close button just finishes the activity.
                LockerPrefs.getInstance().setOutsideNeverWarn(true);
                mActivity.finish();
                break;
            }
            default:
                break;
        }
    }

    void startTargetPage() {
        // Page 22347777 is built as GuidePage by PiLocker.a(int, Activity). The extra tells that
        // page it was opened from this panel.
        PluginIntent intent = new PluginIntent(22347777);
        intent.putExtra("FromOutSideGuide", true);
        PiLocker.getInstance().startActivity(intent, false);
        mActivity.finish();

        // Confirm events use their own ids: 264734 for type 0 and 264896 for type 1.
        if (guideType == 0) {
            PiLocker.getInstance().report(264734);
        } else if (guideType == 1) {
            PiLocker.getInstance().report(264896);
        }
    }
}
