/*
 * Runs an audio screen that lists a playlist's tracks, drives a separately running player service
 * through intents and a bound reference, and mirrors that player's state in the controls bar. The
 * playlist is built straight from four parallel resource arrays. When Playlist.isExpandable says
 * those entries need expanding, it is requested instead from Audio510128_PlaylistManager, which
 * loads or expands it in the background and answers with local broadcasts that
 * PlaylistManagerReceiver handles. onStart binds the player and cache services and registers three
 * local receivers, and onStop saves the playlist, cancels the cache sync and undoes those bindings
 * and registrations, so the playback UI is live only between the two. Row context menus add track
 * info lookups, sharing, cache actions and setting a track as ringtone, notification or alarm
 * sound behind a two-step permission flow.
 */
package com.fentera.newdidikempot2019;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio510128 extends AndromoActivity
	implements View.OnClickListener,
			PlaylistAdapter.ContextMenuListener,
			PlaylistAdapter.ItemClickListener
{
	private static boolean enabledByDefault = true;
	
	/**
	 * One checker is shared by every instance of this screen. isParentReachable passes it this
	 * activity and the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent class names come from a resource array rather than from code, so they can
		// change without touching this class.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Row list of the playlist. Its adapter is created on the first refreshPlaylistView call, and
	 * later calls only swap the playlist inside it.
	 */
	protected RecyclerView trackList;
	/**
	 * Used both to restore the saved "listIndex" scroll position in refreshPlaylistView and to
	 * read the first fully visible row in savePlaylistState.
	 */
	protected LinearLayoutManager layoutManager;
	
	/**
	 * True when Playlist.isExpandable reports that the track resources must go through the
	 * playlist manager instead of being built in place. It picks the load or expand path in
	 * onCreate, onRestart and onStop and survives recreation under "PlaylistIsExpandable".
	 */
	private boolean playlistExpandable;
	/**
	 * When true and no launch track is pending, refreshPlaylistView or onServiceConnected plays
	 * row 0, provided the player is free, and then clears the flag.
	 */
	private boolean playFirstPending;
	
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean configRetained;
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio510128_activity_title);
	}
	
	/**
	 * Called when the activity is first created
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fetched first because onStart registers and onStop unregisters all three receivers
		// through this same manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio510128_activity_title);
		
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			// The controls bar is inflated from a stub. With NO_ID the inflated view keeps the id
			// from its own layout instead of taking one from the stub.
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(ViewStub.NO_ID);
			if (musicControls.inflate() == null)
			{
				musicControls.setVisibility(View.GONE);
			}
		}
		
		// The play and pause buttons are kept in fields because updatePlayButtons flips their
		// visibility on every state change, and it repeats this lookup if they are still null.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		
		// Every control button routes to onClick, which tells them apart by view id. A button
		// missing from the layout simply gets no listener.
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}
		
		trackList = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size tells the RecyclerView that adapter changes never change its own bounds, so
		// notifyDataSetChanged calls do not trigger a full relayout of the parent.
		trackList.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);
		
		// -1 means the theme is not resolved yet.
		if (themeIndex == -1)
		{
			// The resolved index is later passed to ThemeHelper.getThemeName to build the fallback
			// share text when no track can be described.
			themeIndex = ThemeHelper.getThemeIndex(this);
		}
		
		// Becomes true when a track info lookup was in flight before recreation. The playlist load
		// below then asks for a maximum age of 0 instead of one day.
		boolean hasTrackInfo = false;
		if (savedInstanceState != null)
		{
			// Every key read here is written by onSaveInstanceState under the same spelling,
			// including "LastBad7Html". Renaming one side alone would silently lose that value on
			// rotation.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
			{
				hasTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				// setTitleText stores the text back into statusText and shows it once the title
				// view can be found.
				setTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
        Intent launchingIntent = getIntent();
        // A recreated screen leaves the launch request alone: its track was played on first create.
        if (launchingIntent != null && savedInstanceState == null)
        {
			// -1 means no track was requested. The value is consumed by whichever of
			// refreshPlaylistView and onServiceConnected first has both a playlist and a player
			// service.
			autoPlayTrack = launchingIntent.getIntExtra("AutoPlayTrack", -1);
        }
        
        playFirstPending = false;
        // When the manager is already loading or expanding, a second request is not sent. The
        // answer arrives later as a broadcast to PlaylistManagerReceiver, which onStart registers.
        if (!Audio510128_PlaylistManager.isLoadingOrExpanding(this))
        {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio510128_track_types, R.array.Audio510128_track_files);
    		if (playlistExpandable)
    		{
    			needRefreshAction = true;
    			// Example: with no track info involved, maxAge is DateUtils.DAY_IN_MILLIS, that is
    			// 86,400,000 ms, and it is passed to the manager as MAX_AGE_MILLISECS.
    			long maxAge = ((showingTrackInfo || hasTrackInfo) ? 0L :  LOAD_MAX_AGE_DEFAULT);
    			loadPlaylistFile(maxAge);
    		}
    		else
    		{
    			// The files, titles, descriptions and types arrays are parallel. The id string is
    			// the same one expandPlaylist gives its builder, and shuffle and repeat modes come
    			// from the stored preferences.
    			Playlist.Builder builder = new Playlist.Builder(this);
    			builder.id = "Audio510128/playlist_950968_495624_510128";
    			Playlist.Builder tracksBuilder = builder.withResources(this, R.array.Audio510128_track_files, R.array.Audio510128_track_titles, R.array.Audio510128_track_descriptions, R.array.Audio510128_track_types);
    			tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
    			tracksBuilder.shuffleMode = getShuffleMode();
    			tracksBuilder.repeatMode = getRepeatMode();
    			tracksBuilder.ownerClassName = getClass().getName();
    			playlist = tracksBuilder.build();
        	
    			// Attaches the adapter and may start the launch track if the player service is
    			// already bound.
    			refreshPlaylistView();
    		}
        }
        else
        {
        	if (savedInstanceState == null)
        	{
        		// On a fresh create the expandable flag is recomputed. After recreation the
        		// restored value is kept, and needRefreshAction follows it so the refresh menu
        		// item exists only for expandable lists.
        		playlistExpandable = Playlist.isExpandable(this, R.array.Audio510128_track_types, R.array.Audio510128_track_files);
        		needRefreshAction = playlistExpandable;
        	}
        	
        	if (Audio510128_PlaylistManager.isExpanding(this))
        	{
        		// The indicator only spins while the manager is expanding. A plain load finishes
        		// without it.
        		showRefreshIndicator();
        	}
        }
        
    	// Hardware volume keys then adjust the music stream while this screen is in front, even
    	// when nothing is playing.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
        	displayRotation = display.getRotation();
        }

		// -1 asks applyToolbarTheme to take its colors from the toolbar theme.
		// onToolbarSwatchReady calls it again with a concrete color.
		applyToolbarTheme(-1);
	}

	/**
	 * Computes activeColor and inactiveColor and tints the controls bar. Transport buttons and
	 * time texts get the active color, while shuffle and repeat start with the inactive one until
	 * updateShuffleIcon and updateRepeatIcon apply the current modes.
	 */
	private void applyToolbarTheme(int toolbarColor)
	{
		if (toolbarColor == -1)
		{
			// Without a toolbar theme attribute, activeColor keeps its previous value, which is
			// the field's initial color on the first call.
			int themeId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				activeColor = ThemeAttributes.getTextColor(ThemeAttributes.getThemedContext(this, themeId));
			}
		}
		else
		{
			activeColor = toolbarColor;
		}

		// Inactive falls back to the active color, so with no toolbar theme the shuffle and repeat
		// icons look the same whether on or off.
		inactiveColor = activeColor;
		int themeId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			inactiveColor = ThemeAttributes.getDimmedColor(ThemeAttributes.getThemedContext(this, themeId), activeColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
	}


	/**
	 * background -1 means no swatch color, so the bar background is left alone. The toolbar color
	 * is applied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int background, int toolbarColor)
	{
		if (background != -1)
		{
			swatchColor = background;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if(musicControls != null)
			{
				musicControls.setBackgroundColor(swatchColor);
			}
		}

		applyToolbarTheme(toolbarColor);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The stored player type is read on each start.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// bindingPending stops a second bind request while the first has not yet reached
		// onServiceConnected. onStop clears it together with serviceBound.
		if (!serviceBound && !bindingPending)
		{
			bindingPending = true;

			Intent bindingIntent = new Intent("com.fentera.newdidikempot2019.audio.action.START", null, this,
					AudioService.class);
			// The PLAYER_TYPE extra is 0 here, as it is on the play intents built in onClick and
			// for the cache-play action.
			bindingIntent.putExtra("com.fentera.newdidikempot2019.extra.PLAYER_TYPE", 0);
			bindService(bindingIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The cache service is bound beside the player. cacheConnection loads the cache indexes and
		// starts the CacheSyncTask once it is connected.
		if (!cacheBound)
		{
			Intent cacheIntent = new Intent("com.fentera.newdidikempot2019.AudioCache.action.START", null, this,
					AudioCacheService.class);
			// cacheBound takes the result of bindService, so a bind that cannot start leaves it
			// false and the next onStart tries again.
			cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only while its field is null. onStop unregisters it and
		// nulls the field, so every start registers exactly one instance.
		if (audioReceiver == null)
		{
			IntentFilter filterStateChanged = new IntentFilter("com.fentera.newdidikempot2019.broadcast.STATE_CHANGED");
			filterStateChanged.addAction("com.fentera.newdidikempot2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filterStateChanged.addAction("com.fentera.newdidikempot2019.broadcast.POSITION_CHANGED");
			filterStateChanged.addAction("com.fentera.newdidikempot2019.broadcast.TRACK_CHANGED");
			filterStateChanged.addAction("com.fentera.newdidikempot2019.broadcast.ERROR");
			filterStateChanged.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new AudioServiceReceiver();
			localBroadcastManager.registerReceiver(audioReceiver, filterStateChanged);
		}
		
		if (ringtoneReceiver == null)
		{
			IntentFilter filterRingtoneSet = new IntentFilter("com.fentera.newdidikempot2019.SetRingtoneService.RINGTONE_SET");
			filterRingtoneSet.addAction("com.fentera.newdidikempot2019.SetRingtoneService.ERROR");
			filterRingtoneSet.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			localBroadcastManager.registerReceiver(ringtoneReceiver, filterRingtoneSet);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filterPlaylistLoaded = new IntentFilter("com.fentera.newdidikempot2019.Audio510128.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filterPlaylistLoaded.addAction("com.fentera.newdidikempot2019.Audio510128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filterPlaylistLoaded.addAction("com.fentera.newdidikempot2019.Audio510128.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filterPlaylistLoaded.addAction("com.fentera.newdidikempot2019.Audio510128.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filterPlaylistLoaded.addAction("com.fentera.newdidikempot2019.Audio510128.PlaylistManager.broadcast.ERROR");
			filterPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver(playlistReceiver, filterPlaylistLoaded);
		}

		// With the service not yet connected this shows the idle state. onServiceConnected calls
		// it again once audioService is set.
		updatePlaybackUi();
	}
	
	/**
	 * Only expandable lists react to a restart. An EXPANDED status means the manager holds an
	 * expanded list, so it is expanded again, and SAVED means a file exists, so it is reloaded
	 * with the one-day maximum age. Other statuses do nothing here.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable)
		{
			AdManager.refresh();
			
			PlaylistStatus result = Audio510128_PlaylistManager.getStatus(this);
			if (result == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (result == PlaylistStatus.SAVED)
			{
				loadPlaylistFile(LOAD_MAX_AGE_DEFAULT);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Pausing stores the scroll position and the playlist's playback state and index, so a later
	 * refreshPlaylistView can scroll back to the same row.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		
		savePlaylistState();

		configRetained = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Stopping saves the playlist and then releases everything onStart acquired.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		// A save is skipped while the manager is already saving or expanding, because that work
		// writes the file itself.
		if (playlistExpandable && !Audio510128_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylistFile();
		}
		
		// The sync task reads activity.cacheService in the background. It is cancelled before the
		// cache service is unbound and that field is nulled below, and its loops stop at the next
		// isCancelled check.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Both flags are reset so the next onStart binds the player again.
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindingPending = false;
		}
		
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}
		
		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Nulling the cached views forces setTitleText and updatePlaybackUi to look them up again
		// after a restart. hideRefreshIndicator also clears startProgressWhenReady.
		titleView = null;
		seekBar = null;
		hideRefreshIndicator();
	}

	@Override
	protected void onDestroy()
	{
		// A lookup still running is cancelled and its item dropped, and the player reference is
		// released before the activity goes away.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
        trackInfoItem = null;
        
		audioService = null;
		
		super.onDestroy();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is recreating the activity. onPause clears the flag.
		configRetained = true;

		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// The item of an unfinished lookup is parcelled, so onCreate can restore it and the
		// recreated progress dialog restarts the lookup through onPrepareDialog.
		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live from the dialog only while it is showing. Otherwise the
		// key is absent and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Asks the playlist manager service to rebuild the list from the four resource arrays and save
	 * it as Audio510128_playlist.json. The result comes back as a PLAYLIST_EXPANDED or ERROR
	 * broadcast.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.fentera.newdidikempot2019.Audio510128.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio510128_PlaylistManager.class);
		
		// This builder gets the same id and modes as the one in onCreate but no resources. It is
		// stored as the manager's current playlist before the service is started.
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = "Audio510128/playlist_950968_495624_510128";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio510128_PlaylistManager.setCurrentPlaylist(builder.build());

		expandIntent.putExtra("com.fentera.newdidikempot2019.PlaylistManager.extra.FILES_RES_ID", R.array.Audio510128_track_files);
		expandIntent.putExtra("com.fentera.newdidikempot2019.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio510128_track_titles);
		expandIntent.putExtra("com.fentera.newdidikempot2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio510128_track_descriptions);
		expandIntent.putExtra("com.fentera.newdidikempot2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio510128_track_types);
		
		expandIntent.putExtra("com.fentera.newdidikempot2019.PlaylistManager.extra.FILENAME", "Audio510128_playlist.json");
		// Because the manager is told to save after expanding, the EXPANDED branch of
		// PlaylistManagerReceiver does not save the file again.
		expandIntent.putExtra("com.fentera.newdidikempot2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(expandIntent);
		
		// The indicator is hidden when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		showRefreshIndicator();
	}
	
	/**
	 * Attaches or updates the adapter, scrolls to the saved row and may start playback.
	 */
	private void refreshPlaylistView()
	{
		// Nothing happens before onCreate has found the recycler view.
		if (trackList == null)
		{
			return;
		}
		
		if (trackList.getAdapter() == null)
		{
			// This activity is passed as the context, the context-menu listener and the item-click
			// listener, so onCreateTrackContextMenu and onTrackSelected receive the row callbacks.
			trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio510128));
		}
		else
		{
			PlaylistAdapter oldAdapter = (PlaylistAdapter) trackList.getAdapter();
			if (oldAdapter != null)
			{
				oldAdapter.setPlaylist(playlist);
			}
		}
		
		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		if (sp != null)
		{
			// "listIndex" is written by savePlaylistState, and 0 is used when nothing was stored
			// yet.
			final int index = sp.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
		
		// Auto-play needs both the list and the player. If the service is not bound yet,
		// autoPlayTrack stays set for onServiceConnected.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				// The requested track starts only when the player is stopped, or paused on another
				// list. Example: launched with AutoPlayTrack 3 while the player is paused on this
				// same list, nothing restarts and the request is still discarded.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if (playFirstPending)
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
			}
			
			// The pending first-track request is dropped once a service was available, whether or
			// not a track started.
			playFirstPending = false;
		}
	}

	/**
	 * Negative positions, such as a row index the adapter could not resolve, are ignored.
	 */
	@Override
	public final void onTrackSelected(int index)
	{
		if (index < 0)
		{
			return;
		}
		
		playTrack(index);
	}
	
	/**
	 * Moves the local selection, hands the whole playlist to the player and asks it to play the
	 * row from the start.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		AudioItem listItem = (adapter != null ? adapter.getItem(index) : null);
		// The adapter row must exist for the index, so an index past the end of the list only
		// moves the local selection.
		if (listItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);

				// Start position 0 and not paused make the requested track begin at its start and
				// play at once.
				audioService.startPosition = 0;
				audioService.setStartPaused(false);

				Intent playTrackIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				playTrackIntent.putExtra("com.fentera.newdidikempot2019.extra.TRACK_INDEX", index);
				startService(playTrackIntent);

				// titleView is nulled so the next setTitleText looks the view up again.
				titleView = null;

				// When the service reference exists but the binding was lost, the play intent
				// doubles as the bind intent. onServiceConnected then refreshes the UI, so
				// updatePlaybackUi is only called directly while bound.
				if (!serviceBound)
				{
					bindingPending = true;
					bindService(playTrackIntent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updatePlaybackUi();
				}
			}
		}
	}
	
	/**
	 * A shared preferences file separate from the activity-private one used for "listIndex". It
	 * holds the REPEAT_MODE and PLAYLIST_MODE names.
	 */
	private SharedPreferences getAudioPrefs()
	{
		return getSharedPreferences("com.fentera.newdidikempot2019.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * Applies a repeat mode to the player and the local list, updates the icon and stores the mode
	 * name. The toast shows only for a non-empty text, so menu selections, which pass null, change
	 * the mode silently.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String toast)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeat;
		}

		updateRepeatIcon(repeat);

		SharedPreferences audioPrefs = getAudioPrefs();
		if (audioPrefs != null)
		{
			SharedPreferences.Editor editor = audioPrefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeat.name());
				// commit writes synchronously, so getRepeatMode reads the new value right away.
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}
	
	/**
	 * Shuffling reorders the local list. The player's list is shuffled again only when
	 * hasSameTracks says the two differ.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffle, String toast)
	{
		// Each SHUFFLE selection reshuffles the local list. SEQUENTIAL only sets the mode field.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		
		// The player's list is a separate object unless onServiceConnected adopted it as the local
		// list.
		Playlist realPlaylist = (audioService != null ? audioService.getPlaylist() : null);
		
		if (realPlaylist != null)
		{
			realPlaylist.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE &&
					(playlist != null ? !realPlaylist.hasSameTracks(playlist) : true))
			{
				realPlaylist.shuffle();
			}
		}

		// The rows show the order the player follows.
		RecyclerView.Adapter adapter = trackList.getAdapter();
		if (adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
		updateShuffleIcon(shuffle);

		SharedPreferences audioPrefs = getAudioPrefs();
		if (audioPrefs != null)
		{
			SharedPreferences.Editor editor = audioPrefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffle.name());
				editor.commit();
			}
		}
		
		if (toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}
	
	/**
	 * Reads the stored repeat mode name and converts it back with valueOf, which throws
	 * IllegalArgumentException for a name that is not a constant.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeat = null;
		
		SharedPreferences audioPrefs = getAudioPrefs();
		if (audioPrefs != null)
		{
			String savedRepeat = audioPrefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			repeat = Playlist.RepeatMode.valueOf(savedRepeat);
		}
		
		// Because the stored value defaults to OFF's name, repeat is null only when getAudioPrefs
		// returned null. The local list, then the player, then OFF are tried in that order.
		if (repeat == null)
		{
			if (playlist != null)
			{
				repeat = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeat = audioService.getRepeatMode();
			}
			else 
			{
				repeat = Playlist.RepeatMode.OFF;
			}
		}
		
		return repeat;
	}
	
	/**
	 * Same lookup as getRepeatMode, for the PLAYLIST_MODE key with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffle = null;
		
		SharedPreferences audioPrefs = getAudioPrefs();
		if (audioPrefs != null)
		{
			String savedShuffle = audioPrefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffle = Playlist.ShuffleMode.valueOf(savedShuffle);
		}
		
		// Reached only when getAudioPrefs returned null. The local list's mode wins over the
		// player's.
		if (shuffle == null)
		{
			if (playlist != null)
			{
				shuffle = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffle = audioService.getShuffleMode();
			}
			else
			{
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffle;
	}

	/**
	 * Stores the scroll position together with the local playback state and current index in the
	 * activity-private preferences.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION comes back when no row is fully visible, for example with an empty list,
			// and it is stored as row 0.
			if (firstVisiblePosition == RecyclerView.NO_POSITION)
			{
				firstVisiblePosition = 0;
			}

			SharedPreferences sp = getPreferences(MODE_PRIVATE);
			if (sp != null)
			{
				SharedPreferences.Editor ed = sp.edit();
				if (ed != null)
				{
					ed.putInt("listIndex", firstVisiblePosition);
					
					if (playlist != null)
					{
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					ed.commit();
				}
			}
		}
	}

    /**
     * Builds the options menu. Share is pinned to the bar with its own icon or removed, and
     * refresh is kept only for expandable lists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu m) {
    	MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.audio_list_options_menu, m);

		if (showShareAction)
		{
			MenuItem shareActionProviderItem = m.findItem(R.id.share);
			if (shareActionProviderItem != null)
			{
				shareActionProviderItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareActionProviderItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			m.removeItem(R.id.share);
		}

		// refreshItem is kept for showRefreshIndicator and hideRefreshIndicator, and it is null
		// whenever the refresh action is removed.
		refreshItem = m.findItem(R.id.refresh);
		if (!needRefreshAction)
		{
			m.removeItem(R.id.refresh);
			refreshItem = null;
		}
		
		if (needRefreshAction)
		{
			// A refresh indicator requested before the menu existed is shown now that the item is
			// available.
			if (startProgressWhenReady)
			{
				showRefreshIndicator();
			}
		}
		
		// The three-argument superclass overload is given the inflater and false.
		return super.onCreateOptionsMenu(mi, m, false);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu is about to show.
     * Any shuffle mode other than SEQUENTIAL checks the "on" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) { 
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffler = getShuffleMode();
				
				MenuItem shuffleMenuItem = shuffleMenu.findItem(
						shuffler == Playlist.ShuffleMode.SEQUENTIAL ?
								R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleMenuItem != null) {
					shuffleMenuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeat = getRepeatMode();
				
				int repeatMenuItemId = R.id.repeat_mode_off;
				switch (repeat)
				{
				case OFF:
					repeatMenuItemId = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					repeatMenuItemId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					repeatMenuItemId = R.id.repeat_mode_all;
					break;
				}
				
				MenuItem repeatMenuItem = repeatMenu.findItem(repeatMenuItemId);
				if (repeatMenuItem != null) {
					repeatMenuItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent intent;

		// handled decides whether true is returned directly or the superclass also sees the item.
		switch(item.getItemId()) {
		case R.id.stop:
			if (audioService != null)
			{
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
    	
			
		// The scroll position is saved first, because the expanded list later replaces the
		// adapter's playlist and refreshPlaylistView scrolls back to the saved row.
		case R.id.refresh:
			savePlaylistState();
			expandPlaylist();
			
			handled = true;
			break;
			
			
    	// The shuffle entries leave handled false, so the superclass also receives the item and
    	// its result is returned.
    	case R.id.shuffle_mode_on:
    		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
    		break;
    		
    	case R.id.shuffle_mode_off:
    		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    		break;

    	case R.id.repeat_mode_single:
    		// The repeat entries only act, and only count as handled, while a local playlist
    		// exists.
    		if (playlist != null)
    		{
    			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

    			handled = true;
    		}
    		break;

    	case R.id.repeat_mode_all:
    		if (playlist != null)
    		{
    			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

    			handled = true;
    		}
    		break;

    	case R.id.repeat_mode_off:
    		if (playlist != null)
    		{
    			setRepeatMode(Playlist.RepeatMode.OFF, null);
    			handled = true;
    		}
    		break;
    		
    	case R.id.goto_current_track:
    		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    		handled = true;
    		break;

			
		// Share text comes first from the player's current track, then from the local current row
		// through describeTrack, and finally from the theme name.
		case R.id.share:
			String shareTrack = "";
			if (audioService != null && audioService.hasTrack())
			{
				String playingTitle = audioService.getTrackTitle();
				// The "no track" placeholder is not a real title and is not shared.
				if (playingTitle != null && playingTitle.length() > 0 &&
						!playingTitle.equals(getString(R.string.no_track)))
				{
					shareTrack = getString(R.string.listening_to, playingTitle);
				}

				AudioItem playingItem = audioService.getCurrentItem();
				if (playingItem != null && playingItem.hasShareableUri())
				{
					if (shareTrack.length() > 0)
					{
						// Example: a playing title "Song" with a shareable uri gives the
						// listening_to text for "Song", a space and the uri.
						shareTrack += " ";
					}
					shareTrack += playingItem.uri;
				}
			}
			else if (playlist != null) {
				int selectedTrackIndex = playlist.getCurrentIndex();
				if (selectedTrackIndex != -1)
				{
					shareTrack = describeTrack(playlist.getCurrentItem());
				}
			}

			if (shareTrack.length() == 0)
			{
				shareTrack = getString(R.string.listening_to,
						ThemeHelper.getThemeName(this, themeIndex));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareTrack);
			startActivity(shareIntent);

			handled = true;
			break;

		}

		if (handled)
		{
			return(true);
		}

		return(super.onOptionsItemSelected(item));
	}

	/**
	 * True only when both a player and a local list exist and the local list matches the one the
	 * player holds. Prev, next, the seek bar and the service receiver all depend on this test.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (audioService != null &&
				playlist != null &&
				playlist.matches(audioService.getPlaylist()));
	}
	
	/**
	 * Each added item uses the row position as its item id and the action as its group id, which
	 * onContextItemSelected decodes.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		// An invalid row position gets no menu at all.
		if (playlist == null || !playlist.isValidIndex(position))
		{
			return;
		}
		
		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);
			// The info entry is offered only for rows that have an item.
			menu.add(MENU_GROUPID_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		// Ringtone needs telephony, while notification and alarm sounds do not.
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(MENU_GROUPID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(MENU_GROUPID_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(MENU_GROUPID_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		
		if (shareEnabled)
		{
			menu.add(MENU_GROUPID_SHARE, position, 0, R.string.audio_context_menu_share);
		}
		
		// The cache and playback groups are offered only on the rows where onContextItemSelected
		// acts on them.
		if (audioItem != null)
		{
			// The last argument is true when this row is the track the player currently holds from
			// this list.
			PlaylistAdapter.addCacheMenuItems(menu, position, audioItem, cacheService, audioService,
					isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// Item ids carry the row position set in onCreateTrackContextMenu, and the group id selects the
		// action. A value of -1 is not a position and goes to the superclass.
		int positionId = menuItem.getItemId();
		
		if (positionId == -1)
		{
			return super.onContextItemSelected(menuItem);
		}

		switch (menuItem.getGroupId())
		{
		// trackInfoItem must be set before showDialog, because onPrepareDialog starts the lookup
		// from it.
		case MENU_GROUPID_INFO:
			if (this.playlist != null) {
				AudioItem audioItem = playlist.getItem(positionId);
				if (audioItem != null)
				{
					trackInfoItem = audioItem;

					showDialog(GETTING_TRACK_INFO_DIALOG);
				}
			}
			return true;
		
		case MENU_GROUPID_RINGTONE:
			if (ringtoneEnabled) {
				// When system settings can already be written, the flow goes straight to the
				// storage permission step. Otherwise the write-settings page comes first and
				// onActivityResult continues with the saved group and row.
				if (canWriteSettings())
				{
					requestStoragePermission(MENU_GROUPID_RINGTONE, positionId);
				}
				else
				{
					requestWriteSettingsPermission(MENU_GROUPID_RINGTONE, positionId);
				}
			}
			return true;

		case MENU_GROUPID_NOTIFICATION:
			if (notificationEnabled) {
				if (canWriteSettings())
				{
					requestStoragePermission(MENU_GROUPID_NOTIFICATION, positionId);
				}
				else
				{
					requestWriteSettingsPermission(MENU_GROUPID_NOTIFICATION, positionId);
				}
			}
			return true;

		case MENU_GROUPID_ALARM:
			if (alarmEnabled) {
				if (canWriteSettings())
				{
					requestStoragePermission(MENU_GROUPID_ALARM, positionId);
				}
				else
				{
					requestWriteSettingsPermission(MENU_GROUPID_ALARM, positionId);
				}
			}
			return true;
		
		case MENU_GROUPID_SHARE:
			if (shareEnabled)
			{
				String shareTrack = "";

				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(positionId);
					if (audioItem != null)
					{
						shareTrack = describeTrack(audioItem);
						if (shareTrack.length() == 0)
						{
							shareTrack = getString(R.string.listening_to,
									ThemeHelper.getThemeName(this, themeIndex));
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareTrack);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null)
				{
					startActivity(shareIntent);
				}
			}
			return true;
		
		// Only remote tracks that are not live streams can be downloaded. With the cache service
		// bound, the call is direct. Otherwise an intent starts the service with AUTOPLAY false.
		case MENU_GROUPID_CACHE_DOWNLOAD:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(positionId);
				if (audioItem != null &&
						audioItem.isRemote() &&
						!audioItem.source.isLive())
				{
					if (cacheService != null)
					{
						cacheService.download(audioItem.uri);
					}
					else
					{
						Intent downloadIntent = new Intent(
								"com.fentera.newdidikempot2019.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						downloadIntent.putExtra("com.fentera.newdidikempot2019.extra.FROM_URI",
								audioItem.uri);
						downloadIntent.putExtra("com.fentera.newdidikempot2019.extra.AUTOPLAY",
								false);
						startService(downloadIntent);
					}
				}
			}
			
			return true;
		
		// Builds a play request for the player service, wrapped in a PendingIntent, that starts
		// this row once the cache service has the file.
		case MENU_GROUPID_CACHE_PLAY:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(positionId);
				if (audioItem != null &&
						audioItem.isRemote() &&
						!audioItem.source.isLive())
				{
					// Each PendingIntent gets its own code from RequestCodes.next, so the play and
					// load pending intents cannot replace each other.
					int streamRequestCode = RequestCodes.next();
					String audioTitle = audioItem.title;
					Intent streamIntent = new Intent("com.fentera.newdidikempot2019.audio.action.PLAY",
							null, this, AudioService.class);
					streamIntent.putExtra("com.fentera.newdidikempot2019.extra.TRACK_INDEX", positionId);
					streamIntent.putExtra("com.fentera.newdidikempot2019.extra.PLAYER_TYPE", 0);
					if (playlist != null)
					{
						streamIntent.putExtra("com.fentera.newdidikempot2019.extra.PLAYLIST_ID",
								playlist.id);
					}
					streamIntent.putExtra("com.fentera.newdidikempot2019.extra.PLAYLIST_MANAGER_PREFIX",
							Audio510128_PlaylistManager.getActionPrefix());
					if (audioTitle != null && !audioTitle.isEmpty())
					{
						streamIntent.putExtra("com.fentera.newdidikempot2019.extra.TITLE",
								audioTitle);
					}
					
					// The load intent lets the player service reload Audio510128_playlist.json
					// through the manager named by the action prefix before it plays.
					Intent loadPlaylistIntent = Audio510128_PlaylistManager.createLoadIntent(this,
							"Audio510128_playlist.json");
					streamIntent.putExtra("com.fentera.newdidikempot2019.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this,
									RequestCodes.next(),
									loadPlaylistIntent,
									0));
					
					PendingIntent streamPendingIntent =
							PendingIntent.getService(
									this,
									streamRequestCode, 
									streamIntent,
									0);
					if (streamPendingIntent != null)
					{
						if (cacheService != null)
						{
							cacheService.startDownload(audioItem.uri, false, true, streamPendingIntent);
						}
						else
						{
							// Download as a fallback
							Intent downloadIntent = new Intent(
									"com.fentera.newdidikempot2019.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra("com.fentera.newdidikempot2019.extra.FROM_URI",
									audioItem.uri);
							downloadIntent.putExtra("com.fentera.newdidikempot2019.extra.AUTOPLAY",
									true);
							downloadIntent.putExtra("com.fentera.newdidikempot2019.extra.AUTOPLAY_INTENT",
									streamPendingIntent);
							startService(downloadIntent);
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			return true;
		
		case MENU_GROUPID_CACHE_DELETE:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(positionId);
				if (audioItem != null)
				{
					// Deletion goes through the bound service when possible and otherwise through
					// a DELETE intent naming the row's uri.
					if (cacheService != null)
					{
						cacheService.deleteFromCache(audioItem.uri);
					}
					else
					{
						Intent deleteIntent = new Intent(
								"com.fentera.newdidikempot2019.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						deleteIntent.putExtra("com.fentera.newdidikempot2019.extra.FROM_URI",
								audioItem.uri);
						startService(deleteIntent);
					}
				}
			}
			
			return true;
		
		case MENU_GROUPID_CACHE_QUEUED_CANCEL:
			// Cancelling a queued download needs the bound cache service and has no intent
			// fallback.
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(positionId);
				if (audioItem != null)
				{
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			
			return true;

		// Group ids 14 and 15 both restart the row through playTrack.
		case 14:
			playTrack(positionId);
			
			return true;

		case 15:
			playTrack(positionId);
			
			return true;

		// Group id 16 sends the pause action, and 17 below sends stop, but only when the row is
		// the player's current track of this list.
		case 16:
			if (audioService != null && playlist != null &&
					playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(positionId))
			{
				audioService.startPosition = 0;
				audioService.setStartPaused(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			return true;

		case 17:
			if (audioService != null && playlist != null &&
					playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(positionId))
			{
				audioService.startPosition = 0;
				audioService.setStartPaused(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			return true;
		
		// Resets the stored progress of the row's track key to 0. When the row is the track
		// playing from this list, the player also seeks to 0, and the rows are repainted only if
		// something changed.
		case MENU_GROUPID_CACHE_MARK_UNPLAYED:
			if (audioService != null && playlist != null) {
			    boolean changed = false;
				final int newStartPosition = 0;
				
				if (playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(positionId))
				{
					audioService.startPosition = 0;
					audioService.setStartPaused(false);
			    	audioService.seekTo(newStartPosition);
			    	
			    	if (cacheService != null)
			    	{
			    		cacheService.setProgress(playlist.getTrackKey(positionId), newStartPosition);
			    	}
					changed = true;
				}
				else if (cacheService != null)
		    	{
		    		cacheService.setProgress(playlist.getTrackKey(positionId), newStartPosition);
		    		
			    	changed = true;
			    }
				
				if (changed) {
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;

		default:
			return super.onContextItemSelected(menuItem);
		}
	}

	/**
	 * The pending sound action group and row carried across the asynchronous permission dialogs
	 * and results. -1 in either means no action is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	
	/**
	 * Runs the sound action at once when storage permission is held. Otherwise it asks for the
	 * permission with the group id as request code, and onRequestPermissionsResult finishes the
	 * action.
	 */
	private void requestStoragePermission(int permissionCode, int trackIndex)
	{
		this.permissionRequestCode = permissionCode;
		this.permissionTrackIndex = trackIndex;
		
		final String permissionId = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		
		if (ContextCompat.checkSelfPermission(this, permissionId) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionId))
			{
				// When a rationale is due, a confirm dialog comes first. Only its positive button
				// requests the permission, and the negative button or a cancel clears the pending
				// fields.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int id)
						{
							switch (id)
							{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio510128.this,
										new String[] {permissionId}, permissionRequestCode);
								break;

							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
							}
						}
					}, new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
						}
					}
				);
				return;
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[] {permissionId}, permissionCode);
				return;
			}
		}

		switch (permissionCode)
		{
		case MENU_GROUPID_RINGTONE:
			setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;

		case MENU_GROUPID_NOTIFICATION:
			setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case MENU_GROUPID_ALARM:
			setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		}
		
		// The pending fields are cleared only after the action ran. The early returns above keep
		// them for the asynchronous paths.
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}
	
	/**
	 * The same listener serves both buttons, and the caller tells them apart by the button id
	 * passed to onClick.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).
			setMessage(message).
			setPositiveButton(android.R.string.ok, clickListener).
			setNegativeButton(android.R.string.cancel, clickListener).
			setOnCancelListener(cancelListener).
			create().
			show();
	}

	/**
	 * Request codes 1 to 3 are the sound group ids. Only the first result is checked because each
	 * request asks for one permission.
	 */
	@Override
	public void onRequestPermissionsResult(int requestPermissionCode,
			String[] permissions, int[] results)
	{
		switch (requestPermissionCode)
		{
		case MENU_GROUPID_RINGTONE:
		{
			if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
			{
				setItemAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}

			break;
		}
		
		case MENU_GROUPID_NOTIFICATION:
		{
			if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
			{
				setItemAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}

			break;
		}
		
		case MENU_GROUPID_ALARM:
		{
			if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
			{
				setItemAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
			}

			break;
		}
		
		default:
			super.onRequestPermissionsResult(requestPermissionCode, permissions, results);
		}
		
		// The pending fields are cleared after every result, including codes handed to the
		// superclass.
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}
	
	/**
	 * Saves the pending action and offers to open the system write-settings page for this package.
	 * Request code 50 links the result back to onActivityResult.
	 */
	private void requestWriteSettingsPermission(final int permissionCode,
			final int trackIndex)
	{
		this.permissionRequestCode = permissionCode;
		this.permissionTrackIndex = trackIndex;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int id)
				{
					switch (id)
					{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.fentera.newdidikempot2019"));
						startActivityForResult(intent,
								50);
						break;

					default:
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
					}
				}
			}, new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
			}
		);
	}
	
	/**
	 * Before Android M no runtime write-settings grant exists, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWriteSettings = Settings.System.canWrite(this);
		}
		
		return canWriteSettings;
	}
	
	/**
	 * Clears the pending lookup and its item, as onTrackInfoReady does before it shows the result.
	 */
	void dismissTrackInfoState()
	{
		trackInfoTask = null;
		trackInfoItem = null;
	}
	
	/**
	 * Readies the ready dialog for new content, which opens scrolled to the top.
	 */
	void prepareTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}
	
	/**
	 * Clears the lookup state on the calling thread, then posts the UI work to handler so dialogs
	 * change only on the thread that created handler.
	 */
	void onTrackInfoReady(final AudioItem audioItem, final TrackMetadata shoutcastInfo)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					
					// TrackMetadata.empty() is compared by identity, so only that shared empty
					// instance counts as no stream data.
					if (shoutcastInfo != null && shoutcastInfo != TrackMetadata.empty())
					{
						String lineSeparator = System.getProperty("line.separator");
						
						if (shoutcastInfo.getDescription().length() > 0)
						{
							// Example: title "Radio" and description "News" give "Radio", two line
							// separators and "News".
							trackInfoTitle = audioItem.title +
								lineSeparator + lineSeparator +
								shoutcastInfo.getDescription();
						}
						else
						{
							trackInfoTitle = audioItem.title;
						}
						
						// Five lines are joined by the line separator: online or offline status,
						// current and unique listeners, peak, maximum and bitrate.
						trackInfoShoutcast = getString(shoutcastInfo.online != 0 ?
									R.string.metadata_status_online :
									R.string.metadata_status_offline) + lineSeparator +
								getString(R.string.metadata_current_listeners,
										shoutcastInfo.currentListeners,
										shoutcastInfo.uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners,
										shoutcastInfo.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners,
										shoutcastInfo.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate,
										shoutcastInfo.bitrate);
					}
					else
					{
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					// Empty artist, album and year make refreshTrackInfoViews hide those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					// Before the ready dialog was created once, trackInfoView is null and this
					// does nothing. onPrepareDialog fills the views when showDialog runs.
					refreshTrackInfoViews();
					showDialog(TRACK_INFO_READY_DIALOG);
				}
			});
		}
	}
	
	/**
	 * True only for a non-null uri that differs from lastBadHtml. A null uri gives false, so no
	 * stream lookup is started for it.
	 */
	private boolean hasNewHtml(String uri)
	{
		return (uri != null ? !uri.equals(lastBadHtml) : false);
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
		case TRACK_INFO_READY_DIALOG:
			// The inflated view stays in trackInfoView for refreshTrackInfoViews and for reading
			// the scroll offset in onSaveInstanceState.
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(R.string.track_info_dialog_title);
			builder.setView(trackInfoView);

			builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int whichButton)
						{
							// Both closing paths clear showingTrackInfo, so onSaveInstanceState
							// records the dialog as closed.
							showingTrackInfo = false;
						}
					}
				);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
				}
			);
			dialog = builder.create();
			break;

		case GETTING_TRACK_INFO_DIALOG:
        	ProgressDialog progressDialog = new ProgressDialog(this);
        	dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					// A cancelled wait cancels the lookup, and removeDialog discards the dialog so
					// the next showDialog creates and prepares a fresh one.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						
						removeDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
			});
            break;

		default:
			dialog = super.onCreateDialog(id);
		}

		return (dialog);
	}
	
	/**
	 * Managed dialogs are prepared on every showDialog, including when they are restored after
	 * recreation.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_READY_DIALOG)
		{
			if (showingTrackInfo)
			{
				refreshTrackInfoViews();
			}
		}
		else if (id == GETTING_TRACK_INFO_DIALOG)
		{
			// Preparing the progress dialog is what starts each lookup, so a dialog restored after
			// rotation restarts it from the restored trackInfoItem.
			startTrackInfoLookup();
		}
	}
	
	/**
	 * Pushes the trackInfo fields into the ready dialog's views, once that dialog has been created.
	 */
	void refreshTrackInfoViews()
	{
			// Each section shows its heading, divider line and text only when its string is
			// non-empty, and hides all three otherwise.
			if (trackInfoView != null)
			{
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
		        	// An empty or null title shows the track_has_no_title text instead of leaving
		        	// the field blank.
		        	if (trackInfoTitle != null && trackInfoTitle.length() > 0)
		        	{
		        		titleView.setText(trackInfoTitle);
		        	}
		        	else
					{
        				titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeadingView != null)
					{
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null)
					{
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistView != null)
					{
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeadingView != null)
					{
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null)
					{
						artistLineView.setVisibility(View.GONE);
					}
					if (artistView != null)
					{
						artistView.setVisibility(View.GONE);
					}
				}
				
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeadingView != null)
					{
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null)
					{
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumView != null)
					{
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeadingView != null)
					{
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null)
					{
						albumLineView.setVisibility(View.GONE);
					}
					if (albumView != null)
					{
						albumView.setVisibility(View.GONE);
					}
				}
				
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeadingView != null)
					{
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null)
					{
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearView != null)
					{
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeadingView != null)
					{
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null)
					{
						yearLineView.setVisibility(View.GONE);
					}
					if (yearView != null)
					{
						yearView.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeadingView != null)
					{
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null)
					{
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null)
					{
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeadingView != null)
					{
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null)
					{
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastView != null)
					{
						shoutcastView.setVisibility(View.GONE);
					}
				}

				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeadingView != null)
					{
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null)
					{
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null)
					{
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Scrolling is posted so it runs after the new text is laid out. It is
							// only restored when a description is shown.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeadingView != null)
					{
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null)
					{
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionView != null)
					{
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
	}
	
	/**
	 * Starts the lookup for trackInfoItem while the progress dialog is prepared.
	 */
	private void startTrackInfoLookup()
	{
			AudioItem audioItem = trackInfoItem;
			if (audioItem != null)
			{
				// Live streams use a stream lookup unless their uri equals lastBadHtml, in which
				// case the empty-info result is posted instead.
				if (audioItem.source.isLive())
				{
					if (hasNewHtml(audioItem.uri))
					{
						StreamInfoTask newTask = new StreamInfoTask(new TrackLoadListener(this, audioItem));
						trackInfoTask = newTask;
						newTask.execute(new String[] { audioItem.uri });
					}
					else if (handler != null)
					{
						// Posted, so the progress dialog is removed after showDialog returns.
						handler.post(new TrackInfoEmptyRunnable(this, audioItem));
					}
				}
				else
				{
					// Assets and remote files share this callback. A null TrackInfo clears the
					// state and reports that no info could be read.
					TrackInfoCallback infoCallback = new TrackInfoCallback()
					{
						@Override
						public final void onTrackInfo(TrackInfo info)
						{
							// Tags fill the dialog. Without them the no-info toast shows.
							if (info != null)
							{
								new TrackInfoCallbackListener(Audio510128.this, audioItem).onTrackInfo(info);
							}
							else
							{
								dismissTrackInfoState();
								new UnableToGetTrackInfoRunnable(Audio510128.this).run();
							}
						}
					};
					
					if (audioItem.isAsset())
					{
						AssetInfoTask newTask = new AssetInfoTask(infoCallback);
						trackInfoTask = newTask;
						try
						{
							String assetPath = audioItem.uri;
							// Asset paths are relative to the playlist's folder when one is set.
							// Example: folder "music" and uri "a.mp3" open "music/a.mp3".
							String rootFolder = playlist.folder; 
							if (rootFolder != null && !"".equals(rootFolder))
							{
								assetPath = rootFolder + "/" + assetPath;
							}
							
							newTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						}
						catch (IOException ex)
						{
	                        ex.printStackTrace();
	                        
							// A file that cannot be opened clears the lookup state and posts the
							// failure message, which closes the progress dialog.
							trackInfoTask = null;
							trackInfoItem = null;
							
							if (handler != null)
							{
								handler.post(new UnableToGetTrackInfoRunnable(this));
							}
						}
					}
					else
					{
						RemoteInfoTask newTask = new RemoteInfoTask(infoCallback);
						trackInfoTask = newTask;
						newTask.execute(new String[] { audioItem.uri });
					}
				}
			}
			else
			{
				// There is no item to look up, for example when the dialog is recreated after
				// onTrackInfoReady cleared it. Close the dialog and report that there is no info.
				if (handler != null)
				{
					handler.post(new UnableToGetTrackInfoRunnable(this));
				}
			}
		}

	/**
	 * Request code 50 is the write-settings page opened by requestWriteSettingsPermission.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				// With the grant now present and an action still pending, the flow moves on to the
				// storage permission step with the saved group and row.
				if (permissionRequestCode != -1 &&
						permissionTrackIndex != -1)
				{
					requestStoragePermission(permissionRequestCode, permissionTrackIndex);
				}
			}
			else
			{
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}
		
		// The superclass is called for every request code, including 50.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Defaults to true when no telephony manager is available, and reports false only for
	 * PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;

		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return(hasTelephony);
	}

	/**
	 * Sends the row's item, the playlist folder and the sound type to SetRingtoneService. Each
	 * failed precondition shows its own toast: no mounted external storage, no playlist, invalid
	 * row, live stream, or ringtone without telephony.
	 */
	private void setItemAsSound(int trackIndex, int type)
	{
		String soundTypeName = "unknown";
		
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null) {
				AudioItem item;

				item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null)
				{
					if (!item.source.isLive())
					{
						// Notification and alarm sounds are allowed without telephony. Only the
						// ringtone is refused.
						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.fentera.newdidikempot2019.SetRingtoneService.AUDIO_ITEM", item);
							ringtoneIntent.putExtra("com.fentera.newdidikempot2019.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							ringtoneIntent.putExtra("com.fentera.newdidikempot2019.SetRingtoneService.RINGTONE_TYPE", type);

							startService(ringtoneIntent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						soundTypeName = getSoundTypeName(type);

						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName), Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			soundTypeName = getSoundTypeName(type);

			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Maps the three RingtoneManager types used here to display names and throws for any other
	 * type.
	 */
	private String getSoundTypeName(int type)
	{
		String result;
		
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return result;
	}
	
	/**
	 * Builds the share text for one item and always passes it through the listening_to format
	 * string.
	 */
	private String describeTrack(AudioItem audioItem)
	{
		String shareTrack = "";
		
		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				final String artist = audioItem.artist;
				final String album = audioItem.album;
				final String trackNumber = audioItem.trackNumber;
				
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveTrackNumber = (trackNumber != null && trackNumber.length() > 0);
				// Example: title "A", artist "B", no album, track "3" gives "A (B, 3)". With only
				// album "C" it gives "A (C)", and with none of the three the title stays "A".
				if (haveArtist || haveAlbum || haveTrackNumber)
				{
					title += " (";
					if (haveArtist)
					{
						title += artist;
						if (haveAlbum)
						{
							title += ", " + album;
						}
						if (haveTrackNumber)
						{
							title += ", " + trackNumber;
						}
					}
					else if (haveAlbum)
					{
						title += album;
						if (haveTrackNumber)
						{
							title += ", " + trackNumber;
						}
					}
					else if (haveTrackNumber)
					{
						title += trackNumber;
					}
					
					title += ")";
				}
				
				shareTrack = title;
				
				// A shareable uri is appended after a space.
				if (audioItem != null && audioItem.hasShareableUri())
				{
					if (shareTrack.length() > 0)
					{
						shareTrack += " ";
					}
					shareTrack += audioItem.uri;
				}
			}
			else
			{
				// Without a title, the uri alone is used. With neither, the format string gets an
				// empty text.
				String url = audioItem.uri;
				if (url != null && url.length() > 0){
					shareTrack = audioItem.uri;
				}
			}
		}
		
		return getString(R.string.listening_to, shareTrack);
	}

	@Override
	public void onClick(View v)
	{
		if (v == null)
		{
			return;
		}
		
		Intent intent = null;
		
		switch (v.getId())
		{
		//////////////// Control buttons //////////////////////

		case R.id.play:
			// Play hands the local list to the player and starts the local current row, or row 0
			// when there is no list.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);

				audioService.startPosition = 0;

				intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());

				int selectedTrackIndex = 
						(playlist != null ? playlist.getCurrentIndex() : 0);
					
				intent.putExtra("com.fentera.newdidikempot2019.extra.TRACK_INDEX", selectedTrackIndex);
				intent.putExtra("com.fentera.newdidikempot2019.extra.PLAYER_TYPE", 0);
				
				startService(intent);
			}
			break;
			
		case R.id.pause:
			if (audioService != null)
			{
				intent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			break;
			
		case R.id.stop:
			if (audioService != null)
			{
				intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			break;

		case R.id.prev:
			// While the player runs this list, the service moves to the previous track. Otherwise
			// only the local selection moves and the rows are repainted.
			if (isPlayingCurrentPlaylist())
			{
				intent = new Intent(audioService.getPrevAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;

		case R.id.next:
			// Same split as prev: a service action when the player is on this list, otherwise a
			// manual advance of the local list.
			if (isPlayingCurrentPlaylist())
			{
				intent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
			
		///////////////////// Indicator buttons ///////////////////////

		case R.id.indicator_shuffle:
			// The indicator toggles between two states, and any mode other than SEQUENTIAL counts
			// as on.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
			break;
			
		case R.id.indicator_repeat:
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step with a
			// toast.
			Playlist.RepeatMode repeat = getRepeatMode();
			switch (repeat)
			{
			case OFF:
        		setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
        				getString(R.string.repeating_current_song));
        		break;

			case ONE_TRACK:
        		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
        				getString(R.string.repeating_all_songs));
        		break;

			case ALL_TRACKS:
        		setRepeatMode(Playlist.RepeatMode.OFF,
        				getString(R.string.repeat_is_off));
        		break;

			}			
			break;
		}
	}

	/**
	 * Refreshes the seek bar and current time once, then reschedules itself after 1000 ms while
	 * the player is playing. It stops when playback stops or onStop has nulled seekBar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int progress = audioService.getPosition();
					// A position of -1 shows "0:00".
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
					else
					{
						seekBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * With no menu item yet, the request is remembered in startProgressWhenReady, which
	 * onCreateOptionsMenu checks and onSaveInstanceState keeps.
	 */
	private void showRefreshIndicator()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Also drops a request still waiting for the menu.
	 */
	private void hideRefreshIndicator()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * Re-finds the seek bar and shows either the idle state or the player's track, position and
	 * duration.
	 */
	private void updatePlaybackUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// The idle state is shown while no player is bound or the player holds another list.
			if (audioService == null || !isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTitleText(getString(R.string.no_track));
				stopTitleBlink();

				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					
					// The player's title replaces the shown text only when none is shown yet or
					// the "no track" placeholder is showing, so a status or error text set earlier
					// stays.
					if (titleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track)))
					{
						setTitleText(audioService.getTrackTitle());
					}
					
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					
					duration = audioService.getDuration();
					// An unknown duration of -1 shows "0:00" as the total.
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}
					
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
			
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser)
					{
						if (audioService != null)
						{
							// Only user drags seek, and only while the player runs this list.
							// Progress set by code or by the receiver is ignored here.
							if (fromUser)
							{
								if (isPlayingCurrentPlaylist())
								{
									audioService.seekTo(progress);
								}

								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayButtons(audioService.isPlaying());
			}
		}
	}
	
	/**
	 * The manager reads Audio510128_playlist.json if it is no older than maxAge milliseconds. It
	 * answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
	 */
	private void loadPlaylistFile(long maxAge)
	{
		Intent loadIntent = new Intent("com.fentera.newdidikempot2019.Audio510128.PlaylistManager.action.LOAD", null, this,
				Audio510128_PlaylistManager.class);
		
		loadIntent.putExtra("com.fentera.newdidikempot2019.PlaylistManager.extra.FILENAME",
				"Audio510128_playlist.json");
		loadIntent.putExtra("com.fentera.newdidikempot2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}
	
	private void savePlaylistFile()
	{
		Intent saveIntent = new Intent("com.fentera.newdidikempot2019.Audio510128.PlaylistManager.action.SAVE", null, this,
				Audio510128_PlaylistManager.class);
		
		saveIntent.putExtra("com.fentera.newdidikempot2019.PlaylistManager.extra.FILENAME",
				"Audio510128_playlist.json");
		// The manager takes the list to save from its static current slot, so it is set before the
		// service is started.
		Audio510128_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	
	private void updatePlayButtons(boolean isPlaying)
	{
		// The pause button shows only when playing and the player holds this list. Exactly one of
		// the two buttons is visible after this call.
		boolean showPauseButton = isPlaying && isPlayingCurrentPlaylist();
		
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPauseButton)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPauseButton)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
		ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
		
		if (imageView != null) {
			switch (shuffle) {
			// SHUFFLE only changes the tint and keeps whatever drawable is shown. The other modes
			// reset the shuffle drawable and dim it.
			case SHUFFLE:
				imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			
			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	private void updateRepeatIcon(Playlist.RepeatMode repeat) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		
		if (imageView != null) {
			switch (repeat)
			{
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			
			// ONE_TRACK is the only mode with the repeat-one drawable, while ALL_TRACKS uses the
			// plain repeat drawable in the active color.
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * A single Toast is reused, so quick toggles replace its text instead of queueing several
	 * toasts.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	private void setTotalTimeText(String text)
	{
	    // The view is looked up lazily and cached. A missing view makes the call do nothing.
	    if (totalTimeView == null)
	    {
	        totalTimeView = (TextView) findViewById(R.id.time_total);
	    }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
	}
	
	private void setCurrentTimeText(String text)
	{
	    if (currentTimeView == null)
	    {
	        currentTimeView = (TextView) findViewById(R.id.time_current);
	    }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Left empty and without a super call, so a user-initiated leave runs no work here.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	private void setTitleText(String text)
	{
		// statusText is recorded even when the view cannot be found, so it is still saved and
		// restored with the instance state.
		statusText = text;

	    if (titleView == null)
	    {
	        titleView = (TextView) findViewById(R.id.track_title);
	    }
    	if (titleView != null)
    	{
    		titleView.setText(text);
    	}
	}

	private void stopTitleBlink()
	{
		// Blinking stops only once the time view has been found, and the view is forced visible
		// because the blink may have left it hidden.
		if (blinkHelper != null)
		{
		    if (currentTimeView != null)
		    {
				blinkHelper.stop();
    			currentTimeView.setVisibility(View.VISIBLE);
		    }
		}
	}

	// Points the service at the newly loaded playlist, carrying over the service's current track and state
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// With no player or no new list, nothing changes. A player without a list is simply given
		// the new one.
		if (audioService != null && newPlaylist != null)
		{
			Playlist realPlaylist = audioService.getPlaylist();
			if (realPlaylist != null)
			{
				Playlist.syncSupported();
				// When the player's list equals the local field, the index search is skipped and
				// only the playback state is copied.
				if (!realPlaylist.isEqualTo(playlist))
				{
					// A player busy with an unrelated list is left untouched.
					if (!realPlaylist.matches(newPlaylist))
					{
						return;
					}
					
					int serviceIndex = realPlaylist.getCurrentIndex();
					// The player's own index is trusted only when its row holds the item now
					// playing. Otherwise the item is searched in the new list, first as an item
					// and then by uri.
					if (serviceIndex == -1 ||
							!AudioItem.areSameTrack(realPlaylist.getItem(serviceIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							serviceIndex = newPlaylist.indexOf(currentItem);
							if (serviceIndex == -1)
							{
								serviceIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							serviceIndex = -1;
						}
					}
					
					// An index not valid in the new list, such as -1 when the track was not found,
					// leaves the new list's current index unchanged.
					if (newPlaylist.isValidIndex(serviceIndex))
					{
						newPlaylist.setCurrentIndex(serviceIndex);
					}
				}
				
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	/**
	 * Reconciles the cache records of every row with the files on disk and with the player's
	 * state, off the main thread. The activity field must be set before execute, as
	 * cacheConnection does.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio510128 activity;
		
		@Override
		protected final void onPostExecute(Object boxedChanged)
		{
			// Rows are repainted once, and only when some record changed and the task was not
			// cancelled.
			final boolean changed = (Boolean)boxedChanged;
			
			if (!isCancelled() && changed)
			{
				if (activity.trackList != null) {
					RecyclerView.Adapter adapter = activity.trackList.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] dummyArgs)
		{
			boolean changed = false;
			
			if (activity.playlist != null && activity.cacheService != null)
			{
                // Cached files count as usable only on Wi-Fi, while queued downloads need any
                // connection.
                final boolean canUseCache = ConnectivityChecker.isWifiConnected();
                final boolean canDownload = ConnectivityChecker.isConnected();

                int trackCount;
                if (activity.audioService != null)
                {
    				boolean isCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
    				
				    // When the player is on another list, rows are compared with
				    // AudioItem.empty() instead of the player's item.
				    final AudioItem playingItem = (isCurrent ?
				    	    activity.audioService.getCurrentItem() : AudioItem.empty());

				    trackCount = activity.playlist.size();
                    for (int position = 0;
                            position < trackCount && !isCancelled(); position++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(position);
                        if (audioItem == null)
                        {
                            continue;
                        }
                        String trackUrl = audioItem.uri;
                        boolean trackIsCurrent = AudioItem.areSameTrack(audioItem, playingItem);

                        if (activity.cacheService.containsItem(trackUrl)) {
                            CacheItem cacheItem = activity.cacheService.getItem(trackUrl); 

                            // A cached flag is cleared unless Wi-Fi is up and the named file
                            // exists.
                            if (cacheItem.cached) {
                                if (!(canUseCache && activity.cacheService != null &&
                                        cacheItem.filename != null && cacheItem.filename.length() > 0 &&
					                    new File(activity.cacheService.getCacheFilePath(cacheItem.filename)).exists()))
                                {
                                    activity.cacheService.setCachedFlag(trackUrl, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (canUseCache && activity.cacheService != null &&
                                        cacheItem.filename != null && cacheItem.filename.length() > 0 &&
					                    new File(activity.cacheService.getCacheFilePath(cacheItem.filename)).exists())
                                {
                                    activity.cacheService.setCachedFlag(trackUrl, true);
                                } else {
                                    activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                        
                            // Queued remote, non-live tracks start downloading here whenever a
                            // connection exists.
                            if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isRemote() &&
                                        !audioItem.source.isLive())
                                {
                                    activity.cacheService.download(audioItem.uri);
                                }
                            } else
							if ((cacheState == CacheItem.CacheState.PLAYING ||
									cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!isCurrent || !trackIsCurrent))
                            {
                            	activity.cacheService.setStatus(trackUrl,
                            			CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        
                        if (isCurrent)
                        {
                            if (trackIsCurrent)
                            {
                                // The current row takes STREAMING, PLAYING or PAUSED from the
                                // player. Any other player state skips the row without marking a
                                // change.
                                if (activity.audioService.isPlaying())
                                {
                                	if (activity.audioService.isStreaming())
                                	{
                                		activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.STREAMING);
                                	}
                                	else
                                	{
	                                	activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.PLAYING);
                                	}
                                }
                                else if (activity.audioService.isPaused())
                                {
                        	        activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.PAUSED);
                                }
                                else
                                {
                                	continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
				    // Without a player only the cached-flag and DOWNLOADED checks run. No
				    // downloads start and no playing states change.
				    trackCount = activity.playlist.size();
                    for (int position = 0; position < trackCount && !isCancelled(); position++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(position);
                        if (audioItem == null)
                        {
                            continue;
                        }
                        String trackUrl = audioItem.uri;
                        
                        if (activity.cacheService.containsItem(trackUrl)) {
                            CacheItem cacheItem = activity.cacheService.getItem(trackUrl); 
                            if (cacheItem.cached) {
                                if (!(canUseCache && activity.cacheService != null &&
                                        cacheItem.filename != null && cacheItem.filename.length() > 0 &&
					                    new File(activity.cacheService.getCacheFilePath(cacheItem.filename)).exists()))
				                {
                                    activity.cacheService.setCachedFlag(trackUrl, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (canUseCache && activity.cacheService != null &&
                                        cacheItem.filename != null && cacheItem.filename.length() > 0 &&
					                    new File(activity.cacheService.getCacheFilePath(cacheItem.filename)).exists()) {
                                    activity.cacheService.setCachedFlag(trackUrl, true);
                                } else {
                                    activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                // No cache
            }
			
			return(Boolean.valueOf(changed));
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fentera.newdidikempot2019.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.fentera.newdidikempot2019.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Receives the playlist manager's results.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.fentera.newdidikempot2019.Audio510128.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out against the old local list before it is replaced: true when the
				// player holds a matching list or no list at all, and false without a player.
				boolean samePlaylist = (audioService != null ?
						(audioService.getPlaylist() != null ?
							audioService.getPlaylist().matches(playlist) : true) : false);
				
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio510128_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					// The new list takes the stored modes rather than the modes saved in the file.
					playlist = newPlaylist;

					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					
					refreshPlaylistView();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// The freshly loaded list is written back through savePlaylistFile.
					savePlaylistFile();
					
					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					
					updatePlaybackUi();
					
					if (audioService != null && isPlayingCurrentPlaylist())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if (blinkHelper != null) {
								blinkHelper.start();
							}
						}
					}
				}
			}
			else if ("com.fentera.newdidikempot2019.Audio510128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A file that cannot be loaded falls back to expanding the resource arrays.
				expandPlaylist();
			}
			else if ("com.fentera.newdidikempot2019.Audio510128.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean samePlaylist = (audioService != null ?
						(audioService.getPlaylist() != null ?
								audioService.getPlaylist().matches(playlist) : true) : false);
				
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio510128_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;

					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					
					refreshPlaylistView();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
                // The indicator is hidden even when the manager returned no list.
                hideRefreshIndicator();
            }
		
			else if ("com.fentera.newdidikempot2019.Audio510128.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
		
            }
			else if ("com.fentera.newdidikempot2019.Audio510128.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.fentera.newdidikempot2019.PlaylistManager.extra.STATUS");
				if (message != null)
				{
					// Only ERROR_EXPANDING hides the refresh indicator. Saving and loading errors
					// change nothing on screen.
					PlaylistStatus result = PlaylistStatus.valueOf(message);
					switch (result)
					{
					case ERROR_SAVING:
						break;
						
					case ERROR_LOADING:
						break;
						
					case ERROR_EXPANDING:
						hideRefreshIndicator();
						break;
					}
				}
			}
		}
	}

	/**
	 * Reflects player broadcasts on screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Broadcasts are ignored entirely while the player holds another list or none is
			// bound.
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}

			String action = intent.getAction();
			if ("com.fentera.newdidikempot2019.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.fentera.newdidikempot2019.extra.STATE");

				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
				case Preparing:
					if (audioService != null)
					{
						setTitleText(audioService.getTrackTitle());
					}
					// Preparing already shows the pause button and resets the time to "0:00"
					// before playback begins.
					updatePlayButtons(true);
					stopTitleBlink();
					if (seekBar != null)
					{
					    seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				case Paused:
	                updatePlayButtons(false);
					// Paused starts the blinking of the current time, which Playing and Stopped
					// stop again.
					if (blinkHelper != null)
					{
						blinkHelper.start();
					}
					break;

				case Playing:
					updatePlaybackUi();
					updatePlayButtons(true);
					stopTitleBlink();
					break;

				case Stopped:
					if (seekBar == null)
					{
					    seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null)
					{
					    seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayButtons(false);
					stopTitleBlink();
					// Stopped clears a real title but leaves the "no track" placeholder in place.
					if (statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
					{
						setTitleText("");
					}
					break;
				}
				
				// Rows are repainted after every state change so their playing marks follow the
				// player.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.fentera.newdidikempot2019.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The seek position defaults to 0 when the extra is missing.
					int playPosition = intent.getIntExtra("com.fentera.newdidikempot2019.extra.SEEK_POSITION",
							0);
					seekBar.setProgress(playPosition);
					setCurrentTimeText(TimeFormatter.format(playPosition));
				}
			}
			else if ("com.fentera.newdidikempot2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String newTitle = intent.getStringExtra("com.fentera.newdidikempot2019.extra.NOW_PLAYING_TEXT");
				// An empty text shows the placeholder. A real text is blanked while the player is
				// stopped and a real title is already shown.
				if (newTitle == null || newTitle.length() == 0)
				{
					newTitle = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null)
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
						{
							if (statusText != null &&
									!statusText.equals(getString(R.string.no_track)))
							{
								newTitle = "";
							}
						}
					}
				}
				setTitleText(newTitle);
			}
			else if ("com.fentera.newdidikempot2019.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.fentera.newdidikempot2019.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra(
						"com.fentera.newdidikempot2019.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					// Player errors replace the title text and stay there until the next title
					// change.
					setTitleText(errorMessage);
				}
				
			}
		}

	}

	/**
	 * Context-menu group ids. They must stay distinct, because the item id already carries the row
	 * position.
	 */
	private static final int MENU_GROUPID_RINGTONE = 1;
	private static final int MENU_GROUPID_NOTIFICATION = 2;
	private static final int MENU_GROUPID_ALARM = 3;
	
	private static final int MENU_GROUPID_SHARE = 4;
	
	private static final int MENU_GROUPID_INFO = 6;
	
	private static final int MENU_GROUPID_CACHE_PLAY = 11;
	private static final int MENU_GROUPID_CACHE_DOWNLOAD = 12;
	private static final int MENU_GROUPID_CACHE_QUEUED_CANCEL = 13;
	private static final int MENU_GROUPID_CACHE_MARK_UNPLAYED = 18;
	private static final int MENU_GROUPID_CACHE_DELETE = 19;
	
	/**
	 * Dialog ids for showDialog and onCreateDialog. startTrackInfoLookup's helpers and
	 * onTrackInfoReady remove or show them by these values.
	 */
	static final int TRACK_INFO_READY_DIALOG = 2;
	static final int GETTING_TRACK_INFO_DIALOG = 3;
	
	/**
	 * One day in milliseconds, used as the maximum playlist file age for loads.
	 */
	private static final long LOAD_MAX_AGE_DEFAULT = DateUtils.DAY_IN_MILLIS;
	
	private LocalBroadcastManager localBroadcastManager;
	
	private AudioServiceReceiver audioReceiver;
	
	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	private int swatchColor;
	
	private String statusText;
	
	/**
	 * startProgressWhenReady holds a refresh indicator request made before the menu existed.
	 * needRefreshAction keeps the refresh menu item, and both are saved with the instance state.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	private MenuItem refreshItem;
	
    private CacheSyncTask cacheTask;
	
	private int displayRotation = -1;
	
	/**
	 * Row to play once both the playlist and the player are available. -1 means none.
	 */
	private int autoPlayTrack = -1;

    @Override
    protected boolean getHandleCustomWindowColor()
    {
    	return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
    	return true;
    }
	
	/**
	 * The list shown in the rows. After onServiceConnected finds a matching list in the player,
	 * both refer to the same object, so local shuffles and index changes affect the player's list
	 * too.
	 */
	private Playlist playlist;

	private AudioCacheService cacheService;
	private boolean cacheBound;
	
	private AudioCacheStatusReporter cacheStatusReporter;
	
	private AudioService audioService;
	
    /**
     * Player binding. On connect it refreshes the UI, shares or hands over the playlist and runs
     * any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            
            audioService = (AudioService) binder.serviceReference.get();
            
            // serviceBound lets playTrack call updatePlaybackUi directly and lets onStop unbind.
            serviceBound = true;

            updatePlaybackUi();
            
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                // A player paused on this list restarts the time blink, because the blink state is
                // not kept across a restart.
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkHelper != null)
                    {
                        blinkHelper.start();
                    }
                }
            }

            if (playlist != null)
            {
        		if (audioService != null)
        		{

        			Playlist serviceList = audioService.getPlaylist();
        			// A matching non-empty player list is adopted as the local list. An empty or
        			// missing player list gets the local one instead, and a different non-empty
        			// list is left alone.
        			if (serviceList != null && serviceList.size() != 0)
        			{
	        			boolean samePlaylist = playlist.matches(serviceList);

	        			if (samePlaylist)
	        			{
	        				playlist = serviceList;
	        				
	    				audioService.startPosition = 0;
                        audioService.setStartPaused(false);

            	    		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            	    		if (adapter != null)
            	    		{
            	    			adapter.setPlaylist(serviceList);
            	    		}
	        			}
        			}
        			else
        			{
        				audioService.setPlaylist(playlist);

        				audioService.startPosition = 0;

        				audioService.setStartPaused(false);
        			}
					
					// A launch track wins over the first-track request, and both are consumed
					// here.
					if (autoPlayTrack >= 0)
					{
						playTrack(autoPlayTrack);

						autoPlayTrack = -1;
						
						playFirstPending = false;
					}
					
					else if (playFirstPending)
					{
						playTrack(0);
						
						playFirstPending = false;
					}
        		}
            }

            updateShuffleIcon(getShuffleMode());
            
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Cache binding. On connect it loads the cache records and starts the sync task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            
            // The shared record file "audio_cache.dat" is selected first, then this screen's own
            // "Audio510128_cache.dat" is loaded and merged into it.
            cacheService.setCurrentFilename("audio_cache.dat");
            cacheService.loadAndMerge("Audio510128_cache.dat");
            
            // The rows' cache entries are reconciled once the service is connected. onStop cancels
            // the task.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio510128.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            
            cacheStatusReporter = null;
        }
    };
    
    /**
     * Colors used until applyToolbarTheme replaces them from the toolbar theme or swatch.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

	private boolean serviceBound = false;
	private boolean bindingPending = false;
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;
	
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * These flags gate both the context-menu entries and their handlers in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	
	private boolean shareEnabled = true;
	
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the bar or removed.
     */
    private boolean showShareAction = true;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private TextView titleView;
	
	/**
	 * Blink phase flipped on each blink tick.
	 */
	private boolean titleBlinkVisible = false;

	/**
	 * Created with the activity, so posts from onTrackInfoReady and startTrackInfoLookup run on
	 * the activity's thread.
	 */
	private final Handler handler = new Handler();
	
	// Toggles the current time display while playback is paused
	private BlinkHelper blinkHelper = new BlinkHelper(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each tick flips the time view between visible and invisible, and stopTitleBlink
			// forces it visible again.
			if (currentTimeView != null)
			{
				if (titleBlinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});
	
	int themeIndex = -1;
	
	/**
	 * True while the ready dialog is open. It is saved, so a recreated activity still knows the
	 * dialog's contents are valid.
	 */
	boolean showingTrackInfo;
    /**
     * The item whose info is being looked up. It is null when no lookup is pending and is
     * parcelled across recreation.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream uri compared in hasNewHtml. A lookup for a live stream with this uri is answered
     * with empty info instead of a new request.
     */
    volatile String lastBadHtml;
    
	/**
	 * Texts shown in the ready dialog. onTrackInfoReady or a tag callback fills them, and they are
	 * saved with the instance state so the dialog can be rebuilt.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the ready dialog, reset to 0 for new content and restored by
	 * refreshTrackInfoViews.
	 */
	int trackInfoScrollY;
	
	/**
	 * Content view of the ready dialog. It stays null until onCreateDialog first builds that
	 * dialog.
	 */
	private View trackInfoView;
}
