/*
 * Stores the chosen weather city and the latest weather record in two tables of the shared
 * provider database, each kept to one row. Every read and write opens the database through the
 * plugin's service, does its work, then closes it, so no connection is held between calls.
 * saveCity and saveLatest go through replace, which empties the table before inserting.
 * getSavedCity and getLatest read back the first row or return null. createTable must have run on
 * the database before any of these calls.
 */
package locker;

import android.content.ContentValues;
import android.database.Cursor;

import com.tencent.qqpimsecure.plugin.locker.common.LockerPlugin;

import meri.pluginsdk.DatabaseConfig;
import tcs.DatabaseService;
import tcs.ProviderDatabase;

/**
 * The city chosen for the weather and the latest weather record, kept in the provider database.
 */
public class LocationCache {
    public static String[] hotCityNames = {"北京", "上海", "广州", "深圳", "杭州", "南京", "成都", "武汉", "西安"};
    public static String defaultCityName = "北京";

    /**
     * Created lazily by getInstance and holds no state of its own; all data lives in the database.
     */
    private static LocationCache instance;

    public static synchronized LocationCache getInstance() {
        if (instance == null) {
            instance = new LocationCache();
        }
        return instance;
    }

    public static void createTable(DatabaseConfig.Database db) {
        try {
            db.execSQL("create table if not exists l_city(name text, latitude real, longitude real)");
            db.execSQL("create table if not exists l_weather(time integer, description text, temperature real)");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a fresh handle on each call, and every caller closes it when done.
     */
    private ProviderDatabase db() {
        return ((DatabaseService) LockerPlugin.getInstance().getPluginContext().getService(9)).openDatabase("QQSecureProvider");
    }

    /** The saved city, or null when none is saved. */
    public CacheRecord.Record getSavedCity() {
        ProviderDatabase db = db();
        // No selection is needed because writes go through replace, which leaves at most one row.
        Cursor cursor = db.query(db.getInsertUri("l_city"), null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                CacheRecord.Record record = new CacheRecord.Record();
                record.cityName = cursor.getString(cursor.getColumnIndex("name"));
                record.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                record.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                return record;
            }
            return null;
        } finally {
            cursor.close();
            db.close();
        }
    }

    /** The table's one row becomes the given values. */
    private void replace(String table, ContentValues values) {
        ProviderDatabase db = db();
        // Deleting every row first keeps the table at a single row, so the getters read the only
        // value.
        db.delete(db.getDeleteUri(table), null, null);
        db.insert(db.getInsertUri(table), values);
        db.close();
    }

    public void saveCity(CacheRecord.Record record) {
        ContentValues values = new ContentValues();
        values.put("name", record.cityName);
        values.put("latitude", record.latitude);
        values.put("longitude", record.longitude);
        replace("l_city", values);
    }

    /** The latest weather record, or null. */
    public GuideConfig getLatest() {
        ProviderDatabase db = db();
        // Sorting by time descending makes the first row the newest one, even if several rows
        // exist.
        Cursor cursor = db.query(db.getInsertUri("l_weather"), null, null, null, "time desc");
        try {
            if (cursor.moveToFirst()) {
                GuideConfig weather = new GuideConfig();
                weather.time = cursor.getLong(cursor.getColumnIndex("time"));
                weather.description = cursor.getString(cursor.getColumnIndex("description"));
                weather.temperature = cursor.getDouble(cursor.getColumnIndex("temperature"));
                return weather;
            }
            return null;
        } finally {
            cursor.close();
            db.close();
        }
    }

    public void saveLatest(GuideConfig weather) {
        ContentValues values = new ContentValues();
        values.put("time", weather.time);
        values.put("description", weather.description);
        values.put("temperature", weather.temperature);
        replace("l_weather", values);
    }

    /**
     * Empties the weather table so getLatest returns null; LocationGuide then stops waiting out
     * its interval.
     */
    public void clearLatest() {
        ProviderDatabase db = db();
        db.delete(db.getDeleteUri("l_weather"), null, null);
        db.close();
    }
}
