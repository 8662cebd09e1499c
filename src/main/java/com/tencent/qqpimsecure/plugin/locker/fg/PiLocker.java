package com.tencent.qqpimsecure.plugin.locker.fg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.tencent.qqpimsecure.plugin.locker.common.ActionDataSaver;
import com.tencent.qqpimsecure.plugin.locker.common.LockerPlugin;
import com.tencent.qqpimsecure.plugin.locker.fg.outsideguide.OutsideGuideDialogView;

import locker.CameraProxyPage;
import locker.ClockStylePage;
import locker.CityPickPage;
import locker.CropWallpaperPage;
import locker.FullScreenPage;
import locker.GuidePage;
import locker.LiveWallpaperPage;
import locker.LocationSettingsPage;
import locker.LockerPrefs;
import locker.PermissionListPage;
import locker.UnlockPage;
import locker.UsageGoalPage;
import locker.WallpaperPickPage;

import meri.pluginsdk.IPiInfo;
import meri.pluginsdk.PluginIntent;
import meri.pluginsdk.b;
import meri.pluginsdk.PluginContext;

import tcs.ThreadPoolService;

import uilib.components.DesktopBaseView;
import uilib.frame.BasePage;

/**
 * Plugin entry point. The static instance is set in a(PluginContext) and serves the requests from
 * c().
 */
public class PiLocker extends b {

    private static PiLocker instance;

    /**
     * Stays null until a queryPluginInfo(341) call returns a non-null value. doReport()
     * dereferences it, so doReport() runs only after the field has been filled.
     */
    IPiInfo pluginInfo = null;

    /**
     * Null until a(PluginContext) has run.
     */
    public static PiLocker getInstance() {
        return instance;
    }

    public void a(PluginContext pluginContext, boolean loadedAfterCreated) {

    }

    @Override
    public void a(PluginContext pluginContext) {
        super.a(pluginContext);
        // Assigned before the two init calls below, so getInstance() is already non-null while
        // they run.
        instance = this;
        LockerPrefs.init(pluginContext);
        LockerPlugin.getInstance().attach(pluginContext);

    }

    @Override
    public void onDestroy() throws Exception {
        super.onDestroy();
    }

    public int b(int type, Bundle arg, Bundle reply) {
        int result = 0;

        if (arg == null || reply == null) {
            // 程序错误
            result = -3;
            return result;
        } else {
            arg.getInt("todo");
        }

        return result;
    }

    /**
     * 处理来自其他插件或本插件发送来的请求 注： 请求全部为同步执行
     */
    public int c(Bundle argv, Bundle reply) {
        int result = 0;
        int todo = argv.getInt("todo");
        switch (todo) {
            case 22347777: {
                // Opens page 22347778 (FullScreenPage in a(int, Activity)) with extra "thstl" set
                // to 1.
                PluginIntent intent = new PluginIntent(22347778);
                intent.putExtra("thstl", 1);
                getInstance().startActivity(intent, false);
                break;
            }
            case 22347778: {
                Intent cameraIntent = new Intent(
                        MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
                // Clears the task that the camera activity starts in. When "camare_package" is
                // absent, the system chooses the camera app.
                cameraIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                String pkgname = argv.getString("camare_package");
                if (pkgname != null) {
                    cameraIntent.setPackage(pkgname);
                }
                PluginIntent cp = new PluginIntent(cameraIntent);
                // Any exception from the start is printed and not rethrown, so c() still returns
                // 0.
                try {
                    getInstance().startActivity(cp, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case 22347781: {
                // Runs before the new page 22351883 is started. a(int, Activity) builds that page
                // as LocationSettingsPage.
                LocationSettingsPage.close();
                PluginIntent intent = new PluginIntent(22351883);
                // NEW_TASK with MULTIPLE_TASK makes Android start the page in a fresh task even
                // when a matching task already exists.
                int flag = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
                intent.setFlags(flag);
                intent.gg(17);
                try {
                    // If the class lookup fails, the exception is printed and the intent is still
                    // started with whatever target it already had.
                    intent.setClass(getApplicationContext(), Class.forName("com.tencent.server.fore.StandardActivity"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                intent.putExtra("pivid",
                        22351883);
                // Defaults to 0 when the caller gave no "from_page". The value is forwarded
                // unchanged to the page.
                int fromPage = argv.getInt("from_page", 0);
                intent.putExtra("from_page",
                        fromPage);
                getInstance().kI().startActivity(intent);
                break;
            }
            case 22347788: {
                PluginIntent intent = new PluginIntent(7799305);
                getInstance().startActivity(intent, false);
                break;
            }
            case 22347796: {
                PluginIntent intent = new PluginIntent(22351932);
                int flag = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
                intent.setFlags(flag);
                intent.gg(17);
                getInstance().startActivity(intent, false);
                break;
            }

            case 22347798: {
                // The query runs only while the cache is empty. A null result leaves "plugin.info"
                // out of reply, and the next request retries.
                if (pluginInfo == null) {
                    pluginInfo = queryPluginInfo(341);
                }
                if (pluginInfo != null) {
                    reply.putParcelable("plugin.info", pluginInfo);
                }
            }
            break;
            default:
                break;
        }
        return result;
    }

    /**
     * Returns null for any id not listed. 22351926 and 22351927 both build LiveWallpaperPage, with
     * argument 1 and 0 respectively.
     */
    public BasePage a(int id, Activity activity) {
        BasePage result = null;
        switch (id) {
            case 22347777: {
                result = new GuidePage(activity);
                break;
            }
            case 22347778: {
                result = new FullScreenPage(activity);
                break;
            }
            case 22347786: {
                result = new UnlockPage(activity);
                break;
            }
            case 22351883: {
                result = new LocationSettingsPage(activity);
                break;
            }
            case 22351884: {
                result = new CityPickPage(activity);
                break;
            }
            case 22351885: {
                result = new ClockStylePage(activity);
                break;
            }
            case 22351886: {
                result = new WallpaperPickPage(activity);
                break;
            }
            case 22351926: {
                result = new LiveWallpaperPage(activity, 1);
                break;
            }
            case 22351927: {
                result = new LiveWallpaperPage(activity, 0);
                break;
            }
            case 22351928: {
                result = new UsageGoalPage(activity);
                break;
            }
            case 22351930: {
                result = new CameraProxyPage(activity);
                break;
            }
            case 22351931: {
                result = new CropWallpaperPage(activity);
                break;
            }
            case 22351932: {
                result = new PermissionListPage(activity);
                break;
            }
        }
        return result;
    }

    /**
     * Only pid 22347777 yields a view, and the caller's bundle is passed through to it. Every
     * other pid returns null.
     */
    public DesktopBaseView a(int pid, Bundle bundle, Activity activity) {
        DesktopBaseView view = null;
        switch (pid) {
            case 22347777: {
                view = new OutsideGuideDialogView(bundle, activity);
                break;
            }
        }
        return view;
    }

    /**
     * Packs the request as "plugin.request" = 1 and "p.id" = pid, then reads "plugin.info" back
     * from the reply bundle that e() filled. Returns null when that key is absent.
     */
    public IPiInfo queryPluginInfo(int pid) {
        Bundle bundle = new Bundle();
        bundle.putInt("plugin.request", 1);
        bundle.putInt("p.id", pid);
        Bundle result = new Bundle();
        e(bundle, result);
        return result.getParcelable("plugin.info");
    }


    /**
     * If the info is not loaded yet, it is queried on a thread of service 4, and the report
     * is dropped if it is still null. Otherwise the report is saved on the caller's thread.
     */
    public void reportWhenReady(final int id, final String data) {
        if (pluginInfo == null) {
            ThreadPoolService thread = (ThreadPoolService) getPluginContext().getService(4);
            thread.addTask(new Runnable() {
                @Override
                public void run() {
                    // Each call that finds the cache empty queues its own query. The first
                    // non-null result is stored for later calls.
                    pluginInfo = queryPluginInfo(341);
                    if (pluginInfo != null) {
                        doReport(id, data);
                    }
                }
            }, null);

        } else {
            doReport(id, data);
        }
    }

    public void report(int id) {
        // Null data makes doReport() save the version alone.
        reportWhenReady(id, null);
    }


    void doReport(int id, String d) {
        // With version 12, data "open" is saved as "12;open", and null or "" is saved as "12".
        if (TextUtils.isEmpty(d)) {
            ActionDataSaver.saveAction(id, "" + pluginInfo.version);
        } else {
            ActionDataSaver.saveAction(id, pluginInfo.version + ";" + d);
        }
    }

}
