/*
 * Runs one metadata lookup per task off the main thread and delivers its outcome as a Runnable, so
 * each subclass decides in lookUp both what to read and what its listener hears. doInBackground
 * hands the single execute argument to lookUp, and onPostExecute runs the returned report on the
 * main thread. File tasks share readTags, which opens a fresh MediaMetadataRetriever through a
 * FileSource, and report, which wraps the tags for a TrackInfoCallback.
 */
package com.fentera.newdidikempot2019;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Common type of the screens' pending track-info lookup: StreamInfoTask for a live stream,
 * AssetInfoTask and RemoteInfoTask for a file. A task looks its one parameter up in the
 * background and returns the report for its listener, which then runs on the main thread. A
 * cancelled task reports nothing, since AsyncTask then calls onCancelled instead of
 * onPostExecute.
 *
 * @param <P> what the task is executed with: a URL, or an asset's file descriptor.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Runnable> {

    /**
     * Looks up the info, on the background thread.
     *
     * @param param  The one parameter passed to execute.
     * @return The report to the task's listener, to run on the main thread.
     */
    abstract Runnable lookUp(P param);

    @Override
    protected final Runnable doInBackground(P... params) {
        // Only the first argument is used: execute must be given at least one, or this throws, and
        // any extra ones are ignored.
        return lookUp(params[0]);
    }

    @Override
    protected final void onPostExecute(Runnable report) {
        // lookUp must return a non-null report, since it is run without a check.
        report.run();
    }

    /**
     * Points a retriever at the file a file task reads.
     */
    interface FileSource {
        void setOn(MediaMetadataRetriever retriever);
    }

    /**
     * Reads the tags of a file with a new retriever, which is always released.
     *
     * @return The tags, with "" for each one missing, or null when the file has none of them or
     *         cannot be read.
     */
    static TrackInfo readTags(FileSource source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Any RuntimeException from pointing the retriever at the source or from reading its
            // tags is caught below, so a bad file yields null instead of failing the task.
            source.setOn(retriever);
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A file the retriever cannot read or reach gives no info.
            e.printStackTrace();
            return null;
        } finally {
            // Nested so that a failing release only logs, leaving in place the value the try or
            // the catch is returning.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (info.year.length() == 0) {
            // Without a year tag, the year is taken from a date such as "20080101T000000.000Z".
            String date = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
            // The whole value must begin with four digits; anything else leaves the year "".
            if (date.matches("\\d{4}.*")) {
                info.year = date.substring(0, 4);
            }
        }
        info.trackNumber = tag(retriever, MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
        String all = info.title + info.artist + info.album + info.year + info.trackNumber;
        // Null only when all five fields are "", so a file whose only tag is a date-derived year
        // still counts as tagged.
        return all.length() > 0 ? info : null;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // Trimming makes a whitespace-only tag count as missing.
        return value != null ? value.trim() : "";
    }

    /**
     * The report of a file task: hands the tags, or null, to the callback.
     */
    static Runnable report(final TrackInfoCallback callback, final TrackInfo info) {
        return new Runnable() {
            @Override
            public final void run() {
                callback.onTrackInfo(info);
            }
        };
    }
}
