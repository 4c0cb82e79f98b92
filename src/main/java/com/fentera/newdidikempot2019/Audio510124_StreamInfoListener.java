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
    public final void onError(String html, int castError) {
        // Only error codes -3 and -1 keep the returned HTML on the activity; other codes are
        // ignored.
        switch (castError) {
            case -3:
            case -1:
            activity.lastBadHtml = html;
        }
    }

}
