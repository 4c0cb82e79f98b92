/*
 * Runs one audio screen: a RecyclerView of playlist rows above a controls bar with play, pause,
 * previous, next, shuffle, repeat, a seek bar and elapsed and total time, all acting on an
 * AudioService bound in onStart and released in onStop. The playlist is either built at once from
 * resource arrays or, when Playlist.isExpandable says so, loaded or expanded by the
 * Audio510124_PlaylistManager service. That service hands the result back through a static staging
 * slot plus a local broadcast caught by PlaylistManagerReceiver. Playback state, position and
 * title changes arrive the same way through AudioServiceReceiver. A bound AudioCacheService and
 * the background CacheSyncTask keep each row's download record in line with the files on disk and
 * the track being played. Row context menus reach ringtone, notification and alarm assignment
 * through a write-settings then storage permission chain, plus sharing, cache actions and a
 * track-info dialog filled by asynchronous fetch tasks.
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
 *
 * Displays information about the currently-playing audio and a list of audio items.
 *
 */
public class Audio510124 extends AndromoActivity
                            implements View.OnClickListener,
                                    PlaylistAdapter.ContextMenuListener,
                                    PlaylistAdapter.ItemClickListener {
    /**
     * Index of the current theme, -1 until onCreate resolves it through ThemeHelper.getThemeIndex.
     * The share actions pass it to ThemeHelper.getThemeName for the text used when no track can be
     * described.
     */
    int themeId = -1;

    private static boolean sAllowed = true;
    /**
     * One checker shared by every instance of this screen; isParentReachable asks it, with the
     * "material" key, whether a parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio510124_activity_title);
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    protected boolean isDetailActivity() { return false; }
    /**
     * Class names of possible parent screens come from a string array resource rather than from
     * code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Set up in onCreate. Many handlers dereference recyclerView without a check, so they rely on
     * it having been found there.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Obtained in onCreate. All three receivers are registered with it in onStart and unregistered
     * in onStop, so only broadcasts sent inside this process through the same manager reach them.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The playlist the rows show. It starts null and is set in onCreate for resource playlists,
     * replaced by the manager's staged playlist after a load or expand broadcast, and replaced by
     * the service's own instance in onServiceConnected when the two match, after which both sides
     * share one object.
     */
    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected. onStop unbinds but leaves this reference in place
     * and only onDestroy clears it, so code running between the two can still see it; playerBound
     * is the flag that tracks the binding itself.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Holds the bindService result from onStart and is set again on connect. onStop unbinds only
     * when it is true, then clears it and the service reference so the next onStart binds again.
     */
    private boolean cacheServiceBound;
    /**
     * Background reconciliation of cache records, created afresh on each cache service connection
     * and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * True while the track-info dialog is on screen: set just before the dialog is shown and
     * cleared by its OK button or by cancelling it. It is saved across recreation, and a restore
     * with it set makes onCreate load an expandable playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    private Dialog trackInfoDialog;
    /**
     * Vertical offset of the track-info scroll view. It is read from the live dialog in
     * onSaveInstanceState, restored in onCreate and applied by onPrepareDialog, and new content
     * resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Texts of the track-info dialog sections. onTrackInfoReady fills them, always with empty
     * artist, album and year. onSaveInstanceState and onCreate carry them across recreation, and
     * onPrepareDialog hides every section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * The row whose information is being fetched. It is set when the track-info menu entry is
     * chosen and cleared when the result arrives, the fetch fails to start, the progress dialog is
     * cancelled, or the activity is destroyed. Saved as a parcelable; a non-null restored value
     * also switches the playlist load to a maximum age of 0.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running info task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * A live stream uri for which no query is made: isNewHtml compares against it, and a live item
     * with this uri gets only its title and description. Declared volatile so a write made on one
     * thread is seen by others; it is saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    private AudioCacheStatusReporter cacheStatusReporter;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Tint for the controls that are always in use (play, pause, previous, next) and for title and
     * time text. applyThemeColors replaces these starting values, and inactiveColor then marks
     * shuffle and repeat when they are off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * The swatch colour from onToolbarSwatchReady, used as the controls bar background.
     */
    private int accentColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * The ringtone request waiting on permissions: group 1, 2 or 3 from the context menu and the
     * row index, or -1 for none. They survive the round trip through the permission dialog or the
     * system write-settings screen and are reset to -1 once the request finishes or is refused.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * True when the playlist is expanded and cached by the playlist manager rather than built
     * directly from resources. It gates loading in onCreate, reloading in onRestart and saving in
     * onStop, and is saved with the instance state.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * The last text given to setTrackTitleText, kept even when no title view exists. It is saved
     * and restored, and several places compare it with the no_track string to decide whether a
     * status or error text may be overwritten.
     */
    private String statusText;
    /**
     * Set when the refresh animation is wanted before the options menu has created
     * refreshMenuItem. onCreateOptionsMenu starts the animation once the item exists, and both
     * start and stop clear the flag when they act on the item.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists and saved
     * with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * The refresh menu item captured in onCreateOptionsMenu, or null when the menu has not been
     * created or the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * When true, row 0 is played once both a playlist and a bound service exist, in
     * bindPlaylistToList or onServiceConnected, after which it is cleared. onCreate starts it as
     * false.
     */
    private boolean playFirstTrack;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused for every mode-change message, so a new message replaces the text of the
     * previous one instead of queuing another toast.
     */
    private Toast statusToast = null;
    /**
     * playerBound is set once the service connection is up, and bindPending as soon as bindService
     * is called. onStart binds only when both are false, which keeps a second bind from being
     * issued while the first is still connecting, and onStop clears both after unbinding.
     */
    private boolean playerBound = false;
    private boolean bindPending = false;
    /**
     * Switches for the context menu entries. Each is checked both when the menu is built and when
     * an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share item is always shown as an action with its own icon; otherwise it is
     * removed from the options menu.
     */
    private boolean showShareAction = true;
    private boolean titleBlinkOn = false;
    /**
     * Each run flips the elapsed-time text between visible and invisible, so repeated runs make it
     * blink. It is started when playback on this playlist is paused and stopped by stopTitleBlink,
     * which also leaves the text visible.
     */
    private BlinkHelper titleBlinker = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * Created with the activity, so posted work runs on the thread that created it. It moves
     * track-info results and dialog removal onto that thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Screen rotation read from the default display in onCreate, or -1 when no display is
     * returned.
     */
    private int lastRotation = -1;
    /**
     * Row to play on entry, read from the launch intent's AutoPlayTrack extra on a fresh create
     * only; -1 means none. It is consumed once by whichever of bindPlaylistToList or
     * onServiceConnected first has both a playlist and a bound service.
     */
    private int autoPlayTrack = -1;

    /**
     * -1 means a colour is not available. A missing vibrant colour leaves the controls background
     * alone, and a missing toolbar colour makes applyThemeColors derive the tint from the toolbar
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int toolbarColor) {
        if (vibrantColor != -1) {
            this.accentColor = vibrantColor;
            LinearLayout controlsLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.accentColor);
            }
        }
        applyThemeColors(toolbarColor);
    }
    /**
     * Sets activeColor to the toolbar colour, or with -1 to the text colour of the toolbar theme,
     * and inactiveColor to a dimmed form of it computed in that theme. When the theme attribute
     * resolves to 0, -1 leaves activeColor unchanged and inactiveColor equals it. Then every
     * control of the bar is tinted, shuffle and repeat with the inactive colour until
     * updateShuffleIcon and updateRepeatIcon choose by mode.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int themeResId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.activeColor = ThemeAttributes.getTextColor(ThemeAttributes.getThemedContext(this, themeResId));
            }
        }
        else {
            this.activeColor = toolbarColor;
        }
        // Starts equal to activeColor, so without a toolbar theme inactive controls look the same
        // as active ones.
        this.inactiveColor = this.activeColor;
        int themeResId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            Context themed = ThemeAttributes.getThemedContext(this, themeResId);
            this.inactiveColor = ThemeAttributes.getDimmedColor(themed, this.activeColor);
        }
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }
        TextView timeView;
        timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(this.activeColor);
        }
    }

    /**
     * Builds the controls, the list and the playlist, then restores state. The order matters: the
     * controls stub is inflated before buttons are looked up, and the saved flags are read before
     * the playlist branch because showingTrackInfo and a pending fetch choose the load's maximum
     * age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio510124_activity_title);

        // The controls layout is inflated into the stub. With View.NO_ID the inflated root keeps
        // the id from its own layout instead of taking a new one.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Looked up only when null, so references already cached here or by updatePlayPauseButtons
        // are reused.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton button;
        button = (ImageButton) findViewById(R.id.prev);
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

        // The layout must contain this RecyclerView: it is used without a null check here and
        // later by playTrackAt, setShuffleMode, updateUi and the receivers.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use a linear layout manager
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Resolved only once per instance; a value already set before onCreate is kept.
        if (this.themeId == -1) {
            this.themeId = ThemeHelper.getThemeIndex(this);
        }

        // True when the screen was showing track info or was in the middle of fetching it. It only
        // selects the maximum playlist age below.
        boolean doExpandPlaylist;
        if (savedInstanceState != null) {
            doExpandPlaylist = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = doExpandPlaylist;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfo != null) {
                doExpandPlaylist = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Shows the restored status at once, before the service connects and updateUi decides
            // what the title should be.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitleText(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            doExpandPlaylist = false;
        }

        Intent intent = getIntent();
        // A recreated screen leaves the launch request alone: its track was played on first create.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // playFirstTrack is never carried across recreation, so a recreated screen does not
        // restart the first track.
        this.playFirstTrack = false;

        // Three cases: no manager running and the playlist expandable, which loads through the
        // manager; no manager and not expandable, which builds from resources now; or a manager
        // already running, which waits for its broadcast.
        if ( ! Audio510124_PlaylistManager.isLoadingOrExpanding(this)) {
            // No playlist manager for this activity. Is the playlist expandable?
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio510124_track_types, R.array.Audio510124_track_files);
            if (this.playlistExpandable) {
                // Yes, it is, so load it automatically.
                this.needRefreshAction = true;
                // A fresh start accepts a saved playlist up to a day old. After a restore that was
                // showing or fetching track info, a max age of 0 is passed instead.
                loadPlaylist(( ! this.showingTrackInfo && ! doExpandPlaylist) ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // Built synchronously from the four parallel resource arrays of files, titles,
                // descriptions and types, with the same id that expandPlaylist stages, so a list
                // built either way carries one id.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio510124/playlist_950968_495624_510124";
                Playlist.Builder resourceBuilder = builder.withResources(
                        this,
                        R.array.Audio510124_track_files,
                        R.array.Audio510124_track_titles,
                        R.array.Audio510124_track_descriptions,
                        R.array.Audio510124_track_types);
                // Modes come from the audio preferences, so a rebuilt playlist keeps what the user
                // last chose.
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                this.playlist = resourceBuilder.build();
                // No broadcast follows on this path, so the rows are filled right away.
                bindPlaylistToList();
            }
        }
        else {
            // Only a fresh start recomputes these flags; after recreation the saved
            // PlaylistIsExpandable and NeedRefreshAction values read above stay in force.
            if (savedInstanceState == null) {
                // A playlist manager is running for this activity. Wait for it.
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio510124_track_types, R.array.Audio510124_track_files);
                this.needRefreshAction = this.playlistExpandable; // Assume it might be.
            }
            // The menu does not exist yet at this point, so startRefreshAnimation only records the
            // request in startProgressWhenReady for onCreateOptionsMenu to act on.
            if (Audio510124_PlaylistManager.isExpanding(this)) {
                // We just reattached to a running Audio510124_PlaylistManager
                startRefreshAnimation(); // sets refreshMenuItem
            }
        }

        // Makes the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showAd(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 derives the colours from the toolbar theme; onToolbarSwatchReady can call this again
        // later with a real toolbar colour.
        applyThemeColors(-1);
    }

    /**
     * Binds the audio service with its START action and player type 0, binds the cache service,
     * registers the three local receivers and refreshes the controls. Each step is guarded, and
     * onStop undoes each one and clears its guard, so every visible period pairs one bind and one
     * registration with one release.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read again on every start, so a preference change made while the screen was stopped
        // takes effect.
        this.playerType = PodcastPreferences.getPlayerType(this);

        if ( ! this.playerBound && ! this.bindPending) {
            this.bindPending = true;
            Intent intent = new Intent(
                    "com.fentera.newdidikempot2019.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.fentera.newdidikempot2019.extra.PLAYER_TYPE", 0);
            bindService(
                    intent,
                    this.audioServiceConnection,
                    BIND_AUTO_CREATE);
        }
        // A false bindService result leaves this false, so the next onStart tries again and onStop
        // does not unbind a connection that never existed.
        if ( ! this.cacheServiceBound) {
            this.cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fentera.newdidikempot2019.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fentera.newdidikempot2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fentera.newdidikempot2019.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fentera.newdidikempot2019.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fentera.newdidikempot2019.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fentera.newdidikempot2019.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fentera.newdidikempot2019.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fentera.newdidikempot2019.Audio510124.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fentera.newdidikempot2019.Audio510124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fentera.newdidikempot2019.Audio510124.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fentera.newdidikempot2019.Audio510124.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fentera.newdidikempot2019.Audio510124.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
        }
        // Runs before the service has connected. With no service, or a service on another
        // playlist, the controls show the idle no-track state until onServiceConnected calls this
        // again.
        updateUi();
    }
    /**
     * Only expandable playlists react. A manager status of EXPANDED runs the expansion again,
     * SAVED reloads the saved file with a maximum age of one day, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status =
                    Audio510124_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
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

    /**
     * Stores the list position and playlist state on every pause, so bindPlaylistToList can scroll
     * back to the same row.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        // Cleared on each pause; onRetainCustomNonConfigurationInstance sets it again when the
        // screen is being recreated for a configuration change.
        this.retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showAd(
                this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart in the same groups. It saves an expandable playlist unless the manager is
     * already saving or expanding it, cancels the cache sync, unbinds both services, unregisters
     * the receivers, forgets cached views and stops the refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (this.playlistExpandable) {
            if ( ! Audio510124_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (this.playerBound) {
            unbindService(this.audioServiceConnection);
            this.playerBound = false;
            this.bindPending = false;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            this.audioCacheService = null;
        }
        if (this.audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Dropping these makes the next setTrackTitleText and updateUi look the views up again. A
        // null seekBar also ends the progressUpdater chain, which reschedules itself only while
        // seekBar is set.
        this.trackTitleView = null;
        this.seekBar = null;

        stopRefreshAnimation();
    }
    /**
     * Cancels a running info fetch and clears the fetch state before the superclass tears the
     * activity down; the service reference is dropped here rather than in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.gettingTrackInfo = null;

        this.audioService = null;
        super.onDestroy();
    }
    /**
     * Records that the activity is being recreated for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Writes the same keys onCreate reads back. The scroll offset is written only while the
     * track-info dialog is showing and its scroll view exists; otherwise the key is absent and
     * onCreate restores the default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() { }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it. The
     * staged playlist carries only id, modes and owner class; the track data travels as resource
     * ids in the intent. The result comes back as a PLAYLIST_EXPANDED broadcast, or an ERROR
     * broadcast with ERROR_EXPANDING, and either one stops the refresh animation started here.
     */
    private void expandPlaylist() {
        // Start the service to expand the playlist. It will broadcast when it finishes.
        Intent intent = new Intent(
                "com.fentera.newdidikempot2019.Audio510124.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio510124_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio510124/playlist_950968_495624_510124";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // Staged in the manager's static slot before startService; the PLAYLIST_EXPANDED handler
        // reads the result back from the same slot.
        Audio510124_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.fentera.newdidikempot2019.PlaylistManager.extra.FILES_RES_ID", R.array.Audio510124_track_files);
        intent.putExtra("com.fentera.newdidikempot2019.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio510124_track_titles);
        intent.putExtra("com.fentera.newdidikempot2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio510124_track_descriptions);
        intent.putExtra("com.fentera.newdidikempot2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio510124_track_types);
        intent.putExtra("com.fentera.newdidikempot2019.PlaylistManager.extra.FILENAME", "Audio510124_playlist.json");
        // The file name is the same one loadPlaylist and savePlaylist pass, so the expanded list
        // lands where later loads look for it.
        intent.putExtra("com.fentera.newdidikempot2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Attaches this.playlist to the rows, creating the adapter on first use and swapping the
     * playlist into it afterwards, then scrolls to the saved listIndex and handles a pending play
     * request. A request plays only when the service is stopped, or paused on a different
     * playlist; if it is playing, or paused on this playlist, the request is dropped and playback
     * continues. Without a bound service nothing is consumed, and onServiceConnected handles it
     * later.
     */
    private void bindPlaylistToList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio510124));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // listIndex is written by savePlaylistPosition on pause and on refresh; a missing value
        // scrolls to row 0.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
        if ((this.playlist != null) && (this.audioService != null)) {
            // Example: launched with AutoPlayTrack 3 while the service is paused on another
            // playlist, same is false, so row 3 plays and autoPlayTrack becomes -1. Paused on this
            // playlist instead, nothing plays and the request is still cleared.
            if (this.autoPlayTrack >= 0) {
                boolean same = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && ! same)) {
                    playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                if ( ! this.playFirstTrack) {
                    return;
                }
                boolean same = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && ! same)) {
                    playTrackAt(0);
                }
            }
            this.playFirstTrack = false;
        }
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track.
    private void syncServicePlaylist(Playlist playlist) {
        // The service keeps its own playlist when that does not match the new one; otherwise the
        // new instance replaces it, taking over a current index and the service's playback state.
        // The index kept is the service playlist's current index when that still points at the
        // service's current item; if not, the new playlist is searched for the current item, first
        // as an item and then by uri. Example: service index -1 with the service holding uri u,
        // found at row 5, gives current index 5. An invalid result leaves the new index as it was.
        if ((this.audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncSupported();
                if ( ! servicePlaylist.isEqualTo(this.playlist)) {
                    if ( ! servicePlaylist.matches(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) ||
                            ! AudioItem.areSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts. LOADED and EXPANDED both adopt the staged
     * playlist with the current modes and hand it to the service; LOADED also saves it back.
     * NOT_LOADED starts an expansion, SAVED is ignored, and ERROR only stops the refresh animation
     * for a failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fentera.newdidikempot2019.Audio510124.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playNow must be computed before this.playlist is replaced. It records whether
                // the service had no playlist or the old one. After the assignment, matches would
                // compare against the staged copy instead.
                boolean playNow = (Audio510124.this.audioService != null) &&
                        ((Audio510124.this.audioService.getPlaylist() == null) ||
                        (Audio510124.this.audioService.getPlaylist().matches(Audio510124.this.playlist)));
                // Keep the current shuffle and repeat modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // A null staged playlist leaves everything as it was; for LOADED nothing else
                // happens.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist staged = Audio510124_PlaylistManager.getCurrentPlaylist();
                if (staged != null) {
                    Audio510124.this.playlist = staged;
                    Audio510124.this.playlist.repeatMode = repeatMode;
                    Audio510124.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio510124.this.playlist);
                    // Fills or refreshes the rows, and may act on a pending autoplay request now
                    // that a playlist exists.
                    bindPlaylistToList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the playlist for next time.
                    savePlaylist();
                    // playNow was decided against the previous playlist. When it holds, the
                    // service receives the new instance even if syncServicePlaylist kept the
                    // service's own playlist because it did not match the new one.
                    if (playNow) {
                        Audio510124.this.audioService.setPlaylist(Audio510124.this.playlist);
                        Audio510124.this.audioService.startPosition = 0;
                    }
                    updateUi();
                    // If the service is paused on this playlist, the elapsed time starts blinking,
                    // as a Paused broadcast would make it.
                    if ((Audio510124.this.audioService != null) &&
                            isPlaylistPlaying() &&
                            (Audio510124.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (Audio510124.this.titleBlinker != null) {
                            Audio510124.this.titleBlinker.start();
                        }
                    }
                }
            }
            else if ("com.fentera.newdidikempot2019.Audio510124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Automatically start the service to expand and load the playlist. It will broadcast when it finishes.
                expandPlaylist();
            }
            else if ("com.fentera.newdidikempot2019.Audio510124.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED but without saving, since expandPlaylist
                // already asked the manager to save after expanding; the refresh animation is
                // stopped even when nothing was staged.
                boolean playNow = (Audio510124.this.audioService != null) &&
                        ((Audio510124.this.audioService.getPlaylist() == null) ||
                        (Audio510124.this.audioService.getPlaylist().matches(Audio510124.this.playlist)));
                // Keep the current shuffle and repeat modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist staged = Audio510124_PlaylistManager.getCurrentPlaylist();
                if (staged != null) {
                    Audio510124.this.playlist = staged;
                    Audio510124.this.playlist.repeatMode = repeatMode;
                    Audio510124.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio510124.this.playlist);
                    bindPlaylistToList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playNow) {
                        Audio510124.this.audioService.setPlaylist(Audio510124.this.playlist);
                        Audio510124.this.audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ( ! "com.fentera.newdidikempot2019.Audio510124.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                    "com.fentera.newdidikempot2019.Audio510124.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.fentera.newdidikempot2019.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusString);
                    // Only a failed expansion changes the screen, by stopping the refresh
                    // animation it started; load and save failures change nothing here.
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Called by the adapter for a tapped row; negative positions are ignored.
     */
    @Override
    public final void onTrackSelected(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
    }

    /**
     * Makes row index current in the local playlist and, with a bound service, hands it the
     * playlist and sends the play action with TRACK_INDEX, starting at position 0 and not paused.
     * The item is read from the adapter, so index is a row position; without an adapter item or a
     * service nothing is sent. trackTitleView is cleared so the next updateUi takes the title from
     * the service instead of the old status text.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item;
        item = adapter != null?
                adapter.getItem(index)
                : null;
        if (item != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                this.audioService.setStartPaused(false);
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.fentera.newdidikempot2019.extra.TRACK_INDEX", index);
                startService(intent);
                trackTitleView = null;
                // If the connection is not up, the same play intent is also used to bind, and
                // onServiceConnected then runs updateUi; when already bound the controls are
                // refreshed at once.
                if ( ! this.playerBound) {
                    // We want it to be running.
                    this.bindPending = true;
                    bindService(
                            intent,
                            this.audioServiceConnection,
                            BIND_AUTO_CREATE);
                }
                else {
                    updateUi();
                }
            }
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes, separate from the activity's
     * own getPreferences file used for the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(
                "com.fentera.newdidikempot2019.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service and the local playlist, updates the icon, commits the
     * mode to the audio preferences and shows the toast when one is given; menu choices pass null
     * and get no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so a getRepeatMode call right after sees the new
                // value.
                editor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }
    /**
     * Sets the mode on the local playlist and on the service's playlist, shuffling each when
     * switching to SHUFFLE; switching back only changes the mode field. The service's playlist is
     * shuffled only when there is no local playlist or hasSameTracks reports a difference, so when
     * both hold the same tracks only the local one is shuffled here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((this.playlist == null) ||
                        (! servicePlaylist.hasSameTracks(this.playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // The rows show the order the player follows.
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        updateShuffleIcon(mode);
        // Modes go to the named preferences file from getAudioPreferences, read back by
        // getShuffleMode and getRepeatMode. Scroll position uses the activity's own preferences
        // instead.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }
    /**
     * Reads REPEAT_MODE with OFF as the default. valueOf never returns null and throws for a name
     * that is not a constant, so the fallback to the playlist, the service and finally OFF is
     * reached only when no preferences object is returned; setRepeatMode writes the value as
     * mode.name().
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            String val = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(val);
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }
    /**
     * Same scheme as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            String val = preferences
                    .getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(val);
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    /**
     * Stores the first fully visible row as listIndex, or 0 when no row is fully visible, together
     * with the playlist's playback state name and current index, in the activity's preferences.
     */
    private void savePlaylistPosition() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the options menu. The refresh item stays only when needRefreshAction is set, and is
     * then kept in refreshMenuItem so a refresh requested before the menu existed can start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens; an unknown repeat mode falls back to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.shuffle_mode_off;
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                }
                else { // Playlist.ShuffleMode.SHUFFLE
                    itemId = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Refresh saves the list position and expands again. The shuffle entries leave handled false,
     * so the superclass also sees them after the mode has changed, and the repeat entries count as
     * handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                handled = true;
                break;
            // Always answers with the no_current_track toast; no scrolling is done.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Builds the share text from the service's track when it has one: its title wrapped in
            // listening_to unless empty or equal to no_track, then the uri when shareable.
            // Example: title Song with shareable uri u gives listening_to(Song), a space, then u.
            // Without a service track it describes the playlist's current row, and an empty result
            // falls back to the theme name.
            case R.id.share:
                String message = "";
                if ((this.audioService != null) &&
                        this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getTrackTitle();
                    if (trackTitle != null) {
                        if ((trackTitle.length() > 0) &&
                                ! trackTitle.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasShareableUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                }
                else if ((this.playlist != null) &&
                        (this.playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    message = describeItem(currentItem);
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ThemeHelper.getThemeName(this, this.themeId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
        }
        return handled ||
                super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is bound and holds a playlist that matches ours. Playback state is
     * not checked. Most controls use this to decide between commanding the service and acting on
     * the local playlist.
     */
    private boolean isPlaylistPlaying() {
        return (this.audioService != null) &&
                (this.playlist != null) &&
                this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Group ids carry the action and the item id carries the track index: 1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 track info, 11–19 playback and cache (see
     * PlaylistAdapter.addCacheMenuItems). onContextItemSelected reads them back, and groups 1–3
     * also serve as permission request codes.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, int index) {
        // Entries are built only for a valid row. An item that cannot be read still gets a generic
        // title and the ringtone, notification, alarm and share entries, which read the row again
        // when chosen.
        if ((this.playlist != null) && this.playlist.isValidIndex(index)) {
            final AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
                // The last argument tells the adapter whether this row is the one the service is
                // playing from this playlist.
                PlaylistAdapter.addCacheMenuItems(menu, index, item, this.audioCacheService, this.audioService,
                        isPlaylistPlaying() && this.playlist.isCurrentIndex(index));
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // There's no need to set ringtone on WiFi-only device.
            if (this.ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }
    /**
     * The item id is the row index and the group id the action, as set in
     * onCreateTrackContextMenu. For groups 1 to 3 the write-settings check comes first and the
     * storage permission second. Example: notification on row 4 without write-settings access
     * stores 2 and 4 as pending and opens the settings screen; onActivityResult later calls
     * saveRingtoneWithPermission(2, 4), which ends in setRingtone(4, TYPE_NOTIFICATION).
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        final int index = item.getItemId();
        if (index != AdapterView.INVALID_POSITION) {
            switch (item.getGroupId()) {
                case 1:
                    if (this.ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            saveRingtoneWithPermission(
                                    1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    // Counts as handled even when the entry is switched off, so the superclass
                    // never sees these groups.
                    handled = true;
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            saveRingtoneWithPermission(
                                    2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            saveRingtoneWithPermission(
                                    3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    handled = true;
                    break;
                // Shares one row's description, or shows a toast when there is no playlist or the
                // row cannot be read.
                case 4: {
                    Intent intent = null;
                    if (this.shareMenuEnabled) {
                        if (this.playlist != null) {
                            AudioItem audioItem;
                            audioItem = this.playlist.getItem(index);
                            if (audioItem != null) {
                                String message = describeItem(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, ThemeHelper.getThemeName(this, this.themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                }
                // Only records the item and shows the progress dialog; onPrepareDialog starts the
                // fetch, and onTrackInfoReady or the basic runnable closes the dialog.
                case 6: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            this.gettingTrackInfo = audioItem;
                            // onPrepareDialog for DIALOG_GETTING_TRACK_INFO starts the actual fetch
                            // for gettingTrackInfo.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;
                }
                case 11:
                {
                    // Download the track and play it when done.
                    if (this.playlist != null) {
                        AudioItem audioItem =
                                this.playlist.getItem(index);
                        // Only remote tracks that are not live streams are downloaded.
                        if ((audioItem != null) && audioItem.isRemote() &&
                                ! audioItem.source.isLive()) {
                            // Builds the play intent to send once the download completes. It names
                            // the track index, player type 0, the playlist id, the manager's
                            // action prefix and the title when there is one, plus a pending intent
                            // for a load of the saved playlist file; each pending intent gets its
                            // own code from RequestCodes.next.
                            int code = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.fentera.newdidikempot2019.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.fentera.newdidikempot2019.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.fentera.newdidikempot2019.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.fentera.newdidikempot2019.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.fentera.newdidikempot2019.extra.PLAYLIST_MANAGER_PREFIX", Audio510124_PlaylistManager.getActionPrefix());
                            if (title != null && ! title.isEmpty()) {
                                playIntent.putExtra("com.fentera.newdidikempot2019.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio510124_PlaylistManager.createLoadIntent(this, "Audio510124_playlist.json");
                            playIntent.putExtra("com.fentera.newdidikempot2019.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent =
                                    PendingIntent.getService(
                                            this,
                                            code,
                                            playIntent,
                                            0); // flags
                            if (pendingIntent != null) {
                                // A bound cache service gets the request directly; otherwise the
                                // same request goes as a DOWNLOAD intent with AUTOPLAY set and the
                                // pending play intent attached.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.startDownload(
                                            audioItem.uri,
                                            false,
                                            true,
                                            pendingIntent
                                    );
                                } else {
                                    Intent downloadIntent = new Intent("com.fentera.newdidikempot2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.fentera.newdidikempot2019.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.fentera.newdidikempot2019.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.fentera.newdidikempot2019.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 12:
                {
                    // Download the track (without playing when done).
                    if (this.playlist != null) {
                        AudioItem audioItem =
                                this.playlist.getItem(index);
                        if ((audioItem != null) && audioItem.isRemote() &&
                                ! audioItem.source.isLive()) {
                            // Same download path without a play intent; the intent form sets
                            // AUTOPLAY to false.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.fentera.newdidikempot2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fentera.newdidikempot2019.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.fentera.newdidikempot2019.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Cancelling needs the bound cache service; without it nothing is sent.
                case 13:
                {
                    // Cancel download.
                    if ((this.playlist != null) && (this.audioCacheService != null)) {
                        AudioItem audioItem =
                                this.playlist.getItem(index);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;
                }
                case 14:
                {
                    // Play track, now.
                    playTrackAt(index);
                    handled = true;
                    break;
                }
                case 15:
                {
                    // Play track, now that it's cached.
                    playTrackAt(index);
                    handled = true;
                    break;
                }
                case 16:
                {
                    // Pause playback.
                    if (this.audioService != null) {
                        // Acts only when the service is on this playlist and the row is its
                        // current one; other rows are ignored.
                        if ((this.playlist != null) &&
                                this.playlist.matches(this.audioService.getPlaylist()) &&
                                this.playlist.isCurrentIndex(index)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setStartPaused(false);
                            startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;
                }
                case 17:
                {
                    // Stop playback.
                    if (this.audioService != null) {
                        if ((this.playlist != null) &&
                                this.playlist.matches(this.audioService.getPlaylist()) &&
                                this.playlist.isCurrentIndex(index)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setStartPaused(false);
                            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;
                }
                // For the current row of this playlist, playback is sought back to 0 and the cache
                // progress reset; for any other row only the progress is reset, and only with a
                // bound cache service. The rows are redrawn whenever something was reset.
                case 18:
                {
                    // Restart buffering and playback.
                    boolean updateList = false;
                    if ((this.audioService != null) && (this.playlist != null)) {
                        if (this.playlist.matches(this.audioService.getPlaylist()) &&
                                this.playlist.isCurrentIndex(index)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setStartPaused(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                // Reset download progress.
                                this.audioCacheService.setProgress(this.playlist.getTrackKey(index), 0);
                            }
                            updateList = true;
                        }
                        else if (this.audioCacheService != null) {
                            // Reset download progress.
                            this.audioCacheService.setProgress(this.playlist.getTrackKey(index), 0);
                            updateList = true;
                        }
                        if (updateList) {
                            RecyclerView.Adapter adapter =
                                    this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 19:
                {
                    // Delete track from cache.
                    if ((this.playlist != null) ) {
                        AudioItem audioItem =
                                this.playlist.getItem(index);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteFromCache(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.fentera.newdidikempot2019.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fentera.newdidikempot2019.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }
    /**
     * Request code for the system write-settings screen, recognised in onActivityResult; the
     * storage permission requests use the group numbers 1 to 3 instead.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Second step of the ringtone chain. It records the pending request, then sets the sound at
     * once when storage write access is granted. Otherwise it asks, with a rationale dialog first
     * when the platform says one should be shown, using the group number as request code so
     * onRequestPermissionsResult knows the type. Refusing the rationale dialog clears the pending
     * request.
     */
    private void saveRingtoneWithPermission(int type, int index) {
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio510124.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio510124.this.pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Audio510124.this.pendingRingtoneType = -1;
                                        Audio510124.this.pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio510124.this.pendingRingtoneType = -1;
                                Audio510124.this.pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else {
                // We aren't asking the user for explanation, so just ask.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // Groups map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm.
                // pendingTrackIndex equals the index stored at the top of this method.
                case 1:
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }
    }
    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * with back goes to the cancel listener.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1 to 3 are the group numbers passed by saveRingtoneWithPermission; a grant
     * sets the matching sound for the pending row. The pending request is cleared after every
     * result, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }
    /**
     * First step of the ringtone chain. OK opens the system write-settings screen for this package
     * and keeps the pending request for onActivityResult; cancel or back clears it.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = index;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.fentera.newdidikempot2019"));
                            Audio510124.this.startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                            return;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            Audio510124.this.pendingRingtoneType = -1;
                            Audio510124.this.pendingTrackIndex = -1;
                            return;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    Audio510124.this.pendingRingtoneType = -1;
                    Audio510124.this.pendingTrackIndex = -1;
                }
            }
        );
    }
    /**
     * Before API 23 writing system settings needs no runtime grant, so this is true; from API 23
     * on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings =
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                        Settings.System.canWrite(this) :
                        true;
        return canWriteSettings;
    }

    /**
     * Callback for a finished fetch. The task state is cleared at once on the calling thread, and
     * the dialog work is posted to the main handler. A result that is non-null and not the
     * TrackMetadata.empty() instance appends its description after a blank line and builds a
     * five-line stream section: online or offline, current and unique listeners, peak, maximum and
     * bitrate. Example: title Radio with description Jazz gives Radio, two line separators, Jazz.
     * Otherwise only the title shows.
     */
    void onTrackInfoReady(
            final AudioItem item,
            final TrackMetadata result) {
        this.pendingTask = null;
        this.gettingTrackInfo = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    if ((result != null) && (result != TrackMetadata.empty())) {
                        String lineFeed = System.getProperty("line.separator");
                        if (result.getDescription().length() > 0) {
                            Audio510124.this.trackInfoTitle =
                                    item.title + lineFeed + lineFeed +
                                    result.getDescription();
                        }
                        else {
                            Audio510124.this.trackInfoTitle =
                                    item.title;
                        }
                        Audio510124.this.trackInfoShoutcast =
                            Audio510124.this.getString(
                                    result.online != 0 ?
                                            R.string.metadata_status_online
                                            : R.string.metadata_status_offline) +
                            lineFeed +
                            Audio510124.this.getString(
                                    R.string.metadata_current_listeners,
                                    result.currentListeners,
                                    result.uniqueListeners) +
                            lineFeed +
                            Audio510124.this.getString(
                                    R.string.metadata_peak_listeners,
                                    result.peakListeners) +
                            lineFeed +
                            Audio510124.this.getString(
                                    R.string.metadata_max_listeners,
                                    result.maxListeners) +
                            lineFeed +
                            Audio510124.this.getString(
                                    R.string.metadata_bitrate,
                                    result.bitrate);
                    }
                    else {
                        Audio510124.this.trackInfoTitle =
                                item.title;
                        Audio510124.this.trackInfoShoutcast =
                                "";
                    }
                    Audio510124.this.trackInfoArtist =
                            "";
                    Audio510124.this.trackInfoAlbum =
                            "";
                    Audio510124.this.trackInfoYear =
                            "";
                    Audio510124.this.trackInfoDescription =
                            item.description;
                    // New content opens scrolled to the top; artist, album and year were just
                    // emptied, so those sections stay hidden.
                    Audio510124.this.trackInfoScrollY = 0;
                    // Set the showingTrackInfo flag before showing the dialog.
                    Audio510124.this.showingTrackInfo = true;
                    refreshTrackInfoViews();
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }
    /**
     * False for a null uri or for the uri stored in lastBadHtml, so only other live uris are
     * queried.
     */
    private boolean isNewHtml(String uri) {
        return ( uri != null ) &&
                ! uri.equals(this.lastBadHtml);
    }
    /**
     * Forgets the finished fetch, as onTrackInfoReady does, once the progress dialog is removed.
     */
    void dismissTrackInfoState() {
        this.pendingTask = null;
        this.gettingTrackInfo = null;
    }
    /**
     * Pushes the trackInfo* fields into the track-info dialog's views, through the same code that
     * fills them when the dialog is shown. Does nothing before that dialog has been created.
     */
    void refreshTrackInfoViews() {
        if (this.trackInfoDialog != null) {
            onPrepareDialog(DIALOG_TRACK_INFO, this.trackInfoDialog);
        }
    }
    /**
     * Readies the track-info dialog for new content: it opens scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        this.trackInfoScrollY = 0;
    }
    /**
     * Ids for the managed dialogs, passed to showDialog and removeDialog and dispatched in
     * onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Creates a managed dialog once per id. The track-info dialog keeps its view and itself in
     * fields so onPrepareDialog and onSaveInstanceState can reach them, and OK or cancel clears
     * showingTrackInfo. The progress dialog is indeterminate; cancelling it during a fetch cancels
     * the task, clears the fetch state and removes the dialog so the next request builds a fresh
     * one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                this.trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                Audio510124.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio510124.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                this.trackInfoDialog = dialog;
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    /**
     * DIALOG_TRACK_INFO shows each section (heading, rule line, text) only when its text is
     * non-empty. DIALOG_GETTING_TRACK_INFO starts the fetch for gettingTrackInfo each time the
     * dialog is prepared.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (this.trackInfoView != null) {
                    TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or missing title shows the track_has_no_title text instead of
                        // hiding the section.
                        if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
                            titleView.setText(this.trackInfoTitle);
                        }
                        else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View view;
                    TextView textView;
                    view = this.trackInfoView
                            .findViewById(R.id.artist_heading);
                    View line =
                            this.trackInfoView
                                    .findViewById(R.id.artist_line);
                    textView = (TextView) this.trackInfoView
                            .findViewById(R.id.artist_text);
                    if ((this.trackInfoArtist != null) &&
                            (this.trackInfoArtist.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = this.trackInfoView
                            .findViewById(R.id.album_heading);
                    line =
                            this.trackInfoView
                                    .findViewById(R.id.album_line);
                    textView = (TextView) this.trackInfoView
                            .findViewById(R.id.album_text);
                    if ((this.trackInfoAlbum != null) &&
                            (this.trackInfoAlbum.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = this.trackInfoView
                            .findViewById(R.id.year_heading);
                    line =
                            this.trackInfoView
                                    .findViewById(R.id.year_line);
                    textView = (TextView) this.trackInfoView
                            .findViewById(R.id.year_text);
                    if ((this.trackInfoYear != null) &&
                            (this.trackInfoYear.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = this.trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    line =
                            this.trackInfoView
                                    .findViewById(R.id.shoutcast_line);
                    textView = (TextView) this.trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if ((this.trackInfoShoutcast != null) &&
                            (this.trackInfoShoutcast.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = this.trackInfoView
                            .findViewById(R.id.description_heading);
                    line =
                            this.trackInfoView
                                    .findViewById(R.id.description_line);
                    textView = (TextView) this.trackInfoView
                            .findViewById(R.id.description_text);
                    if ((this.trackInfoDescription != null) &&
                            (this.trackInfoDescription.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved offset is applied in a posted runnable, after the scroll
                            // view has laid out its new text; it is restored only when a
                            // description is shown.
                            final ScrollView scrollView =
                                    (ScrollView) this.trackInfoView
                                            .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView
                                                .scrollTo(0, Audio510124.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                if (this.gettingTrackInfo != null) {
                    final AudioItem item = this.gettingTrackInfo;

                    // Live sources are queried only when the uri is not lastBadHtml. Otherwise the
                    // dialog shows just the title and description at once.
                    if (item.source.isLive()) {
                        if (isNewHtml(item.uri)) {
                            StreamInfoTask task =
                                    new StreamInfoTask(new Audio510124_StreamInfoListener(this, item));
                            this.pendingTask = task;
                            task
                                .execute(item.uri)
                                ;
                        } else if (this.mainHandler != null) {
                            this.mainHandler.post(new Audio510124_BasicTrackInfoRunnable(this, item));
                        }
                    } else {
                        TrackInfoCallback listener = new Audio510124_TrackInfoCallback(this, item);
                        // Assets are opened from the playlist's folder when it is set. Example:
                        // folder songs and uri a.mp3 open songs/a.mp3. If the file cannot be
                        // opened, the fetch state is cleared and the basic title and description
                        // are posted instead.
                        if (item.isAsset()) {
                            try {
                                AssetInfoTask task =
                                        new AssetInfoTask(listener);
                                this.pendingTask = task;
                                String uri = item.uri;
                                String prefix = this.playlist.folder;
                                if ((prefix != null) && ! "".equals(prefix)) {
                                    uri = prefix + '/' + uri;
                                }
                                task
                                    .execute(getAssets().openFd(uri))
                                    ;
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.pendingTask = null;
                                this.gettingTrackInfo = null;
                                if (this.mainHandler != null) {
                                    this.mainHandler.post(new Audio510124_BasicTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            // Any other item is fetched by uri with RemoteInfoTask, reporting to
                            // the same callback.
                            RemoteInfoTask task =
                                    new RemoteInfoTask(listener);
                            this.pendingTask = task;
                            task
                                .execute(item.uri)
                                ;
                        }
                    }
                }
                else {
                    // No item to fetch: the removal is posted, so it runs after this preparation
                    // has returned.
                    if (this.mainHandler != null) {
                        this.mainHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }});
                    }
                }
                break;
        }
    }
    /**
     * Only the write-settings screen result is handled here. If access is now granted and a
     * request is pending, the chain continues to the storage permission step; otherwise the
     * pending request is dropped. The superclass always gets the result as well.
     */
    @Override
    protected void onActivityResult(int requestCode, int result, Intent data) {
        switch (requestCode) {
            case REQUEST_MANAGE_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if ((this.pendingRingtoneType != -1) &&
                            (this.pendingTrackIndex != -1)) {
                        saveRingtoneWithPermission(
                                this.pendingRingtoneType,
                                this.pendingTrackIndex);
                    }
                }
                else {
                    this.pendingRingtoneType = -1;
                    this.pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, result, data);
    }

    // There's no need to set ringtone on WiFi-only device.
    private boolean hasTelephony() {
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present, so the ringtone entry is still
        // offered.
        return (mgr == null) || (mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    /**
     * Final step of the chain. It checks that external storage is mounted, a playlist exists and
     * the index is valid, refuses live streams for every type and the ringtone type on devices
     * without telephony, then starts SetRingtoneService with the item, the playlist folder and the
     * RingtoneManager type. Each refusal is reported with a toast.
     */
    private void setRingtone(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fentera.newdidikempot2019.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.fentera.newdidikempot2019.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.fentera.newdidikempot2019.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Only the three RingtoneManager types used above are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }
    /**
     * Formats an item as its title followed by album, artist and year in parentheses, the present
     * ones separated by commas, then a space and the uri when shareable. Example: title Song,
     * album A, artist B and no year give Song (A, B). An item with no title uses its uri alone.
     * The text is always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String message = "";
        if (item != null) {
            String text = item.title;
            if ((text != null) && (text.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
                message = text;
            } else {
                text = item.uri;
                if ((text != null) && (text.length() > 0)) {
                    message = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * Dispatches the controls bar. Play hands the playlist to the service and plays its current
     * index. Previous and next command the service when it is on this playlist, and otherwise only
     * move the local current row and redraw the rows. Shuffle toggles between its two modes, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // 0 is used only without a playlist; a playlist with no current row gives -1,
                    // which is passed to the service as given.
                    int index = (this.playlist != null)? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.fentera.newdidikempot2019.extra.TRACK_INDEX", index);
                    intent.putExtra("com.fentera.newdidikempot2019.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter =
                            this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter =
                            this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view if the menu exists; otherwise records the request for
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }
    /**
     * Collapses the refresh item and drops any recorded request, so a later menu creation does not
     * start the animation again.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Refreshes the controls bar from the service. The seek bar is looked up on every call because
     * onStop drops it. With no service, or one on another playlist, everything resets to 0:00 and
     * no_track and the rows are redrawn. Otherwise the bar is enabled, scaled to the duration and
     * set to the position, with -1 shown as 0:00, and while playing progressUpdater is scheduled
     * one second later. The seek listener is reinstalled on each call and seeks the service only
     * while it stays on this playlist.
     */
    private void updateUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if ((this.audioService == null) ||
                    ! isPlaylistPlaying()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter =
                        this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            this.seekBar.setEnabled(true);
            int currentTimeMillis;
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is taken from the service when the title view is not cached or the
                // status is missing or no_track, so a status or error text already shown is kept.
                // playTrackAt clears trackTitleView to force this refresh.
                if ((this.trackTitleView == null) || (this.statusText == null) ||
                        (this.statusText.equals(getString(R.string.no_track)))) {
                    setTrackTitleText(this.audioService.getTrackTitle());
                }
                currentTimeMillis = this.audioService.getPosition();
                if (currentTimeMillis != -1) {
                    this.seekBar.setProgress(currentTimeMillis);
                    setCurrentTimeText(TimeFormatter.format(currentTimeMillis));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                currentTimeMillis = this.audioService.getDuration();
                if (currentTimeMillis != -1) {
                    setTotalTimeText(TimeFormatter.format(currentTimeMillis));
                } else {
                    setTotalTimeText("0:00");
                }
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio510124.this.audioService != null) {
                        if (isPlaylistPlaying()) {
                            Audio510124.this.audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAgeMillis as the maximum age; 0
     * is passed when a restore was showing or fetching track info. The answer is PLAYLIST_LOADED,
     * or PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Start the service to load the playlist. It will broadcast when it finishes.
        Intent intent = new Intent(
                "com.fentera.newdidikempot2019.Audio510124.PlaylistManager.action.LOAD",
                null,
                this,
                Audio510124_PlaylistManager.class);
        intent.putExtra("com.fentera.newdidikempot2019.PlaylistManager.extra.FILENAME", "Audio510124_playlist.json");
        intent.putExtra("com.fentera.newdidikempot2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }
    /**
     * The SAVE intent carries only the file name; the playlist itself goes through the manager's
     * static slot, so it is staged just before startService.
     */
    private void savePlaylist() {
        // Start the service to save the playlist. It will broadcast when it finishes.
        Intent intent = new Intent(
                "com.fentera.newdidikempot2019.Audio510124.PlaylistManager.action.SAVE",
                null,
                this,
                Audio510124_PlaylistManager.class);
        intent.putExtra("com.fentera.newdidikempot2019.PlaylistManager.extra.FILENAME", "Audio510124_playlist.json");
        Audio510124_PlaylistManager.setCurrentPlaylist(this.playlist);

        startService(intent);
    }

    /**
     * Shows exactly one of play and pause; playing counts only when the service is on this
     * playlist. Buttons not yet cached are looked up here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the shuffle drawable with the inactive tint; SHUFFLE
     * keeps the current drawable and only switches to the active tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * OFF and unknown modes show the plain repeat icon in the inactive colour; ONE_TRACK shows the
     * single-track icon and ALL_TRACKS the plain icon, both ending in the active colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView;
        imageView =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeAttributes.getColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(color);
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Null or empty messages are ignored; the one toast is created on first use and only its text
     * is replaced afterwards.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (this.statusToast == null) {
                this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.statusToast != null) {
                this.statusToast.setText(message);
                this.statusToast.show();
            }
        }
    }

    /**
     * False when no cache service is bound or the file name is null or empty. Otherwise it checks
     * whether the file of that name exists in the service's cache directory. The sync task passes
     * a record's filename here.
     */
    static boolean hasCachedFileInternal(Audio510124 activity, String fileName) {
        return (activity.audioCacheService != null) &&
                fileName != null && fileName.length() > 0 &&
                new File(activity.audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Runs on a background thread and reconciles the cache service's record of each playlist row
     * with the files on disk and with what the audio service is doing, returning whether any
     * record changed; onPostExecute then redraws the rows. activity must be set before execute, as
     * onServiceConnected does.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio510124 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if ((this.activity.playlist != null)  && (this.activity.audioCacheService != null)) {
                // Read once for the whole pass, so every row is judged against the same
                // connectivity.
                final boolean wifi = ConnectivityChecker.isWifiConnected();
                final boolean isConnected = ConnectivityChecker.isConnected();

                if (this.activity.audioService != null) {
                    final boolean playing =
                            this.activity.playlist
                                    .matches(this.activity.audioService.getPlaylist());
                    // When the service is on another playlist the comparison uses an empty item,
                    // so no row counts as current.
                    final AudioItem serviceItem = playing ?
                                    this.activity.audioService.getCurrentItem() :
                                    AudioItem.empty();

                    final int count = activity.playlist.size();
                    for (int index = 0; index < count; ++index) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = this.activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean atCurrent = AudioItem.areSameTrack(item, serviceItem);
                        if (this.activity.audioCacheService.containsItem(uri)) {
                            final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                            // A record marked cached keeps the mark only while on Wi-Fi with its
                            // file present in the cache directory; otherwise the mark is cleared.
                            if (cacheItem.cached) {
                                if ( ! (wifi && hasCachedFileInternal(this.activity, cacheItem.filename))) {
                                    // Cached file is missing.
                                    this.activity.audioCacheService.setCachedFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (wifi && hasCachedFileInternal(this.activity, cacheItem.filename)) {
                                    // Mark as cached.
                                    this.activity.audioCacheService.setCachedFlag(uri, true);
                                }
                                else {
                                    // Reset status, so it can be played while downloading.
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued downloads resume when any connection is up, for remote tracks
                            // that are not live streams; records still saying PLAYING or STREAMING
                            // for a row the service is not on become STOPPED.
                            if (isConnected && ( state == CacheItem.CacheState.QUEUED) ){
                                // Resume downloading.
                                if (item.isRemote() &&
                                        !item.source.isLive()) {
                                    this.activity.audioCacheService.download(item.uri);
                                }
                            }
                            else if (((state == CacheItem.CacheState.PLAYING) ||
                                    (state == CacheItem.CacheState.STREAMING)) &&
                                    ( ! playing || ! atCurrent)) {
                                this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current row takes its state from the service: STREAMING or PLAYING
                        // while playing, PAUSED when paused. A stopped service leaves the record
                        // and the changed flag alone.
                        if (playing && atCurrent) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.audioCacheService.setStatus(uri,CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    this.activity.audioCacheService.setStatus(uri,CacheItem.CacheState.PLAYING);
                                }
                            }
                            else {
                                if ( ! this.activity.audioService.isPaused()) {
                                    continue;
                                }
                                this.activity.audioCacheService.setStatus(uri,CacheItem.CacheState.PAUSED);
                            }
                            changed = true;
                        }
                    }
                }
                else {
                    // Without an audio service only the cached mark and DOWNLOADED records are
                    // reconciled, as above; queued downloads are not resumed and no status is
                    // derived from playback.
                    final int count = this.activity.playlist.size();
                    for (int index = 0; index < count; ++index) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = this.activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (this.activity.audioCacheService.containsItem(uri)) {
                            final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                if (wifi && hasCachedFileInternal(this.activity, cacheItem.filename)) {
                                    // Cached file exists and is ready to be played.
                                    continue;
                                }
                                // Cached file is missing.
                                this.activity.audioCacheService.setCachedFlag(uri, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (wifi && hasCachedFileInternal(this.activity, cacheItem.filename)) {
                                    // Mark as cached.
                                    this.activity.audioCacheService.setCachedFlag(uri, true);
                                }
                                else {
                                    // Reset status, so it can be played while downloading.
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }
        @Override
        protected final void onCancelled() {
        }
        /**
         * Cancellation or no change skips the redraw.
         */
        @Override
        protected final void onPostExecute(Object result) {
            final Boolean changed = (Boolean) result;
            if (! isCancelled() && changed && (this.activity.recyclerView != null)) {
                RecyclerView.Adapter adapter =
                        this.activity.recyclerView
                                .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies the audio service's broadcasts to the controls, ignoring every one of them while the
     * service is not on this playlist. State changes also redraw the rows so each row can show the
     * new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( ! isPlaylistPlaying()) {
                return;
            }
            if ("com.fentera.newdidikempot2019.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must name an AudioService.PlaybackState constant; valueOf throws
                // on a null or unknown value.
                String stateString = intent.getStringExtra("com.fentera.newdidikempot2019.extra.STATE");
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the pause button and a zeroed position as soon as
                    // preparation begins, and stops any blink left from a pause.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    // Stopped zeroes the position, shows play, stops the blink and blanks the
                    // title unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if ((statusText != null) &&
                                ( ! statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitleText("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fentera.newdidikempot2019.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.fentera.newdidikempot2019.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.fentera.newdidikempot2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String displayed = getString(R.string.no_track);
                String text = intent.getStringExtra(
                        "com.fentera.newdidikempot2019.extra.NOW_PLAYING_TEXT");
                if ((text != null) && (text.length() != 0)) {
                    displayed = text;
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            ( ! statusText.equals(getString(R.string.no_track)))) {
                        displayed = "";
                    }
                }
                setTrackTitleText(displayed);
            } else if ("com.fentera.newdidikempot2019.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fentera.newdidikempot2019.broadcast.ERROR".equals(action)) {
                // Error messages replace the title text; a missing message is ignored.
                String errorMessage = intent
                        .getStringExtra("com.fentera.newdidikempot2019.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }
    private ServiceConnection audioServiceConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder binder) {
                    // The binder must be a ServiceBinder; the reference it holds can yield null,
                    // which the following checks allow for.
                    audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

                    // bindPending stays true until onStop, which together with this flag keeps
                    // onStart from binding twice.
                    Audio510124.this.playerBound = true;
                    updateUi();

                    if (audioService != null) {
                        if (isPlaylistPlaying() &&
                                (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }

                    // If the service already holds a non-empty playlist that matches ours, the
                    // activity adopts the service's instance so both sides share one current index
                    // and mode state. If the service holds nothing, ours is handed to it. A
                    // pending autoPlayTrack wins over playFirstTrack, and each is consumed once.
                    if ((playlist != null) && (audioService != null)) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                            if (playlist.matches(servicePlaylist)) {
                                playlist = servicePlaylist;
                                audioService.startPosition = 0;
                                audioService.setStartPaused(false);
                                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(servicePlaylist);
                                }
                            }
                        } else {
                            // No playlist is loaded.
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                            audioService.setStartPaused(false);
                        }
                        if (autoPlayTrack >= 0) {
                            playTrackAt(autoPlayTrack);
                            autoPlayTrack = -1;
                            playFirstTrack = false;
                        } else if (playFirstTrack) {
                            playTrackAt(0);
                            playFirstTrack = false;
                        }
                    }
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    // Only the bound flag is cleared; audioService keeps its reference until
                    // onDestroy.
                    Audio510124.this.playerBound = false;
                }
            };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private ServiceConnection cacheServiceConnection =
        new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                // Each time the connection comes up, this screen's cache file is merged into the
                // service's records and a fresh sync pass starts; onStop cancels the pass.
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                Audio510124.this.cacheServiceBound = true;
                audioCacheService.setCurrentFilename("audio_cache.dat");
                audioCacheService.loadAndMerge("Audio510124_cache.dat");
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Audio510124.this;
                cacheTask.execute();
            }
            @Override
            public void onServiceDisconnected(ComponentName className) {
                Audio510124.this.cacheServiceBound = false;
                // cacheStatusReporter is cleared here; audioCacheService keeps its reference until
                // onStop.
                cacheStatusReporter = null;
            }
        };

    /**
     * Moves the seek bar and elapsed time once a second while the service is playing. It
     * reschedules itself only while the service reports playing and seekBar is set, so pausing,
     * stopping or onStop ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTimeMillis = audioService.getPosition();
                    if (currentTimeMillis != -1) {
                        seekBar.setProgress(currentTimeMillis);
                        setCurrentTimeText(TimeFormatter.format(currentTimeMillis));
                    }
                    else {
                        seekBar.setProgress(currentTimeMillis);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio510124.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Time views are looked up on first use and cached.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView =
                    (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView =
                    (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even when no title view can be found, so saved state and later
     * comparisons still see the last text.
     */
    private void setTrackTitleText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView =
                    (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }
    /**
     * Stops the blink only when the elapsed-time view exists, and then forces it visible so a stop
     * in the hidden half of the blink does not leave it hidden.
     */
    private void stopTitleBlink() {
        if (this.titleBlinker != null) {
            if (this.currentTimeView != null) {
                this.titleBlinker.stop();
                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }
}
