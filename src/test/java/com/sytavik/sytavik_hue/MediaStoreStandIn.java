/*
 * In-memory ContentProvider that tests register under MediaStore.AUTHORITY so the service can copy
 * log files through the media store. insert records a copy of the values and backs the new id with
 * a temp file; query lists display name and id for rows in one relative path; delete removes a row
 * and its file by id; openFile opens that temp file.
 */
package com.sytavik.sytavik_hue;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the media provider, which Robolectric lacks: files with name and relative path. */
public class MediaStoreStandIn extends ContentProvider {
    /**
     * Package-private so tests can read what was inserted; insertion order is kept, so
     * iterator().next() gives the oldest entry.
     */
    final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    final Map<Long, File> files = new LinkedHashMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Columns are filled by position, so the projection must name the display-name column
        // first and the id second; the selection string is ignored and only selectionArgs[0],
        // which must be present, is compared with RELATIVE_PATH.
        MatrixCursor cursor = new MatrixCursor(projection);
        rows.forEach((id, row) -> {
            if (selectionArgs[0].equals(row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))) {
                cursor.addRow(new Object[]{row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME), id});
            }
        });
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Ids start at 1 and are never reused, even after a delete.
        long id = nextId++;
        rows.put(id, new ContentValues(values));
        try {
            files.put(id, File.createTempFile("media", null));
        } catch (IOException e) {
            return null;
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        long id = ContentUris.parseId(uri);
        files.remove(id);
        // Reports 1 when a row with that id existed, else 0.
        return rows.remove(id) == null ? 0 : 1;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(files.get(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
