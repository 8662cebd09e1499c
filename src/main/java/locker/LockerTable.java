/*
 * Names the usage-events table and creates it; UsageStore writes and queries that table through
 * NAME.
 */
package locker;

import meri.pluginsdk.DatabaseConfig;

/**
 * The table of usage events that UsageStore keeps.
 */
public class LockerTable {
    static final String NAME = "l_usage";

    public static void createTable(DatabaseConfig.Database db) {
        try {
            // A creation failure is printed and swallowed.
            db.execSQL("create table if not exists " + NAME + "(name text, classification text, event_id integer, time integer)");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
