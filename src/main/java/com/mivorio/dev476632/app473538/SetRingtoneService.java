/*
 * The work runs on the IntentService's worker thread, one intent at a time: onHandleIntent picks
 * the target folder from the type, asks open for a stream from the item's source, copies it, then
 * finds or creates the media store row before setting the default. Every outcome ends in exactly
 * one local broadcast, whose action starts as the error one and is switched only after the last
 * step succeeds.
 */
package com.mivorio.dev476632.app473538;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Makes AUDIO_ITEM the device's sound of RINGTONE_TYPE (RingtoneManager's TYPE_RINGTONE,
 * TYPE_NOTIFICATION or TYPE_ALARM): copies its file (from the assets under AUDIO_FOLDER, the raw
 * resources, the device or the web) into the public folder of that type, enters the copy in the
 * media store and sets it as the default. Broadcasts RINGTONE_SET, or ERROR when that fails.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        // IntentService uses this name for its worker thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing item stays null and fails at item.uri below; that NullPointerException is
        // caught, so the result is the ERROR broadcast.
        AudioItem item = intent.getParcelableExtra("com.mivorio.dev476632.app473538.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.mivorio.dev476632.app473538.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.mivorio.dev476632.app473538.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless every step up to setting the default succeeds, so any exception
        // caught below leaves ERROR to broadcast.
        String action = "com.mivorio.dev476632.app473538.SetRingtoneService.ERROR";
        try {
            // A type other than ringtone or notification picks the alarms folder.
            File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS);
            // The result is ignored; a folder that cannot be made makes FileOutputStream throw,
            // which ends as ERROR.
            dir.mkdirs();
            // The copy takes the last path segment of item.uri as its name, so the same item
            // copied again overwrites the earlier file. A uri with no path segment gives a null
            // name, and File throws NullPointerException, which ends as ERROR.
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            InputStream in = open(item, folder);
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[65536];
                    int count;
                    // Only count bytes are written, since the last read can fill the buffer
                    // partly.
                    while ((count = in.read(buffer)) != -1)
                        out.write(buffer, 0, count);
                } finally {
                    // Both streams are closed even when the copy throws, the output first, then
                    // the input.
                    out.close();
                }
            } finally {
                in.close();
            }
            String path = file.getAbsolutePath();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : file.getName());
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = null;
            // The entry of an earlier copy to the same path is updated.
            Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{BaseColumns._ID},
                    MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null);
            // A null cursor is treated like no match, so the entry is inserted.
            if (cursor != null) {
                if (cursor.moveToFirst())
                    uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
                cursor.close();
            }
            if (uri != null)
                getContentResolver().update(uri, values, null, null);
            else
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // insert can return null; that is reported as ERROR instead of setting a null default.
            if (uri == null)
                throw new IOException("Not entered in the media store: " + path);
            // Without permission to write settings this throws SecurityException, a
            // RuntimeException, so it too ends as ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            action = "com.mivorio.dev476632.app473538.SetRingtoneService.RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            // Failures are only logged; callers learn of them only through the ERROR broadcast.
            e.printStackTrace();
        }
        Intent localIntent = new Intent(action);
        // IntentFilter matching needs each of the intent's categories in the filter, so receivers
        // must list CATEGORY_DEFAULT.
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    /**
     * The source is checked in this order: assets, raw resources, a device path, and otherwise the
     * web.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset())
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        if (item.isEmbedded())
            return getContentResolver().openInputStream(Uri.parse("android.resource://" + getPackageName() + "/raw/" + item.uri));
        if (item.isLocalFile())
            return new FileInputStream(item.uri);
        HttpURLConnection connection = NetworkUtils.openConnection(item.uri, null, null, 30000, 60000);
        // The null connection becomes an IOException so the caller broadcasts ERROR.
        if (connection == null)
            throw new IOException("Not an HTTP uri: " + item.uri);
        return connection.getInputStream();
    }
}
