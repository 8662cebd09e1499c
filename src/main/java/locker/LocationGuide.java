/*
 * Lock screen code calls onCreate, then may call requestLocation as often as it likes, because the
 * call is throttled and returns at once. The city comes from LocationCache or, when none is saved,
 * from a locate callback. Both paths hand the city to fetchAsync, which runs the HTTP request on
 * the thread pool and stores any parsed record. active and lastTime are the shared state, read and
 * written under requestLocation's lock. onDestroy stops the flow by clearing active and the locate
 * listener.
 */
package locker;

import com.tencent.map.lbsapi.api.SOSOMapLBSApiResult;
import com.tencent.qqpimsecure.plugin.locker.common.LockerPlugin;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import tcs.LocationService;
import tcs.ThreadPoolService;

/**
 * Gets the weather for the lock screen: for the saved city, or the located one when none is
 * saved, from the weather server in the locker's settings. The record goes to LocationCache; a
 * failed request leaves the last one. While a record is stored, requests come at most once in
 * REQUEST_INTERVAL.
 */
public class LocationGuide {
    /**
     * 10 × 60 × 1000 = 600,000 ms, which is ten minutes.
     */
    static final long REQUEST_INTERVAL = 10 * 60 * 1000L;
    private static LocationGuide instance;
    /**
     * Set by onCreate and cleared by onDestroy; requestLocation does nothing while it is false.
     */
    private boolean active;
    /**
     * When the last request started, in milliseconds; resetLastTime sets it to zero so the next
     * call passes the interval check.
     */
    private long lastTime;

    public static synchronized LocationGuide getInstance() {
        if (instance == null) {
            instance = new LocationGuide();
        }
        return instance;
    }

    public void onCreate() {
        active = true;
    }

    public void onDestroy() {
        active = false;
        locationService().setLocateListener(null);
    }

    public void clearCache() {
        LocationCache.getInstance().clearLatest();
    }

    public void resetLastTime() {
        lastTime = 0;
    }

    public synchronized void requestLocation() {
        long now = System.currentTimeMillis();
        // Example: a call five minutes after a request that stored a record has now - lastTime =
        // 300,000 < 600,000 and a stored record, so it returns. With no record stored the interval
        // is ignored, so a failed fetch is retried on the next call.
        if (!active || (now - lastTime < REQUEST_INTERVAL && LocationCache.getInstance().getLatest() != null)) {
            return;
        }
        // lastTime is set before the fetch starts, so a request that later fails still counts
        // toward the interval.
        lastTime = now;
        CacheRecord.Record city = LocationCache.getInstance().getSavedCity();
        // A saved city skips the location service entirely.
        if (city != null) {
            fetchAsync(city.cityName);
            return;
        }
        LocationService service = locationService();
        // Only a successful locate leads to a fetch; failure, error and cancel leave the stored
        // record as it is.
        service.setLocateListener(new LocationService.LocateListener() {
            public void onLocateFailed() {
            }

            public void onLocateError() {
            }

            public void onLocateCanceled() {
            }

            public void onLocateSuccess(SOSOMapLBSApiResult result, boolean fromGps) {
                fetchAsync(result.City);
            }
        });
        service.startLocate();
    }

    private LocationService locationService() {
        return (LocationService) LockerPlugin.getInstance().getPluginContext().getService(28);
    }

    private void fetchAsync(final String city) {
        ((ThreadPoolService) LockerPlugin.getInstance().getPluginContext().getService(4)).addTask(new Runnable() {
            public void run() {
                // Runs on a pool thread; a null result leaves the previous record in the cache.
                GuideConfig weather = fetch(city);
                if (weather != null) {
                    LocationCache.getInstance().saveLatest(weather);
                }
            }
        }, "weather");
    }

    /** The server's weather for the city, or null when it cannot be had. */
    GuideConfig fetch(String city) {
        String server = LockerPrefs.getInstance().getWeatherServer();
        // An empty server setting or a missing city means no request is made.
        if (server.length() == 0 || city == null) {
            return null;
        }
        try {
            // The city is URL-encoded as UTF-8 so that names with non-ASCII characters form a
            // valid query.
            HttpURLConnection connection = (HttpURLConnection) new URL(server + "/weather?city=" + URLEncoder.encode(city, "UTF-8")).openConnection();
            // Five-second connect and read limits bound how long a pool thread can wait.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            try {
                // Any status other than 200 counts as a failure.
                if (connection.getResponseCode() != 200) {
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                // Reads until read returns a count of zero or less, gathering the whole body
                // before parsing.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(body.toString("UTF-8"));
                GuideConfig weather = new GuideConfig();
                // A missing or mistyped key throws, and the outer catch turns that into null.
                weather.time = json.getLong("time");
                weather.description = json.getString("description");
                weather.temperature = json.getDouble("temperature");
                return weather;
            } finally {
                // disconnect runs on every path once the connection exists, including the early
                // null for a bad status.
                connection.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
