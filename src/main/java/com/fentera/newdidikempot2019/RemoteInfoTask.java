/*
 * Reads tags of a track given by URL. lookUp passes the inherited readTags a FileSource that
 * points the retriever at the URL, and the inherited report wraps the tags into a Runnable for the
 * callback.
 */
package com.fentera.newdidikempot2019;

import android.media.MediaMetadataRetriever;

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
    Runnable lookUp(final String uri) {
        return report(callback, readTags(new FileSource() {
            @Override
            public void setOn(MediaMetadataRetriever retriever) {
                // This setDataSource overload opens a network URL; the empty map sends no extra
                // request headers.
                retriever.setDataSource(uri, new HashMap<String, String>());
            }
        }));
    }
}
