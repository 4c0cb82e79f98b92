/*
 * Runs playlist work on a background worker thread. Load, expand and save intents are handled one
 * at a time in onHandleIntent, while a cancel intent is caught earlier in onStartCommand on the
 * main thread so it can flag the running job. Loading reads a playlist file through a
 * PlaylistLoader and checks its age, expanding builds a new playlist from string-array resources
 * with a PlaylistExpander, and saving writes the current playlist through a new loader. The
 * working playlist lives in a static field shared between requests, each step records its status
 * in private shared preferences, and every outcome is announced by a local broadcast built from
 * the constants at the end.
 */
package com.fentera.newdidikempot2019;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio510121_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark this loader or
     * the expander cancelled while the worker thread is still using them.
     */
    private volatile Playlist.PlaylistLoader fileStore;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so a playlist loaded while one service instance ran is still there when a later
     * instance handles an expand or save request.
     */
    private static Playlist playlist;
    /**
     * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
     * copy its name into EXTRA_STATUS, so it must be set before those are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, so once a cancel arrives, later load or expand requests handled by
     * this same instance also end as cancelled.
     */
    private volatile boolean cancelled;
    static void setCurrentPlaylist(Playlist newPlaylist) { playlist = newPlaylist; }
    static Playlist getCurrentPlaylist() { return playlist; }

    public Audio510121_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio510121_PlaylistManager");
    }

    @Override public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // A save in progress is left to finish, so the loader is only marked cancelled when the
        // status is not SAVING; the expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (fileStore != null && (fileStore.isLoading() || fileStore.isSaving()))
                fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isStarted() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of waiting behind the running job. The intent is still passed to super and later
     * reaches onHandleIntent, where a cancel does nothing.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileStore != null) fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day when the extra is missing; a value of zero or less, as
            // createLoadIntent sends, accepts a file of any age.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            Playlist newPlaylist = loadPlaylist(fileName, maxAge);
            // Checked after loadPlaylist returns because a cancel can arrive on the main thread
            // during the load; a playlist read before the cancel is then dropped.
            if (cancelled || (fileStore != null && fileStore.isCancelled()) ||
                (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            if (newPlaylist != null) {
                if (newPlaylist != null) {
                    Intent bIntent = new Intent();
                    bIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(newPlaylist);
                    bIntent.putExtra(EXTRA_FILENAME, fileName);
                    bIntent.putExtra(EXTRA_PLAYLISTID, newPlaylist.id);
                    broadcaster.sendBroadcast(bIntent);
                }
            } else {
                Intent bIntent = new Intent();
                bIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status loadPlaylist left, such as NOT_FOUND or STALE, so receivers
                // can tell why nothing was loaded.
                bIntent.putExtra(EXTRA_STATUS, status.name());
                bIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcaster.sendBroadcast(bIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist refPlaylist = getCurrentPlaylist();
            if (refPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Kept so that the error broadcasts below still name the playlist the expansion
            // started from.
            String refPlaylistId = refPlaylist.id;
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A null file name passes this test, so doSave can be true with no file name;
            // savePlaylist then rejects it and reports ERROR_SAVING.
            boolean doSave = !"".equals(fileName) &&
                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist newPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, refPlaylist.id);
                return;
            } else {
                Resources res = getResources();
                if (res != null) {
                    // The expander starts from the reference playlist's id, folder and four root
                    // fields, then takes the four resource arrays. build() produces the new
                    // playlist.
                    expander = new Playlist.PlaylistExpander(refPlaylist.id, refPlaylist.folder);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        expander.filesRoot = refPlaylist.filesRoot;
                        expander.titlesRoot = refPlaylist.titlesRoot;
                        expander.descriptionsRoot = refPlaylist.descriptionsRoot;
                        expander.trackTypesRoot = refPlaylist.trackTypesRoot;
                        newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // The expander's own flag is checked because a cancel from onStartCommand reaches it
            // while expand() is running.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, refPlaylistId);
                return;
            }
            if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told before the broadcast, and before setCurrentPlaylist
                // replaces the reference playlist.
                AudioService.onPlaylistExpanded(newPlaylist);
                if (newPlaylist != null) {
                    Intent bIntent = new Intent();
                    bIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(newPlaylist);
                    bIntent.putExtra(EXTRA_PLAYLISTID, newPlaylist.id);
                    broadcaster.sendBroadcast(bIntent);
                }
                // Saving follows the EXPANDED broadcast, so receivers hear of the new playlist
                // first; the status then moves to SAVING and on to SAVED or ERROR_SAVING.
                if (doSave) savePlaylist(newPlaylist, fileName);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, refPlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Writes whatever the static current playlist holds; with no playlist or no file name,
            // savePlaylist reports ERROR_SAVING.
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * Creates a new loader on each call and stores it in fileStore so cancel and onDestroy can
     * reach it. Returns null unless the load neither failed nor was cancelled and the file is
     * fresh enough.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist newPlaylist = null;
        fileStore = new Playlist.PlaylistLoader();
        try {
            // Taken before loading, so the time the load itself takes does not count toward the
            // file's age.
            long now = System.currentTimeMillis();
            fileStore.load(this, fileName);
            if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
                long fileAge = now - fileStore.timestampMillis;
                // With a one-day maxAge of 86,400,000 ms, a file stamped two hours earlier has
                // fileAge 7,200,000 and is read; one stamped 25 hours earlier is STALE. A
                // timestamp in the future gives a negative age, which is STALE unless maxAge is
                // zero or less.
                if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge)) {
                    newPlaylist = fileStore.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(newPlaylist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (fileStore.hasFailed()) {
                // A load that failed without throwing ends as ERROR_LOADING, not LOADING.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException fnfe) {
            // Must come before the IOException clause, since it is a subclass; a missing file then
            // reports NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return newPlaylist;
    }

    /**
     * Handles every outcome itself: success sends BROADCAST_PLAYLIST_SAVED, while bad arguments or
     * a thrown IOException fall through to the error broadcast.
     */
    private void savePlaylist(Playlist toSave, String fileName) {
        if (toSave != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces fileStore so onDestroy sees this loader; since the status is SAVING,
            // onDestroy leaves it running.
            fileStore = new Playlist.PlaylistLoader(toSave);
            try {
                fileStore.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent bIntent = new Intent();
                bIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                bIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcaster.sendBroadcast(bIntent);
                // Returns so that a successful save skips the error status below.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private static final String PREFS_NAME =
        "com.fentera.newdidikempot2019.Audio510121.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    /**
     * commit() writes synchronously, so the new status is stored before this returns and the next
     * getStatus call from any component sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREFS_STATUS, status.name());
                edit.commit();
            }
        }
    }

    /**
     * Reads the preferences rather than the field, so it works without a running instance; it
     * gives UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
                                                            PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // Load request that accepts a playlist file of any age
    static Intent createLoadIntent(Context context, String fileName) {
        // Explicit intent aimed at this service; the zero max age makes loadPlaylist accept the
        // file whatever its timestamp.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio510121_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Always carries the current status; the file name and playlist id are added only when
     * non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent bIntent = new Intent();
        bIntent.setAction(BROADCAST_ERROR);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) bIntent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null) bIntent.putExtra(EXTRA_PLAYLISTID, playlistId);
        broadcaster.sendBroadcast(bIntent);
    }

    /**
     * Static fields initialize in textual order, so this must stay above the ACTION_ and
     * BROADCAST_ constants built from it.
     */
    private static final String ACTION_PREFIX = getActionPrefix();
    public static String getActionPrefix() {
        return "com.fentera.newdidikempot2019.Audio510121.PlaylistManager.";
    }

    /**
     * Extras use their own prefix, separate from ACTION_PREFIX.
     */
    public static final String EXTRA_PREFIX = "com.fentera.newdidikempot2019.PlaylistManager.extra.";

    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLISTID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Outgoing broadcast actions add "broadcast." to the action prefix, so they never equal the
     * request actions this service accepts.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
        BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
        BROADCAST_PREFIX + "ERROR";
}
