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

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread and reports
 * each outcome as a local broadcast. The latest status is kept both in the status field and in
 * shared preferences, so other components can poll it through getStatus.
 */
public class Audio510124_PlaylistManager extends IntentService {
    /**
     * Action prefix for internal use.
     */
    private static final String ACTION_PREFIX = "com.fentera.newdidikempot2019.Audio510124.PlaylistManager.";

    /**
     * Action prefix for broadcast messages.
     */
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";

    /**
     * Playlist status broadcast. Extras are the STATUS of the playlist and, when
     * known, FILENAME and PLAYLIST_ID.
     */
    public static final String ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * Action to start loading a playlist file. A filename must be provided as an
     * extra.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * Action to start expanding the current playlist. Extras FILES_RES_ID,
     * TITLES_RES_ID, DESCRIPTIONS_RES_ID, TRACK_TYPES_RES_ID are used to get the
     * resources for track information. Extra FILENAME provides the name of the file
     * to which the expanded playlist should be saved. An additional extra,
     * SAVE_AFTER_EXPANDING, is used to indicate that the playlist should be saved
     * after expanding.
     */
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Action to start saving the current playlist to a playlist file. The filename
     * must be provided as an extra.
     */
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Action to cancel loading or expanding.
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Playlist status broadcast constant. Extra is PLAYLIST_ID.
     */
    public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * Playlist status broadcast constant. Extras are FILENAME and PLAYLIST_ID.
     */
    public static final String ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";

    /**
     * Playlist status broadcast constant. Extras are STATUS and FILENAME.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Playlist status broadcast constant. Extra is FILENAME.
     */
    public static final String ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

    /**
     * Filename extra. Used with actions: ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE,
     * ACTION_ERROR, ACTION_PLAYLIST_LOADED, ACTION_PLAYLIST_NOT_LOADED and
     * ACTION_PLAYLIST_SAVED.
     */
    public static final String EXTRA_FILENAME = "com.fentera.newdidikempot2019.PlaylistManager.extra.FILENAME";

    /**
     * Max age extra. Used with action ACTION_LOAD.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.fentera.newdidikempot2019.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Playlist ID extra. Used with broadcasts: ACTION_PLAYLIST_LOADED, ACTION_PLAYLIST_EXPANDED,
     * and ACTION_ERROR.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.fentera.newdidikempot2019.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Status extra. Used with ACTION_ERROR and ACTION_PLAYLIST_NOT_LOADED.
     */
    public static final String EXTRA_STATUS = "com.fentera.newdidikempot2019.PlaylistManager.extra.STATUS";

    /**
     * Save after expanding indicator extra. Used with action ACTION_EXPAND.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fentera.newdidikempot2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * String array resource identifier extra. Used with ACTION_EXPAND.
     */
    public static final String EXTRA_FILES_RES_ID = "com.fentera.newdidikempot2019.PlaylistManager.extra.FILES_RES_ID";

    /**
     * String array resource identifier extra. Used with ACTION_EXPAND.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.fentera.newdidikempot2019.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * String array resource identifier extra. Used with ACTION_EXPAND.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fentera.newdidikempot2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * String array resource identifier extra. Used with ACTION_EXPAND.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fentera.newdidikempot2019.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Shared preferences that store the current status of the playlist as STATUS.
     */
    private static final String PLAYLIST_PREFS = "com.fentera.newdidikempot2019.Audio510124.PlaylistManager";

    /**
     * Shared preferences status key. Used to persist the status of the playlist file
     * or the playlist object.
     */
    public static final String STATUS = "STATUS";

    /**
     * Local broadcast manager for intra app broadcasts.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Current playlist status of the playlist file or the playlist object. The status
     * name is persisted in shared preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Loader object, mainly used to access the status flag.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Expander object, mainly used to access the status flag.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set when loading and expanding are cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Current session playlist.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Default constructor.
     */
    public Audio510124_PlaylistManager() {
        super("Audio510124_PlaylistManager");
    }

    /**
     * Returns the shared action prefix string.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    /**
     * Sets the new current playlist.
     * 
     * @param playlist The new current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	// The playlist is kept static so it outlives this service, which IntentService stops once
    	// its intent queue is empty.
    	currentPlaylist = playlist;
    }

    /**
     * Returns a reference to the current playlist.
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader field is reused by savePlaylistFile, so while status is SAVING it is not
        // marked cancelled. A running load or expansion is cancelled when the service is
        // destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

        if (expander != null && (expander.isStarted() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Cancel is handled here, on the main thread, as soon as the intent arrives.
            // onHandleIntent runs queued intents one at a time and would only reach it after the
            // current load or expansion finished. The flags are volatile so the worker thread sees
            // them.
            if (ACTION_CANCEL.equals(action)) {
                // Nothing in this class clears cancelled, so it stays set for the rest of this
                // service instance.
                cancelled = true;
                
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                
                if (expander != null)
                    expander.cancel();

                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded first so isLoadingOrExpanding reports true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra, files older than one day are rejected. createLoadIntent
                // passes 0 so that any age is accepted.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty filename is reported as ERROR_LOADING and the loader is never
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylistFile(filename, maxAge);

                    // Any cancel flag overrides the result, even when a playlist was read. In that
                    // case currentPlaylist is left unchanged.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        // A null playlist means the file was stale, missing or unreadable.
                        if (playlist != null)
                            broadcastPlaylistLoaded(filename, playlist);
                        else
                            broadcastPlaylistNotLoaded(filename);
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is recorded before any check, so every path below has to replace it
                // with a final status.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    final String playlistId = playlist.id;
                    final Resources resources = getResources();
                    // Each resource id extra is required. The default 0 is not a valid resource,
                    // and getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename disables saving here. A null filename still lets the
                    // flag through, and savePlaylistFile then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    final Playlist expanded;

                    if (!cancelled) {
                        if (resources != null) {
                            // The expander is kept in a field so that onStartCommand and onDestroy
                            // can cancel it while expand and build run.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            if (expander != null) {
                                String files[] = resources.getStringArray(filesResId);
                                String titles[] = resources.getStringArray(titlesResId);
                                String descriptions[] = resources.getStringArray(descriptionsResId);
                                String trackTypes[] = resources.getStringArray(trackTypesResId);
                                // These are copied from the current playlist so the expanded one
                                // keeps its baseUrl, albumName, optionalPrefix and optionalSuffix.
                                expander.baseUrl = playlist.baseUrl;
                                expander.albumName = playlist.albumName;
                                expander.optionalPrefix = playlist.optionalPrefix;
                                expander.optionalSuffix = playlist.optionalSuffix;
                                expanded = expander
                                    .expand(files, titles, descriptions, trackTypes).build();
                            } else
                                expanded = null;
                        } else
                            expanded = null;
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }

                    // Only a cancel seen by the expander leads to CANCELLED_EXPANDING below.
                    // Otherwise a null expanded result ends as ERROR_EXPANDING.
                    if (expander == null || !expander.isCancelled()) {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expanded);
                            // Broadcasting also replaces currentPlaylist with the expanded
                            // playlist before it is saved.
                            broadcastPlaylistExpanded(expanded);

                            // Saving moves the status on from EXPANDED to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding)
                                savePlaylistFile(expanded, filename);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }

                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                } else {
                    // Without a current playlist there is nothing to expand and no playlist id to
                    // report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylistFile reports ERROR_SAVING when the playlist or the filename is null.
                savePlaylistFile(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // No action here. Cancelling is handled in onStartCommand.
            }
        }
    }
    
    /**
     * Loads a playlist file. The playlist is returned only if the difference
     * between current time and the time stamp of the file does not exceed
     * maxAgeInMillis. If maxAgeInMillis is zero or negative then any age is
     * accepted.
     * 
     * @param filename        Filename relative to internal file storage directory.
     * @param maxAgeInMillis  Time frame separating old playlist from fresh.
     * @return                The playlist loaded from the file if any.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeInMillis) {
        Playlist playlist;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The clock is read before loading, so the age is measured from the start of the
                // request, not from the end of reading.
                final long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                
                // A cancelled load returns null and leaves the status as it was.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long difference = currentTimeMillis - loader.timestampMillis;
    
                    // Example: with the one-day default of 86,400,000 ms, a file stamped 25 hours
                    // ago gives a difference of 90,000,000 ms and is STALE. A timestamp in the
                    // future gives a negative difference and is also STALE, unless maxAgeInMillis
                    // is 0 or less.
                    if (maxAgeInMillis <= 0 || (difference >= 0 && difference <= maxAgeInMillis)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        playlist = null; // The playlist is too old.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else {
                    playlist = null;
                    // A load that failed without throwing ends as ERROR_LOADING, not LOADING.
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                }
                
            } catch (FileNotFoundException e) {
                // This is caught before IOException, of which it is a subclass, so a missing file
                // reports NOT_FOUND instead of ERROR_LOADING.
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } else
            playlist = null;

        return playlist;
    }

    /**
     * Saves the playlist to a file and broadcasts the result.
     * 
     * @param playlist  The playlist to save.
     * @param filename  Internal file.
     */
    private void savePlaylistFile(Playlist playlist, String filename) {
        // Every failure falls through to the single ERROR_SAVING report at the end: a null
        // playlist, a null or empty filename, or an IOException.
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // This replaces the loader field, which is why onDestroy leaves the loader alone
                // while SAVING.
                loader = new Playlist.PlaylistLoader(playlist);

                if (loader != null) {
                    try {
                        loader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        broadcastPlaylistSaved(filename);
                        // Returning here skips the error report below.
                        return;

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the new status of the playlist. This status will remain in effect until
     * the status is updated. The status name is recorded in a SharedPreferences file.
     * 
     * @param status  The new status to record into the shared preferences.
     */
    private void setStatus(PlaylistStatus status) {
        SharedPreferences prefs;
        SharedPreferences.Editor prefsEditor;

        // The field is set first because the broadcast methods send status.name() from it, not
        // from the preferences.
        this.status = status;

        if ((prefs = getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE)) != null && (prefsEditor = prefs.edit()) != null) {
            prefsEditor.putString(STATUS, status.name());            
            // commit blocks until the write is done, and setStatus is only called from
            // onHandleIntent on the worker thread.
            prefsEditor.commit();
        }
    }

    /**
     * Returns the playlist status archived in the shared preferences file.
     * Saving, expanding, and loading operations have their corresponding
     * statuses to inform client activities while those tasks are running.
     * 
     * @param contextWrapper  Who wants to know the status of the saved playlists.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        final SharedPreferences prefs;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        if ((prefs = contextWrapper.getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE)) != null) {
            final String statusName;

            // A missing key reads as UNKNOWN. A stored name that is not a PlaylistStatus constant
            // makes valueOf throw IllegalArgumentException.
            if (prefs.contains(STATUS)) {
                statusName = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }

        return status;
    }

    /**
     * Returns true if the recorded status is EXPANDING.
     * 
     * @param contextWrapper  Application context.
     * @return                True if currently expanding.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist file is still loading or if it is currently
     * expanding.
     * 
     * @param contextWrapper  Application context.
     * @return                True if the playlist is loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist is still saving or expanding.
     * 
     * @param contextWrapper  Application context.
     * @return                True if the playlist is saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Helper method to create intent for loading.
     * 
     * @param context   Application context.
     * @param filename  Internal file name.
     * @return          The new load intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio510124_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the age check, so a file of any age is accepted, unlike the one-day default
        // used when the extra is missing.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Broadcasts ACTION_ERROR with the current in-memory status. Filename and playlist id are
     * added only when non-null, so receivers must allow either to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);        
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());        
        
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts a playlist status message with PLAYLIST_LOADED action.
     * 
     * @param filename  Name of the loaded file.
     * @param playlist  Playlist loaded.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before the broadcast so receivers calling getCurrentPlaylist
            // see the loaded playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Broadcasts a playlist status message with PLAYLIST_NOT_LOADED action.
     * 
     * @param filename  Name of the file that could not be loaded.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS carries the reason nothing was loaded, such as STALE or NOT_FOUND, as set by
        // loadPlaylistFile.
        intent.putExtra(EXTRA_STATUS, status.name());        
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts a playlist status message with PLAYLIST_EXPANDED action.
     * 
     * @param playlist  Playlist expanded.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loading, the playlist becomes current before receivers are told.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Broadcasts a playlist status message with PLAYLIST_SAVED action.
     * 
     * @param filename  Name of the saved playlist file.
     */
    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }
}
