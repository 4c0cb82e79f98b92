package com.fentera.newdidikempot2019;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track. The task closes the descriptor it is executed with.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    Runnable lookUp(AssetFileDescriptor asset) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        TrackInfo info = null;
        try {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                    asset.getLength());
            info = readTags(retriever);
        } catch (RuntimeException e) {
            // A file the retriever cannot read gives no info.
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                asset.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return report(callback, info);
    }
}
