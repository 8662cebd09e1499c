/*
 * Robolectric tests of the locker's lock-screen clock, its settings page and its city picker.
 * Before each test a WeatherServer is started from stubs/weather/weather.txt and its address is
 * written into LockerPrefs, so weather fetches in a test go to it; the server is stopped after
 * each test. Tests seed LocationCache with a saved city or a weather record, lock through
 * HostExample.lock, and read the clock's text views, or they drive page 22351883 (settings) and
 * page 22351884 (city picker). Fetches finish off the main thread, so the tests poll with waitFor
 * on the stored description instead of asserting at once.
 */
package locker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.tencent.qqpimsecure.plugin.locker.LockerTestCase;
import com.tencent.qqpimsecure.plugin.locker.R;
import com.tencent.qqpimsecure.plugin.locker.bg.LockerManager;
import com.tencent.qqpimsecure.plugin.locker.bg.PiLockerUD;
import com.tencent.qqpimsecure.plugin.locker.common.LockerPlugin;
import com.tencent.qqpimsecure.plugin.locker.common.widget.clock.ClockView;
import com.tencent.server.fore.StandardActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import host.HostExample;
import tcs.LocationService;
import tcs.PinyinHelper;
import tcs.StatReporter;
import tmsdk.common.tcc.PinyinMatch;
import weather.WeatherServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WeatherAndCityTest extends LockerTestCase {
    /**
     * A new server for every test; aFailedFetchKeepsTheOldRecord stops it early so that its fetch
     * has nothing to reach.
     */
    WeatherServer server;

    @Before
    public void startWeatherServer() throws Exception {
        server = new WeatherServer(new File("stubs/weather/weather.txt"));
        // This must run before any lock or request in the test, or a fetch could read an older
        // weather setting.
        LockerPrefs.getInstance().setWeatherServer(server.address());
    }

    @After
    public void stopWeatherServer() {
        server.stop();
    }

    /**
     * The coordinates are the same for every city and match the GPS fix in locatedIn, so only the
     * name differs. Even so, the tests expect 上海 to yield 多云 and 杭州 to yield 阴.
     */
    static CacheRecord.Record city(String name) {
        CacheRecord.Record record = new CacheRecord.Record();
        record.cityName = name;
        record.latitude = 31.23;
        record.longitude = 121.47;
        return record;
    }

    /**
     * time is in seconds, as recordsShowFromADayBackToTenHoursAhead builds it from
     * currentTimeMillis / 1000. The fixed 20.5 is asserted as "20°", so the half is dropped rather
     * than rounded up.
     */
    static GuideConfig weather(String description, long time) {
        GuideConfig weather = new GuideConfig();
        weather.time = time;
        weather.description = description;
        weather.temperature = 20.5;
        return weather;
    }

    /**
     * Null when nothing is cached. The tests poll this until a fetch has stored a new description.
     */
    static String latest() {
        GuideConfig latest = LocationCache.getInstance().getLatest();
        return latest == null ? null : latest.description;
    }

    static ClockView clock() {
        // The locker view is looked up on every call, so after a relock this reads the new view
        // and not a detached one.
        return find(LockerManager.getInstance().getLockerView(), ClockView.class);
    }

    static String temperature() {
        // Index 1 of the weather view's text views holds the temperature ("--°" before any
        // record). Index 0 is asserted separately in the first test.
        return texts(clock().mWeatherView, new ArrayList<TextView>()).get(1).getText().toString();
    }

    /** The device knows where it is, and the geocoder names the place. */
    static void locatedIn(String cityName) {
        Context app = RuntimeEnvironment.getApplication();
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Both the global location switch and the GPS provider are turned on before the fix is
        // pushed.
        locations.setLocationEnabled(true);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.23);
        here.setLongitude(121.47);
        // Location's time otherwise defaults to 0, so the fix is stamped with the present time.
        here.setTime(System.currentTimeMillis());
        locations.simulateLocation(here);
        Address address = new Address(Locale.CHINA);
        address.setLocality(cityName);
        try {
            // The geocoder is a private field of LocationService. It is read from the object that
            // the plugin context returns as service 28, and its shadow is then told to answer
            // every reverse lookup with this single address.
            Field geocoder = LocationService.class.getDeclaredField("geocoder");
            geocoder.setAccessible(true);
            shadowOf((Geocoder) geocoder.get(LockerPlugin.getInstance().getPluginContext().getService(28))).setFromLocation(Arrays.asList(address));
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field becomes a test failure instead of a checked exception
            // leaking out of the helper.
            throw new AssertionError(e);
        }
    }

    @Test
    public void lockScreenShowsTimeDateAndTheSavedCitysWeather() throws Exception {
        // Forces the 24-hour setting so that the time view matches the HH pattern used below.
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.TIME_12_24, "24");
        LocationCache.getInstance().saveCity(city("上海"));
        // before and now bracket the lock. If the minute ticks during it, for example from
        // 09:59:59.9 to 10:00:00.1, either "09:59 …" or "10:00 …" passes.
        Date before = new Date();
        HostExample.lock();
        Date now = new Date();
        String shown = clock().mTimeView.getText() + " " + clock().mDateView.getText();
        SimpleDateFormat format = new SimpleDateFormat("HH:mm MM/dd");
        assertTrue("the lock's minute: " + shown, shown.equals(format.format(before)) || shown.equals(format.format(now)));
        // The sum of the date row's top margin and the date view's top must be -30, a negative
        // offset that moves the date row up toward the time.
        assertEquals("the date row is pulled up under the time", -30,
                ((LinearLayout.LayoutParams) clock().mLine2.getLayoutParams()).topMargin + clock().mDateView.getTop());
        // Before the fetch for the saved city has landed, the clock shows the "--°" placeholder.
        assertEquals("--°", temperature());

        assertTrue(waitFor(() -> "多云".equals(latest())));
        // The test relocks before reading, so the clock is rebuilt from the fetched record rather
        // than expected to update in place.
        relock();
        assertEquals("26°", temperature());
        assertEquals("!", texts(clock().mWeatherView, new ArrayList<TextView>()).get(0).getText().toString());
    }

    @Test
    public void recordsShowFromADayBackToTenHoursAhead() {
        // The weather setting is emptied here, away from the server started in @Before. The loop
        // then drives the clock with the records it saves itself.
        LockerPrefs.getInstance().setWeatherServer("");
        HostExample.lock();
        long now = System.currentTimeMillis() / 1000;
        // Each pair is an offset in seconds and whether the record shows. A record shows from a
        // day (86400 s) back to ten hours (36000 s) ahead, and each edge is probed 30 s inside and
        // outside. For example, -86370 gives "20°" and -86430 gives "--°", while 35970 shows and
        // 36030 does not. The 30 s margin covers the time between reading now and the relock.
        long[][] cases = {{-86400 + 30, 1}, {-86400 - 30, 0}, {36000 - 30, 1}, {36000 + 30, 0}};
        for (long[] at : cases) {
            // Each save replaces the latest record, so every case is judged on its own record
            // alone.
            LocationCache.getInstance().saveLatest(weather("晴", now + at[0]));
            relock();
            assertEquals("offset " + at[0], at[1] == 1 ? "20°" : "--°", temperature());
        }
    }

    @Test
    public void requestsFetchTheWeatherAgain() throws Exception {
        LocationCache.getInstance().saveCity(city("上海"));
        PiLockerUD.getInstance().handleTodo(0, todo(18), new Bundle());
        assertTrue(waitFor(() -> "多云".equals(latest())));

        // Changing the city before the second request makes its answer (阴) tell a fresh fetch
        // apart from the first result (多云).
        LocationCache.getInstance().saveCity(city("杭州"));
        PiLockerUD.getInstance().handleRequest(todo(22347782), new Bundle());
        assertTrue(waitFor(() -> "阴".equals(latest())));
    }

    @Test
    public void aFailedFetchKeepsTheOldRecord() throws Exception {
        server.stop();
        LocationCache.getInstance().saveCity(city("上海"));
        // Time 0 makes the record long out of date, yet it must survive the failed fetch.
        LocationCache.getInstance().saveLatest(weather("晴", 0));
        LocationGuide.getInstance().resetLastTime(); // the last request was long ago
        PiLockerUD.getInstance().handleTodo(0, todo(18), new Bundle());
        // A fixed wait is used here, because a kept record means there is no change for waitFor to
        // see.
        Thread.sleep(500);
        assertEquals("晴", latest());
    }

    @Test
    public void settingsPageRowsSwitchAndBack() throws Exception {
        // Starting with the lock screen hidden makes the later check that back shows it
        // meaningful.
        LockerManager.getInstance().hideLocker(false);
        Activity page = open(new Intent(RuntimeEnvironment.getApplication(), com.tencent.server.fore.StandardActivity.class)
                .putExtra("pivid", 22351883).putExtra("from_page", 1));
        assertTrue(waitFor(() -> row(page, R.string.s) != null));
        // With no city saved, opening the page saves 北京 as the default and shows it in row r.
        assertTrue("the default city is saved and shown", rowText(page, R.string.r).contains("|北京|"));
        assertEquals("北京", LocationCache.getInstance().getSavedCity().cityName);

        // Rows k and r each start another page, identified by its pivid extra. Row r's page,
        // 22351884, is the city picker tested below.
        row(page, R.string.k).performClick();
        assertEquals(22351886, started().getIntExtra("pivid", 0));
        row(page, R.string.r).performClick();
        assertEquals(22351884, started().getIntExtra("pivid", 0));

        assertFalse(LockerPrefs.getInstance().isLockerEnabled());
        // Switching on takes effect at once. Switching off only opens a confirm dialog and leaves
        // the locker on until that dialog is confirmed.
        row(page, R.string.s).performClick();
        assertTrue("on at once", LockerPrefs.getInstance().isLockerEnabled());
        row(page, R.string.s).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue("off only after the confirm", LockerPrefs.getInstance().isLockerEnabled());
        // The confirm button is found by its text among the dialog's text views, since it has no
        // id to look up.
        for (TextView view : texts(confirm.getWindow().getDecorView(), new ArrayList<TextView>())) {
            if (view.getText().toString().equals(page.getString(R.string.a7))) {
                view.performClick();
            }
        }
        assertFalse(LockerPrefs.getInstance().isLockerEnabled());
        // A confirmed switch-off is reported as "264726:1".
        assertTrue(waitFor(() -> StatReporter.reports.contains("264726:1")));

        // Turned back on so that back from a from_page 1 page has a lock screen to show.
        LockerPrefs.getInstance().setLockerEnabled(true);
        page.onBackPressed();
        assertTrue(page.isFinishing());
        assertFalse("back shows the lock screen", windows().isEmpty());

        LockerManager.getInstance().hideLocker(false);
        // Lets the hide settle before the second page opens.
        idle();
        Activity fromDetail = open(new Intent(RuntimeEnvironment.getApplication(), com.tencent.server.fore.StandardActivity.class)
                .putExtra("pivid", 22351883).putExtra("from_page", 2));
        fromDetail.onBackPressed();
        assertTrue(waitFor(() -> LockerManager.getInstance().getFocusDetailView(false).isShowing()));

        ActivityController<StandardActivity> home = Robolectric.buildActivity(StandardActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StandardActivity.class).putExtra("pivid", 22351883)).setup();
        idle();
        // ACTION_CLOSE_SYSTEM_DIALOGS with reason "homekey" is what the system sends on a home
        // press, and the page must finish on it.
        Intent homeKey = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey");
        broadcast(homeKey);
        assertTrue(home.get().isFinishing());
        // Counting the receivers before and after destroy checks that destroying the page
        // unregisters exactly one of them.
        int listening = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(homeKey).size();
        home.destroy();
        assertEquals("a closed page stops listening", listening - 1,
                shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(homeKey).size());
    }

    static ListAdapter cityRows(Activity page) {
        // The list's items are CityItem rows. Rows with one-letter names act as letter headers,
        // and the loops below start at index 1.
        return ((android.widget.ListView) page.findViewById(R.id.cv)).getAdapter();
    }

    static String cityName(Object item) {
        return ((CityItem) item).cityName;
    }

    @Test
    public void cityPickerLocatesAndSavesTheChoice() throws Exception {
        // The fix and the geocoder answer must be in place before the page opens, because the
        // picker looks up the location on start.
        locatedIn("上海");
        Activity page = openPage(22351884);
        TextView located = (TextView) page.findViewById(R.id.cz);
        assertTrue(located.getText().toString(), waitFor(() -> "上海".equals(located.getText().toString())));

        GridView hot = (GridView) page.findViewById(R.id.d2);
        // The grid shows every hot city, and position 4 is expected to be 杭州.
        assertEquals(LocationCache.hotCityNames.length, hot.getAdapter().getCount());
        TextView hangzhou = (TextView) hot.getAdapter().getView(4, null, hot);
        assertEquals("杭州", hangzhou.getText().toString());
        // Picking a city saves it, closes the picker and starts a fetch for it.
        hangzhou.performClick();
        assertTrue(page.isFinishing());
        assertEquals("杭州", LocationCache.getInstance().getSavedCity().cityName);
        assertTrue("the weather is fetched for the new city", waitFor(() -> "阴".equals(latest())));

        Activity again = openPage(22351884);
        assertTrue(waitFor(() -> ((GridView) again.findViewById(R.id.d2)).getAdapter() != null));
        GridView hotAgain = (GridView) again.findViewById(R.id.d2);
        // Clicking the already saved city again must not save it a second time. The "264548:"
        // report is counted and must appear only once.
        hotAgain.getAdapter().getView(4, null, hotAgain).performClick();
        assertEquals("the same city is not saved again", 1, StatReporter.reports.stream().filter("264548:"::equals).count());
    }

    @Test
    public void locateFailureAndACityWithoutCoordinates() throws Exception {
        Activity page = openPage(22351884);
        TextView located = (TextView) page.findViewById(R.id.cz);
        // With no fix simulated, view cz shows the failure text af.
        assertTrue(waitFor(() -> page.getString(R.string.af).equals(located.getText().toString())));

        locatedIn("三亚");
        // Clicking d0 retries the lookup, which now finds 三亚.
        page.findViewById(R.id.d0).performClick();
        assertTrue(waitFor(() -> "三亚".equals(located.getText().toString())));
        // 三亚 has no city code, so choosing it only shows a toast and the picker stays open.
        located.performClick();
        idle();
        assertEquals("找不到该城市编码:三亚", ShadowToast.getTextOfLatestToast());
        assertFalse(page.isFinishing());
    }

    @Test
    public void cityListSortsByPinyinUnderLetterHeadersAndSearchMatchesPinyin() throws Exception {
        Activity page = openPage(22351884);
        // The list fills in asynchronously, so the test waits for more than 30 rows before
        // checking the order.
        assertTrue(waitFor(() -> cityRows(page).getCount() > 30));
        ListAdapter rows = cityRows(page);
        PinyinHelper pinyin = new PinyinHelper(page);
        PinyinMatch initials = new PinyinMatch(page);
        String letter = "";
        PinyinHelper.PinyinKey lastKey = null;
        for (int i = 1; i < rows.getCount(); i++) {
            CityItem item = (CityItem) rows.getItem(i);
            // Headers are single letters and must rise strictly, for example A before B.
            if (item.cityName.length() == 1) {
                assertTrue(item.cityName.compareTo(letter) > 0);
                letter = item.cityName;
                continue;
            }
            String name = CityPickPage.normalizeCityName(item.cityName);
            PinyinHelper.PinyinKey key = pinyin.getKey(name);
            // The pinyin initial of a city's first character, upper-cased, must start with the
            // header it sits under. The name is normalized first, as the page does.
            assertTrue(item.cityName + " under " + letter, initials.match(name.charAt(0)).toUpperCase().startsWith(letter));
            if (lastKey != null) {
                // Inside the list the pinyin keys may stay equal or rise, but never fall.
                assertTrue(item.cityName, PinyinHelper.compareKeys(lastKey, key) <= 0);
            }
            lastKey = key;
        }
        // 重 and 厦 each have more than one reading, and the header must follow the place-name
        // reading (chong, xia), not the common one.
        assertEquals("重庆 sorts as chong", "C", headerOf(rows, "重庆"));
        assertEquals("厦门 sorts as xia", "X", headerOf(rows, "厦门"));

        AutoCompleteTextView search = (AutoCompleteTextView) page.findViewById(R.id.ct);
        // Search must match by characters, by full pinyin, by lower-case initials ("heb" for ha er
        // bin) and by upper-case initials. The expected city must come first.
        for (String[] typed : new String[][] {{"上", "上海"}, {"shang", "上海"}, {"heb", "哈尔滨"}, {"SJZ", "石家庄"}}) {
            ((android.widget.Filterable) search.getAdapter()).getFilter().filter(typed[0]);
            assertTrue(typed[0], waitFor(() -> search.getAdapter().getCount() > 0 && typed[1].equals(cityName(search.getAdapter().getItem(0)))));
        }
        ((android.widget.Filterable) search.getAdapter()).getFilter().filter("zzzz");
        assertTrue(waitFor(() -> search.getAdapter().getCount() == 0));
        // Browsing and searching never save a city; only a pick does.
        assertNull(LocationCache.getInstance().getSavedCity());
    }

    @Test
    public void aliasedNamesSortSearchAndLocateByTheirReading() throws Exception {
        locatedIn("厦门");
        Activity page = openPage(22351884);
        TextView located = (TextView) page.findViewById(R.id.cz);
        // The page must have both the located city and a loaded list before the header checks.
        assertTrue(waitFor(() -> "厦门".equals(located.getText().toString()) && cityRows(page).getCount() > 30));
        assertEquals("C", headerOf(cityRows(page), "长沙"));
        assertEquals("C", headerOf(cityRows(page), "长春"));

        AutoCompleteTextView search = (AutoCompleteTextView) page.findViewById(R.id.ct);
        for (String[] typed : new String[][] {{"chongqing", "重庆"}, {"cq", "重庆"}, {"xiamen", "厦门"}, {"xm", "厦门"}}) {
            ((android.widget.Filterable) search.getAdapter()).getFilter().filter(typed[0]);
            // Here each query must give exactly one result, so the other reading (zhong, sha)
            // matches no further city.
            assertTrue(typed[0], waitFor(() -> search.getAdapter().getCount() == 1 && typed[1].equals(cityName(search.getAdapter().getItem(0)))));
        }

        located.performClick();
        assertTrue(page.isFinishing());
        // The saved latitude is 24.4798, not the 31.23 of the GPS fix, so the located city's
        // coordinates come from the city data and not from the fix.
        assertEquals(24.4798, LocationCache.getInstance().getSavedCity().latitude, 1e-6);
        assertTrue(waitFor(() -> "晴".equals(latest())));
        HostExample.lock();
        assertEquals("27°", temperature());
    }

    static String headerOf(ListAdapter rows, String cityName) {
        // Remembers the last header seen while scanning. It returns the header above the first row
        // with that name, or null if the name is absent or has no header above it.
        String header = null;
        for (int i = 1; i < rows.getCount(); i++) {
            String name = cityName(rows.getItem(i));
            if (name.length() == 1) {
                header = name;
            } else if (name.equals(cityName)) {
                return header;
            }
        }
        return null;
    }
}
