/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onStartCommand sees every intent first, on
 * the main thread, so a CANCEL request can flag the running loader or expander before the queued
 * work reaches onHandleIntent. Each step records a PlaylistStatus both in the instance field and
 * in a private SharedPreferences file, where the static getStatus helpers read it for other
 * components. The playlist last loaded or expanded is kept in a static field that other code in
 * the package can read or replace.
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

public class Audio510128_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * setCurrentPlaylist. handleActionLoaded and handleActionExpanded overwrite it, and
     * ACTION_SAVE saves whatever it holds at that moment.
     */
    private static Playlist currentPlaylist;

    // Current status, also kept in the shared preferences.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Used to determine if loading or expanding has been cancelled.
    private volatile boolean cancelled;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Used while loading or saving.
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Created afresh by each expand request. It is kept in a field so that onStartCommand and
     * onDestroy, which run on the main thread, can cancel it while the worker thread is inside
     * expand; volatile makes the new reference visible across those threads.
     */
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    public Audio510128_PlaylistManager() {
        super("Audio510128_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any request is handled, because every result path, success or error,
        // sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * These checks matter when the service is stopped while a request is still running, as through
     * the stopSelf call in onStartCommand.
     */
    @Override
    public void onDestroy() {
        // A save in progress is not cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        // Unlike the loader, the expander is cancelled whatever the current status is.
        if (expander != null) {
            if (expander.isStarted() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // This runs before the intent is queued, so the flags reach work already running on
            // the worker thread. The queued CANCEL intent itself would only run after that work
            // had finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by super, but its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An absent extra means a one-day limit. createLoadIntent sends 0, which loadPlaylist
            // treats as no limit.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Any of the three cancel signals leads to CANCELLED_LOADING. A playlist that finished
            // loading before the cancel arrived is then dropped without becoming current, although
            // loadPlaylist has already passed it to AudioService.
            if (!cancelled && !(loader != null && loader.isCancelled()) && !(expander != null && expander.isCancelled())) {
                if (playlist != null) {
                    handleActionLoaded(playlist, filename);
                } else {
                    // A null result covers STALE, NOT_FOUND and ERROR_LOADING, and the NOT_LOADED
                    // broadcast carries whichever of these was set.
                    handleActionNotLoaded(filename);
                }
            } else {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Read once into a local, so the rest of this request works on one playlist even if
            // setCurrentPlaylist is called meanwhile.
            Playlist current = currentPlaylist;
            if (current == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String id = current.id;
            // Each id defaults to 0 when absent. Each must name a string array resource, since
            // Resources.getStringArray throws NotFoundException otherwise, and nothing here
            // catches that exception.
            int filesId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
            int titlesId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
            int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
            int tracktypesId = intent.getIntExtra(EXTRA_TRACKTYPES_RESOURCE_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off whatever the flag says. With a null filename the
            // flag decides, and savePlaylist then rejects the null name and reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist playlist = null;
            // A cancel received before this request began ends it here, before any resources are
            // read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, current.id);
                return;
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(current.id, current.name);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesId);
                        String[] titles = resources.getStringArray(titlesId);
                        String[] descriptions = resources.getStringArray(descriptionsId);
                        String[] tracktypes = resources.getStringArray(tracktypesId);
                        // The expanded playlist keeps the icon, colour, sort order and
                        // modification time of the current one. Only the track data comes from the
                        // four resource arrays.
                        expander.icon = current.iconUrl;
                        expander.color = current.themeColor;
                        expander.sortOrder = current.sortOrder;
                        expander.lastModified = current.lastModified;
                        playlist = expander.expand(files, titles, descriptions, tracktypes).build();
                    }
                }
            }
            // Checked before the result, so a cancelled expansion reports CANCELLED_EXPANDING even
            // when build returned a playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
                return;
            }
            if (playlist != null) {
                // The order of steps is fixed: EXPANDED is set, AudioService is told, then the
                // playlist becomes current and is broadcast. An optional save follows, which moves
                // the status on to SAVING and then SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                handleActionExpanded(playlist);
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever currentPlaylist holds now. If it is null, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Already handled in onStartCommand.
        }
    }
    /**
     * Loads the playlist from the given file. It is only returned if it is not older
     * than maxAgeMillis; a value that is not positive means no limit.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Replaces any earlier loader, so cancels from onStartCommand and onDestroy reach this
        // load.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Taken before reading, so the age is measured from the start of the request; time
                // spent in load does not add to it.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load leaves the status at LOADING and returns null.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestampMillis;
                    // Worked example: maxAgeMillis 86400000 and a file loaded 25 hours earlier
                    // gives an age of 90000000. That is STALE, so null is returned and NOT_LOADED
                    // is broadcast with that status. A negative age (timestampMillis after now) also
                    // counts as stale unless the limit is off.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    // A load that failed without throwing ends as ERROR_LOADING, not LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first.
                // Otherwise a missing file would report ERROR_LOADING instead of NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING. The early return
     * on success leaves the error lines below for both failure paths.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy finds a saving loader. The SAVING status set
            // just before keeps onDestroy from cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);
            // Should be on a background thread already, as this is an intent service.
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Makes the loaded playlist the current one and broadcasts that it has been loaded.
     */
    private void handleActionLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so a receiver that calls getCurrentPlaylist sees the new
            // playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Broadcasts that no playlist could be loaded from the given file.
     */
    private void handleActionNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status that loadPlaylist left, such as STALE or NOT_FOUND, so receivers can
        // tell why nothing loaded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void handleActionExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every error broadcast carries the status. The filename and playlist id are added only
        // when the caller has them.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // The status goes both to the field and to the preferences file. commit writes
        // synchronously, so a later getStatus call from another component reads the new value.
        SharedPreferences preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCES_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFERENCES_STATUS)) {
            // With no stored value the result stays UNKNOWN. A stored name must match a
            // PlaylistStatus constant, or valueOf throws IllegalArgumentException.
            status = PlaylistStatus.valueOf(preferences.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These helpers read the persisted status, so they report the last value written, even by an
     * instance that is no longer running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private static final String ACTION_PREFIX =
            "com.fentera.newdidikempot2019.Audio510128.PlaylistManager.";
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Extra names use a different prefix from the action and broadcast names, so senders and
     * receivers must use these constants rather than building the strings themselves.
     */
    private static final String EXTRA_PREFIX =
            "com.fentera.newdidikempot2019.PlaylistManager.";
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RESOURCE_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESOURCE_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACKTYPES_RESOURCE_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * All status reads and writes go through this file name and the STATUS key.
     */
    private static final String PREFERENCES = "com.fentera.newdidikempot2019.Audio510128.PlaylistManager";
    private static final String PREFERENCES_STATUS = "STATUS";

    static Intent createLoadIntent(
            Context context,
            String filename) {
        // An explicit component intent, so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio510128_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist. Leaving the extra out would
        // instead apply the one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Every action and broadcast name starts with this prefix, so a receiver can recognise all
     * broadcasts from this service. Extras use EXTRA_PREFIX instead.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
