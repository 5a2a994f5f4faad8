package mediastore;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.net.URLConnection;

/**
 * Stand-in for Android's media provider and media scanner, a part of the host that Robolectric
 * lacks. Queries on authority "media" run against one SQLite table of the files that were
 * scanned; the scanner is a receiver, registered when the provider is created, that adds each file
 * sent with ACTION_MEDIA_SCANNER_SCAN_FILE. The app does not declare it: the launcher and the
 * tests register it, as Android's own part.
 */
public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase database;

    @Override
    public boolean onCreate() {
        database = SQLiteDatabase.create(null);
        database.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT UNIQUE, "
                + "_display_name TEXT, is_music INTEGER)");
        IntentFilter scan = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scan.addDataScheme("file");
        getContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                File file = new File(intent.getData().getPath());
                String type = URLConnection.guessContentTypeFromName(file.getName());
                ContentValues values = new ContentValues();
                values.put(MediaStore.Audio.Media.DATA, file.getPath());
                values.put(MediaStore.Audio.Media.DISPLAY_NAME, file.getName());
                values.put(MediaStore.Audio.Media.IS_MUSIC, type != null && type.startsWith("audio/") ? 1 : 0);
                database.insertWithOnConflict("audio", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }, scan);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return database.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Only the scanner adds files");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Only the scanner adds files");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Only the scanner adds files");
    }
}
