/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome as a local broadcast. onHandleIntent picks a branch by the intent's action. Loading and
 * saving go through loadPlaylist and savePlaylist, which drive a Playlist.PlaylistLoader, and
 * expansion goes through a Playlist.PlaylistExpander fed with string-array resources. Every stage
 * calls setStatus, which keeps the status in a field and also writes its name to shared
 * preferences so the static helpers can read it from any context. Cancel requests are handled on
 * the main thread in onStartCommand, which sets flags that the worker checks after loading or
 * expanding; the resulting playlist lives in a static field shared across instances.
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

public class Audio510125_PlaylistManager extends IntentService
{
	/**
	 * Broadcasts go through LocalBroadcastManager with CATEGORY_DEFAULT and carry, depending on
	 * the outcome, the filename, playlist id or status-name extras.
	 */
	private static final String BC_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BC_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BC_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BC_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BC_ERROR = getActionPrefix() + "broadcast.ERROR";

	/**
	 * Preferences file holding the last status name under SHARED_PREF_STATUS; setStatus writes it
	 * and getStatus reads it.
	 */
	private static final String SHARED_PREFS_NAME = "com.fentera.newdidikempot2019.Audio510125.PlaylistManager";
	private static final String SHARED_PREF_STATUS = "STATUS";

	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	private static final String EXTRA_PREFIX = "com.fentera.newdidikempot2019.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	/**
	 * Resource ids of the string arrays that EXPAND hands to the expander; a missing extra reads
	 * as 0.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/**
	 * LOAD falls back to one day when this extra is absent, while createLoadIntent sets it to 0.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a CANCEL request and read by the worker; nothing in this class
	 * sets it back to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives any one service instance; LOAD and EXPAND replace it on success and
	 * SAVE writes whatever it holds.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Held in fields so that onStartCommand and onDestroy, running on the main thread, can cancel
	 * the object the worker is currently using.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Audio510125_PlaylistManager()
	{
		super("Audio510125_PlaylistManager");

	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While the status is SAVING the loader is left to finish writing; otherwise an active
		// load or save is marked CANCELLED.
		if (this.status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isRunning()))
			playlistExpander.cancel();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches work already running in onHandleIntent; the CANCEL intent is still queued
			// and ignored there.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			String filename = null;
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename skips loading and ends as ERROR_LOADING with an error
				// broadcast.
				if (filename != null && !"".equals(filename))
				{
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked after loading finishes, so a cancelled load
					// broadcasts CANCELLED_LOADING even if a playlist was read, and
					// currentPlaylist keeps its old value.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					// A null result leaves status at STALE, NOT_FOUND or ERROR_LOADING, and the
					// status extra lets receivers tell these apart.
					if (loadedPlaylist != null)
					{
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BC_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = loadedPlaylist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
					else
					{
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BC_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy is taken so the whole expansion works on one playlist even if the
				// static field changes.
				Playlist playlistToExpand = currentPlaylist;
				String playlistToExpandId = null;
				Playlist expandedPlaylist = null;
				boolean saveAfterExpanding = false;
				if (playlistToExpand != null)
				{
					playlistToExpandId = playlistToExpand.id;
					int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int playlistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check, so with the flag set savePlaylist is
					// still called and ends as ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
							if (playlistExpander != null)
							{
								String[] playlistFiles = resources.getStringArray(playlistFilesResId);
								String[] playlistTitles = resources.getStringArray(playlistTitlesResId);
								String[] playlistDescriptions = resources.getStringArray(playlistDescriptionsResId);
								String[] playlistTrackTypes = resources.getStringArray(playlistTrackTypesResId);
								playlistExpander.author = playlistToExpand.author;
								playlistExpander.category = playlistToExpand.category;
								playlistExpander.description = playlistToExpand.description;
								playlistExpander.imageUrl = playlistToExpand.imageUrl;
								// The new playlist copies the current one's id, name, author,
								// category, description and image URL, and takes its tracks from
								// the four parallel arrays.
								expandedPlaylist = playlistExpander.expand(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
							}
						}
					}
					// A cancel that reached the expander from onStartCommand or onDestroy discards
					// any result built.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpandId);
						return;
					}

				}
				// Null when there was no current playlist or no resources; the error then carries
				// the old playlist id, or none.
				if (expandedPlaylist != null)
				{
					// Order: status EXPANDED, AudioService notified, currentPlaylist replaced and
					// broadcast, then the optional save moves the status on to SAVED or
					// ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null)
					{
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BC_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistToExpandId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist ends as ERROR_SAVING inside savePlaylist.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))// cancelling is done in onStartCommand
				;
		}
	}

	/**
	 * Returns a playlist only when the loader neither was cancelled nor failed and the saved
	 * timestamp is within maxAgeMillis; otherwise returns null with status STALE, NOT_FOUND or
	 * ERROR_LOADING, or leaves LOADING after a cancel for the caller to handle.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		// The loader is stored before load runs so a cancel can reach it mid-load.
		playlistLoader = new Playlist.PlaylistLoader();

		try
		{
			// Now is read before loading, so load time doesn't count toward age: with a one-day
			// limit of 86,400,000 ms and a timestamp 90,000,000 ms old, the age exceeds the limit
			// and the result is STALE; a future timestamp gives a negative age and is also STALE.
			long nowMillis = System.currentTimeMillis();
			playlistLoader.load(this, filename);

			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
			{
				long ageMillis = nowMillis - playlistLoader.timestampMillis;

				// a non-positive maximum age accepts any saved playlist
				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);

					return playlist;
				}

				playlist = playlistLoader.readPlaylist(this);

				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			else if (playlistLoader.hasFailed())
			{
				// A load that failed without throwing ends as ERROR_LOADING, not LOADING.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (final FileNotFoundException ex)
		{
			// Caught ahead of IOException, its superclass, so a missing file gets its own
			// NOT_FOUND status.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);

		}

		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once; otherwise a loader wrapping the
	 * playlist is stored in the field, so onDestroy finds it while the status is SAVING and skips
	 * cancelling it.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			try
			{
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(BC_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so getStatus called from another component sees the new value
	 * as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus status)

	{
		this.status = status;
		SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor sharedPrefsEditor = settings.edit();
			if (sharedPrefsEditor != null)
			{
				sharedPrefsEditor.putString(SHARED_PREF_STATUS, status.name());
				sharedPrefsEditor.commit();

			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(SHARED_PREF_STATUS))
		{
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(settings.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadPlaylistIntent = new Intent(ACTION_LOAD, null, context, Audio510125_PlaylistManager.class);
		loadPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check, so any saved playlist that loads is accepted.
		loadPlaylistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadPlaylistIntent;
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BC_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers set the status before broadcasting.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	public static String getActionPrefix()

	{
		return "com.fentera.newdidikempot2019.Audio510125.PlaylistManager.";
	}
}
