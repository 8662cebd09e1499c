/*
 * Lists the permissions the locker still lacks and lets the user open the settings screen for
 * each. permissionMask comes either from a positive last_status extra, when the page is restored,
 * or from PermissionConfigs.getStatusFlags(). Each of its bits 0x1, 0x1000, 0x10 and 0x100 adds
 * one row, shown as done and not clickable once that permission is in place. The title-bar button
 * starts PermissionGuide. onFinish then opens another plugin activity carrying the mask, and any
 * result from it closes this page through back(), which reports and sends a request, or on a
 * restored page only sets a result.
 */
package locker;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.tencent.qqpimsecure.plugin.locker.R;
import com.tencent.qqpimsecure.plugin.locker.common.LockerPlugin;
import com.tencent.qqpimsecure.plugin.locker.common.SecurityUtil;
import com.tencent.qqpimsecure.plugin.locker.common.UsageStatsHelper;
import com.tencent.qqpimsecure.plugin.locker.common.permission.PermissionConfigs;
import com.tencent.qqpimsecure.plugin.locker.common.permission.PermissionGuide;
import com.tencent.qqpimsecure.plugin.locker.fg.PiLocker;

import java.util.ArrayList;

import meri.pluginsdk.PluginIntent;

import tcs.NotificationListenerApi;
import tcs.amy;
import tcs.aow;
import tcs.apa;
import tcs.ape;
import tcs.aqb;
import tcs.aqk;
import tcs.aqu;
import tcs.lx;

import uilib.frame.BaseTemplate;

public class PermissionListPage extends aqu implements PermissionGuide.FinishListener, uilib.components.item.b {

    static PermissionListPage instance;

    /**
     * One row. id is the string resource the click handler switches on. enable starts true and is
     * cleared when the permission is already in place, which makes addItemViews show a row with no
     * click listener.
     */
    private static class PermissionItem {
        public boolean enable = true;
        public int type;
        public int id;
        public String title;
        public String statusText;

        public PermissionItem(int id, int type, String groupTitle, String title, String statusText) {
            this.id = id;
            this.type = type;
            this.title = title;
            this.statusText = statusText;
        }
    }

    private ArrayList<PermissionItem> items = new ArrayList<PermissionItem>();
    private amy handler = new amy(Looper.getMainLooper());
    /**
     * True when onCreate took the mask from last_status. It switches pending rows to the ape
     * layout, disables and hides the guide button, and makes back() only set a result.
     */
    boolean restoredFromStatus = false;
    private LockerPlugin lockerHelper;
    PermissionGuide permissionGuide;
    uilib.templates.b navTemplate;
    apa toggleItem;

    public PermissionListPage(Context context) {
        super(context);
        instance = this;
        lockerHelper = LockerPlugin.getInstance();
        permissionGuide = PermissionGuide.getInstance(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A last_status of 0 or less, including the -1 default, counts as absent, so the mask is
        // read fresh from PermissionConfigs.
        int status = getActivity().getIntent().getIntExtra("last_status", -1);
        if (status > 0) {
            permissionMask = status;
            restoredFromStatus = true;
        } else {
            permissionMask = PermissionConfigs.getStatusFlags();
            // Report which permissions are still missing
            String flags = "";
            // Each set bit appends its index. For example, mask 0x1011 gives "0;1;3", since the
            // 0x1000 entry has no trailing semicolon, and mask 0 sends no report at all.
            if ((permissionMask & 0x1) > 0) {
                flags += "0;";
            }
            if ((permissionMask & 0x10) > 0) {
                flags += "1;";
            }
            if ((permissionMask & 0x100) > 0) {
                flags += "2;";
            }
            if ((permissionMask & 0x1000) > 0) {
                flags += "3";
            }
            if (!TextUtils.isEmpty(flags)) {
                PiLocker.getInstance().reportWhenReady(264714, flags);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        permissionGuide.onResume();
        getHandler().sendEmptyMessage(-1);
    }

    @Override
    public Object loadData() {
        buildItems();
        return null;
    }

    @Override
    public void onDataLoaded(Object content) {
        super.onDataLoaded(content);
        Zz();
        addItemViews(items);
        // The guide button is disabled and hidden in three cases: when no permission is missing
        // now, when the page was restored, or when the mask is exactly 0x10 and
        // SecurityUtil.isDeviceSecured is true.
        if (PermissionConfigs.getStatusFlags() == 0
                || restoredFromStatus
                || (permissionMask == 0x10 && SecurityUtil.isDeviceSecured(LockerPlugin.getInstance().getPluginContext().appContext))) {
            toggleItem.setEnabled(false);
            navTemplate.ZR().notifyDataChanged();
            navTemplate.ZR().setVisibility(View.GONE);
        }
    }

    /**
     * Rows follow the bit order 0x1, 0x1000, 0x10, 0x100, so the list order (indices 0, 3, 1, 2)
     * differs from the index order used in reports. Every row starts with status text cy and
     * switches to cz, with enable false, when its check shows the permission in place.
     */
    private void buildItems() {
        items.clear();
        if ((permissionMask & 0x1) > 0) {
            PermissionItem item = new PermissionItem(R.string.d0, 0, null, lockerHelper.getString(R.string.d0), lockerHelper.getString(R.string.cy));
            if (NotificationListenerApi.getAccessState() == 0) {
                item.statusText = lockerHelper.getString(R.string.cz);
                item.enable = false;
            }
            items.add(item);
        }
        if ((permissionMask & 0x1000) > 0) {
            PermissionItem item = new PermissionItem(R.string.d1, 0, null, lockerHelper.getString(R.string.d1), lockerHelper.getString(R.string.cy));
            if (UsageStatsHelper.isUsageAccessGranted(getActivity())) {
                item.statusText = lockerHelper.getString(R.string.cz);
                item.enable = false;
            }
            items.add(item);
        }
        if ((permissionMask & 0x10) > 0) {
            PermissionItem item = new PermissionItem(R.string.d2, 0, null, lockerHelper.getString(R.string.d2), lockerHelper.getString(R.string.cy));
            if (!PermissionConfigs.needsLockAdjust()) {
                item.statusText = lockerHelper.getString(R.string.cz);
                item.enable = false;
            }
            items.add(item);
        }
        if ((permissionMask & 0x100) > 0) {
            PermissionItem item = new PermissionItem(R.string.d3, 0, null, lockerHelper.getString(R.string.d3), lockerHelper.getString(R.string.cy));
            // This row counts as done once setWhiteListEverManual(true) has been stored, which the
            // click handler does when the auto-start settings are opened.
            if (LockerPrefs.getInstance().isWhiteListEverManual()) {
                item.statusText = lockerHelper.getString(R.string.cz);
                item.enable = false;
            }
            items.add(item);
        }
    }

    /**
     * Pending rows get a listener. A restored page uses an ape row carrying the status text and a
     * fixed hint subtitle. Otherwise an aqb row shows the status text. Done rows become aqk rows
     * with no listener.
     */
    private void addItemViews(ArrayList<PermissionItem> items) {
        ArrayList<aow> viewItems = new ArrayList<aow>();
        for (PermissionItem item : items) {
            switch (item.type) {
                case 0:
                    if (item.enable) {
                        if (restoredFromStatus) {
                            apa statusItem = new apa(
                                    item.statusText,
                                    3);
                            ape sItem = new ape(statusItem,
                                    (Bitmap) null,
                                    item.title,
                                    "您可手动开启该权限",
                                    null);
                            // Relies on element 3 of YJ() being an lx; any other element type
                            // there would throw ClassCastException.
                            lx texts = (lx) sItem.YJ()[3];
                            texts.kk().nJ("e_red");
                            sItem.eN(item.enable);
                            sItem.a(this);
                            sItem.setTag(item);
                            viewItems.add(sItem);
                        } else {
                            aqb sItem = new aqb((Drawable) null,
                                    item.title,
                                    null, 3,
                                    item.statusText);
                            sItem.eN(item.enable);
                            sItem.a(this);
                            sItem.setTag(item);
                            viewItems.add(sItem);
                        }
                    } else {
                        aqk sItem = new aqk((Drawable) null,
                                item.title,
                                null, true);
                        sItem.setTag(item);
                        sItem.eN(item.enable);
                        viewItems.add(sItem);
                    }
                    break;
            }
        }
        a(null, viewItems);
    }

    /**
     * toggleItem is kept in a field so onDataLoaded can disable it later; its listener is
     * enableClickListener, which starts the guide.
     */
    @Override
    public BaseTemplate createTemplate() {
        toggleItem = new apa(lockerHelper.getString(R.string.cp),
                19,
                enableClickListener);
        ArrayList<apa> pairs = new ArrayList<apa>();
        pairs.add(toggleItem);
        navTemplate = new uilib.templates.b(mContext,
                lockerHelper.getString(R.string.co), null, null, pairs);
        navTemplate.b(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
        return navTemplate;
    }

    @Override
    public boolean WO() {
        back();
        return super.WO();
    }

    /**
     * Each row opens its own settings screen and marks a slot in grantedFlags: 0 for 0x1, 1 for
     * 0x10, 2 for 0x100 and 3 for 0x1000. back() checks only the first three slots against fresh
     * status flags.
     */
    @Override
    public void a(aow item, int buttonId) {
        PermissionItem info = (PermissionItem) item.getTag();
        switch (info.id) {
            case R.string.d0:
                OverlayPermissionHelper.showFloatTip(getActivity(), LockerPlugin.getInstance().getString(R.string.d4));
                NotificationListenerApi.wS();
                PiLocker.getInstance().reportWhenReady(264715, "0");
                grantedFlags[0] = true;
                break;
            case R.string.d1:
                PermissionConfigs.openUsageSettings(
                        LockerPlugin.getInstance().getPluginContext().appContext);
                grantedFlags[3] = true;
                break;
            case R.string.d2:
                PermissionConfigs.openLockSettings(
                        LockerPlugin.getInstance().getPluginContext().appContext);
                PiLocker.getInstance().reportWhenReady(264715, "1");
                LockerPrefs.getInstance().setSystemLockerEverManual(true);
                grantedFlags[1] = true;
                break;
            case R.string.d3:
                PermissionConfigs.openAutoStartSettings(
                        LockerPlugin.getInstance().getPluginContext().appContext);
                PiLocker.getInstance().reportWhenReady(264715, "2");
                // Storing this flag is what marks the 0x100 row as done on the next buildItems.
                LockerPrefs.getInstance().setWhiteListEverManual(true);
                grantedFlags[2] = true;
                break;
        }
    }

    /**
     * Reports the tap and starts the guide, passing this page as its
     * PermissionGuide.FinishListener.
     */
    private View.OnClickListener enableClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PiLocker.getInstance().report(264717);
            permissionGuide.start(PermissionListPage.this);
        }
    };

    /**
     * Opens a plugin activity for a result with request code 0, passing permissionMask as
     * last_status, the same extra onCreate reads to restore a mask.
     */
    @Override
    public void onFinish() {
        PermissionConfigs.getStatusFlags();
        PluginIntent intent = new PluginIntent(22351932);
        intent.putExtra("last_status", permissionMask);
        PiLocker.getInstance().startPluginActivityForResult(intent, 0, false);
    }

    /**
     * Any request or result code leads to back(), so returning from the activity opened in
     * onFinish closes this page.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        back();
    }

    boolean pendingFlag = false;

    void back() {
        if (!restoredFromStatus) {
            // Report permissions the user opened but that are still not granted
            int currentStatus = PermissionConfigs.getStatusFlags();
            String statusCode = "";
            // Example: the user opened the 0x1 and 0x100 rows, so grantedFlags[0] and [2] are
            // true. A fresh status of 0x100 clears bit 0x1 and keeps 0x100, so only "0;" is
            // reported.
            if (grantedFlags[0] && (currentStatus & 0x1) == 0) {
                statusCode += "0;";
            }
            if (grantedFlags[1] && (currentStatus & 0x10) == 0) {
                statusCode += "1;";
            }
            if (grantedFlags[2] && (currentStatus & 0x100) == 0) {
                statusCode += "2;";
            }
            if (!TextUtils.isEmpty(statusCode)) {
                PiLocker.getInstance().reportWhenReady(264716, statusCode);
            }
            Bundle bundle = new Bundle();
            bundle.putInt("todo", 22347789);
            PiLocker.getInstance().sendRequest(bundle, null);
        } else {
            getActivity().setResult(0);
        }
        getActivity().finish();
    }

    /**
     * Set in onCreate and not changed afterwards; it decides which rows buildItems creates and is
     * passed on as last_status in onFinish.
     */
    int permissionMask = 0;

    boolean dirtyFlag = false;
    /**
     * Indexed 0 to 3 by the row tapped, as set in the click handler; every slot stays false until
     * its row is tapped.
     */
    boolean[] grantedFlags = new boolean[4];
}
