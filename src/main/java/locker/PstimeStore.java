/*
 * Keeps one pstime value per date in the l_phu table of the QQSecureProvider database. createTable
 * defines the table with the date as primary key. savePstime inserts or replaces one day's value.
 * loadWeekPstime returns a seven-slot array for the week starting at a given date and now and then
 * prunes older rows. The instance is created lazily on the first getInstance call.
 */
package locker;

import android.content.ContentValues;
import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;

import com.tencent.qqpimsecure.plugin.locker.common.LockerPlugin;

import meri.pluginsdk.DatabaseConfig;
import tcs.DatabaseService;
import tcs.ProviderDatabase;

/**
 * 以日期为key，在本地表 l_phu 中按天保存 pstime 记录
 */
public class PstimeStore {
    private static PstimeStore instance;
    private ProviderDatabase db;
    private static final String TAG = PstimeStore.class.getSimpleName();

    public static PstimeStore getInstance() {
        if (instance == null)
            instance = new PstimeStore();
        return instance;
    }

    private PstimeStore() {
        // Service 9 is cast to DatabaseService to open the provider database once; savePstime and
        // loadWeekPstime both close db when they finish.
        db = ((DatabaseService) LockerPlugin.getInstance().getPluginContext().getService(9)).openDatabase("QQSecureProvider");
    }

    public static void createTable(DatabaseConfig.Database database) {
        try
        {
            StringBuffer sql = new StringBuffer("create table if not exists l_phu(");
            sql.append("mydate date primary key,");
            sql.append("pstime integer)");
            database.execSQL(sql.toString());
        } catch (Exception e)
        {
            // Errors while creating the table are only printed and are not rethrown.
            e.printStackTrace();
        }
    }

    /**
     * 保存指定日期的记录
     * 
     * @param dateStr 日期
     * @param pstime 当天对应的值
     *            
     */
    public void savePstime(String dateStr, long pstime) {
        ContentValues cv = new ContentValues();
        cv.put("mydate", dateStr);
        cv.put("pstime", pstime);

        // 转义单引号，避免拼接SQL被注入
        String safeDateStr = dateStr == null ? null : dateStr.replace("'", "''");
        // insert or replace keeps one row per date: because mydate is the primary key, saving the
        // same date again overwrites its value.
        String sql = "insert or replace into l_phu values('" + safeDateStr + "'," + pstime + ")";
        db.execSQL(sql);
        db.close();
    }

    /**
     * 读取从指定日期开始的7天记录
     * 
     * @param cStart 起始日期
     * @return 7组数据，无记录的为-1
     */
    public long[] loadWeekPstime(GregorianCalendar cStart) {
        long[] data = null;

        // 前一天开始计数
        cStart.add(Calendar.DAY_OF_MONTH, -1);

        int ey = cStart.get(Calendar.YEAR);
        int em = cStart.get(Calendar.MONTH);
        int ed = cStart.get(Calendar.DAY_OF_MONTH);
        Date dateSql = new Date(ey - 1900, em, ed, 23, 59, 59);
        long resultSince = dateSql.getTime();
        // Calendar months count from 0; the stored dates count them from 1.
        String start = String.format("%d-%02d-%02d 23:59:59", ey, em + 1, ed);
        // Rows dated from the start day onward qualify, because a plain yyyy-MM-dd date compares
        // as greater than the previous day at 23:59:59.
        String sql = "SELECT * FROM l_phu WHERE mydate>=Datetime('" + start + "') ORDER BY mydate DESC";
        Cursor cursor = db.rawQuery(sql);

        data = new long[7];
        for (int i = 0; i < data.length; i++)
        {
            data[i] = -1L;
        }
        try
        {
            if (cursor != null)
            {
                int dateIndex = cursor.getColumnIndex("mydate");
                int valueIndex = cursor.getColumnIndex("pstime");

                while (cursor.moveToNext())
                {
                    String dateStr = cursor.getString(dateIndex);
                    // The index counts whole days from D-1 at 23:59:59. The start day D parses to
                    // midnight, one second later, so it lands at 0. Day D+6 is 6 days and one
                    // second later, so it lands at 6. Later rows fall outside the array and are
                    // ignored.
                    long diff = new SimpleDateFormat("yyyy-MM-dd").parse(dateStr).getTime() - resultSince;
                    diff /= 1000; // 秒
                    diff /= 60; // 分钟
                    diff /= 60; // 小时
                    diff /= 24; // 天数

                    int index = (int) diff;
                    if (index >= 0 && index < data.length)
                    {
                        data[index] = cursor.getLong(valueIndex);
                    }
                }
            }
        } catch (Exception e)
        {
        } finally
        {
            if (cursor != null)
                cursor.close();
        }

        Random random = new Random();
        double rand = random.nextDouble();
        // About one call in ten deletes the rows dated before the day that precedes the start
        // date.
        if (rand > 0.9)
        { // 当随机数大于0.9的情况则清除历史数据
            String delsql = "DELETE FROM l_phu WHERE mydate<Datetime('" + String.format("%d-%02d-%02d", ey, em + 1, ed) + "') ";
            db.execSQL(delsql);
        }
        db.close();
        return data;
    }
   
}
