/*
 * Stand-in for the host's storage service (service 9): the provider database that plugins keep
 * their tables in. The tables come from the plugin's DatabaseConfig items, installed first.
 */
package tcs;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

import meri.pluginsdk.DatabaseConfig;

public class DatabaseService {
    private final Context context;
    private final HashMap<String, ProviderDatabase> databases = new HashMap<String, ProviderDatabase>();

    public DatabaseService(Context context) {
        this.context = context;
    }

    /** Creates or upgrades the config's tables in the provider database. */
    public void install(final DatabaseConfig config) {
        SQLiteOpenHelper helper = new SQLiteOpenHelper(context, "QQSecureProvider", null, config.getVersion()) {
            public void onCreate(SQLiteDatabase db) {
                config.onCreate(new DatabaseConfig.Database(db));
            }

            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                config.onUpgrade(new DatabaseConfig.Database(db), oldVersion, newVersion);
            }

            public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                config.onDowngrade(new DatabaseConfig.Database(db), oldVersion, newVersion);
            }
        };
        synchronized (databases) {
            databases.put("QQSecureProvider", new ProviderDatabase(helper, "QQSecureProvider"));
        }
    }

    public ProviderDatabase openDatabase(String name) {
        synchronized (databases) {
            return databases.get(name);
        }
    }
}
