/*
 * Stand-in for the host's plugin SDK: a plugin's description of its tables in a host database.
 * The host runs onCreate or onUpgrade on the database before a plugin store opens it.
 */
package meri.pluginsdk;

import android.database.sqlite.SQLiteDatabase;

public abstract class DatabaseConfig {
    public enum DbType {
        SECURE_PROVIDER
    }

    public static class Database {
        private final SQLiteDatabase db;

        public Database(SQLiteDatabase db) {
            this.db = db;
        }

        public void execSQL(String sql) {
            db.execSQL(sql);
        }
    }

    public abstract DbType getDbType();

    public abstract String getGroupName();

    public abstract int getVersion();

    public abstract void onCreate(Database db);

    public abstract void onUpgrade(Database db, int oldVersion, int newVersion);

    public abstract void onDowngrade(Database db, int oldVersion, int newVersion);
}
