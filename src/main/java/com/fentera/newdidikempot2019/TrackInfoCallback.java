package com.fentera.newdidikempot2019;

/**
 * Receives, on the main thread, the tags that AssetInfoTask or RemoteInfoTask read.
 */
interface TrackInfoCallback {
    /**
     * @param info  The file's tags, or null when the file has none or could not be read.
     */
    void onTrackInfo(TrackInfo info);
}
