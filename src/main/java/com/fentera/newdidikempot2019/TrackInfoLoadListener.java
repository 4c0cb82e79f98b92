package com.fentera.newdidikempot2019;

/**
 * Receives the result of loading track information for an audio item.
 */
final class TrackInfoLoadListener implements StreamInfoTask.ResultListener {
    /**
     * The track info activity invoking the listener.
     */
    private final Audio510125 owner;

    /**
     * Audio item about which the result pertains.
     */
    private final AudioItem item;

    /**
     * Sets the audio item and the track info activity for result action.
     * 
     * @param owner  Track info activity.
     * @param item   Audio item.
     */
    TrackInfoLoadListener(Audio510125 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Passes the loaded track information and the current audio item to the
     * track info activity.
     * 
     * @param trackInfo  The audio item track information.
     */
    @Override // StreamInfoTask.ResultListener
    public final void onResult(TrackMetadata trackInfo) {
        // Hands the item captured at construction to the activity together with the result.
        owner.onTrackInfoReady(item, trackInfo);
    }

    /**
     * Processes a track info load error if the task did not
     * complete successfully.
     * 
     * @param streamUri  The stream's URL.
     * @param code       The error code.
     */
    @Override // StreamInfoTask.ResultListener
    public final void onError(String streamUri, int code) {
        // Only ERROR_HTTP_STATUS and ERROR_NOT_STATISTICS keep the stream's URL, stored in
        // lastBadHtml. The first falls through to the second so both store it, and every other
        // code is ignored.
        switch (code) {
            case StreamInfoTask.ERROR_HTTP_STATUS:
            case StreamInfoTask.ERROR_NOT_STATISTICS:
                owner.lastBadHtml = streamUri;
        }
    }
}
