package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Stand-in for Android's media provider (authority "media"), which Robolectric lacks: one SQLite
 * table of images with the columns the app reads, queried and changed with the app's own
 * selections. Every media URI reaches that table; deleting a row deletes its file. Rows come from ShadowMediaScannerConnection.
 */
public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // One row a file, as in MediaStore: scanning a path again replaces its row.
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE ON CONFLICT REPLACE,"
                + " bucket_id TEXT, bucket_display_name TEXT, date_added INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Rows added in the same second keep the order they were added in.
        Cursor cursor = db.query("images", projection, selection, selectionArgs, null, null,
                sortOrder == null ? "_id" : sortOrder + ", _id");
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri row = ContentUris.withAppendedId(uri, db.insert("images", null, values));
        getContext().getContentResolver().notifyChange(uri, null);
        return row;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // As on a device, a deleted row takes its file with it.
        try (Cursor rows = db.query("images", new String[]{MediaStore.Images.Media.DATA}, selection, selectionArgs, null, null, null)) {
            while (rows.moveToNext())
                new File(rows.getString(0)).delete();
        }
        int count = db.delete("images", selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the app updates no media rows");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
