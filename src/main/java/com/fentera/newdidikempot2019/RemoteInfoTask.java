package com.fentera.newdidikempot2019;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote track file from its URL.
 */
final class RemoteInfoTask extends TrackInfoTask<String> {
    private final TrackInfoCallback callback;

    RemoteInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    Runnable lookUp(String uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        TrackInfo info = null;
        try {
            retriever.setDataSource(uri, new HashMap<String, String>());
            info = readTags(retriever);
        } catch (RuntimeException e) {
            // An unreachable or unreadable file gives no info.
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return report(callback, info);
    }
}
