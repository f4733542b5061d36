/*
 * Shows one episode of a playlist and drives its playback and offline download through two bound
 * services: an audio service that plays tracks, and a cache service that downloads them and keeps
 * a status and a playback position for each URI. onStart binds both services and registers three
 * local broadcast receivers. onStop saves the cache, unbinds the services and unregisters the
 * receivers, so every service reference can be null between those calls and nearly every method
 * checks for it. loadTrack fills the views for trackIndex, the receivers react to player,
 * downloader and cache events for the current URI, and syncPlaybackUi and progressUpdater keep the
 * seek bar in step with the player.
 */
package com.jalrivel.app043;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * The episode on screen is always the pair playlist plus trackIndex. A trackIndex of -1 means no
 * track has been loaded yet, and most helpers then resolve to a null item or an empty URI.
 */
public class Podcast33077_Episode extends AndromoActivity {

    /**
     * Static switch read by onPrepareOptionsMenu and onCreateContextMenu. While it is false, the
     * download entries stay hidden even for remote, uncached episodes.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Shared by every instance of this screen and used only by isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * Created with the no-argument constructor during construction, so it posts to the main
     * thread. The DELETED branch of AudioCacheServiceReceiver uses it to restore the normal status
     * text after a delay.
     */
    private final Handler handler = new Handler();
    /**
     * Both listeners are created once and reused, so updatePlayPauseButtons can point buttonsView
     * at either one without allocating a new listener on every state change.
     */
    private Podcast33077_Episode.PlayClickListener playListener = new Podcast33077_Episode.PlayClickListener();
    private Podcast33077_Episode.PauseClickListener pauseListener = new Podcast33077_Episode.PauseClickListener();
    /**
     * Stays -1 until onCreate searches the activity class array. loadTrack passes it to
     * AnalyticsHelper.getActivityLabel.
     */
    int activityIndex = -1;
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    /**
     * Set to true just before bindService is called and reset only in onStop. Together with
     * audioBound it keeps onStart from issuing a second bind while the first connection is still
     * pending.
     */
    private boolean audioBinding;
    /**
     * True only after onServiceConnected has obtained a non-null service. onStop unbinds when this
     * flag or audioBinding is set.
     */
    private boolean audioBound;
    /**
     * Runs each time the audio service connects. It links this screen's playlist with whatever the
     * service already holds, so that a returning user sees the playback that is already running
     * instead of replacing it.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // get service
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            if (audioService == null) {
                return;
            }

            audioBound = true;

            // The seek bar is synced before the playlists are reconciled. syncPlaybackUi only
            // treats the track as current when both playlists match, so otherwise it shows the
            // stored cache progress instead.
            syncPlaybackUi();

            // When this screen has a playlist, it adopts the service's instance if the two are the
            // same playlist, so indices and states are shared. It hands its own playlist to the
            // service only when the service is empty, or when the service is idle with a different
            // playlist. For example, if another podcast is Paused in the service, its playlist is
            // left in place and the service keeps it.
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.getCount() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                    } else if (servicePlaylist.playerState != AudioService.PlayerState.Preparing
                            && servicePlaylist.playerState != AudioService.PlayerState.Playing
                            && servicePlaylist.playerState != AudioService.PlayerState.Paused) {
                        audioService.setPlaylist(playlist);
                        // Player type 2 marks playback started from an episode screen. The
                        // STATE_CHANGED receiver and the adoption branch below compare against
                        // this same value.
                        audioService.playerType = 2;
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                }
                // The options menu is rebuilt so that onPrepareOptionsMenu can use the service,
                // which has just become available, to decide the go-to-track and download entries.
                supportInvalidateOptionsMenu();

                // If the playlist's current track is the one on screen and the service is paused
                // on that same item, the current-time text starts blinking to show that playback
                // is paused.
                if (audioService != null && (playlist.getCurrentIndex() == trackIndex) && (audioService.currentState == AudioService.PlayerState.Paused)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null && audioItem.isSameItem(audioService.getCurrentItem())) {
                        startBlinker();
                    }
                }
            } else {
                // With no playlist of its own, the screen takes the service's playlist only when
                // that playlist has items, was started with player type 2, and belongs to this
                // screen. It belongs when ownerClassName equals this class name exactly or when
                // ownerId is a substring of the class name. It then shows the service's current
                // track.
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.getCount() > 0 && audioService.getPlayerType() == 2) {
                    String cn = Podcast33077_Episode.this.getClass().getName();
                    if (cn.equals(servicePlaylist.ownerClassName) || cn.contains(servicePlaylist.ownerId)) {
                        playlist = servicePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears the references so that every null check elsewhere skips calls into the
            // service. The service itself is not rebound here.
            audioBound = false;
            audioService = null;
        }
    };
    /**
     * The initial value applies only until onStart reads the user's default from
     * PodcastPreferences. The play button and context item 15 use it, while item 14 always
     * streams.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Can be replaced by the PlaylistManager's current playlist, by the service's instance, or by
     * the playlist from a new intent. Every lookup of the episode goes through
     * getItem(trackIndex).
     */
    private Playlist playlist;
    private int trackIndex = -1;
    private boolean shareEnabled = true;
    private int toolbarColor;
    /**
     * Fallback tint for the icons and text in the control bar. applyTint overwrites it with the
     * theme's contrast colour or with an override colour.
     */
    private int toolbarTint = 0xdfffffff;
    private TextView statusText;
    private MenuItem goToTrackItem;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private ProgressBar downloadProgress;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheStarted;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Runs when the cache service connects. It loads the cache index files first, so that the
     * status and progress lookups for the current episode that follow see stored data.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // get service
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            if (audioCacheService != null) {
                // The shared cache file and the per-podcast file are both loaded. onStart reloads
                // the same pair when the service is already bound.
                audioCacheService.loadCacheFile("audio_cache.dat");
                audioCacheService.loadLegacyCacheFile("Podcast33077_cache.dat");


                if (playlist != null) {


                    // trackIndex can still be -1 here. In that case getItem is expected to yield
                    // null, and only the menu refresh runs.
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        updateStatusFromCache(audioItem.uri);
                        if (audioService != null) {
                            // While the service is playing this very track, syncPlaybackUi and
                            // progressUpdater own the seek bar. Stored progress is applied only
                            // when this track is not the one in the service, so a live position is
                            // never pulled back to an older saved value.
                            boolean trackIsCurrent = (playlist.matches(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
                            if (!trackIsCurrent) {
                                updateProgressFromCache(audioItem.uri);
                            }
                        } else {
                            updateProgressFromCache(audioItem.uri);
                        }
                    }

                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCacheService = null;
        }
    };
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Each run flips the current-time text between visible and invisible. startBlinker and
     * stopBlinker post and remove the task through the Blinker's own handler and interval.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (flashVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                flashVisible = !flashVisible;
            }
        }
    });
    /**
     * Starts false, so the first blink tick hides the text and the next one shows it again.
     */
    private boolean flashVisible;
    private Podcast33077_Episode.FileDownloaderReceiver fileDownloaderReceiver;
    private Podcast33077_Episode.AudioServiceReceiver audioReceiver;
    private Podcast33077_Episode.AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Polls the service once a second while this screen shows the playing track. It reposts itself
     * only while isPlaying() is true, so pausing or stopping ends the loop, and syncPlaybackUi
     * starts it again. Because onStop nulls seekBar, a pending run after stop does nothing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null) {
                if (audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                    // Positions for another playlist or another track are ignored, but the loop
                    // keeps running so that it catches the moment the shown track becomes current.
                    boolean trackIsCurrent = ((playlist != null && playlist.matches(audioService.getPlaylist())) && audioService.currentTrackIndex == trackIndex);

                    if (trackIsCurrent) {
                        int pos = audioService.getCurrentPosition();
                        // A position of zero or less is shown as 0:00 rather than being formatted.
                        // For example, 65000 ms is formatted by TimeFormatter.formatMillis, while
                        // 0 always shows 0:00.
                        if (pos > 0) {
                            seekBar.setProgress(pos);

                            setCurrentTime(TimeFormatter.formatMillis(pos));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };
    /**
     * Held as a lazy reference. onStop clears it, and getSeekBar, resetSeekBar and syncPlaybackUi
     * look it up again by id.
     */
    private SeekBar seekBar;


    @Override
    protected boolean isParentReachable() {

        // Delegates to the shared NavigationHelper with the "material" style string.
        return navigationHelper.canReachParent(this, "material");
    }


    @Override
    public String[] getParentClassNamesArray() {
        // The same class-name array that onCreate searches to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast33077_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // Set the main content layout of the Activity
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Builds the control bar, wires up the buttons and resolves activityIndex. Binding to the
     * services waits until onStart, so onCreate uses no service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained here because onStart registers all three receivers with this manager and onStop
        // unregisters them with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast33077_activity_title);

        // inflate track viewstub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub in the layout is swapped for the episode control layout before it is
            // inflated. Passing View.NO_ID to setInflatedId lets the inflated
            // root keep the id that its own layout gives it.
            stub.setLayoutResource(R.layout.episode_controls);

            stub.setInflatedId(View.NO_ID);

            // inflate ViewStub before get view reference
            View controls_bar = stub.inflate();

            if (controls_bar == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only when they are still null, then get the shared listeners.
        // Registering them for a context menu makes a long press open the menu built in
        // onCreateContextMenu.
        if (playButton == null)

        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)

        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)

        {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null)

        {
            registerForContextMenu(buttonsView);
        }


        // Finds the position of the Podcast33077 list screen, not of this class, in the class
        // array by adding the package prefix to each entry. The labelled break leaves both loops
        // on the first match. For example, an entry "Podcast33077" at position 4 gives
        // activityIndex 4, and with no match it stays -1.
        if (activityIndex == -1) {
            int[] activityIndexes = new int[]{R.array.activity_000_classes};

            int activityIdx = -1;

            // find the position of this activity in the activity class list
            search:
            for (int arrayId : activityIndexes) {
                String[] classNames = getResources().getStringArray(arrayId);

                String packagePrefix = getPackageName() + ".";
                for (int classIndex = 0; classIndex < classNames.length; classIndex++) {
                    if ("com.jalrivel.app043.Podcast33077".equals(packagePrefix + classNames[classIndex])) {
                        activityIdx = classIndex;
                        break search;
                    }
                }
            }
            activityIndex = activityIdx;
        }

        // Restores the index written under "Track" by onSaveInstanceState. If playlist is not set
        // yet, the track is shown later by onStart, which calls loadTrack for any stored index
        // other than -1.
        if (savedInstanceState != null) {
            // restore state
            trackIndex = savedInstanceState.getInt("Track");


            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        // A TRACK_INDEX extra of -1 or a missing extra reaches loadTrack as -1. The guard at the
        // top of loadTrack then leaves trackIndex unchanged.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();

            if (intent != null) {
                int ti = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast33077_PlaylistManager.getCurrentPlaylist();

                loadTrack(ti);
            }
        }

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        PlaybackStopHelper.setUp(this, contentAdLayout);

        // Makes the hardware volume keys change the music stream while this screen is in front,
        // whether or not anything is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 selects the theme-derived tint. onToolbarSwatchReady may later call this again with a
        // colour taken from the artwork swatch.
        applyTint(-1);
    }

    /**
     * A value of -1 means derive the tint: the contrast colour of the theme's toolbar_theme
     * attribute, applied only when that attribute resolves to a value other than 0. Any other
     * value is used as the tint directly. Because -1 is also the int for opaque white, white
     * cannot be passed as an override and always takes the theme path.
     */
    private void applyTint(int overridePrimaryColor) {
        if (overridePrimaryColor == -1) {
            int toolbar_theme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (toolbar_theme != 0) {
                toolbarTint = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, toolbar_theme));
            }
        } else {
            toolbarTint = overridePrimaryColor;
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps the icon's alpha shape and replaces its colour, so the play and pause
            // glyphs take on exactly the tint colour.
            playView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        TextView current_time = (TextView) findViewById(R.id.time_current);
        if (current_time != null) {
            current_time.setTextColor(toolbarTint);
        }

        TextView status_text = (TextView) findViewById(R.id.status_text);
        if (status_text != null) {
            status_text.setTextColor(toolbarTint);
        }

        TextView time_total = (TextView) findViewById(R.id.time_total);
        if (time_total != null) {
            time_total.setTextColor(toolbarTint);
        }

        TextView track_text = (TextView) findViewById(R.id.track_text);
        if (track_text != null) {
            track_text.setTextColor(toolbarTint);
        }

        TextView date_text = (TextView) findViewById(R.id.date_text);
        if (date_text != null) {
            date_text.setTextColor(toolbarTint);
        }
    }

    /**
     * Called with swatch colours, where -1 means no primary colour is available. The control bar
     * and episode header get the primary colour as background, and the tint is always reapplied
     * from primaryColorDark, which may itself be -1 and then falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryColorDark) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }

            controls = (LinearLayout) findViewById(R.id.episode_header);

            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyTint(primaryColorDark);
    }

    /**
     * Runs on every return to the screen. It reloads the episode, rereads the play mode, binds
     * both services if needed, registers the receivers and syncs the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The PlaylistManager's current playlist is used only when this screen has none, so a
        // playlist adopted from the service or from onNewIntent survives a stop and start.
        if (playlist == null) {
            playlist = Podcast33077_PlaylistManager.getCurrentPlaylist();
        }


        if (playlist != null) {
            // A known trackIndex takes priority over the intent. This is the path that applies an
            // index restored in onCreate once a playlist exists.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();

                if (intent != null) {
                    int ti = intent.getIntExtra("TRACK_INDEX", -1);

                    if (ti != -1) {
                        loadTrack(ti);
                    }
                }
            }
        }


        // Reread on every start, so a change made in PodcastPreferences takes effect as soon as
        // the user returns to this screen.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // audioBinding is set before bindService. A second onStart before the connection arrives
        // therefore does not bind again, and the START action with player type 2 tells the service
        // which kind of player is connecting.
        if (!audioBound && !audioBinding) {
            // bind service
            audioBinding = true;
            Intent intent = new Intent("com.jalrivel.app043.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.jalrivel.app043.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // startService is called before bindService, which makes the cache service a started
        // service. It keeps running and can finish downloads after onStop unbinds. cacheStarted
        // blocks a second start while the connection is still pending.
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent intent = new Intent("com.jalrivel.app043.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound) {
            if (audioCacheService != null) {
                audioCacheService.loadCacheFile("audio_cache.dat");
                audioCacheService.loadLegacyCacheFile("Podcast33077_cache.dat");

            }
        }

        // Each receiver is registered only while its field is null. onStop unregisters it and
        // clears the field, so every start and stop pair registers each receiver exactly once.
        if (audioReceiver == null)

        {
            // register broadcast receiver
            IntentFilter intentFilter = new IntentFilter("com.jalrivel.app043.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.jalrivel.app043.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.jalrivel.app043.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.jalrivel.app043.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.jalrivel.app043.broadcast.ERROR");
            // The default category is added to each filter, matching how the intents are broadcast
            // through LocalBroadcastManager.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Podcast33077_Episode.AudioServiceReceiver();


            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (fileDownloaderReceiver == null)

        {
            // register broadcast receiver
            IntentFilter intentFilter = new IntentFilter("com.jalrivel.app043.FileDownloader.broadcast.DOWNLOADED");

            intentFilter.addAction("com.jalrivel.app043.FileDownloader.broadcast.PROGRESS");

            intentFilter.addAction("com.jalrivel.app043.FileDownloader.broadcast.CANCELLED");

            intentFilter.addAction("com.jalrivel.app043.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new Podcast33077_Episode.FileDownloaderReceiver();

            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }

        if (audioCacheReceiver == null)

        {
            // register broadcast receiver
            IntentFilter intentFilter = new IntentFilter("com.jalrivel.app043.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.jalrivel.app043.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.jalrivel.app043.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.jalrivel.app043.AudioCache.broadcast.DELETED");

            intentFilter.addAction("com.jalrivel.app043.AudioCache.broadcast.CANCELLED");

            intentFilter.addAction("com.jalrivel.app043.AudioCache.broadcast.ERROR");
            intentFilter.addAction("com.jalrivel.app043.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.jalrivel.app043.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // The filter covers downloaded, status change, already-in-cache, deleted, cancelled,
            // error, loaded and downloading actions. The receiver only reacts to actions whose
            // intents pass this filter.
            this.audioCacheReceiver = new Podcast33077_Episode.AudioCacheServiceReceiver();

            if (this.audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(this.audioCacheReceiver, intentFilter);
            }
        }

        // Run last, after the receivers are registered. If the audio service is already connected,
        // the seek bar and buttons are correct right away; otherwise the connection callback runs
        // it again.
        syncPlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Handles a relaunch of this screen with a new episode. setIntent makes the new extras visible
     * to the getIntent calls in onStart, and the playlist is replaced only when the
     * PlaylistManager has one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {

            setIntent(intent);
            Playlist playlist = Podcast33077_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.playlist = playlist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The cache is saved before the service reference is cleared below. The reference passed
        // may already be null when the cache service never connected.
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);

        // Unbinding also resets audioBinding, so the next onStart binds again; a bind still waiting
        // for its connection is released too. The service reference is cleared because
        // onServiceDisconnected is not called for an unbind made by this screen.
        if (audioBound || audioBinding) {

            unbindService(audioConnection);

            audioBound = false;
            audioBinding = false;

            audioService = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // cacheStarted is reset along with cacheBound, so the next onStart starts and binds
            // the cache service again.
            cacheStarted = false;
            audioCacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Cached view references are dropped so they are looked up again. Clearing seekBar also
        // makes a pending progressUpdater run end without reposting itself.
        statusText = null;
        seekBar = null;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        PlaybackStopHelper.setUp(this, contentAdLayout);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Only the track index is saved. The playlist itself comes back from the PlaylistManager
        // or from the service in onStart.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * The four items are kept in fields, so that updateGotoTrackItem and updateDownloadMenuItems
     * can toggle them later without rebuilding the menu. Share is shown as an action when it fits,
     * or removed entirely when shareEnabled is false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Passing the inflater and true to the three-argument superclass method lets the base
        // activity add its own entries to the same menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Go-to-track is visible only when the service plays this playlist with a valid current
        // index other than the shown one. For example, if the service is on track 3 and this
        // screen shows track 5, it is visible, and selecting it loads track 3.
        if (goToTrackItem != null) {
            boolean visible = false;

            if (playlist != null && audioService != null) {
                boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (playlistIsPlaying && currentTrack != -1 && currentTrack != trackIndex) {
                    visible = true;
                }
            }
            goToTrackItem.setVisible(visible);
        }

        if (downloadsEnabled && audioCacheService != null && playlist != null) {

            String uri = getCurrentUri();
            AudioItem audioItem = playlist.getItem(trackIndex);

            // Download and cancel need a remote item that is not yet cached; delete needs a cached
            // remote item. Local, resource and missing items hide all three entries.
            boolean audioIsDownloadable = (audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(uri));

            if (downloadItem != null)

            {
                downloadItem.setVisible(audioIsDownloadable && isDownloadable(uri));

            }

            if (cancelDownloadItem != null)

            {
                // Cancel is shown while the URI is queued or downloading, which is exactly the set
                // of states that isDownloading accepts.
                cancelDownloadItem.setVisible(audioIsDownloadable && isDownloading(uri));
            }
            if (deleteItem != null)

            {
                deleteItem.setVisible(audioItem != null && audioItem.isRemote() && (audioCacheService.isCached(getCurrentUri())));

            }
        } else

        {
            if (downloadItem != null)

            {
                downloadItem.setVisible(false);

            }

            if (cancelDownloadItem != null)

            {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null)

            {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Rewind acts only when the service holds this playlist. It seeks the service's
            // current track to 0 and clears the stored progress of the playlist's current item,
            // but it moves the on-screen bar only when that current item is the shown episode.
            case R.id.rewind:

                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null) {

                        if (isTrackCurrent()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }

                return true;


            // Jumps the screen to whatever track the playlist marks as current. A toast explains
            // the case with no current track or with no playlist.
            case R.id.goto_current_track:

                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();

                    if (currentTrack != -1) {
                        loadTrack(currentTrack);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return true;


            // When the cache service is not bound, the same download is sent as a DOWNLOAD intent
            // with AUTOPLAY false. The download can therefore start even before or without a
            // binding.
            case R.id.download:

                if (audioCacheService != null) {

                    audioCacheService.download(getCurrentUri(), false);
                } else {
                    Intent intent = new Intent("com.jalrivel.app043.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.jalrivel.app043.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.jalrivel.app043.extra.AUTOPLAY", false);
                    startService(intent);
                }

                return true;


            // Deletion falls back to a DELETE intent in the same way. The outcome reaches the
            // screen later as a DELETED broadcast for the URI.
            case R.id.delete:

                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentUri());
                } else {
                    Intent intent = new Intent("com.jalrivel.app043.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.jalrivel.app043.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }

                return true;


            // Cancelling needs the bound service and has no intent fallback, so it does nothing
            // while the cache service is unbound.
            case R.id.cancel_download:

                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }

                return true;


            // Opens the preference screen. On return, onStart rereads the default play mode.
            case R.id.preferences:

                startActivity(new Intent(this, PodcastPreferences.class));
                return true;


            // Builds a share line from the title, then a bracketed part with artist, album and
            // formatted date joined by ", ", then a space and the item's URI. For example, a title
            // "Ep 1" with artist "A" and album "B" and no date gives "Ep 1 (A, B) " followed by
            // the URI. A pubDate that DateParser cannot parse is dropped, so an item that has only
            // an unparseable date gets "Ep 1 () ".
            case R.id.share:

                String text = "";
                String headingText = this.getTitle().toString();

                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String pubDate = audioItem.pubDate;

                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasPubDate = pubDate != null && pubDate.length() > 0;

                        if (hasArtist || hasAlbum || hasPubDate) {
                            title += " (";

                            if (hasArtist) {
                                title += artist;

                                if (hasAlbum) {
                                    title += ", " + album;
                                }

                                if (hasPubDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(), (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                    }
                                }
                            } else if (hasAlbum) {
                                title += album;

                                if (hasPubDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(), (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                    }
                                }

                            } else if (hasPubDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    title += DateUtils.formatDateTime(this, date.getTime(), (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                }
                            }

                            title += ")";
                        }

                        title += " ";

                        title += audioItem.uri;
                        text = title;
                    }
                    // This runs whenever a playlist exists. If the item at trackIndex is null,
                    // headingText becomes an empty string instead of the screen title.
                    headingText = text;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The text goes through the listening_to format string and is sent as plain text
                // to any app that accepts ACTION_SEND.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, headingText));
                startActivity(shareIntent);

                return true;


            // Stop is sent as a STOP intent rather than a direct call, and only while the service
            // holds this playlist.
            case R.id.stop:

                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.jalrivel.app043.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }

                return true;


            default:
                return super.onOptionsItemSelected(item);
        }


    }

    /**
     * Adds an entry only if no entry with that id exists yet, so running the checks below more
     * than once never shows duplicate entries.
     */
    private static void addMenuItem(ContextMenu menu, int id, int text) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, text);
        }
    }

    /**
     * Builds a long-press menu with fixed numeric ids that onContextItemSelected switches on: 11
     * download and play, 12 download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind,
     * 19 delete. Only the header is set when the cache service or the playlist is missing.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);

            // Uses the same test as the options menu: remote and not cached. Items that fail it
            // get plain play and pause controls instead of the download and stream choices.
            boolean audioIsDownloadable = (currentItem != null && currentItem.isRemote() && !audioCacheService.isCached(getCurrentUri()));


            if (audioIsDownloadable) {
                if (downloadsEnabled) {
                    if (isDownloadable(getCurrentUri())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                }
                if (isDownloading(getCurrentUri())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                String currentUri = getCurrentUri();
                CacheItem.Status currentStatus;

                if (audioCacheService != null) {
                    currentStatus = audioCacheService.getState(currentUri);

                    // Streaming is offered only while the URI is not already streaming,
                    // downloading, downloaded, playing or paused. A URI with status NONE, QUEUED,
                    // CANCELLED or ERROR gets the stream entry.
                    boolean canStream = currentStatus != CacheItem.Status.STREAMING &&
                            currentStatus != CacheItem.Status.DOWNLOADING &&
                            currentStatus != CacheItem.Status.DOWNLOADED &&
                            currentStatus != CacheItem.Status.PLAYING &&
                            currentStatus != CacheItem.Status.PAUSED;

                    if (canStream) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }
                }
                // isTrackCurrent does not look at the player state, so isPlaying and
                // isPaused are added here to offer pause only while playing, and stop while
                // playing or paused.
                if (isTrackCurrent() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isTrackCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                if (audioService != null) {
                    if (!(isTrackCurrent() && audioService.isPlaying())) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);

                    }
                    if (isTrackCurrent() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isTrackCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else if (!(isTrackCurrent() && audioService.isPlaying())) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }

            }

            // Rewind is offered only when the bar is past zero. A null seekBar, as after onStop,
            // hides it.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

            }

            if (audioCacheService.isCached(getCurrentUri())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Downloads with autoplay. The pending intent from Podcast33077.buildPlayPendingIntent
            // carries the playlist, the track and the title, so playback can start once the
            // download finishes, even when the request goes through the intent fallback with
            // AUTOPLAY and AUTOPLAY_INTENT.
            case 11:

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        int requestID = IdGenerator.nextId();

                        PendingIntent pendingIntent = Podcast33077.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestID);

                        if (audioCacheService != null) {
                            audioCacheService.download(getCurrentUri(), false, true, pendingIntent);
                        } else {
                            Intent intent = new Intent("com.jalrivel.app043.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.jalrivel.app043.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("com.jalrivel.app043.extra.AUTOPLAY", true);
                            intent.putExtra("com.jalrivel.app043.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }

                        getActivityTitleForAnalytics();
                    }
                }

                return true;


            case 12:

                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                } else {
                    Intent intent = new Intent("com.jalrivel.app043.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.jalrivel.app043.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.jalrivel.app043.extra.AUTOPLAY", false);
                    startService(intent);
                }

                return true;


            case 13:

                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }

                return true;


            // Item 14 always streams, whatever the preference. Item 15 uses the play mode read
            // from preferences in onStart.
            case 14:

                playTrack(PlayMode.STREAM);

                getActivityTitleForAnalytics();

                return true;


            case 15:

                playTrack(playMode);

                getActivityTitleForAnalytics();

                return true;


            case 16:

                // Pausing only acts when the shown track is the service's current track, and
                // pausePlayback checks this again itself.
                if (isTrackCurrent()) {
                    pausePlayback();
                }

                return true;


            case 17:

                // Stop and rewind below repeat the logic of the options menu items, including the
                // rule that the bar moves only for the shown track.
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.jalrivel.app043.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }

                return true;


            case 18:

                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null) {
                        if (isTrackCurrent()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }

                return true;


            case 19:

                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentUri());
                } else {
                    Intent intent = new Intent("com.jalrivel.app043.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.jalrivel.app043.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;


            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Looks the bar up lazily because onStop clears the field. It returns null when the layout has
     * no seek bar.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * True when the service holds this same playlist, whichever track in it is current. Stop and
     * rewind use this looser test.
     */
    private boolean isPlaylistActive() {
        return ((audioService != null && playlist != null) && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * True whenever the service's current index in this playlist equals trackIndex, whatever the
     * player state. Callers add isPlaying or isPaused where the state matters.
     */
    private boolean isTrackCurrent() {
        return ((audioService != null && playlist != null) && (playlist.matches(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex));
    }

    /**
     * Every status except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING allows a new download. For
     * example, NONE, STREAMING, PAUSED, CANCELLED and ERROR all return true. Without a bound cache
     * service it returns false.
     */
    private boolean isDownloadable(String uri) {
        if (audioCacheService != null) {
            CacheItem.Status status = audioCacheService.getState(uri);

            boolean canDownload = (status != CacheItem.Status.QUEUED &&
                    status != CacheItem.Status.DOWNLOADING &&
                    status != CacheItem.Status.DOWNLOADED &&
                    status != CacheItem.Status.PLAYING);

            return canDownload;
        }
        return false;
    }

    /**
     * True only for QUEUED and DOWNLOADING, and false without a bound cache service.
     */
    private boolean isDownloading(String uri) {
        if (audioCacheService != null) {
            CacheItem.Status status = audioCacheService.getState(uri);

            return (status == CacheItem.Status.QUEUED ||
                    status == CacheItem.Status.DOWNLOADING);
        }
        return false;
    }

    /**
     * The cache entry is marked PAUSED before the PAUSE intent is sent, so the status shown for
     * the URI is already PAUSED when the service broadcasts its new state.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean trackIsCurrent = (playlist.matches(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);

            if (trackIsCurrent) {
                if (audioCacheService != null) {
                    audioCacheService.setState(getCurrentUri(), CacheItem.Status.PAUSED);
                }


                Intent intent = new Intent("com.jalrivel.app043.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Returns the bar position in milliseconds, or 0 when there is no seek bar. playTrack sends it
     * as SEEK_TO and also stores it as the URI's progress.
     */
    private int getSeekPosition() {
        int seekPosition = 0;

        if (getSeekBar() != null) {

            seekPosition = seekBar.getProgress();
        }
        return seekPosition;
    }

    /**
     * Does nothing unless selectTrack accepts trackIndex. It then gives the service this playlist
     * with continuous play and picks a route: local and resource items play directly; remote items
     * that are not live streams play from the cache if cached, stream in STREAM mode, or start an
     * autoplay download otherwise.
     */
    private void playTrack(final PlayMode playmode) {
        if (playlist != null && playlist.selectTrack(trackIndex)) {
            // resume or start playback
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setContinuous(true);
            }
            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null) {
                if (audioItem.isLocal() || audioItem.isResource()) {
                    // playback can be played directly from the device
                    Intent intent = new Intent("com.jalrivel.app043.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.jalrivel.app043.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.jalrivel.app043.extra.PLAYER_TYPE", 2);
                    // The bar position is both sent as SEEK_TO and stored as progress, so playback
                    // resumes where the user left the bar, including a point the user dragged to
                    // while nothing was playing.
                    int seekTo = getSeekPosition();
                    intent.putExtra("com.jalrivel.app043.extra.SEEK_TO", seekTo);
                    if (audioCacheService != null) audioCacheService.setProgress(audioItem.uri, seekTo);
                    setStatusText(CacheItem.Status.PLAYING);
                    startPlayService(intent);
                } else if (!audioItem.isLiveStream() && audioItem.isRemote()) {
                    // playback needs to be streamed or cached
                    if (audioCacheService != null) {
                        if (audioCacheService.isCached(audioItem.uri)) {
                            // playback is in cache
                            Intent intent = new Intent("com.jalrivel.app043.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.jalrivel.app043.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.jalrivel.app043.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition();
                            intent.putExtra("com.jalrivel.app043.extra.SEEK_TO", seekTo);
                            audioCacheService.setProgress(audioItem.uri, seekTo);

                            // If the service is already streaming this same URI, the label stays
                            // STREAMING even though a cached copy now exists.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                // already being streamed
                                setStatusText(CacheItem.Status.STREAMING);
                            } else {
                                setStatusText(CacheItem.Status.PLAYING);
                            }
                            startPlayService(intent);
                        } else {
                            // not in cache
                            if (playmode == PlayMode.STREAM) {
                                Intent intent;
                                intent = new Intent("com.jalrivel.app043.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                                intent.putExtra("com.jalrivel.app043.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.jalrivel.app043.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekPosition();
                                intent.putExtra("com.jalrivel.app043.extra.SEEK_TO", seekTo);
                                audioCacheService.setProgress(audioItem.uri, seekTo);

                                // In the opposite case, when the service is already playing this
                                // URI from the cache, the label reads PLAYING rather than
                                // STREAMING.
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
                                    // already playing from cache
                                    setStatusText(CacheItem.Status.PLAYING);
                                } else {
                                    setStatusText(CacheItem.Status.STREAMING);
                                }
                                startPlayService(intent);
                            } else if (isDownloadable(audioItem.uri)) {
                                String uri = audioItem.uri;
                                if (uri != null && uri.length() > 0) {
                                    boolean autoplay = true;
                                    if (NetworkUtil.isStorageAvailable()) {
                                        audioCacheService.setProgress(audioItem.uri, getSeekPosition());
                                        boolean downloadStarted = audioCacheService.download(uri, false, autoplay, Podcast33077.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, IdGenerator.nextId()));
                                        if (!downloadStarted) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex. Every receiver
     * compares broadcast URIs against this value.
     */
    private String getCurrentUri() {
        String uri = "";
        if (playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                uri = currentItem.uri;
            }
        }
        return uri;
    }

    /**
     * Empty or null names never match, so a broadcast without a file extra cannot be taken for the
     * current episode while getCurrentUri is empty.
     */
    private boolean isCurrentFile(String file) {
        return (file != null && file.length() > 0) && file.equals(getCurrentUri());
    }

    /**
     * STOPPED and READY clear the label. Every other status shows the text from getLabel, so the
     * status line is blank while an episode is idle.
     */
    private void setStatusText(CacheItem.Status status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.Status.STOPPED || status == CacheItem.Status.READY) {
                statusText.setText("");
            } else {

                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Shows free text such as buffering, byte progress or error details. It uses the same view as
     * setStatusText, and the next status update replaces the text.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Fills every episode view for the given index, then sets status, progress, menus and buttons
     * from both services. An index whose item is null leaves trackIndex and all views unchanged.
     */
    private void loadTrack(int index) {
        if (playlist != null) {

            final AudioItem currentAudioItem = playlist.getItem(index);

            if (currentAudioItem != null) {
                trackIndex = index;

                String title = currentAudioItem.title;
                String description = currentAudioItem.description;
                String dateString = "";

                // A parseable date is shown relative to now with minute resolution and abbreviated
                // units, such as a few minutes or days ago. An unparseable pubDate is shown as its
                // raw text.
                if (currentAudioItem.pubDate != null && currentAudioItem.pubDate.length() > 0) {
                    Date date = DateParser.parse(currentAudioItem.pubDate);

                    Date today = new Date();

                    if (date != null)

                    {
                        dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateString = currentAudioItem.pubDate;
                    }
                }

                TextView title_text = (TextView) findViewById(R.id.title_text);
                if (title_text != null) {
                    title_text.setText(title);
                }
                TextView track_text = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The position is shown 1-based. For example, trackIndex 0 in a playlist of 12
                    // items is formatted through x_of_y with 1 and 12.
                    String trackText = getString(R.string.x_of_y, (trackIndex + 1), playlist.getCount());

                    if (track_text != null) {
                        track_text.setText(trackText);
                        track_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (track_text != null) {
                        track_text.setVisibility(View.GONE);
                    }
                }

                TextView date_text = (TextView) findViewById(R.id.date_text);
                if (dateString != null && dateString.length() > 0) {


                    if (date_text != null) {
                        date_text.setText(dateString);
                        date_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (date_text != null) {
                        date_text.setVisibility(View.GONE);
                    }
                }

                TextView description_text = (TextView) findViewById(R.id.description_text);
                if (description_text != null) {
                    if (description != null) {
                        description_text.setText(description);
                    } else {
                        description_text.setText(getString(R.string.no_description));
                    }
                }


                TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
                View artistLineView = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) findViewById(R.id.artist_text);

                String artist = "";

                if (artist != null && artist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(artist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {

                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                updateStatusFromCache(currentAudioItem.uri);

                CacheItem.Status status;

                if (audioCacheService != null) {
                    status = audioCacheService.getState(currentAudioItem.uri);
                } else {
                    status = CacheItem.Status.NONE;
                }

                // Any download bar left over from the previous episode is hidden unless this
                // episode is downloading. The next PROGRESS broadcast shows it again.
                if (status != CacheItem.Status.DOWNLOADING)

                {
                    hideDownloadProgress();
                }

                updateProgressFromCache(currentAudioItem.uri);

                // The duration is in seconds and the bar works in milliseconds to match service
                // positions, so 90 seconds gives a max of 90000. When the duration is 0 or less,
                // the max and the total time are left unchanged here.
                if (currentAudioItem.duration > 0)

                {
                    setTotalTime(TimeFormatter.formatSeconds(currentAudioItem.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(currentAudioItem.duration * 1000);
                    }
                }

                updateGotoTrackItem();
                updateDownloadMenuItems();

                // The same state-to-UI mapping as the STATE_CHANGED receiver. A Playing state
                // syncs the bar, Paused starts blinking, Stopped resets the bar, and Preparing
                // shows buffering for a remote file that is not cached.
                if (audioService != null) {
                    updatePlayPauseButtons(audioService.isPlaying());

                    AudioService.PlayerState state = audioService.getState();

                    if (state == AudioService.PlayerState.Playing) {
                        syncPlaybackUi();

                        stopBlinker();

                        // resolveCacheStatus prefers the cache's own label. A cached file that is
                        // playing can therefore read DOWNLOADED, while an uncached one reads
                        // PLAYING.
                        setStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.Status.PLAYING));

                    } else if (state == AudioService.PlayerState.Paused) {
                        startBlinker();

                        setStatusText(CacheItem.Status.PAUSED);


                    } else if (state == AudioService.PlayerState.Stopped) {
                        resetSeekBar();

                        stopBlinker();

                        setStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.Status.STOPPED));

                    } else if (state == AudioService.PlayerState.Preparing) {
                        stopBlinker();

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                // a remote file that is not cached has to be buffered
                                if (audioItem.isRemote()) {
                                    if (audioCacheService == null || !audioCacheService.isCached(audioItem.uri)) {
                                        // show status message
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }

                }


                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(AnalyticsHelper.getActivityLabel(this, activityIndex)).append(")");
            }
        }
    }

    /**
     * Visible when the service plays this playlist and its current index differs from the shown
     * track. The menu is invalidated only when the visibility actually changes, which avoids a
     * rebuild on every call.
     */
    private void updateGotoTrackItem() {
        if (goToTrackItem != null)

        {
            boolean menuVisible = goToTrackItem.isVisible();

            boolean visible = (audioService != null && trackIndex != -1 && isPlaylistActive() && !(playlist != null && playlist.getCurrentIndex() == trackIndex));

            if (menuVisible != visible) {
                goToTrackItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Follows the same rules as onPrepareOptionsMenu, but compares them with the current
     * visibility and invalidates the menu once, at the end, only if something changed. Here cancel
     * is visible only while the status is DOWNLOADING.
     */
    private void updateDownloadMenuItems() {
        boolean shouldInvalidate = false;

        if (audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem audioItem = playlist.getItem(trackIndex);

            boolean audioIsDownloadable = (audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(uri));

            if (downloadItem != null)

            {
                boolean menuVisible = downloadItem.isVisible();

                boolean visible = audioIsDownloadable && isDownloadable(uri);

                if (menuVisible != visible) {
                    downloadItem.setVisible(visible);
                    shouldInvalidate = true;
                }
            }

            if (cancelDownloadItem != null)

            {
                boolean menuVisible = cancelDownloadItem.isVisible();

                boolean visible = audioIsDownloadable && (audioCacheService != null ? audioCacheService.getState(uri) == CacheItem.Status.DOWNLOADING : false);

                if (menuVisible != visible) {
                    cancelDownloadItem.setVisible(visible);
                    shouldInvalidate = true;
                }
            }

            if (deleteItem != null)

            {
                boolean menuVisible = deleteItem.isVisible();

                boolean visible = audioItem != null && audioItem.isRemote() && (audioCacheService.isCached(getCurrentUri()));

                if (menuVisible != visible) {
                    deleteItem.setVisible(visible);
                    shouldInvalidate = true;
                }
            }
        } else

        {
            if (downloadItem != null && downloadItem.isVisible())

            {
                downloadItem.setVisible(false);
                shouldInvalidate = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())

            {
                cancelDownloadItem.setVisible(false);
                shouldInvalidate = true;
            }

            if (deleteItem != null && deleteItem.isVisible())

            {
                deleteItem.setVisible(false);
                shouldInvalidate = true;
            }
        }

        if (shouldInvalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * The cache status wins unless it is NONE or the cache service is unbound. For example, an
     * uncached playing track gets the PLAYING default, and a track the cache marks DOWNLOADED
     * keeps that label.
     */
    private CacheItem.Status resolveCacheStatus(String uri, CacheItem.Status defaultStatus) {
        CacheItem.Status status;

        if (audioCacheService != null) {
            status = audioCacheService.getState(uri);
        } else {
            status = CacheItem.Status.NONE;
        }

        if (status == CacheItem.Status.NONE) {
            status = defaultStatus;
        }
        return status;

    }

    /**
     * Without a bound cache service the label is left untouched, since no status is known.
     */
    private void updateStatusFromCache(String uri) {
        if (audioCacheService != null)

        {
            CacheItem.Status status = audioCacheService.getState(uri);

            setStatusText(status);
        }
    }

    /**
     * Only a positive stored progress moves the bar, so a track with no saved position keeps
     * whatever the bar already shows.
     */
    private void updateProgressFromCache(String uri) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(uri);

            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatMillis(progress));
            }
        }
    }

    /**
     * Used when playback stops. It moves the bar and the time text back to zero but leaves the
     * bar's max as it was.
     */
    private void resetSeekBar() {

        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Always looks the bar up again. If the service is prepared on this track, the bar takes the
     * live duration and position and polling starts. Otherwise it shows the cache's stored
     * progress. The change listener is installed again on every call.
     */
    private void syncPlaybackUi() {
        // get seekbar reference
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean trackIsCurrent = ((playlist != null && playlist.matches(audioService.getPlaylist())) && audioService.currentTrackIndex == trackIndex);

            if (audioService.isPrepared() && trackIsCurrent) {
                // The max comes from the service's duration in milliseconds, replacing the
                // estimate that loadTrack derived from the item's duration.
                seekBar.setMax(audioService.getDuration());
                int pos = audioService.getCurrentPosition();

                if (pos > 0) {
                    seekBar.setProgress(pos);

                    setCurrentTime(TimeFormatter.formatMillis(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();

                if (duration > 0) {
                    setTotalTime(TimeFormatter.formatMillis(duration));

                } else {
                    setTotalTime("0:00");
                }

                // Polling starts only while playing. progressUpdater then reposts itself each
                // second until playback stops.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            } else {
                AudioItem audioItem = null;

                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioCacheService != null && audioItem != null) {
                    int progress = audioCacheService.getProgress(audioItem.uri);

                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                // Only drags by the user count. Drags seek the service only when this track is
                // current, but they always update the time text and the stored progress, so
                // dragging an idle episode sets the point that playTrack resumes from.
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            boolean trackIsCurrent = ((playlist != null && playlist.matches(audioService.getPlaylist())) && audioService.currentTrackIndex == trackIndex);

                            if (trackIsCurrent) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.formatMillis(progress));

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(getCurrentUri(), progress);

                            }
                        }
                    }
                }
            });

            // show correct play/pause button
            updatePlayPauseButtons(audioService.isPlaying() && trackIsCurrent);
        }
    }

    /**
     * Exactly one of play and pause is visible, and the surrounding buttons view takes the
     * matching listener, so a tap anywhere on it toggles playback.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null)

        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null)

        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null)

        {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null)

        {
            buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
        }

        if (playButton != null)

        {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null)

        {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Both time setters look their view up lazily and ignore a layout that lacks the view.
     */
    private void setTotalTime(String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    /**
     * Starts the service and then makes sure this screen is bound. The connection callback then
     * syncs the UI; if the screen is already bound, it syncs immediately.
     */
    private void startPlayService(Intent intent) {
        startService(intent);

        if (!audioBound) {
            audioBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            syncPlaybackUi();
        }
    }

    /**
     * The running flag keeps repeated calls from posting the task twice. The first flip happens
     * after the Blinker's interval.
     */
    private void startBlinker() {
        if (blinker != null) {
            Blinker currentBlinker = blinker;
            if (!currentBlinker.running) {
                currentBlinker.handler.postDelayed(currentBlinker.task, currentBlinker.interval);
                currentBlinker.running = true;
            }
        }
    }

    /**
     * Removes any pending tick and forces the text visible, so stopping mid-blink never leaves the
     * current time hidden. It does nothing while currentTimeText is still null.
     */
    private void stopBlinker() {
        if (blinker != null && currentTimeText != null) {
            Blinker currentBlinker = blinker;
            currentBlinker.handler.removeCallbacks(currentBlinker.task);
            currentBlinker.running = false;

            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles player broadcasts for the whole service. Its filter lists state, now-playing text,
     * position, track and error actions.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.jalrivel.app043.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.jalrivel.app043.extra.STATE");
                int playerType = intent.getIntExtra("com.jalrivel.app043.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("com.jalrivel.app043.extra.CURRENT_ITEM");

                // A state change applies to this screen only for player type 2, when the
                // playlist's current index is the shown track and the broadcast item is that same
                // item. Any other state change resets the bar, shows the play button and stops
                // blinking.
                boolean trackIsCurrent = ((playerType == 2)
                        && (playlist != null && audioItem != null && playlist.getCurrentIndex() == trackIndex
                        && audioItem.isSameItem(playlist.getCurrentItem())));

                if (trackIsCurrent) {
                    // The state extra must be the exact name of a PlayerState constant, because
                    // Enum.valueOf throws for an unknown or null name.
                    AudioService.PlayerState newState = AudioService.PlayerState.valueOf(state);

                    updatePlayPauseButtons(newState == AudioService.PlayerState.Playing);

                    if (newState == AudioService.PlayerState.Playing) {
                        syncPlaybackUi();
                        stopBlinker();
                        setStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.Status.PLAYING));

                    } else if (newState == AudioService.PlayerState.Paused) {
                        startBlinker();

                        setStatusText(CacheItem.Status.PAUSED);

                    } else if (newState == AudioService.PlayerState.Stopped) {
                        resetSeekBar();

                        stopBlinker();

                        setStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.Status.STOPPED));

                    } else if (newState == AudioService.PlayerState.Preparing) {
                        stopBlinker();

                        if (playlist != null) {
                            AudioItem shownItem = playlist.getItem(trackIndex);
                            if (shownItem != null) {
                                // a remote file that is not cached has to be buffered
                                if (shownItem.isRemote()) {
                                    if (audioCacheService == null || (!audioCacheService.isCached(shownItem.uri))) {
                                        // show status message
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }

                    // Once this track is playing, the go-to-track entry is rechecked so it hides
                    // when the playing and shown tracks coincide.
                    if (newState == AudioService.PlayerState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    resetSeekBar();

                    updatePlayPauseButtons(false);
                    stopBlinker();
                }
            } else if ("com.jalrivel.app043.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions for other files are ignored. For the current file, the bar, the time
                // text and the stored progress all move together, so leaving and returning resumes
                // from the last broadcast position.
                String filename = intent.getStringExtra("com.jalrivel.app043.extra.FILE");

                if (isCurrentFile(filename)) {
                    int position = intent.getIntExtra("com.jalrivel.app043.extra.SEEK_POSITION", 0);

                    if (Podcast33077_Episode.this.getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }

                    if (audioCacheService != null) {

                        audioCacheService.setProgress(filename, position);

                    }
                }
            } else if ("com.jalrivel.app043.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update
            } else if ("com.jalrivel.app043.broadcast.TRACK_CHANGED".equals(action)) {

                // A missing extra reads as -1. Any index different from the shown one is passed to
                // loadTrack, which ignores it when no item exists there.
                int newTrackIndex = intent.getIntExtra("com.jalrivel.app043.extra.TRACK_INDEX", -1);

                if (newTrackIndex != trackIndex) {
                    loadTrack(newTrackIndex);
                }

            } else if ("com.jalrivel.app043.broadcast.ERROR".equals(action)) {
                // Errors are shown only while bound to the service, and then only as the generic
                // ERROR status.
                if (audioService != null) {
                    setStatusText(CacheItem.Status.ERROR);
                }
            }
        }
    }

    /**
     * Reacts to raw download events for the current URI only: byte progress, cancellation and
     * errors.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.jalrivel.app043.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.jalrivel.app043.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    long progressBytes = intent.getLongExtra("com.jalrivel.app043.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.jalrivel.app043.extra.TOTAL_BYTES", 0);

                    // With a known total, the text reads as x of y and the bar uses values from
                    // TimeFormatter.toProgressValue; the bar hides once progress reaches max. With
                    // a total of 0 or less, only the downloaded byte count is shown and the bar is
                    // untouched.
                    if (totalBytes > 0) {
                        setStatusMessage(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                        int progress = TimeFormatter.toProgressValue(progressBytes);
                        int max = TimeFormatter.toProgressValue(totalBytes);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateDownloadMenuItems();
                }
            } else if ("com.jalrivel.app043.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.jalrivel.app043.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    setStatusText(CacheItem.Status.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            } else if ("com.jalrivel.app043.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.jalrivel.app043.extra.FROM_URI");

                // A non-empty error message is shown through the error_message format. Otherwise
                // the generic ERROR label is used, and in both cases the download bar is hidden.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.jalrivel.app043.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.Status.ERROR);
                    }
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
        }
    }

    /**
     * Reacts to cache events for the current URI and refreshes the status text and the download
     * menu entries.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.jalrivel.app043.AudioCache.broadcast.LOADED".equals(action)) {
                String filelist = intent.getStringExtra("com.jalrivel.app043.extra.FILENAME");

                if (filelist != null) {
                    // Only the two index files this screen loads cause a menu refresh.
                    if (filelist.equals("audio_cache.dat") || filelist.equals("Podcast33077_cache.dat")) {
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.jalrivel.app043.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.jalrivel.app043.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    updateDownloadMenuItems();
                }
            } else if ("com.jalrivel.app043.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.jalrivel.app043.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.jalrivel.app043.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    hideDownloadProgress();
                    updateDownloadMenuItems();

                    setStatusText(CacheItem.Status.DOWNLOADED);

                    // Marks the URI downloaded. If the audio service is bound on this episode, its
                    // current position is stored with the state, so that playing from the cache
                    // can resume there.
                    if (audioCacheService != null && playlist != null) {
                        int playbackPosition = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) ? audioService.getCurrentPosition() : -1;

                        if (playbackPosition != -1) {
                            audioCacheService.setStateWithProgress(fromUri, playbackPosition, CacheItem.Status.DOWNLOADED);
                        } else {
                            audioCacheService.setState(fromUri, CacheItem.Status.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.jalrivel.app043.AudioCache.broadcast.DELETED".equals(action)) {
                // Shows a deleted message for 4.5 seconds, then restores the usual label: PLAYING
                // or PAUSED while the service is bound in those states, otherwise the cache's
                // status for the URI. The menu entries are refreshed at the same moment.
                String fromUri = intent.getStringExtra("com.jalrivel.app043.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    setStatusMessage(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.Status.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.Status.PAUSED);

                                    } else {
                                        if (audioCacheService != null) {
                                            setStatusText(audioCacheService.getState(getCurrentUri()));
                                        }
                                    }
                                } else {
                                    if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getState(getCurrentUri()));
                                    }
                                }
                                updateDownloadMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast33077_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.jalrivel.app043.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.jalrivel.app043.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    setStatusText(CacheItem.Status.CANCELLED);
                    updateDownloadMenuItems();
                }
            } else if ("com.jalrivel.app043.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.jalrivel.app043.extra.FILE");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.jalrivel.app043.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.Status.ERROR);
                    }
                    updateDownloadMenuItems();
                }
            } else if ("com.jalrivel.app043.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Uses the FILE extra rather than FROM_URI. The STATUS extra must name a
                // Status constant exactly, because valueOf throws for any other text.
                String filename = intent.getStringExtra("com.jalrivel.app043.extra.FILE");

                if (filename != null && filename.length() > 0 && filename.equals(getCurrentUri())) {
                    String statusString = intent.getStringExtra("com.jalrivel.app043.extra.STATUS");

                    if (statusString != null) {
                        CacheItem.Status status = CacheItem.Status.valueOf(statusString);
                        setStatusText(status);
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Plays with the preferred play mode. playTrack then chooses between direct playback,
     * streaming and downloading.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playTrack(playMode);

            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses only when the shown track is the service's current track. Otherwise the tap is
     * ignored.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }
}
