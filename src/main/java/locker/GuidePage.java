/*
 * Shows a guide screen with one action button under a title bar whose back and menu buttons are
 * hidden. onCreate records the FromOutSideGuide extra and sends reports. When the locker is
 * already enabled in LockerPrefs, it starts another plugin activity and finishes at once.
 * Otherwise, tapping the button starts a plugin activity for a result with request code 1.
 */
package locker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.tencent.qqpimsecure.plugin.locker.R;
import com.tencent.qqpimsecure.plugin.locker.common.LockerPlugin;
import com.tencent.qqpimsecure.plugin.locker.common.SecurityUtil;
import com.tencent.qqpimsecure.plugin.locker.fg.PiLocker;

import meri.pluginsdk.PluginIntent;

import tcs.NotificationListenerApi;

import uilib.components.QButton;
import uilib.frame.BasePage;
import uilib.frame.BaseTemplate;
import uilib.templates.TitleTemplate;

public class GuidePage extends BasePage {

    QButton actionButton;
    TitleTemplate titleTemplate;
    /**
     * Stays false when the activity has no intent or no FromOutSideGuide extra; the click listener
     * reads it to decide on one extra report.
     */
    boolean fromOutsideGuide = false;

    public GuidePage(Context context) {
        super(context, R.layout.o);
    }

    @Override
    public BaseTemplate createTemplate() {
        String title = LockerPlugin.getInstance().getString(R.string.a);
        titleTemplate = new TitleTemplate(mContext, title);
        titleTemplate.setBackButtonVisible(false);
        titleTemplate.setMenuButtonVisible(false);
        return titleTemplate;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionButton = (QButton) LockerPlugin.findView(mContentView, R.id.bg);
        actionButton.setOnClickListener(clickListener);
        actionButton.setText(LockerPlugin.getInstance().getString(R.string.c));

        Intent intent = getActivity().getIntent();
        if (intent != null) {
            fromOutsideGuide = intent.getBooleanExtra("FromOutSideGuide", false);
        }
        PiLocker.getInstance().report(264703);
        if (NotificationListenerApi.getAccessState() == 0) {
            PiLocker.getInstance().report(264706);
        }

        // An already enabled locker skips the guide: the page forwards and finishes inside
        // onCreate, so the button is never used. Each branch sends its own report so both paths
        // are counted.
        if (LockerPrefs.getInstance().isLockerEnabled()) {
            PluginIntent i = new PluginIntent(22351883);
            PiLocker.getInstance().startActivity(i, false);
            SecurityUtil.report(PiLocker.getInstance().getPluginContext(), 264531);
            getActivity().finish();
        } else {
            SecurityUtil.report(PiLocker.getInstance().getPluginContext(), 264532);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code, result and data are all ignored, so any return from the activity started
        // by the button closes the guide.
        getActivity().finish();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PluginIntent intent = new PluginIntent(22347786);
            PiLocker.getInstance().startPluginActivityForResult(intent, 1, false);
            if (fromOutsideGuide) {
                PiLocker.getInstance().report(264735);
            }
            PiLocker.getInstance().report(264704);
        }
    };
}
