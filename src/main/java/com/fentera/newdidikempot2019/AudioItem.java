package com.fentera.newdidikempot2019;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Parcelable, so the screens can keep it in their saved state and put it
 * in intents.
 */
public class AudioItem implements Parcelable {

    /**
     * Where the track comes from. The AudioNNN_track_types arrays name it: "asset", "remote",
     * "live" or "m3u" (an M3U playlist file that the PlaylistExpander replaces by its tracks).
     */
    public enum Source {
        ASSET, REMOTE, LIVE, PLAYLIST;

        public boolean isLive() {
            return this == LIVE;
        }

        // Any other type string is taken as an asset, the plain case.
        public static Source fromType(String type) {
            // The match ignores case, so "Remote" or "LIVE" work; a null or unknown type, such as
            // "mp3", falls through to ASSET.
            if ("remote".equalsIgnoreCase(type)) {
                return REMOTE;
            }
            if ("live".equalsIgnoreCase(type)) {
                return LIVE;
            }
            if ("m3u".equalsIgnoreCase(type)) {
                return PLAYLIST;
            }
            return ASSET;
        }
    }

    /**
     * An asset path (relative to the playlist folder when one is set) or an http(s) URL.
     */
    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public String trackNumber;
    /**
     * Must be set before writeToParcel, which stores its name. The Parcel constructor turns the
     * name back with valueOf, so the enum constant names are part of the parcel format.
     */
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so a new field has to go in
     * at the same position in both.
     */
    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        trackNumber = in.readString();
        source = Source.valueOf(in.readString());
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * True when the uri is a network uri (a remote file or a live stream).
     */
    public boolean isRemote() {
        return isNetworkUri(uri);
    }

    /**
     * Only a network uri counts as shareable, so an asset track never offers one.
     */
    public boolean hasShareableUri() {
        return isRemote();
    }

    /**
     * A sentinel without a uri, so it is the same track as no item.
     */
    public static AudioItem empty() {
        // Since areSameTrack needs a non-null uri, this item matches nothing, not even another
        // empty().
        return new AudioItem(null, null, null, Source.ASSET);
    }

    /**
     * Null-safe: true only when both items have the same non-null uri.
     */
    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        return (a != null) && (b != null) && (a.uri != null) && a.uri.equals(b.uri);
    }

    static boolean isNetworkUri(String uri) {
        if (uri == null) {
            return false;
        }
        String lower = uri.trim().toLowerCase(java.util.Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(trackNumber);
        dest.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
