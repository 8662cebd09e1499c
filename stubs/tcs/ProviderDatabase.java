/*
 * Stand-in for the host's provider database: SQL and content-provider operations on one SQLite
 * database. close() ends an operation only; the database stays usable.
 */
package tcs;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;

public class ProviderDatabase extends ContentProvider {
    private final SQLiteOpenHelper helper;
    private final String authority;

    public ProviderDatabase(SQLiteOpenHelper helper, String authority) {
        this.helper = helper;
        this.authority = authority;
    }

    public void execSQL(String sql) {
        helper.getWritableDatabase().execSQL(sql);
    }

    public Cursor rawQuery(String sql) {
        return helper.getReadableDatabase().rawQuery(sql, null);
    }

    public void close() {
    }

    public Uri getInsertUri(String table) {
        return Uri.parse("content://" + authority + "/" + table);
    }

    public Uri getDeleteUri(String table) {
        return getInsertUri(table);
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } catch (OperationApplicationException e) {
            throw new IllegalStateException(e);
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(uri.getLastPathSegment(), null, values);
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(uri.getLastPathSegment(), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(uri.getLastPathSegment(), values, selection, selectionArgs);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
