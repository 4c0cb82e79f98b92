/*
 * Handles one ringtone request per intent on the IntentService worker thread. onHandleIntent picks
 * the shared folder from the ringtone type, names the copy after the track's last path segment or
 * file name, and fills the MediaStore columns. From Android Q the MediaStore row is created first
 * and copyAudio streams the audio into it. Before Q, copyAudio writes a file first and then a row
 * pointing at it is inserted. Any IOException or RuntimeException becomes an ERROR broadcast; only
 * a run that completes sends RINGTONE_SET.
 */
package com.fentera.newdidikempot2019;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. The track (an asset of
 * the folder given, or a remote file) is copied into the shared folder for that kind of sound,
 * registered in MediaStore as that kind, and set with RingtoneManager. Ends with the local
 * broadcast RINGTONE_SET, or ERROR with the reason in ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.fentera.newdidikempot2019.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.fentera.newdidikempot2019.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.fentera.newdidikempot2019.SetRingtoneService.RINGTONE_TYPE";
    private static final String EXTRA_ERROR_MESSAGE = "com.fentera.newdidikempot2019.SetRingtoneService.ERROR_MESSAGE";
    private static final String BROADCAST_RINGTONE_SET = "com.fentera.newdidikempot2019.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.fentera.newdidikempot2019.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // item has no null check, so an intent without AUDIO_ITEM fails with a
        // NullPointerException inside the try and is reported as ERROR.
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type means a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The screens send a track that is not live, and only while external storage is mounted.
        String directoryName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directoryName = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directoryName = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directoryName = Environment.DIRECTORY_ALARMS;
                break;
            // Any other value, including a combination of types, is refused before anything is
            // written.
            default:
                sendError(type, "Invalid ringtone type: " + type);
                return;
        }
        try {
            String fileName = item.isRemote() ? Uri.parse(item.uri).getLastPathSegment() : new File(item.uri).getName();
            if ((fileName == null) || (fileName.length() == 0)) {
                throw new IOException("No file name in " + item.uri);
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE,
                    ((item.title != null) && (item.title.length() != 0)) ? item.title : fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(fileName));
            // Exactly one of the three flags is true, matching the folder chosen above; IS_MUSIC
            // false marks the copy as not music.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            ContentResolver resolver = getContentResolver();
            Uri soundUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: MediaStore makes the file in the shared folder, and the copy is
                // written through it while the row is pending.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryName);
                // IS_PENDING 1 hides the row from other apps until it is cleared after the copy.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                soundUri = resolver.insert(contentUri, values);
                if (soundUri == null) {
                    throw new IOException("MediaStore refused " + fileName);
                }
                try {
                    copyAudio(item, folder, resolver.openOutputStream(soundUri));
                } catch (IOException | RuntimeException e) {
                    // A failed copy removes the pending row before rethrowing, so no half-written
                    // entry is left.
                    resolver.delete(soundUri, null, null);
                    throw e;
                }
                ContentValues published = new ContentValues();
                published.put(MediaStore.MediaColumns.IS_PENDING, 0);
                // The file is published before it is made the default, so the default never points
                // at a pending row.
                resolver.update(soundUri, published, null, null);
            } else {
                File directory = Environment.getExternalStoragePublicDirectory(directoryName);
                // mkdirs runs only when the folder is missing; if it fails, nothing is copied.
                if ( ! directory.isDirectory() && ! directory.mkdirs()) {
                    throw new IOException("Cannot create " + directory);
                }
                File file = new File(directory, fileName);
                // FileOutputStream overwrites any file of the same name; copyAudio closes the
                // stream.
                copyAudio(item, folder, new FileOutputStream(file));
                String path = file.getAbsolutePath();
                values.put(MediaStore.MediaColumns.DATA, path);
                // A row left by an earlier copy of the same file is replaced.
                resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
                soundUri = resolver.insert(contentUri, values);
                if (soundUri == null) {
                    throw new IOException("MediaStore refused " + path);
                }
            }
            // Changes only the default for the chosen type. Without the WRITE_SETTINGS permission
            // this throws a SecurityException, which is reported as ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // e.toString() puts the exception class and its message into ERROR_MESSAGE.
            sendError(type, e.toString());
            return;
        }
        // The success broadcast carries the type that was set, so a receiver can tell which
        // default changed.
        Intent done = new Intent(BROADCAST_RINGTONE_SET);
        done.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    /** Copies the asset (under folder, when one is given) or downloads the remote file to out, and closes out. */
    private void copyAudio(AudioItem item, String folder, OutputStream out) throws IOException {
        // ContentResolver.openOutputStream can return null; the check comes before the try, so
        // there is then nothing to close.
        if (out == null) {
            throw new IOException("No output for " + item.uri);
        }
        HttpURLConnection connection = null;
        try {
            InputStream in;
            if (item.isRemote()) {
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                connection.setRequestProperty("Accept", "audio/*");
                int status = connection.getResponseCode();
                // Only a 200 answer is copied. A redirect that HttpURLConnection does not follow,
                // such as one from http to https, also counts as a failure.
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + status + " for " + item.uri);
                }
                in = connection.getInputStream();
            } else {
                String path = item.uri;
                if ((folder != null) && (folder.length() != 0)) {
                    // Example: folder "audio" and uri "song.mp3" open the asset audio/song.mp3;
                    // with no folder the uri is the asset path itself.
                    path = folder + "/" + path;
                }
                in = getAssets().open(path);
            }
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
        } finally {
            // out is closed even when opening the input fails, so callers never close it
            // themselves; the connection is released after it.
            out.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String getMimeType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        String mimeType = null;
        if (dot >= 0) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    fileName.substring(dot + 1).toLowerCase(Locale.US));
        }
        return (mimeType != null) ? mimeType : "audio/*";
    }

    /**
     * Error broadcasts also carry the type, so a receiver can tell which default failed.
     */
    private void sendError(int type, String message) {
        Intent error = new Intent(BROADCAST_ERROR);
        error.putExtra(EXTRA_RINGTONE_TYPE, type);
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(error);
    }
}
