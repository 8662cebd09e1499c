/*
 * Stores daily step counts in a pedometer table of day index and count, reached through the
 * provider database. The last day and the last raw sensor total are kept in preferences.
 * getWeekCounts and queryCount read rows, and saveRecord replaces a day's row by a delete followed
 * by an insert in one batch; each of the three closes the database when it is done. It is a lazily
 * created singleton whose fields are filled at construction, so LockerPlugin needs its plugin
 * context before the first getInstance.
 */
package com.tencent.qqpimsecure.plugin.locker.bg.pedometer;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;

import com.tencent.qqpimsecure.plugin.locker.common.LockerPlugin;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import meri.pluginsdk.DatabaseConfig;

import tcs.DatabaseService;
import tcs.PreferenceService;
import tcs.ProviderDatabase;

public class StepDataManager
{
  private static StepDataManager instance;
  /**
   * Opened once when the singleton is built, and closed again after each read or write below.
   */
  private ProviderDatabase database = ((DatabaseService)LockerPlugin.getInstance().getPluginContext().getService(9)).openDatabase("QQSecureProvider");
  private PreferenceService prefs = LockerPlugin.getInstance().getPluginContext().getPreferenceService();
  
  private StepDataManager() {}
  
  /**
   * Errors are printed and swallowed, so the table setup in the database config goes on.
   */
  public static void createTable(DatabaseConfig.Database database)
  {
    try
    {
      database.execSQL("create table if not exists pedometer(date integer,count integer)");
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  public static StepDataManager getInstance()
  {
    // Created on the first call and reused afterwards.
    if (instance == null) {
      instance = new StepDataManager();
    }
    return instance;
  }
  
  /** Index of today in the week, Monday being 0 and Sunday 6. */
  public int getTodayIndex()
  {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(new Date());
    // DAY_OF_WEEK is 1 for Sunday: Sunday gives (1+5)%7 = 6, Monday (2+5)%7 = 0, Saturday (7+5)%7
    // = 5.
    return (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
  }
  
  public long getLastDate()
  {
    // Returns -1 when nothing has been stored yet, as does getLastSystemStep.
    return this.prefs.getLong("LAST_DATE", -1L);
  }
  
  public long getLastSystemStep()
  {
    return this.prefs.getLong("LAST_SYSTEM_STEP", -1L);
  }
  
  public long[] getWeekCounts()
  {
    int today = getTodayIndex();
    // Example: on a Wednesday (index 2) with day index 19000, monday is 18998 and a row dated
    // 18999 goes to slot 1. Days without rows stay 0.
    long monday = StepCounter.getDayIndex(System.currentTimeMillis()) - today;
    long[] counts = { 0L, 0L, 0L, 0L, 0L, 0L, 0L };
    String sql = "SELECT * FROM pedometer where date>=" + monday + " and date<=" + (monday + 6L);
    Cursor cursor = this.database.rawQuery(sql);
    if (cursor != null) {
      try
      {
        int countColumn = cursor.getColumnIndex("count");
        int dateColumn = cursor.getColumnIndex("date");
        while (cursor.moveToNext())
        {
          long count = cursor.getLong(countColumn);
          counts[((int)(cursor.getLong(dateColumn) - monday))] = count;
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      finally
      {
        cursor.close();
      }
    }
    this.database.close();
    return counts;
  }
  
  /**
   * Only the first matching row is read. No row gives 0. The database is closed either way.
   */
  public long queryCount(long date)
  {
    String sql = "SELECT * FROM pedometer where date=" + date;
    Cursor cursor = this.database.rawQuery(sql);
    long count = 0L;
    if (cursor != null) {
      try
      {
        int countColumn = cursor.getColumnIndex("count");
        if (cursor.moveToNext()) {
          count = cursor.getLong(countColumn);
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      finally
      {
        cursor.close();
      }
    }
    this.database.close();
    return count;
  }
  
  /**
   * Deleting first leaves at most one row per date after each save.
   */
  public void saveRecord(long date, long count)
  {
    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
    String[] selectionArgs = { String.valueOf(date) };
    operations.add(ContentProviderOperation.newDelete(this.database.getDeleteUri("pedometer")).withSelection("date = ?", selectionArgs).build());
    ContentValues values = new ContentValues();
    values.put("date", date);
    values.put("count", count);
    operations.add(ContentProviderOperation.newInsert(this.database.getInsertUri("pedometer")).withValues(values).build());
    this.database.applyBatch(operations);
    this.database.close();
  }
  
  public void setLastDate(long date)
  {
    this.prefs.putLong("LAST_DATE", date);
  }
  
  public void setLastSystemStep(long systemStep)
  {
    this.prefs.putLong("LAST_SYSTEM_STEP", systemStep);
  }
}
