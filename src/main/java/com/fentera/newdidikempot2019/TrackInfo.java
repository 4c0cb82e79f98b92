/*
 * Mutable holder that TrackInfoTask.readTags fills one field at a time; the "" defaults keep every
 * field non-null.
 */
package com.fentera.newdidikempot2019;

/**
 * Tags of a track file, as AssetInfoTask and RemoteInfoTask read them. A field the file lacks is
 * "", never null.
 */
final class TrackInfo {
    String title = "";
    String artist = "";
    String album = "";
    String year = "";
    String trackNumber = "";
}
