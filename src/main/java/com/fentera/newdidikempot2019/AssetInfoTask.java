/*
 * Reads the metadata of a track packaged as an asset and hands it to the callback through the
 * Runnable that report builds. The descriptor's offset and length locate the track inside the
 * package.
 */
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
    Runnable lookUp(final AssetFileDescriptor asset) {
        TrackInfo info = readTags(new FileSource() {
            @Override
            public void setOn(MediaMetadataRetriever retriever) {
                retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                        asset.getLength());
            }
        });
        // The descriptor is closed only after readTags returns. A close failure is printed, and
        // the info is still reported.
        try {
            asset.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return report(callback, info);
    }
}
