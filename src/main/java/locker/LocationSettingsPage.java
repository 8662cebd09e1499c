/*
 * Builds a settings list in four groups and routes taps on its rows to plugin activities, requests
 * or preference changes. The groups are a tips row, the current city, an on/off switch for the
 * locker, and three further rows. onResume clears the cached city and sends message -1 through
 * getHandler(). loadData then loads the city list, resolves a city name and, if none results,
 * starts a location request whose success callback saves the city and sends -1 again. onDataLoaded
 * renders the four SettingItem lists as row views. Leaving through the title bar or WO sends a
 * request chosen by the from_page extra, while the home key and the static close() just finish the
 * activity.
 */
package locker;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.tencent.map.lbsapi.api.SOSOMapLBSApiResult;
import com.tencent.qqpimsecure.plugin.locker.R;
import com.tencent.qqpimsecure.plugin.locker.common.ActionDataSaver;
import com.tencent.qqpimsecure.plugin.locker.common.LockerPlugin;
import com.tencent.qqpimsecure.plugin.locker.fg.PiLocker;

import java.util.ArrayList;

import meri.pluginsdk.PluginIntent;
import meri.util.BaseReceiver;

import tcs.amy;
import tcs.apc;
import tcs.aql;
import tcs.aqn;
import tcs.aqu;
import tcs.aow;
import tcs.LocationService;
import tcs.StatReporter;

import uilib.frame.BaseTemplate;

public class LocationSettingsPage extends aqu implements uilib.components.item.b {

    /**
     * Holds the most recently constructed page so the static close() can reach its activity.
     */
    static LocationSettingsPage instance;
    private LockerPlugin lockerHelper;

    /**
     * One list per group; buildItems clears and refills all four, and onDataLoaded renders them in
     * this order: top, city, switch, other.
     */
    private ArrayList<SettingItem> topItems = new ArrayList<SettingItem>();
    private ArrayList<SettingItem> cityItems = new ArrayList<SettingItem>();
    private ArrayList<SettingItem> switchItems = new ArrayList<SettingItem>();
    private ArrayList<SettingItem> otherItems = new ArrayList<SettingItem>();
    private amy handler;
    /**
     * Loaded once, on the first loadData, and kept for the page's lifetime; resolveCity and
     * updateCity search its records by city name.
     */
    private CacheRecord cityList = null;

    public LocationSettingsPage(Context context) {
        super(context);
        handler = new amy(Looper.getMainLooper());
        instance = this;
        lockerHelper = LockerPlugin.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fromPage = getActivity().getIntent().getIntExtra("from_page", 0);
        // The receiver lets HomeKeyReceiver finish the page on the home key. A failure to register
        // is swallowed, as is a failure to unregister in onDestroy.
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            getActivity().registerReceiver(homeKeyReceiver, intentFilter);
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            getActivity().unregisterReceiver(homeKeyReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the listener makes a pending location callback ignore itself. Clearing the city
        // forces loadData to resolve it again.
        locationListener = null;
        cityName = null;
        getHandler().sendEmptyMessage(-1);
    }

    /**
     * City shown as the city row's subtitle; null means it must be resolved again, either by
     * resolveCity or by a successful location callback.
     */
    private String cityName;

    @Override
    public Object loadData() {
        // cityList stays non-null once set, so the records are loaded at most once per page even
        // though loadData runs on every refresh.
        if (cityList == null) {
            cityList = new CacheRecord();
            cityList.load();
        }
        // resolveCity returns the saved city's name, or the default name when nothing is saved, so
        // a location request starts only when that result is itself null.
        if (cityName == null) {
            cityName = resolveCity();
        }
        if (cityName == null) {
            // The listener is stored in locationListener before being handed to the service, so
            // onLocateSuccess can compare itself with the field and drop results after onResume
            // has cleared it.
            LocationService locationService = (LocationService) PiLocker.getInstance().getPluginContext().getService(28);
            locationListener = new LocationService.LocateListener() {
                // Failure, error and cancel do nothing, so the city row keeps no subtitle until
                // the next resume resolves the city again.
                @Override
                public void onLocateFailed() {
                }

                @Override
                public void onLocateError() {
                }

                @Override
                public void onLocateCanceled() {
                }

                @Override
                public void onLocateSuccess(SOSOMapLBSApiResult location, boolean gps) {
                    // Ignore results from a listener that has been replaced
                    if (locationListener != this) {
                        return;
                    }
                    // Stores the located city and saves the matching record through updateCity if
                    // the list has one. It then sends -1, so the rows are rebuilt with the city as
                    // subtitle.
                    cityName = location.City;
                    updateCity(cityName);
                    getHandler().sendEmptyMessage(-1);
                }
            };
            locationService.setLocateListener(locationListener);
            locationService.startLocate();
        }
        // Rows are built even while a location request is pending. In that case cityName is still
        // null and the first render shows a plain city row.
        buildItems();
        return null;
    }

    @Override
    public void onDataLoaded(Object content) {
        super.onDataLoaded(content);
        Zz();
        addItemViews(topItems);
        addItemViews(cityItems);
        addItemViews(switchItems);
        addItemViews(otherItems);
    }

    /**
     * Holder for one row. type picks the view kind: 0 a plain row, 1 a switch, 2 a row with a
     * subtitle. id is the string resource the click handler uses to tell rows apart. checked
     * matters only for switches, and subtitle only for type 2.
     */
    private static class SettingItem {
        public boolean checked;
        public int flags;
        public int type;
        public int id;
        public String title;
        public String subtitle;
        public int actionCode;

        public SettingItem(int id, int type, String groupTitle, String title, int actionCode, int flags) {
            this.id = id;
            this.type = type;
            this.title = title;
            this.actionCode = actionCode;
            this.flags = flags;
        }
    }

    private void buildItems() {
        topItems.clear();
        SettingItem tips = new SettingItem(R.string.k, 0, null, lockerHelper.getString(R.string.k), 0x155, 0);
        topItems.add(tips);

        cityItems.clear();
        String lastCity = cityName;
        // Example: with cityName null or empty the row is type 0 and shows no city; with any
        // non-empty name it becomes type 2 and shows the name as subtitle.
        SettingItem cityItem = new SettingItem(R.string.r, TextUtils.isEmpty(lastCity) ? 0 : 2, null, lockerHelper.getString(R.string.r), 0x155, 0);
        cityItem.subtitle = lastCity;
        cityItems.add(cityItem);

        switchItems.clear();
        // The switch state is read from LockerPrefs on every rebuild, so a change stored elsewhere
        // appears after the next refresh.
        boolean checked = isLockerEnabled();
        SettingItem defaultItem = new SettingItem(R.string.s, 1, null, lockerHelper.getString(R.string.s), 0x155, 0);
        defaultItem.checked = checked;
        switchItems.add(defaultItem);

        otherItems.clear();
        SettingItem itemAbout = new SettingItem(R.string.t, 0, null, lockerHelper.getString(R.string.t), 0x155, 0);
        SettingItem item3 = new SettingItem(R.string.y, 0, null, lockerHelper.getString(R.string.y), 0x155, 0);
        SettingItem item4 = new SettingItem(R.string.x, 0, null, lockerHelper.getString(R.string.x), 0x155, 0);
        otherItems.add(itemAbout);
        otherItems.add(item3);
        otherItems.add(item4);
    }

    /**
     * Converts each SettingItem into a row view according to its type. Each view is tagged with
     * its item so the click handler can read it back, and the page is registered as the listener.
     * Items whose type is not 0, 1 or 2 produce no row.
     */
    private void addItemViews(ArrayList<SettingItem> items) {
        ArrayList<aow> viewItems = new ArrayList<aow>();
        for (SettingItem item : items) {
            switch (item.type) {
                case 0:
                    aqn sItem = new aqn((Drawable) null, item.title, "");
                    sItem.eN(true);
                    sItem.a(this);
                    sItem.setTag(item);
                    viewItems.add(sItem);
                    break;
                case 1:
                    aql sItem2 = new aql((Drawable) null, item.title, null, item.checked);
                    sItem2.eN(false);
                    // With automatic toggling off, the switch's state is set only through
                    // setItemChecked, after onSwitchClick or the confirm dialog has decided.
                    sItem2.setAutoToggleOnClick(false);
                    sItem2.a(this);
                    sItem2.setTag(item);
                    viewItems.add(sItem2);
                    break;
                case 2:
                    apc sItem3 = new apc((Drawable) null, item.title, item.subtitle, "");
                    sItem3.eN(true);
                    sItem3.a(this);
                    sItem3.setTag(item);
                    viewItems.add(sItem3);
                    break;
            }
        }
        a(null, viewItems);
    }

    /**
     * The title bar's button and WO both go through finishAndNavigate, so either way of leaving
     * sends the same from_page request.
     */
    @Override
    public BaseTemplate createTemplate() {
        String title = lockerHelper.getString(R.string.j);
        uilib.templates.d template = new uilib.templates.d(mContext, title);
        template.b(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishAndNavigate();
            }
        });
        return template;
    }

    @Override
    public boolean WO() {
        finishAndNavigate();
        return super.WO();
    }

    void finishAndNavigate() {
        getActivity().finish();
        if (fromPage == 2) {
            Bundle bundle = new Bundle();
            bundle.putInt("todo", 22347779);
            PiLocker.getInstance().sendRequest(bundle, null);
        } else if (fromPage == 1) {
            Bundle bundle = new Bundle();
            bundle.putInt("todo", 22347789);
            PiLocker.getInstance().sendRequest(bundle, null);
        }
    }

    int fromPage = 0;

    /**
     * Handles clicks for every row. It reads the row's SettingItem tag and compares its id, a
     * string resource, against each branch in turn. An id with no matching branch triggers no
     * action.
     */
    @Override
    public void a(aow item, int buttonId) {
        SettingItem info = (SettingItem) item.getTag();
        if (info.id == R.string.q) {
            PluginIntent intent = new PluginIntent(22351885);
            PiLocker.getInstance().startActivity(intent, false);
        } else if (info.id == R.string.r) {
            PluginIntent intent = new PluginIntent(22351884);
            PiLocker.getInstance().startActivity(intent, false);
            ActionDataSaver.saveAction(264547, null);
        } else if (info.id == R.string.s) {
            onSwitchClick(item);
        } else if (info.id == R.string.t) {
            PluginIntent intent = new PluginIntent(22351926);
            intent.putExtra("thstl", 1);
            PiLocker.getInstance().startActivity(intent, false);
        } else if (info.id == R.string.u) {
            PluginIntent intent = new PluginIntent(22351927);
            intent.putExtra("thstl", 1);
            PiLocker.getInstance().startActivity(intent, false);
        } else if (info.id == R.string.y) {
            Bundle bundle = new Bundle();
            bundle.putInt("todo", 22347789);
            PiLocker.getInstance().sendRequest(bundle, null);
        } else if (info.id == R.string.x) {
            PluginIntent intent = new PluginIntent(22351928);
            PiLocker.getInstance().startActivity(intent, false);
        } else if (info.id == R.string.k) {
            PluginIntent intent = new PluginIntent(22351886);
            PiLocker.getInstance().startActivity(intent, false);
            StatReporter.report(PiLocker.getInstance().getPluginContext(), 264544, 4);
        } else if (info.id == R.string.v) {
            Bundle bundle = new Bundle();
            bundle.putInt("todo", 22347794);
            Bundle result = new Bundle();
            PiLocker.getInstance().sendRequest(bundle, result);
        } else if (info.id == R.string.w) {
            Bundle bundle = new Bundle();
            bundle.putInt("todo", 22347795);
            Bundle result = new Bundle();
            PiLocker.getInstance().sendRequest(bundle, result);
        }
        if (item instanceof aql) {
            ((aql) item).YF();
        }
    }

    /**
     * Persists the state to LockerPrefs before updating the row, so buildItems reads the same
     * value when the rows are next rebuilt.
     */
    private void setItemChecked(aow item, boolean checked) {
        aql castedItem = (aql) item;
        LockerPrefs.getInstance().setLockerEnabled(checked);
        castedItem.eT(checked);
        l(item);
    }

    /**
     * Branches on YF(). When it is false, the locker is enabled straight away through
     * setItemChecked(true). When it is true, the confirm dialog opens, and its positive button is
     * the only path on this page that sets false.
     */
    private void onSwitchClick(aow item) {
        aql clickedItem = (aql) item;
        if (!clickedItem.YF()) {
            setItemChecked(clickedItem, true);
        } else {
            showConfirmDialog(clickedItem);
        }
    }

    private boolean isLockerEnabled() {
        return LockerPrefs.getInstance().isLockerEnabled();
    }

    private LocationService.LocateListener locationListener;

    /**
     * When LocationCache has a saved record, its name is returned without touching cityList; only
     * the fallback path searches the list.
     */
    private String resolveCity() {
        String selectedCity = null;
        CacheRecord.Record record = LocationCache.getInstance().getSavedCity();
        if (record == null) {
            // Nothing cached yet: fall back to the default city
            selectedCity = LocationCache.defaultCityName;
            // cityList must already be loaded, which loadData does before calling this. The default is
            // saved only if found in the list, but its name is returned either way.
            for (CacheRecord.Record city : cityList.records) {
                if (city.cityName.equals(selectedCity)) {
                    CityPickPage.saveSelectedCity(city);
                    break;
                }
            }
        } else {
            selectedCity = record.cityName;
        }
        return selectedCity;
    }

    /**
     * Saves the record whose name equals the located city. If the list holds no such name, nothing
     * is saved, yet cityName still shows the located name.
     */
    private void updateCity(String cityName) {
        for (CacheRecord.Record city : cityList.records) {
            if (city.cityName.equals(cityName)) {
                CityPickPage.saveSelectedCity(city);
                break;
            }
        }
    }

    private void showConfirmDialog(final aql item) {
        final uilib.components.c dialog = new uilib.components.c(mContext);
        dialog.setTitle(R.string.a5);
        dialog.setMessage(R.string.a9);
        dialog.setPositiveButton(R.string.a7, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                setItemChecked(item, false);

                Bundle bd = new Bundle();
                bd.putInt("todo", 22347797);
                PiLocker.getInstance().sendRequest(bd, null);
                PiLocker.getInstance().report(264726);
            }
        });
        dialog.setNegativeButton(R.string.a8, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Lets other code finish the current page's activity; it does nothing if no page has been
     * constructed.
     */
    public static void close() {
        if (instance != null) {
            instance.getActivity().finish();
        }
    }

    HomeKeyReceiver homeKeyReceiver = new HomeKeyReceiver();

    /**
     * Finishes the activity only for ACTION_CLOSE_SYSTEM_DIALOGS with reason "homekey"; other
     * reasons are ignored. Unlike the title-bar button and WO, it sends no from_page request.
     */
    class HomeKeyReceiver extends BaseReceiver {
        @Override
        public void p(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                String reason = intent.getStringExtra("reason");
                if (reason != null && reason.equals("homekey")) {
                    getActivity().finish();
                }
            }
        }
    }
}
