/*
 * The start: does the host's part and no more. It boots the stand-in host, loads both halves of
 * the plugin (tables from the background half's items first, then its onCreate, then the
 * foreground half's start), does the one job named by -Djob, draws what is on screen to
 * target/<job>.png and prints one line. Run through Maven under Robolectric:
 *
 *   mvn -q test -Dtest=HostExample -Djob=lock -Dsurefire.failIfNoSpecifiedTests=false
 *
 * Jobs: boot, lock, unlock, notify, conch (-Dargs=a,b,c), page (-Dn=page id), request (-Dn=todo code),
 * outside (-Dn=0 or 1). The weather server stand-in answers on loopback for the lock screen.
 */
package host;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.tencent.qqpimsecure.plugin.locker.bg.PiLockerUD;
import com.tencent.qqpimsecure.plugin.locker.fg.PiLocker;
import com.tencent.server.fore.StandardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import locker.LockerPrefs;
import meri.pluginsdk.DatabaseConfig;
import meri.pluginsdk.PluginContext;
import meri.service.conch.ConchService;
import tcs.ConchArgs;
import tcs.DatabaseService;
import tcs.HostNotificationListener;
import weather.WeatherServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HostExample {

    /**
     * Boots the host and loads both halves; returns the context they share. The locker's weather
     * setting points at the given server, when there is one.
     */
    public static PluginContext boot(String weatherServer) {
        Application app = RuntimeEnvironment.getApplication();
        PluginContext context = new PluginContext(app);
        if (weatherServer != null) {
            LockerPrefs.init(context);
            LockerPrefs.getInstance().setWeatherServer(weatherServer);
        }
        PiLockerUD background = new PiLockerUD();
        for (DatabaseConfig config : background.getPluginItems()) {
            ((DatabaseService) context.getService(9)).install(config);
        }
        background.onCreate(context);
        new PiLocker().a(context);
        idle();
        return context;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets time pass on the main looper, 50 ms a step, until the condition holds; gives up after
     * five seconds. Background threads run meanwhile.
     */
    public static boolean waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (condition.call()) {
                return true;
            }
            Thread.sleep(5);
        }
        return false;
    }

    /** The lock screen: the screen goes off with the locker on. */
    public static void lock() {
        LockerPrefs.getInstance().setLockerEnabled(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
    }

    /** The user grants the host's listener notification access. */
    public static void grantNotificationAccess() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationListenerAccessGranted(new ComponentName(app, HostNotificationListener.class), true);
    }

    /** An app posts a notification with a title, a text and a content intent "open.<id>". */
    public static StatusBarNotification post(HostNotificationListener listener, String pkg, int id, long time, String title, String text) {
        Application app = RuntimeEnvironment.getApplication();
        Notification notification = new Notification.Builder(app, "chat").setContentTitle(title).setContentText(text)
                .setContentIntent(PendingIntent.getActivity(app, id, new Intent("open." + id), PendingIntent.FLAG_IMMUTABLE)).build();
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, id, null, Process.myUid(), 0, notification,
                UserHandle.getUserHandleForUid(Process.myUid()), null, time);
        listener.onNotificationPosted(sbn);
        idle();
        return sbn;
    }

    /** The windows the plugin has added, bottom first. */
    public static List<View> windows() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    /** Drags a finger on the view from one point to another in the given steps. */
    public static void drag(View view, float x, float fromY, float toY, int steps, long millis) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int i = 1; i <= steps; i++) {
            float y = fromY + (toY - fromY) * i / steps;
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + millis * i / steps, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + millis, MotionEvent.ACTION_UP, x, toY, 0));
        idle();
    }

    /** Draws the views one over the other, as their windows stack, to target/<name>.png. */
    public static void draw(List<View> views, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View view : views) {
            int[] at = new int[2];
            view.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            view.draw(canvas);
            canvas.restore();
        }
        new File("target").mkdirs();
        FileOutputStream out = new FileOutputStream("target/" + name + ".png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    @Test
    public void run() throws Exception {
        String job = System.getProperty("job", "boot");
        String n = System.getProperty("n", "0");
        WeatherServer server = new WeatherServer(new File("stubs/weather/weather.txt"));
        boot(server.address());
        List<View> shown = null;
        String said;
        if (job.equals("boot")) {
            said = "booted: both halves loaded, locker " + (LockerPrefs.getInstance().isLockerEnabled() ? "on" : "off");
        } else if (job.equals("lock") || job.equals("unlock")) {
            lock();
            shown = windows();
            said = "locked: " + windows().size() + " window(s) shown";
            if (job.equals("unlock")) {
                draw(shown, "locked");
                View lockWindow = shown.get(1);
                drag(lockWindow, lockWindow.getWidth() / 2f, lockWindow.getHeight() * 0.6f, lockWindow.getHeight() * 0.1f, 10, 200);
                waitFor(() -> windows().isEmpty());
                said = "unlocked: " + windows().size() + " window(s) left";
            }
        } else if (job.equals("notify")) {
            // Notification access comes after boot; two listed apps and one unlisted app post.
            grantNotificationAccess();
            HostNotificationListener listener = Robolectric.setupService(HostNotificationListener.class);
            lock();
            String[] apps = {"com.tencent.mm", "com.example.other", "com.tencent.mobileqq"};
            for (int i = 0; i < apps.length; i++) {
                post(listener, apps[i], i, System.currentTimeMillis() + i, apps[i], "message " + (i + 1));
            }
            shown = windows();
            said = "notified: " + apps.length + " notifications posted, " + shown.size() + " window(s) shown";
        } else if (job.equals("conch")) {
            ConchArgs args = new ConchArgs();
            args.args = new ArrayList<String>(Arrays.asList(System.getProperty("args", "2,30,4").split(",")));
            ConchService.ConchPushInfo info = new ConchService.ConchPushInfo();
            info.command = new ConchService.Conch();
            info.command.cmdId = 837;
            info.command.params = args.toByteArray();
            ConchService conch = (ConchService) PluginContext.loaded.getService(17);
            conch.push(info);
            said = "conch 837 " + args.args + ": interval " + LockerPrefs.getInstance().getOutsideUsageTime()
                    + " ms, count " + LockerPrefs.getInstance().getOutsideUnlockTimes() + ", limit " + LockerPrefs.getInstance().getOutsideGuideFreq();
        } else if (job.equals("page") || job.equals("outside")) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), StandardActivity.class);
            if (job.equals("page")) {
                intent.putExtra("pivid", Integer.parseInt(n));
            } else {
                intent.putExtra("dvid", 22347777).putExtra("OUTSIDE_GUIDE_TYPE", Integer.parseInt(n));
            }
            Activity activity = Robolectric.buildActivity(StandardActivity.class, intent).setup().get();
            waitFor(() -> false);
            shown = Arrays.asList(activity.getWindow().getDecorView());
            said = job + " " + n + (activity.isFinishing() ? ": closed" : ": shown");
        } else if (job.equals("request")) {
            LockerPrefs.getInstance().setLockerEnabled(true);
            Bundle in = new Bundle();
            in.putInt("todo", Integer.parseInt(n));
            Bundle out = new Bundle();
            // Each half answers the codes it knows and ignores the others.
            int result = PiLocker.getInstance().c(in, out) | PiLockerUD.getInstance().handleRequest(in, out);
            idle();
            said = "request " + n + ": " + result + " " + out;
            if (!windows().isEmpty()) {
                shown = windows();
            }
        } else {
            said = "unknown job " + job;
        }
        if (shown != null) {
            draw(shown, job);
            said += ", drawn to target/" + job + ".png";
        }
        server.stop();
        System.out.println(said);
    }
}
