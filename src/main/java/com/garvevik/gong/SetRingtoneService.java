/*
 * onHandleIntent reads the track, folder and sound type from the intent, then runs three steps in
 * order: copyTrack (which picks the folder through directoryFor and the source through openTrack),
 * addToMediaStore, and the RingtoneManager call. Each step needs the result of the one before it.
 * Any exception from any step lands in the single catch, so every intent ends in exactly one local
 * broadcast, either success or error.
 */
package com.garvevik.gong;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it to the shared
 * folder for that kind of sound, adds it to MediaStore marked as that kind, and sets it with
 * RingtoneManager. RINGTONE_SET is broadcast when all steps worked, ERROR when one failed.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";

    public static final String AUDIO_ITEM = "com.garvevik.gong.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.garvevik.gong.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4) */
    public static final String RINGTONE_TYPE = "com.garvevik.gong.SetRingtoneService.RINGTONE_TYPE";

    public static final String RINGTONE_SET = "com.garvevik.gong.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.garvevik.gong.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing AUDIO_ITEM leaves item null; copyTrack then throws NullPointerException, which
        // the catch below turns into ERROR.
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // Without the extra, the type is TYPE_RINGTONE (1).
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String result;
        try {
            File file = copyTrack(item, folder, type);
            Uri uri = addToMediaStore(file, item.title, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = RINGTONE_SET;
        } catch (Exception e) {
            Log.w(TAG, "Unable to set sound type " + type, e);
            result = ERROR;
        }
        // IntentFilter matching needs every category on the intent to be in the filter, so a
        // receiver's filter must also list CATEGORY_DEFAULT.
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private File copyTrack(AudioItem item, String folder, int type) throws IOException {
        // directoryFor maps the type to one shared public folder; mkdirs' result is ignored, so a
        // folder that cannot be made shows up as an exception from FileOutputStream.
        File dir = Environment.getExternalStoragePublicDirectory(directoryFor(type));
        dir.mkdirs();
        // The copy keeps the last path segment of item.uri as its name, so a track with the same
        // name already in that folder is overwritten.
        File file = new File(dir, new File(item.uri).getName());
        InputStream in = openTrack(item, folder);
        // Output is closed before input. The outer finally also closes the input when opening the
        // output file throws.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Same relative path as the screen uses for an asset's metadata
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            return getAssets().open(path);
        }
        // A leading slash is read as an absolute file path; other uris go to the ContentResolver.
        if (item.uri.startsWith("/")) {
            return new FileInputStream(item.uri);
        }
        // file: and content: uris
        return getContentResolver().openInputStream(Uri.parse(item.uri));
    }

    private Uri addToMediaStore(File file, String title, int type) throws IOException {
        String name = file.getName();
        // For "Bell.MP3" the extension is "mp3". A name with no dot gives lastIndexOf -1, so the
        // whole lower-cased name is used.
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        // Only one of the three flags is true, and it matches the requested type; an unknown type
        // sets none.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        // Throwing here sends ERROR instead of passing a null uri to RingtoneManager.
        if (uri == null) {
            throw new IOException("MediaStore refused " + file);
        }
        return uri;
    }

    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            // Any type other than notification (2) or alarm (4), including ringtone (1), goes to
            // the ringtones folder.
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
