/*
 * Receives the outcome of a StreamInfoTask lookup for one AudioItem of an Audio510124 screen.
 * Success passes the item and its metadata to onTrackInfoReady; failure at most records the
 * stream's URL.
 */
package com.fentera.newdidikempot2019;

/**
 * Stream lookup callback bound to one item. On success the resolved stream info is handed to the
 * player.
 */
final class Audio510124_StreamInfoListener implements StreamInfoTask.ResultListener {
    
    final Audio510124 activity;	
    final AudioItem item;

    Audio510124_StreamInfoListener(final Audio510124 activity,final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata streamInfo) {
        activity.onTrackInfoReady(this.item, streamInfo);
    }

    @Override
    public final void onError(String streamUri, int code) {
        // Only a statistics page that is not one, or an HTTP error status, keeps the stream's URL
        // on the activity; other codes are ignored.
        switch (code) {
            // Both cases fall through to one assignment, and no break is needed because it is the
            // last statement. A later error overwrites an earlier lastBadHtml.
            case StreamInfoTask.ERROR_HTTP_STATUS:
            case StreamInfoTask.ERROR_NOT_STATISTICS:
            activity.lastBadHtml = streamUri;
        }
    }

}
