/*
 * Writes batches of usage events to LockerTable's table in the shared provider database and reads
 * them back by classification and time. saveRecords stamps every row of a batch with the same
 * current time, and queryRecords filters on that time column. Each call opens and closes its own
 * database handle.
 */
package locker;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.tencent.qqpimsecure.plugin.locker.common.LockerPlugin;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import tcs.DatabaseService;
import tcs.ProviderDatabase;

/**
 * Usage events: a name, a classification and an event id, with the time they were saved.
 */
public class UsageStore {
    private static UsageStore instance;

    public static synchronized UsageStore getInstance() {
        if (instance == null) {
            instance = new UsageStore();
        }
        return instance;
    }

    private ProviderDatabase db() {
        return ((DatabaseService) LockerPlugin.getInstance().getPluginContext().getService(9)).openDatabase("QQSecureProvider");
    }

    /** Saves one event per index of the three arrays; returns how many were saved. */
    public int saveRecords(String[] names, String[] classifications, Long[] eventIds) {
        ProviderDatabase db = db();
        // One timestamp serves the whole batch, so rows saved together always match the same time
        // filters.
        long now = System.currentTimeMillis();
        int saved = 0;
        // names.length alone sets the count, so the other two arrays must be at least as long; an
        // empty names array saves nothing and returns 0.
        for (int i = 0; i < names.length; i++) {
            ContentValues values = new ContentValues();
            values.put("name", names[i]);
            values.put("classification", classifications[i]);
            values.put("event_id", eventIds[i]);
            values.put("time", now);
            db.insert(db.getInsertUri(LockerTable.NAME), values);
            // Once the loop finishes, saved equals names.length.
            saved++;
        }
        db.close();
        return saved;
    }

    /** The events of a classification saved since the given time, oldest first. */
    public ArrayList<ContentValues> queryRecords(GregorianCalendar since, int classification) {
        ProviderDatabase db = db();
        ArrayList<ContentValues> records = new ArrayList<ContentValues>();
        // Both arguments are bound as strings, e.g. classification 2 becomes "2". Sorting by time
        // puts the oldest first, while rows of one batch share a time and come in no set order
        // among themselves.
        Cursor cursor = db.query(db.getInsertUri(LockerTable.NAME), null, "time >= ? and classification = ?",
                new String[] {String.valueOf(since.getTimeInMillis()), String.valueOf(classification)}, "time");
        try {
            while (cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                // Copies every column of the row, so each map holds name, classification, event_id
                // and time.
                DatabaseUtils.cursorRowToContentValues(cursor, values);
                records.add(values);
            }
        } finally {
            cursor.close();
            db.close();
        }
        return records;
    }
}
