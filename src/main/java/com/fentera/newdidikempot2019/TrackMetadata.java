/*
 * Holds one parsed statistics line of a live stream, with every field final so an instance never
 * changes after construction. The screens get either such an instance or the shared EMPTY one from
 * empty().
 */
package com.fentera.newdidikempot2019;

/**
 * Statistics of a SHOUTcast-style live stream, as its /7.html page gives them:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
final class TrackMetadata {
    /**
     * The only instance empty() hands out; because callers test by identity, another object built
     * with the same zeros and "" does not count as empty.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Stream status: not 0 while the stream is online. */
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String description;

    TrackMetadata(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String description) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.description = description;
    }

    /**
     * The one "no statistics" value. The screens compare with it by identity.
     */
    static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * The text field of the statistics, the song title now playing; never null.
     */
    String getDescription() {
        return description;
    }
}
