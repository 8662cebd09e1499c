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

/**
 * Created on the first getInstance call. The fields read the plugin context then, so LockerPlugin
 * must already be attached.
 */
public class StepDataManager
{
  private static StepDataManager instance;
  private ProviderDatabase database = ((DatabaseService)LockerPlugin.getInstance().getPluginContext().getService(9)).openDatabase("QQSecureProvider");
  private PreferenceService prefs = LockerPlugin.getInstance().getPluginContext().getPreferenceService();
  
  private StepDataManager() {}
  
  public static void createTable(DatabaseConfig.Database paramDatabase)
  {
    try
    {
      // Failures are printed and ignored.
      paramDatabase.execSQL("create table if not exists pedometer(date integer,count integer)");
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  public static StepDataManager getInstance()
  {
    if (instance == null) {
      instance = new StepDataManager();
    }
    return instance;
  }
  
  /** Index of today in the week, Monday being 0 and Sunday 6. */
  public int getTodayIndex()
  {
    Calendar localCalendar = Calendar.getInstance();
    localCalendar.setTime(new Date());
    // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. So Monday 2 gives 0 and Sunday 1 gives 6.
    return (localCalendar.get(7) + 5) % 7;
  }
  
  public long getLastDate()
  {
    // -1 when never stored.
    return this.prefs.getLong("LAST_DATE", -1L);
  }
  
  public long getLastSystemStep()
  {
    return this.prefs.getLong("LAST_SYSTEM_STEP", -1L);
  }
  
  public long[] getWeekCounts()
  {
    int i = getTodayIndex();
    // Day index of this week's Monday. For example, on a Wednesday (index 2) at day 19000, rows
    // 18998 to 19004 are read.
    long l5 = StepCounter.getDayIndex(System.currentTimeMillis()) - i;
    long[] arrayOfLong = { 0L, 0L, 0L, 0L, 0L, 0L, 0L };
    String str = "SELECT * FROM pedometer where date>=" + l5 + " and date<=" + (l5 + 6L);
    Cursor localCursor = this.database.rawQuery(str);
    if (localCursor != null) {
      try
      {
        int j = localCursor.getColumnIndex("count");
        i = localCursor.getColumnIndex("date");
        while (localCursor.moveToNext())
        {
          long l3 = localCursor.getLong(j);
          // The slot is the row date minus Monday, 0 to 6. A later row for the same date
          // overwrites an earlier one.
          arrayOfLong[((int)(localCursor.getLong(i) - l5))] = l3;
        }
      }
      catch (Exception localException)
      {
        localException.printStackTrace();
      }
      finally
      {
        localCursor.close();
      }
    }
    this.database.close();
    return arrayOfLong;
  }
  
  /**
   * Only the first matching row is read. No row gives 0. The database is closed either way.
   */
  public long queryCount(long paramLong)
  {
    String str = "SELECT * FROM pedometer where date=" + paramLong;
    Cursor localCursor = this.database.rawQuery(str);
    long count = 0L;
    if (localCursor != null) {
      try
      {
        int i = localCursor.getColumnIndex("count");
        if (localCursor.moveToNext()) {
          count = localCursor.getLong(i);
        }
      }
      catch (Exception localException)
      {
        localException.printStackTrace();
      }
      finally
      {
        localCursor.close();
      }
    }
    this.database.close();
    return count;
  }
  
  public void saveRecord(long paramLong1, long paramLong2)
  {
    ArrayList localArrayList = new ArrayList();
    String[] localObject = { String.valueOf(paramLong1) };
    // Delete then insert in one batch, so each date keeps a single row.
    localArrayList.add(ContentProviderOperation.newDelete(this.database.getDeleteUri("pedometer")).withSelection("date = ?", localObject).build());
    ContentValues localValues = new ContentValues();
    localValues.put("date", Long.valueOf(paramLong1));
    localValues.put("count", Long.valueOf(paramLong2));
    localArrayList.add(ContentProviderOperation.newInsert(this.database.getInsertUri("pedometer")).withValues(localValues).build());
    this.database.applyBatch(localArrayList);
    this.database.close();
  }
  
  public void setLastDate(long paramLong)
  {
    this.prefs.putLong("LAST_DATE", paramLong);
  }
  
  public void setLastSystemStep(long paramLong)
  {
    this.prefs.putLong("LAST_SYSTEM_STEP", paramLong);
  }
}
