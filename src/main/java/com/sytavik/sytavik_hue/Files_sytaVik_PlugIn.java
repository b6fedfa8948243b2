/*
 * Empties a MediaStore folder and then refills it from the given files, using one ContentResolver
 * taken from the constructor's Context for every step. copyLoggerFiles first queries all rows
 * whose relative path is Documents/_sytaVik/Logger/ and deletes each one by display name. It then
 * inserts one new Files row per source file and streams the bytes into it. From Android Q on, a
 * delete resolves a name to a content URI: the extension picks the MediaStore collection, that
 * folder is queried again, and the matching row's _ID is appended. Below Q, the file is deleted
 * directly by its path on external storage.
 */
package com.sytavik.sytavik_hue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Objects;

/**
 * Copies log files into the shared Documents/_sytaVik/Logger/ folder through MediaStore,
 * clearing that folder first.
 */
public class Files_sytaVik_PlugIn {
    /**
     * Prefix for every log line. Set once in the constructor.
     */
    private String TAG;
    private final ContentResolver contentResolver;
    /**
     * The trailing slash lets this be joined directly with "Logger/", which gives
     * "_sytaVik/Logger/" in both the query path and the insert path.
     */
    public final String FILE_NAME_ROOT = "_sytaVik/";

    public Files_sytaVik_PlugIn(Context mContext){
        contentResolver = mContext.getContentResolver();
        String KlasseName;
        // The enclosing class is non-null only when the instance belongs to a nested or anonymous
        // subclass, so log lines then carry the outer class name.
        if(this.getClass().getEnclosingClass() != null){
            KlasseName = this.getClass().getEnclosingClass().getName();
        }else{
            KlasseName = this.getClass().getName();
        }
        TAG = KlasseName + " : ";
    }

    public void copyLoggerFiles(File[] listFiles){
        // Clearing runs before any copy and is not covered by the null check below. The folder is
        // therefore emptied even when listFiles is null.
        delAllFilesInDir(MediaStore.Files.getContentUri("external"),Environment.DIRECTORY_DOCUMENTS);
        if(listFiles != null){
            for (File file : listFiles) {
                copyFilesLogger(file);
            }
        }
    }

    /**
     * RELATIVE_PATH is matched exactly, so the value must keep the trailing slash, e.g.
     * "Documents" gives "Documents/_sytaVik/Logger/". Returns null on failure; the caller closes
     * the cursor.
     */
    private Cursor getCursor(Uri quelleContentUri,String RelativePath) {
        try{
            String selection = MediaStore.MediaColumns.RELATIVE_PATH + "=?";
            String[] selectionArgs = new String[]{RelativePath + File.separator + FILE_NAME_ROOT + "Logger/"};
            // Only the display name and _ID are fetched, since these are the two columns the
            // callers read.
            String[] projection = new String[]{MediaStore.MediaColumns.DISPLAY_NAME,MediaStore.MediaColumns._ID};
            return contentResolver.query(quelleContentUri,projection,selection,selectionArgs,null);
        }catch (Exception e){
            MainApplication.Logger.error(TAG + "getCursor e:" + e);
            return null;
        }
    }

    private void delAllFilesInDir(Uri quelleContentUri,String RelativePath) {
        Cursor cursor = getCursor(quelleContentUri, RelativePath);
        if(cursor == null){
            return;
        }
        // Each name found triggers its own query inside deleteFileSytavik, so n rows cost n + 1
        // queries in all.
        while (cursor.moveToNext()) {
            String fileName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME));
            deleteFileSytavik(fileName);
        }
        cursor.close();
    }

    /**
     * Result pair for getMimeTypeAndContentUri. The empty type and null URI stay in place when no
     * case matches.
     */
    static class MimeTypeAndContentUri{
        String mimeType = "";
        Uri contentUri = null;
    }

    /**
     * Unknown extensions, e.g. "pdf", return an empty type and a null URI. Matching is
     * case-sensitive, so "TXT" counts as unknown. A null name throws inside the try and is only
     * logged.
     */
    private MimeTypeAndContentUri getMimeTypeAndContentUri(String fileName) {
        MimeTypeAndContentUri mimeTypeAndContentUri = new MimeTypeAndContentUri();
        try{
            // Names without a usable dot give "", which matches no case. Example: "report.log"
            // gives "log", which maps to text/plain in the generic Files collection.
            switch (getExtension(fileName)) {
                case "txt":
                case "log":
                    mimeTypeAndContentUri.mimeType = "text/plain";
                    // Text, document and archive types use the generic Files collection. Images
                    // and audio use their own collections further down.
                    mimeTypeAndContentUri.contentUri = MediaStore.Files.getContentUri("external");
                    break;
                case "csv":
                    mimeTypeAndContentUri.mimeType = "text/csv";
                    mimeTypeAndContentUri.contentUri = MediaStore.Files.getContentUri("external");
                    break;
                case "xml":
                    mimeTypeAndContentUri.mimeType = "application/xml";
                    mimeTypeAndContentUri.contentUri = MediaStore.Files.getContentUri("external");
                    break;
                case "html":
                    mimeTypeAndContentUri.mimeType = "text/html";
                    mimeTypeAndContentUri.contentUri = MediaStore.Files.getContentUri("external");
                    break;
                case "css":
                    mimeTypeAndContentUri.mimeType = "text/css";
                    mimeTypeAndContentUri.contentUri = MediaStore.Files.getContentUri("external");
                    break;
                case "zip":
                    mimeTypeAndContentUri.mimeType = "application/zip";
                    mimeTypeAndContentUri.contentUri = MediaStore.Files.getContentUri("external");
                    break;
                case "png":
                    mimeTypeAndContentUri.mimeType = "image/png";
                    mimeTypeAndContentUri.contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    break;
                case "jpg":
                case "jpeg":
                    mimeTypeAndContentUri.mimeType = "image/jpeg";
                    mimeTypeAndContentUri.contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    break;
                case "wav":
                    mimeTypeAndContentUri.mimeType = "audio/wav";
                    mimeTypeAndContentUri.contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    break;
                case "mp3": // mp3
                    mimeTypeAndContentUri.mimeType = "audio/mpeg"; // mp3
                    mimeTypeAndContentUri.contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    break;
                case "mp4": // mp4
                    mimeTypeAndContentUri.mimeType = "audio/mp4"; // mp4
                    mimeTypeAndContentUri.contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    break;
            }
        } catch (Exception e) {
            MainApplication.Logger.error(TAG + "getMimeTypeAndContentUri Filenname:"+ fileName + "   e:" + e.getMessage());
        }
        return mimeTypeAndContentUri;
    }

    /**
     * Returns the given collection URI with the matching row's _ID appended. It returns null when
     * there is no cursor, no match or an exception. Try-with-resources closes the cursor on every
     * path.
     */
    private Uri getUriFromFile(Uri quelleContentUri,String quelleFileName,String RelativePath){
        try (Cursor cursor = getCursor(quelleContentUri,RelativePath);) {
            if(cursor == null){
                return null;
            }
            while (cursor.moveToNext()) {
                String fileName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME));
                // The comparison ignores case, so "App.LOG" matches "app.log". The first matching
                // row wins.
                if(fileName.toLowerCase(Locale.ROOT).equals(quelleFileName.toLowerCase(Locale.ROOT))){
                    long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
                    return ContentUris.withAppendedId(quelleContentUri, id);
                }
            }
        } catch (Exception e) {
            MainApplication.Logger.error(TAG + "getUri e:" + e.getMessage());
        }
        return  null;
    }

    /**
     * Errors here are only logged, so one failed delete never stops the loop in delAllFilesInDir.
     */
    private void deleteFileSytavik(String fileName){

        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion < Build.VERSION_CODES.Q) {
            // Example: "a.log" resolves to <external storage>/Documents/_sytaVik/Logger/a.log.
            File file = new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DOCUMENTS + File.separator + FILE_NAME_ROOT + "Logger/" + fileName);
            try {
                if(file.exists()){
                    // A false result from delete is only logged. The method carries on as if the
                    // file were gone.
                    if(!file.delete()){
                        MainApplication.Logger.error(TAG + "deleteFileSytavik ");
                    }
                }
            } catch (Exception e) {
                MainApplication.Logger.error(TAG + "deleteFileSytavik  e: " + e.getMessage());
            }
        } else {
            // The extension decides which collection is searched. For example, "shot.png" is
            // looked up among Images and "a.log" among Files.
            MimeTypeAndContentUri mimeTypeAndContentUri = getMimeTypeAndContentUri(fileName);
            Uri uri = getUriFromFile(mimeTypeAndContentUri.contentUri,fileName,Environment.DIRECTORY_DOCUMENTS);
            // no uri is found for unknown extensions (e.g. .pdf)
            if (uri != null) {
                // The number of rows deleted is not checked.
                contentResolver.delete(uri, null,null);
            }

        }
    }

    /**
     * Returns the text after the last dot, e.g. "a.b.txt" gives "txt". A dot at index 0 (".log")
     * or no dot at all gives "".
     */
    private String getExtension(String fileName) {
        int PunktIndex = fileName.lastIndexOf('.');
        if(PunktIndex > 0){
            return fileName.substring(PunktIndex + 1);
        }else{
            return "";
        }
    }

    private void copyFilesLogger(File quelle){
        String quelleFileName = quelle.getName();
        String mimeTyp = null;
        // Only zip, txt and log get a MIME type. Any other extension leaves mimeTyp null, and that
        // null is stored in the values.
        switch (getExtension(quelleFileName)) {
            case "zip":
                mimeTyp = "application/zip";
                break;
            case "txt":
            case "log":
                mimeTyp = "text/plain";
                break;
        }
        OutputStream outputStream = null;
        InputStream inputStream = null;
        try{
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, quelle.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE,mimeTyp);
            // This is the same relative path that getCursor matches, so rows inserted now are
            // found and cleared on the next run.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH,Environment.DIRECTORY_DOCUMENTS + File.separator + FILE_NAME_ROOT + "Logger/");
            // Every type is inserted into the generic Files collection, whatever collection the
            // delete path would search for that extension.
            Uri uriInternal = contentResolver.insert(MediaStore.Files.getContentUri("external"),values);
            // A failed insert yields a null URI. requireNonNull turns that into an exception
            // caught by the generic handler below. Mode "rwt" opens the row for writing and
            // truncates it.
            outputStream = contentResolver.openOutputStream(Objects.requireNonNull(uriInternal), "rwt");
            inputStream = new FileInputStream(quelle);
            byte[] bytes = new byte[4096];
            int read;
            // Copies in 4096-byte chunks until read returns -1 at end of file.
            while((read = inputStream.read(bytes)) > 0){
                outputStream.write(bytes,0,read);
            }
        } catch (FileNotFoundException e) {
            MainApplication.Logger.error(TAG + "copyFilesLogger File not found  e:" + e.getMessage());
        } catch (Exception e) {
            MainApplication.Logger.error(TAG + "copyFilesLogger   e:" + e.getMessage());
        }finally {
            // Runs whether or not the copy succeeded, so streams opened before a failure are still
            // closed here.
            try {
                if(inputStream != null){
                    inputStream.close();
                }
                if(outputStream != null){
                    outputStream.close();
                }
            } catch (IOException e) {
                MainApplication.Logger.error(TAG + "copyFilesLogger close Strean Filenname:"+ quelleFileName + "   e:" + e.getMessage());
            }
        }
    }
}
