/*
 * An audio playlist screen that shows tracks in a RecyclerView above a control bar, drives
 * playback through a bound AudioService and manages downloads through a bound AudioCacheService.
 * onCreate either builds the playlist from resource arrays or asks Audio510125_PlaylistManager to
 * load or expand it, and that service replies through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers the receivers, and onStop
 * saves, unbinds and unregisters them, so all service state is refreshed on every start. When
 * playerConnection connects, the local playlist is swapped for the service's copy if they match,
 * and any pending auto-play runs. Track info is shown through managed dialogs filled by background
 * tasks, and ringtone settings go through permission checks before SetRingtoneService is started.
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Audio playlist activity.  AudioService does the actual playback, AudioCacheService handles
 * downloads and the audio cache, and playlists are loaded, expanded and saved through
 * Audio510125_PlaylistManager.
 */
public class Audio510125 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    // Track info dialog: persisted state
    int trackInfoScrollY;
    /**
     * -1 means the theme has not been read yet; onCreate fills it from ThemeHelper, and the share
     * actions use it to name the theme when no track text is available.
     */
    int themeIndex = -1;
    /**
     * The trackInfo* strings are what refreshTrackInfoViews writes into the info dialog; they are
     * saved in onSaveInstanceState and read back in onCreate, so an open dialog keeps its content
     * across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Background task reading info for pendingItem; it is cancelled in onDestroy or when the
     * progress dialog is cancelled, and cleared by onTrackInfoReady, dismissTrackInfoState or an
     * asset open failure.
     */
    TrackInfoTask pendingTrackInfoTask;
    /**
     * Item whose info is being fetched; the context menu sets it before showDialog, and
     * onPrepareDialog reads it. It is saved as a parcel, and a restored non-null value counts as
     * restoring track info in onCreate.
     */
    AudioItem pendingItem;
    /**
     * Compared against a live stream's uri by isNewHtml; while it is null every non-null uri
     * counts as new. It is carried across recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * True from onTrackInfoReady until the info dialog is closed with OK or cancelled.
     * onPrepareDialog only refreshes the views while it is set, and onCreate loads the playlist
     * with max age 0 when it is restored as true.
     */
    boolean showingTrackInfo;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Inflated in onCreateDialog; until then refreshTrackInfoViews does nothing, and
     * onSaveInstanceState reads the scroll position from it.
     */
    private View trackInfoView;
    private AudioCacheStatusReporter cacheStatusReporter;
    /**
     * Starting colour, replaced in applyToolbarColors; accentColor paints play, pause, prev, next,
     * the title and time texts, and the active shuffle or repeat icon.
     */
    private int accentColor = -536870913;
    /**
     * Colour for the shuffle and repeat icons in their inactive modes; it equals accentColor
     * unless a toolbar theme gives a dimmed version.
     */
    private int tintColor = -536870913;
    private int controlsBackgroundColor;
    /**
     * Last text passed to setTrackTitle, saved across recreation. updateControls and the state
     * broadcasts compare it with the no_track string to decide whether to replace the shown title.
     */
    private String statusText;
    /**
     * Cached lookup of the title view. onStop and playTrackAt set it to null so setTrackTitle
     * finds it again, and updateControls treats null as a reason to reload the service's title.
     */
    private TextView titleView;
    /**
     * Looked up again on each updateControls call. onStop sets it to null, which stops
     * progressRunnable from posting itself again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set in playerConnection and cleared only in onDestroy, so after onStop it can still refer to
     * the service even though it is unbound.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Replaced by the playlist built in onCreate, by the manager's loaded or expanded playlist, or
     * by the service's own matching copy in playerConnection.
     */
    private Playlist playlist;
    /**
     * Menu group and row of a ringtone request waiting for permission; -1 in both means nothing is
     * pending. pendingType is also used as the permission request code from the rationale dialog.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen.
     */
    private Toast toast = null;
    private CacheSyncTask cacheSyncTask;
    /**
     * Null while the options menu is not created or the refresh item was removed;
     * startRefreshAnimation then records refreshPending instead.
     */
    private MenuItem refreshMenuItem;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * serviceBound is set once playerConnection connects. serviceBinding covers the gap between
     * bindService and the connection. Together they keep onStart from binding twice.
     */
    private boolean serviceBound = false;
    /**
     * Holds the boolean returned by bindService, so a failed bind is retried on the next onStart.
     */
    private boolean cacheServiceBound;
    private boolean serviceBinding = false;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cleared in onCreate; when true, the first track is played once both the service and the
     * playlist are ready.
     */
    private boolean autoPlayPending;
    /**
     * A refresh animation that was asked for before the refresh item existed; onCreateOptionsMenu
     * starts it. It is saved across recreation.
     */
    private boolean refreshPending;
    /**
     * True when the resource arrays describe a playlist the manager service must expand; this
     * chooses between loading or saving through the manager and building the playlist locally.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists and saved across
     * recreation.
     */
    private boolean refreshNeeded;
    /**
     * Set when a configuration-change instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    private boolean blinkVisible = false;
    private final Handler uiHandler = new Handler();
    /**
     * Each run flips the current-time view between visible and invisible. blinkVisible starts
     * false, so the first run hides the time, the second shows it, and so on. A null
     * currentTimeView makes a run do nothing.
     */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none; refreshPlaylistView
     * or playerConnection consume it once and reset it to -1.
     */
    private int autoPlayTrackIndex = -1;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static parentChecker with this activity and a fixed key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio510125_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio510125_activity_title);
        // The controls layout is inflated into the stub. If inflation gives no view, the stub is
        // hidden, and the null checks below skip the missing buttons.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the id given in its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayPauseButtons switches their
        // visibility; the other buttons only need this activity as their click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A hint that adapter changes do not change the RecyclerView's own size, so row updates
        // skip a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = ThemeHelper.getThemeIndex(this);
        }
        boolean restoringTrackInfo;
        // Keys read here must match those written in onSaveInstanceState. Either a saved open
        // dialog or a saved pending item sets restoringTrackInfo.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status is shown at once, before the service connects and updateControls
            // runs.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // A recreated screen leaves the launch request alone: its track was played on first create.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;
        // When the manager is idle, the playlist is either loaded through it (expandable) or built
        // here from resource arrays. Otherwise an earlier load or expand is still running, and its
        // broadcast will deliver the playlist.
        if (!Audio510125_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio510125_track_types,
                    R.array.Audio510125_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // One day is passed as the playlist's maximum age. While a track info dialog is shown
                // or being restored, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                // expandPlaylist builds under the same id, so both paths produce playlists with
                // one identity.
                builder.id = "Audio510125/playlist_950968_495624_510125";
                Playlist.Builder tracks = builder.withResources(this,
                        R.array.Audio510125_track_files,
                        R.array.Audio510125_track_titles,
                        R.array.Audio510125_track_descriptions,
                        R.array.Audio510125_track_types);
                // Shuffle and repeat come from the saved preferences, so a rebuilt playlist keeps
                // the user's last choice.
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                // audioService is still null here because binding starts in onStart, so this only
                // sets the adapter and scroll position; any auto-play waits for playerConnection.
                refreshPlaylistView();
            }
        } else {
            // On a fresh create the flags are computed here; on recreation they were already
            // restored from the bundle.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio510125_track_types,
                        R.array.Audio510125_track_files);
            }
            // The animation stays pending in refreshPending until onCreateOptionsMenu provides the
            // refresh item.
            if (Audio510125_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show an ad in the bottom LinearLayout.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showAd(this, adLayout);
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            this.displayRotation = d.getRotation();
        }
        // -1 asks applyToolbarColors to take the accent from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * controlsColor -1 takes the accent from the toolbar theme's text colour; any other value is
     * used as given. For example, onToolbarSwatchReady passes the toolbar text colour, and that
     * becomes the accent for play, pause, prev, next and the time and title texts. The shuffle and
     * repeat icons get the dimmed tint, which updateShuffleIcon and updateRepeatIcon later switch
     * to the accent for active modes.
     */
    private void applyToolbarColors(int controlsColor) {
        if (controlsColor == -1) {
            int theme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                accentColor = ThemeAttributes.getTextColor(ThemeAttributes.getThemedContext(this, theme));
            }
        } else {
            accentColor = controlsColor;
        }
        // Without a toolbar theme the tint stays equal to the accent.
        tintColor = accentColor;
        int theme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            tintColor = ThemeAttributes.getDimmedColor(ThemeAttributes.getThemedContext(this, theme), accentColor);
        }
        // Set tint for vector icons.
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int toolbarTextColor) {
        // -1 means no swatch, so the control bar keeps its background. The colours are still
        // applied again from the toolbar text colour.
        if (swatchRgb != -1) {
            controlsBackgroundColor = swatchRgb;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyToolbarColors(toolbarTextColor);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The START intent carries player type 0. BIND_AUTO_CREATE creates the service if needed,
        // and playerConnection receives the instance.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.fentera.newdidikempot2019.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.fentera.newdidikempot2019.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The bind result is stored, so a failed bind leaves the flag false and onStart tries
            // again next time.
            cacheServiceBound = bindService(new Intent("com.fentera.newdidikempot2019.AudioCache.action.START", null,
                    this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null; onStop unregisters them and
        // sets them back to null, so every start registers fresh ones.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.fentera.newdidikempot2019.broadcast.STATE_CHANGED");
            filter.addAction("com.fentera.newdidikempot2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fentera.newdidikempot2019.broadcast.POSITION_CHANGED");
            filter.addAction("com.fentera.newdidikempot2019.broadcast.TRACK_CHANGED");
            filter.addAction("com.fentera.newdidikempot2019.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.fentera.newdidikempot2019.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fentera.newdidikempot2019.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.fentera.newdidikempot2019.Audio510125.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fentera.newdidikempot2019.Audio510125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fentera.newdidikempot2019.Audio510125.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fentera.newdidikempot2019.Audio510125.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fentera.newdidikempot2019.Audio510125.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // If the service is not known yet this shows the idle state; playerConnection calls it
        // again once connected.
        updateControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed playlists are refreshed on return. An EXPANDED status is expanded
        // again, a SAVED one is reloaded with a one-day max age, and other statuses leave the
        // playlist alone.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio510125_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the list position read later by refreshPlaylistView.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Shows the ad again once the base activity reports a delayed ad load.
        AdManager.showAd(this, adLayout);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager is already saving or expanding, so two writes to the playlist
        // file do not overlap.
        if (playlistExpandable) {
            if (!Audio510125_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // cancel(true) interrupts the background sync; its onPostExecute will not touch the list
        // afterwards.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Only the bound flags are reset; audioService keeps its reference until onDestroy, while
        // audioCacheService is cleared below.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }
        // With the receivers removed, broadcasts sent while stopped are missed; onRestart and
        // onStart reload state instead.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // With seekBar null, progressRunnable stops posting itself on its next run.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // A still-running info task is interrupted so it does not report to a destroyed activity.
        if (pendingTrackInfoTask != null) {
            pendingTrackInfoTask.cancel(true);
            pendingTrackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the instance is kept across a configuration change; onPause clears the flag
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Only a non-null pending item is written; onCreate then treats the restore as an open
        // info request.
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is taken live from the open dialog; when the dialog is not shown the
        // key is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", refreshPending);
        state.putBoolean("NeedRefreshAction", refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    private void expandPlaylist() {
        // The intent is built with the application context. The manager gets an empty playlist
        // carrying only id, modes and owner through the static setCurrentPlaylist slot, plus the
        // resource array ids to fill it. It saves after expanding and replies with
        // PLAYLIST_EXPANDED, which PlaylistManagerReceiver handles and which stops the animation.
        Intent intent = new Intent("com.fentera.newdidikempot2019.Audio510125.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio510125_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio510125/playlist_950968_495624_510125";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio510125_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.fentera.newdidikempot2019.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio510125_track_files);
        intent.putExtra("com.fentera.newdidikempot2019.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio510125_track_titles);
        intent.putExtra("com.fentera.newdidikempot2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio510125_track_descriptions);
        intent.putExtra("com.fentera.newdidikempot2019.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio510125_track_types);
        intent.putExtra("com.fentera.newdidikempot2019.PlaylistManager.extra.FILENAME", "Audio510125_playlist.json");
        intent.putExtra("com.fentera.newdidikempot2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    // Refresh the playlist display from the Playlist object.  This also starts a pending
    // auto-play track if needed.
    private void refreshPlaylistView() {
        // Does nothing before onCreate has found the RecyclerView.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls only give it the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio510125));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            // "listIndex" is written by savePlaylistState; with nothing saved the list scrolls to
            // row 0.
            int listIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                // A pending auto-play starts only when the service is stopped, or when it is paused
                // on a different playlist. The flags are cleared either way, so each request is
                // tried once.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                // Clear flags
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as -1 for no position, are ignored.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    private void playTrackAt(int position) {
        // The local current index moves even when no service is bound yet, so the list highlights
        // the chosen row.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // Uses the RecyclerView from onCreate; playback starts only when the adapter returns an
        // item and the service is known.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            // The service gets this playlist, a start position of 0 and a non-paused start before
            // the play action carries TRACK_INDEX.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setStartPaused(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.fentera.newdidikempot2019.extra.TRACK_INDEX", position);
            startService(intent);
            // Cleared so the next title update looks the view up again and shows the new track's
            // title.
            titleView = null;
            // If not bound, the same play intent is used to bind; playerConnection then refreshes
            // the controls. If bound, the controls refresh now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        // A named preferences file for shuffle and repeat, separate from the activity's own
        // getPreferences file that holds the list position.
        return getSharedPreferences("com.fentera.newdidikempot2019.AudioActivity", MODE_PRIVATE);
    }

    // Set repeat mode in Playlist and AudioService, update the corner icon and persist the choice.
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // A null toastMessage, as the options menu passes, changes the mode silently. commit
        // writes synchronously, so the next getRepeatMode call reads the new value.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", repeatMode.name());
                e.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    // Set shuffle mode in Playlist and AudioService, update the corner icon and persist the choice.
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Choosing SEQUENTIAL only stores the mode here; shuffle() is called only for SHUFFLE.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = (audioService != null) ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean samePlaylist = (playlist != null) && p.hasSameTracks(playlist);
                if (!samePlaylist) {
                    // Shuffle the service's copy unless it has the same content as this one.
                    p.shuffle();
                }
            }
        }
        // The rows show the order the player follows.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", shuffleMode.name());
                e.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored string was written with name(), so valueOf reads it back. With nothing stored
        // the default "OFF" gives OFF. The playlist, then the service, and then OFF are used only
        // when no preferences object exists.
        SharedPreferences sp = getAudioPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (sp != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sp.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup as getRepeatMode, using the "PLAYLIST_MODE" key with SEQUENTIAL as the
        // default and fallback.
        SharedPreferences sp = getAudioPreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if (sp != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sp.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    // Save the list position and other playlist state attributes to the activity's
    // preferences, to be used in later refreshPlaylistView calls.
    private void savePlaylistState() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully
            // visible. That is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor e = sp.edit();
                if (e != null) {
                    // playerState and currentTrack are stored only when a playlist exists; the
                    // list position is stored always.
                    e.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        e.putString("playerState", playlist.playbackState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, share is forced into the toolbar with its own icon; otherwise the item is
        // removed.
        if (shareActionEnabled) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                mi.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for manager-backed playlists, and an animation asked for
        // earlier is started now that the item exists.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean canShowShareItem = false;
        // The base activity finishes the menu with its own share item turned off.
        return super.onCreateOptionsMenu(inflater, menu, canShowShareItem);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the item matching the current shuffle mode.
        MenuItem m = menu.findItem(R.id.shuffle_mode);
        if (m != null) {
            SubMenu sub = m.getSubMenu();
            if (sub != null) {
                // Modes are read from preferences each time the menu opens, so changes made with
                // the control-bar buttons show as checked.
                int mode = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                m = sub.findItem(mode);
                if (m != null) {
                    m.setChecked(true);
                }
            }
        }
        // Check the item matching the current repeat mode.
        m = menu.findItem(R.id.repeat_mode);
        if (m != null) {
            SubMenu sub = m.getSubMenu();
            if (sub != null) {
                int mode;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        mode = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        mode = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        mode = R.id.repeat_mode_off;
                        break;
                }
                m = sub.findItem(mode);
                if (m != null) {
                    m.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        switch (id) {
            // Shows the no-current-track message regardless of playback.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat_mode_all:
                // Repeat items need a playlist; without one the item is passed to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_on:
                // After the mode is set, handled stays false, so the superclass also sees the
                // item.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.refresh:
                // The list position is saved first, so the view scrolls back to it after the
                // expanded playlist arrives.
                savePlaylistState();
                expandPlaylist();
                break;
            case R.id.share:
                String s = "";
                // With a playing track the text is the listening_to string around its title, plus
                // a space and the uri if it can be shared; for title "T" and uri "u" that is the
                // formatted "T" text followed by " u". A title equal to no_track is skipped.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, title);
                    }
                    AudioItem ti = audioService.getCurrentItem();
                    if (ti != null && ti.hasShareableUri()) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += ti.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem ti = playlist.getCurrentItem();
                    s = describeTrack(ti);
                }
                // If no text could be built, the theme's name fills the listening_to string.
                if (s.length() == 0) {
                    s = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, s);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop goes through startService with the service's stop action rather than a
                    // direct call.
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private boolean isPlayingPlaylist() {
        // True only when the service is known, a local playlist exists, and it matches the
        // service's playlist; controls, broadcasts and prev/next use this check.
        return audioService != null &&
                playlist != null && playlist.matches(audioService.getPlaylist());
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each item's id is the row position and its group is the action, which is how
        // onContextItemSelected recovers both.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone radio; notification and alarm entries do not.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            if (item != null) {
                // The last flag tells the adapter whether this row is the current track of the
                // playing playlist.
                PlaylistAdapter.addCacheMenuItems(menu, position, item, audioCacheService, audioService,
                        isPlayingPlaylist() && playlist.isCurrentIndex(position));
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row position comes back as the item id; -1 (INVALID_POSITION) means the item is not
        // one of the track entries.
        int position = item.getItemId();
        if (position == AdapterView.INVALID_POSITION) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                // Each handled group returns true even when its checks skip the action.
                return true;
            case MENU_GROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // Write-settings access is checked first; only then is storage permission
                    // requested and the ringtone set.
                    if (canWriteSettings()) {
                        requestRingtonePermission(MENU_GROUP_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_RINGTONE, position);
                    }
                }
                return true;
            case MENU_GROUP_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(MENU_GROUP_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION, position);
                    }
                }
                return true;
            case MENU_GROUP_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(MENU_GROUP_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_ALARM_SOUND, position);
                    }
                }
                return true;
            case MENU_GROUP_SHARE:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem ti = playlist.getItem(position);
                        if (ti != null) {
                            String s = describeTrack(ti);
                            if (s.length() == 0) {
                                s = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, s);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            case MENU_GROUP_PLAY_NOW: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only remote, non-live items can be downloaded and then played.
                    if (audioItem != null && audioItem.isRemote()) {
                        if (!audioItem.source.isLive()) {
                            // Get unique request codes for pending intents.
                            int downloadRequestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.fentera.newdidikempot2019.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.fentera.newdidikempot2019.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.fentera.newdidikempot2019.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.fentera.newdidikempot2019.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.fentera.newdidikempot2019.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio510125_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.fentera.newdidikempot2019.extra.TITLE", title);
                            }
                            // The play intent carries a PendingIntent that starts the manager's
                            // load of the saved playlist file, along with the playlist id and the
                            // manager's action prefix.
                            Intent loadIntent =
                                    Audio510125_PlaylistManager.createLoadIntent(this, "Audio510125_playlist.json");
                            playIntent.putExtra("com.fentera.newdidikempot2019.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(),
                                    loadIntent, 0));
                            // Create pending intent for AudioCacheService, to be invoked when download complete.
                            PendingIntent pendingDownload = PendingIntent.getService(this,
                                    downloadRequestCode, playIntent,
                                    0);
                            if (pendingDownload != null) {
                                // The bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with AUTOPLAY true and the play PendingIntent starts it.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true,
                                            pendingDownload);
                                } else {
                                    Intent intent = new Intent("com.fentera.newdidikempot2019.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.fentera.newdidikempot2019.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.fentera.newdidikempot2019.extra.AUTOPLAY", true);
                                    intent.putExtra("com.fentera.newdidikempot2019.extra.AUTOPLAY_INTENT",
                                            pendingDownload);
                                    startService(intent);
                                }
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                return true;
            }
            case MENU_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote()) {
                        if (!audioItem.source.isLive()) {
                            // Plain download without playback; when the cache service is not
                            // bound, a DOWNLOAD intent with AUTOPLAY false is used.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.fentera.newdidikempot2019.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fentera.newdidikempot2019.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.fentera.newdidikempot2019.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                return true;
            }
            case MENU_GROUP_CANCEL_DOWNLOAD: {
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            }
            case MENU_GROUP_DELETE_FROM_CACHE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.fentera.newdidikempot2019.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fentera.newdidikempot2019.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            case MENU_GROUP_PLAY_ANYWAY: {
                playTrackAt(position);
                return true;
            }
            case MENU_GROUP_PLAY_FROM_CACHE: {
                playTrackAt(position);
                return true;
            }
            case MENU_GROUP_RESET_PROGRESS: {
                // For the current track of the playing playlist, the player seeks to 0 and the
                // stored progress is reset. For any other row only the stored progress is reset,
                // which needs the cache service. The rows are redrawn only if something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setStartPaused(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackKey(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getTrackKey(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case MENU_GROUP_STOP: {
                // Stop and pause act only when the row is the current track of the playlist the
                // service is playing.
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setStartPaused(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }
            case MENU_GROUP_PAUSE: {
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setStartPaused(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    private void requestRingtonePermission(int menuGroup, int position) {
        // The choice is stored first, because the permission callbacks only get a request code and
        // must read the row from pendingIndex.
        pendingType = menuGroup;
        pendingIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission not granted yet.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // After the rationale, OK requests permission with pendingType as the request
                // code. Cancel, or dismissing the dialog, clears the pending choice.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio510125.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        menuGroup);
            }
        } else {
            // With permission already granted the sound is set now; the group maps to ringtone
            // type 1, 2 or 4.
            switch (menuGroup) {
                case MENU_GROUP_RINGTONE:
                    setRingtone(position, RINGTONE_TYPE_RINGTONE);
                    break;
                case MENU_GROUP_NOTIFICATION:
                    setRingtone(position, RINGTONE_TYPE_NOTIFICATION_SOUND);
                    break;
                case MENU_GROUP_ALARM_SOUND:
                    setRingtone(position, RINGTONE_TYPE_ALARM_SOUND);
                    break;
            }
            // Clear permission request pending state.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the button argument.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // Request codes equal the menu groups, and the row comes from pendingIndex. An empty
        // grantResults array, from an interrupted request, sets nothing.
        switch (requestCode) {
            case MENU_GROUP_RINGTONE: {
                // Check if the only required permission has been granted.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            }
            case MENU_GROUP_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
                }
                break;
            }
            case MENU_GROUP_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RINGTONE_TYPE_ALARM_SOUND);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Clear permission request pending state.
        pendingType = -1;
        pendingIndex = -1;
    }

    // Ask for special permission to write system settings, as this is needed to update ringtone.
    private void requestWriteSettingsPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        // OK opens the system screen for this package's write-settings access; its
                        // return reaches onActivityResult with request code 50.
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fentera.newdidikempot2019"));
                                startActivityForResult(intent, PERMISSION_REQUEST_CANNOT_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime check for this access, so it counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    void onTrackInfoReady(final AudioItem item, final TrackMetadata metadata) {
        // Can be called off the UI thread. The pending state is cleared at once, and the dialog
        // work is posted to uiHandler.
        pendingTrackInfoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // TrackMetadata.empty() is compared by reference. With metadata, a non-empty
                    // description is added under the title after a blank line, so title "Radio"
                    // with description "Live" gives "Radio", an empty line, then "Live".
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (metadata.getDescription().length() > 0) {
                            trackInfoTitle = item.title + newLine +
                                    newLine + metadata.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Status, listener counts, peak, maximum and bitrate go on separate lines
                        // of the stream section.
                        StringBuilder shoutcastBuilder = new StringBuilder();
                        shoutcastBuilder.append(getString((metadata.online != 0) ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline));
                        shoutcastBuilder.append(newLine);
                        shoutcastBuilder.append(getString(R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners));
                        shoutcastBuilder.append(newLine);
                        shoutcastBuilder.append(getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners));
                        shoutcastBuilder.append(newLine);
                        shoutcastBuilder.append(getString(R.string.metadata_max_listeners,
                                metadata.maxListeners));
                        shoutcastBuilder.append(newLine);
                        shoutcastBuilder.append(getString(R.string.metadata_bitrate,
                                metadata.bitrate));
                        trackInfoShoutcast = shoutcastBuilder.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, so refreshTrackInfoViews hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The views are filled now if the dialog already exists; onPrepareDialog fills
                    // them again before showing, since showingTrackInfo is true.
                    refreshTrackInfoViews();
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                }
            });
        }
    }

    // Clear the pending track info task and item, as onTrackInfoReady does before a result.
    void dismissTrackInfoState() {
        pendingTrackInfoTask = null;
        pendingItem = null;
    }

    // Ready the track info dialog for new content, which opens scrolled to the top.
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    private boolean isNewHtml(String uri) {
        // A null uri never counts as new. For example, with lastBadHtml "a", uri "a" gives false
        // and uri "b" gives true.
        return uri != null && !uri.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused; onPrepareDialog runs before each
        // showing.
        android.support.v7.app.AlertDialog.Builder builder = null;
        Dialog d = null;
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int button) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                d = builder.create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog pd = new ProgressDialog(this);
                d = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling stops a running task and removes the dialog, so the next request
                // creates it again; with no task running, cancel only closes it.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTrackInfoTask != null) {
                            pendingTrackInfoTask.cancel(true);
                            pendingTrackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                d = super.onCreateDialog(id);
                break;
            }
        }
        return d;
    }

    // Push the trackInfo* fields into the track info dialog's views, once that dialog exists.
    void refreshTrackInfoViews() {
                // Each section has a heading, a divider line and a text. All three show only when
                // the field is non-empty and are hidden otherwise. An empty title falls back to
                // track_has_no_title.
                if (trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out. It
                            // is restored only when there is a description.
                            final ScrollView sv =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                sv.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO: {
                if (showingTrackInfo) {
                    // Views are refreshed only while the dialog is meant to be open, so a closed
                    // dialog keeps its old content.
                    refreshTrackInfoViews();
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Copied to a final local so the callbacks below keep the item even if pendingItem
                // is cleared.
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    // Start a background task to read the track's info.
                    if (audioItem.source.isLive()) {
                        // Use existing data if the stream info could not be read before.
                        if (isNewHtml(audioItem.uri)) {
                            // Stream info is fetched only when this uri differs from lastBadHtml,
                            // the uri of the last stream whose info failed to load. A stream that
                            // already failed goes straight to the else branch and shows the basic
                            // info, with no new network request.
                            StreamInfoTask task = new StreamInfoTask(new TrackInfoLoadListener(this, audioItem));
                            pendingTrackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        } else if (uiHandler != null) {
                            // Posted, so the progress dialog is removed after showDialog returns.
                            uiHandler.post(new TrackInfoReadyRunnable(this, audioItem));
                        }
                    } else {
                        TrackInfoCallback loader = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo tags) {
                                // Tags fill the dialog. Without them the no-info toast shows.
                                if (tags != null) {
                                    // A fresh TrackInfoCallbackImpl for this item and activity
                                    // handles the tags.
                                    new TrackInfoCallbackImpl(Audio510125.this, audioItem).onTrackInfo(tags);
                                } else {
                                    dismissTrackInfoState();
                                    new TrackInfoErrorRunnable(Audio510125.this).run();
                                }
                            }
                        };
                        // Extract metadata from asset and report to loader.
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(loader);
                            pendingTrackInfoTask = task;
                            try {
                                // Asset names are resolved under the playlist folder; uri "a.mp3"
                                // in folder "music" opens "music/a.mp3", and a null or empty
                                // folder opens "a.mp3".
                                String filename = audioItem.uri;
                                String subpath = playlist.folder;
                                if (subpath != null && !"".equals(subpath)) {
                                    filename = subpath + "/" + filename;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTrackInfoTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new TrackInfoErrorRunnable(this));
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(loader);
                            pendingTrackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // Remove the dialog if there is no audio item.
                    if (uiHandler != null) {
                        // Posted so the dialog is removed after the current show finishes.
                        uiHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // The result code is not used; access is checked again because the settings screen reports
        // no result.
        if (requestCode == PERMISSION_REQUEST_CANNOT_WRITE_SETTINGS) {
            // Check if user enabled permission for app.
            if (canWriteSettings()) {
                // If access was granted, the stored choice continues to the storage permission
                // step.
                if (pendingType != -1 && pendingIndex != -1) {
                    requestRingtonePermission(pendingType, pendingIndex);
                }
            } else {
                // Permission was denied or request was cancelled.
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        // Without a TelephonyManager this answers true; only PHONE_TYPE_NONE gives false.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = true;
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    private void setRingtone(int position, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, valid row, not a live stream,
        // and telephony for the ringtone type. Each failure shows its own toast.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ?
                        playlist.getItem(position) : null;
                if (item != null) {
                    if (!item.source.isLive()) {
                        if (hasTelephony() || ringtoneType != RINGTONE_TYPE_RINGTONE) {
                            // The service gets the item, the playlist folder and the type. Its
                            // results come back as the RINGTONE_SET and ERROR broadcasts
                            // registered in onStart.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.fentera.newdidikempot2019.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.fentera.newdidikempot2019.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.fentera.newdidikempot2019.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        } else {
                            String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String msg = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {
        // Only the three ringtone types have names; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RINGTONE_TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RINGTONE_TYPE_NOTIFICATION_SOUND:
                return getString(R.string.notification_sound);
            case RINGTONE_TYPE_ALARM_SOUND:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private String describeTrack(AudioItem trackItem) {
        // With a title, non-empty album, artist and year are added in brackets in that order.
        // Title "T" with artist "A" and year "Y" gives "T (A, Y)", and album "B" alone gives "T
        // (B)". A shareable uri is added after a space.
        String s = "";
        if (trackItem != null) {
            String title = trackItem.title;
            if (title != null && title.length() > 0) {
                String album = trackItem.album;
                String artist = trackItem.artist;
                String year = trackItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    s = title + " (";
                    if (hasAlbum) {
                        s += album;
                        if (hasArtist) {
                            s += ", " + artist;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasArtist) {
                        s += artist;
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasYear) {
                        s += year;
                    }
                    s += ")";
                } else {
                    s = title;
                }
                if (trackItem.hasShareableUri()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += trackItem.uri;
                }
            } else {
                // Without a title the uri alone is used, if it is non-empty.
                String uri = trackItem.uri;
                if (uri != null && uri.length() > 0) {
                    s = trackItem.uri;
                }
            }
        }
        // The result is always wrapped in the listening_to string.
        return getString(R.string.listening_to, s);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent intent;
            int id = v.getId();
            if (id == R.id.play) {
                // Play uses the playlist's current index, or 0 without a playlist, and gives the
                // service this playlist with start position 0.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.fentera.newdidikempot2019.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fentera.newdidikempot2019.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, prev and next go to it. Otherwise
                // only the local index moves and the rows are redrawn, with no playback.
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button switches between the two modes and shows a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast at each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
            }
        }
    }

    private void startRefreshAnimation() {
        // Expanding the refresh item's action view shows progress. Without the item, the request
        // is kept for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Also drops any pending request, so a menu created later does not start the animation.
        refreshPending = false;
    }

    private void updateControls() {
        // Looked up again each call because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Update seekbar's max progress.
                    seekBar.setMax(audioService.getDuration());
                    // Update track title.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    // Set the seekbar's position and the current time.
                    int pos = audioService.getPosition();
                    // -1 means the service has no position or duration, and both show as 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // Update total time view.
                    pos = audioService.getDuration();
                    if (pos != -1) {
                        setTotalTime(TimeFormatter.format(pos));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // While playing, progressRunnable takes over and updates the bar every
                        // 1000 ms.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags are acted on; seeking happens only when this playlist is
                        // the one playing, but the time text follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) { }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // When this playlist is not playing, the bar is disabled, times are zeroed, the
                // no_track title is shown, blinking stops and the rows are redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The service instance comes through the binder's reference and becomes available to
            // every other method from here on.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateControls();
            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    // A paused track blinks its position as soon as the screen connects.
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // Blink the position while paused.
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A matching, non-empty service playlist replaces the local one, so activity
                    // and service share one object. An empty or missing one is given the local
                    // playlist instead.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.matches(servicePlaylist)) {
                            // Use the service's copy of the same playlist.
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setStartPaused(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setStartPaused(false);
                    }
                    // Unlike refreshPlaylistView, this plays the pending track without checking
                    // whether the service is stopped or paused.
                    if (autoPlayTrackIndex >= 0) {
                        playTrackAt(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the service reference stays.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            // The shared cache file is set, then this screen's own cache file is merged in before
            // the rows are checked.
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio510125_cache.dat");
            // Sync the rows' cache states with the cache files and the player; onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio510125.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheStatusReporter = null;
        }
    };

    private void loadPlaylist(long maxAgeMillis) {
        // The manager reads the JSON file; a saved copy older than maxAgeMillis does not count. A
        // day is 86,400,000 ms. It replies with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which
        // triggers expandPlaylist.
        Intent intent = new Intent("com.fentera.newdidikempot2019.Audio510125.PlaylistManager.action.LOAD", null,
                this, Audio510125_PlaylistManager.class);
        intent.putExtra("com.fentera.newdidikempot2019.PlaylistManager.extra.FILENAME", "Audio510125_playlist.json");
        intent.putExtra("com.fentera.newdidikempot2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        // The playlist is published to the manager's static slot before the service starts,
        // because SAVE writes whatever that slot holds to the same file LOAD reads.
        Intent intent = new Intent("com.fentera.newdidikempot2019.Audio510125.PlaylistManager.action.SAVE", null,
                this, Audio510125_PlaylistManager.class);
        intent.putExtra("com.fentera.newdidikempot2019.PlaylistManager.extra.FILENAME", "Audio510125_playlist.json");
        Audio510125_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Carry the service's current track and state over to a newly loaded playlist and hand it
    // to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist; a service with no playlist is given
        // the new one directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncSupported();
                // When the service's playlist is neither the current one nor a match for the new
                // one, the method returns without handing anything over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only if it still points at the service's current
                    // item. Otherwise the item is searched in the new playlist, first as an item
                    // and then by uri. For example, a track at 3 that moved to 4 is found at 4,
                    // and an unfound track leaves the new index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(
                            servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only while playing this playlist; for example, if the service plays
        // another playlist, play stays visible.
        boolean showPause = (isPlaying && isPlayingPlaylist());
        // Re-get the button reference if it was lost.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        // Re-get the button reference if it was lost.
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton ni = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ni != null) {
            switch (mode) {
                // SEQUENTIAL and unknown modes reset the shuffle icon and draw it in the tint;
                // SHUFFLE keeps the drawable and draws it in the accent.
                case SEQUENTIAL:
                    ni.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ni.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    ni.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ni.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ni.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView ni = (ImageView) findViewById(R.id.indicator_repeat);
        if (ni != null) {
            switch (mode) {
                // OFF draws the plain repeat icon in the tint, ONE_TRACK draws the repeat-one icon
                // in the accent, and ALL_TRACKS draws the plain icon in the accent.
                case OFF:
                    ni.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    ni.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    ni.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    ni.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    ni.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeAttributes.getColor(this, R.attr.colorPrimary);
                    ni.setColorFilter(color);
                    ni.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ni.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    ni.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        // Empty or null messages are ignored; the toast is created once with empty text and
        // reused.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Runnable progressRunnable = new Runnable() {
        // Posted on the seek bar, it posts itself again every 1000 ms while playing. It stops once
        // playback pauses or stops, or when onStop sets seekBar to null.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    private void setTotalTime(String time) {
        // Lookups are lazy and cached; a missing view makes the call do nothing.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is set even without a view, so the text is still saved and restored.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void resetBlink() {
        // Blinking is stopped and the time made visible; nothing happens if the time view has
        // never been looked up.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * activity must be set before execute, because doInBackground reads its playlist and services
     * off the UI thread. The result is a Boolean saying whether any cache entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio510125 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Connectivity is read once per run and used for every row.
                boolean isWifiAvailable = ConnectivityChecker.isWifiConnected();
                boolean isOnline = ConnectivityChecker.isConnected();
                if (activity.audioService != null) {
                    // Sync each track's cache state with the cache files and the player state.
                    boolean hasPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = hasPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean isCurrentTrack = AudioItem.areSameTrack(playlistItem, currentItem);
                            // Get current state of track in download queue.
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // hasWifiFile is true only when Wi-Fi is connected, the entry
                                    // names a file, and that file exists; a cached entry failing
                                    // this loses its cached flag.
                                    boolean hasWifiFile = isWifiAvailable &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.filename != null &&
                                                    cacheItem.filename.length() > 0) &&
                                            new File(activity.audioCacheService.
                                                    getCacheFilePath(cacheItem.filename)).exists();
                                    if (!hasWifiFile) {
                                        activity.audioCacheService.setCachedFlag(uri, false);
                                        cacheChanged = true;
                                    }
                                } else {
                                    // A DOWNLOADED entry not flagged as cached becomes cached if
                                    // hasWifiFile holds, and is reset to NONE otherwise.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean hasWifiFile = isWifiAvailable &&
                                                (activity.audioCacheService != null) &&
                                                (cacheItem.filename != null &&
                                                        cacheItem.filename.length() > 0) &&
                                                new File(activity.audioCacheService.
                                                        getCacheFilePath(cacheItem.filename)).exists();
                                        if (hasWifiFile) {
                                            activity.audioCacheService.setCachedFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        cacheChanged = true;
                                    }
                                }
                                // Start queued downloads and stop stale playing states.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED remote, non-live downloads are started when any
                                // connection is up.
                                if (isOnline && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isRemote()) {
                                        if (!playlistItem.source.isLive()) {
                                            activity.audioCacheService.download(playlistItem.uri);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!hasPlaylist || !isCurrentTrack) {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                            // Mark the current track with the player's state.
                            if (hasPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    cacheChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Only sync the cache state with the cache files.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            // Get current state of track in download queue.
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean hasWifiFile = isWifiAvailable &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.filename != null &&
                                                    cacheItem.filename.length() > 0) &&
                                            new File(activity.audioCacheService.
                                                    getCacheFilePath(cacheItem.filename)).exists();
                                    if (!hasWifiFile) {
                                        activity.audioCacheService.setCachedFlag(uri, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasWifiFile = isWifiAvailable &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.filename != null &&
                                                    cacheItem.filename.length() > 0) &&
                                            new File(activity.audioCacheService.
                                                    getCacheFilePath(cacheItem.filename)).exists();
                                    if (hasWifiFile) {
                                        activity.audioCacheService.setCachedFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(cacheChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean cacheChanged = ((Boolean) result).booleanValue();
            // The rows are redrawn only when something changed and the task was not cancelled by
            // onStop.
            if (!isCancelled() && cacheChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless this playlist is the one playing.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.fentera.newdidikempot2019.broadcast.STATE_CHANGED".equals(action)) {
                // The audio player's state changed; update player display.
                String stateString = intent.getStringExtra("com.fentera.newdidikempot2019.extra.STATE");
                // The STATE extra holds a PlaybackState name, so valueOf turns it back into the
                // enum.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        // Preparing already shows pause and zeroes the position, so the controls
                        // react before sound starts.
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // Stopping clears the title to empty text, unless the no_track text is
                        // already shown.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their play state marks follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fentera.newdidikempot2019.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when missing.
                    int position = intent.getIntExtra(
                            "com.fentera.newdidikempot2019.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.fentera.newdidikempot2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.fentera.newdidikempot2019.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the player is stopped and a title other than
                // no_track is shown, the text is cleared to empty instead.
                if (s == null || s.length() == 0) {
                    s = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState playbackState =
                            audioService.getPlaybackState();
                    if (playbackState == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        s = "";
                    }
                }
                setTrackTitle(s);
            } else if ("com.fentera.newdidikempot2019.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fentera.newdidikempot2019.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title
                // unchanged.
                String error = intent.getStringExtra("com.fentera.newdidikempot2019.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fentera.newdidikempot2019.Audio510125.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the old local one; a service without a playlist also counts.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist =
                        Audio510125_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist takes the saved modes, is synced with the service,
                    // shown, and saved back through the manager. A service that had no playlist or
                    // a matching one is then given it.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                // Blink the position while paused.
                                if (blinkHelper != null) {
                                    blinkHelper.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.fentera.newdidikempot2019.Audio510125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved copy, so the playlist is built again from the resource arrays.
                expandPlaylist();
            } else if ("com.fentera.newdidikempot2019.Audio510125.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist =
                        Audio510125_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Same as the loaded case, but savePlaylist is not called here because
                    // expandPlaylist asked the manager to save after expanding.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs whether or not a playlist came back.
                stopRefreshAnimation();
            } else if ("com.fentera.newdidikempot2019.Audio510125.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.fentera.newdidikempot2019.Audio510125.PlaylistManager.broadcast.ERROR".equals(action)) {
                String intentState = intent.getStringExtra("com.fentera.newdidikempot2019.PlaylistManager.extra.STATUS");
                if (intentState != null) {
                    // STATUS holds a PlaylistStatus name; only an expand error stops the refresh
                    // animation.
                    PlaylistStatus state = PlaylistStatus.valueOf(intentState);
                    switch (state) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Managed dialog ids for the info result and the progress dialog.
     */
    static final int DIALOG_SHOW_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * Ringtone, notification and alarm group values are also the permission request codes handled
     * in onRequestPermissionsResult.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;

    /**
     * Groups from 11 up cover cache and playback actions handled in onContextItemSelected.
     */
    private static final int MENU_GROUP_PLAY_NOW = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_ANYWAY = 14;
    private static final int MENU_GROUP_PLAY_FROM_CACHE = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_PROGRESS = 18;
    private static final int MENU_GROUP_DELETE_FROM_CACHE = 19;

    // Ringtone types passed to SetRingtoneService.
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION_SOUND = 2;
    private static final int RINGTONE_TYPE_ALARM_SOUND = 4;

    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    private static final int PERMISSION_REQUEST_CANNOT_WRITE_SETTINGS = 50;

    private static boolean enabled = true;
    /**
     * Shared by all instances for isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * These flags decide which context menu entries and share actions are offered; all start as
     * true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
}
