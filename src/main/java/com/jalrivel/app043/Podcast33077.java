/*
 * Shows a podcast's episode list and drives playback and downloads through two bound services:
 * AudioService plays tracks, AudioCacheService keeps the download index. onCreate gets the
 * playlist in one of three ways: it reuses the one Podcast33077_PlaylistManager already holds,
 * asks the manager to load or expand it, or builds it locally. onStart binds both services and
 * registers four local broadcast receivers, and onStop saves, unbinds and unregisters them in
 * turn. Manager broadcasts replace the shown playlist, hand it to the audio service and refresh
 * the adapter; service broadcasts only redraw rows or update status text. Episode context-menu
 * choices are encoded as group id plus episode index and dispatched to play, pause, download,
 * share, track-info or ringtone flows. The ringtone flow chains the system write-settings screen,
 * then the storage permission. CacheStatusTask keeps the cache records in step with files on
 * storage and with the service's state.
 */
package com.jalrivel.app043;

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
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Acts as its own listener for the player buttons (onClick) and for the adapter's episode open and
 * context-menu callbacks, so every user action on the list arrives at a method of this class.
 */
public class Podcast33077 extends AndromoActivity implements View.OnClickListener,
        PodcastAdapter.EpisodeClickListener, PodcastAdapter.EpisodeMenuListener {
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static ParentChecker with the key "material"; this class adds
        // nothing to the check.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same resource array is scanned in onCreate to find activityIndex, so the order of
        // its entries decides that index.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast33077_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static String getEventName() {
        // Lowercases the type label and appends "_event", giving "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    // Request codes for the storage permission, one per ringtone target
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * These three values serve twice, as the requestCode passed to
     * ActivityCompat.requestPermissions and as the pendingPermissionAction selector, so
     * onRequestPermissionsResult can tell which ringtone type was asked for.
     */
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Activity-result code for the system write-settings screen; onActivityResult matches on it to
     * resume the ringtone flow. It is kept apart from 1 to 3, which are permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids for the legacy showDialog/onCreateDialog/onPrepareDialog API: 2 is the finished
     * track-info dialog and 3 the spinner shown while metadata is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu group ids
    private static final int MENU_GROUP_SET_AS_RINGTONE = 1;
    /**
     * Group ids carry the action, and the item id of each context-menu entry carries the episode
     * index, which lets onContextItemSelected decode both from one MenuItem.
     */
    private static final int MENU_GROUP_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_AS_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Static, so it is shared by every instance; when false, onCreateEpisodeMenu leaves out the
     * two download entries but still offers cancel and stream.
     */
    private static boolean showDownloadOptions = true;

    /**
     * A single checker instance serves every Podcast33077 instance, through isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Position of this class's name in activity_000_classes, or -1 when not listed; share actions
     * use it to look up the activity title as fallback text.
     */
    int activityIndex = -1;

    /**
     * Remembers the ringtone request across the asynchronous permission dialog or settings screen:
     * the action is one of the REQUEST_SET_* codes and the type field holds the episode index. -1
     * in either means nothing is pending, and every exit path resets both.
     */
    private int pendingPermissionAction = -1;
    private int pendingPermissionType = -1;

    /**
     * Reread from PodcastPreferences in each onStart; the intents sent to the service below carry
     * the fixed player type 2.
     */
    private PlayMode playerType = PlayMode.STREAM;
    private Toast toast = null;
    private int uiFlagsMask = -536870913;
    private int savedUiFlagsMask = -536870913;

    /**
     * Set only by audioServiceConnection; it may be null until the asynchronous bind completes, so
     * every use is null-checked.
     */
    private AudioService audioService;
    /**
     * The bound flag turns true only when the connection arrives, while the started flag turns
     * true as soon as a bind request is sent. onStart checks both so a second onStart before the
     * callback does not bind twice.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceStarted = false;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Same started/bound pairing as for the audio service; onStop resets both so the next onStart
     * rebinds.
     */
    private boolean cacheServiceStarted;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Gate the ringtone, notification and alarm branches of onContextItemSelected; while false
     * those menu choices do nothing.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean episodeShareEnabled = true;
    private boolean shareMenuEnabled = true;

    protected RecyclerView recyclerView;
    private boolean blinkOn = false;

    /**
     * Created on the main thread during construction, so Runnables posted from metadata task
     * callbacks run on the UI thread, where dialogs may be shown.
     */
    final private Handler handler = new Handler();
    private Playlist playlist;
    private AudioCacheStore cacheSource;
    /**
     * Captured from the default display in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. It is consumed once, after
     * the service connects or the adapter updates, and reset to -1 so a later reconnect does not
     * start it again.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Asks for track 0 to start once playback becomes possible; it yields to autoPlayTrackIndex
     * when both are set.
     */
    private boolean autoPlayPending;

    /**
     * Runs asynchronously after bindService in onStart or playTrack; all playlist hand-over to the
     * service on connect happens here.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The binder exposes the service through serviceRef.get(), so audioService can still
            // be null here; the block below checks for that.
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
            audioServiceBound = true;
            hasPlayerHeader();

            // With both sides present, exactly one playlist object ends up shared, so index and
            // player-state changes made by the service show in this list.
            if ((playlist != null) && (audioService != null)) {
                // If audio service currently has a valid playlist, use
                // it, rather than the loaded playlist as the service is
                // already playing from an in-memory instance of the
                // playlist.
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist means the service is already playing or holding
                // something; only a matching one is adopted, otherwise the service keeps its own
                // and nothing is handed over.
                if ((servicePlaylist != null) &&
                        (servicePlaylist.getCount() != 0)) {
                    // On a match the service's instance replaces the local one, because the
                    // service updates its own object while playing.
                    boolean samePlaylist = playlist.matches(servicePlaylist);
                    if (samePlaylist) {
                        playlist = servicePlaylist;

                        audioService.playerType = 2;
                        audioService.setUseAudioCache(isAudioCacheEnabled());
                        isAudioCacheEnabled();
                        PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // A service with no or an empty playlist simply receives the local one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseAudioCache(isAudioCacheEnabled());
                }

                isAudioCacheEnabled();
                // Started after the connection so the reconciliation loop can read the service's
                // current track and state.
                startCacheStatusTask();

                // Example: launched with AutoPlayTrack=3, track 3 plays on connect and both
                // auto-play markers clear; with no index but autoPlayPending, track 0 plays
                // instead.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Forces onPrepareOptionsMenu to run again, since the visibility of goto_current_track
            // depends on the newly bound service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            audioServiceBound = false;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // Same reference-holding binder as the audio service; the cache service is also
            // started in onStart, so it outlives this binding.
            audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
            cacheServiceBound = true;

            // Loads the shared index file and this activity's playlist cache file on every
            // connect; onStart repeats this when the binding is still alive.
            audioCacheService.loadCacheFile("audio_cache.dat");
            audioCacheService.loadPlaylistCacheFile("Podcast33077_cache.dat");
            isAudioCacheEnabled();

            // Cache use is switched on only when the service is playing this very playlist.
            if ((audioService != null) && (playlist != null) &&
                    (playlist.matches(audioService.getPlaylist()))) {
                audioService.setUseAudioCache(true);
            }

            // The adapter queries the cache store per row to draw download state, so it gets the
            // service as soon as it exists.
            PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setCacheStore(audioCacheService);

            startCacheStatusTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            cacheServiceBound = false;
            cacheSource = null;
            isAudioCacheEnabled();

            // Detaching the store stops rows from querying a service that is gone.
            PodcastAdapter adapter =
                    (PodcastAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setCacheStore(null);
        }
    };

    /**
     * Toggles the current-time label each time it runs: with blinkOn starting false, the first run
     * hides the label, the second shows it, and so on.
     */
    private Blinker blinkTask =
            new Blinker(new Runnable() {
                @Override
                public void run() {
                    if (timeCurrentView != null) {
                        if (blinkOn) {
                            timeCurrentView.setVisibility(View.VISIBLE);
                        } else {
                            timeCurrentView.setVisibility(View.INVISIBLE);
                        }

                        // Flipped after the visibility change, so the next run does the opposite.
                        blinkOn = ! blinkOn;
                    }
                }
            });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts stay inside this process; all four receivers register through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast33077_activity_title);

        // The list rows have a fixed size, so the RecyclerView can skip re-measuring itself when
        // the adapter changes.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        // Kept in a field because savePlayerPreferences reads the first visible row and
        // updatePlaylistAdapter scrolls back to it.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Compares the fully qualified class name with the package plus "." plus each entry; e.g.
        // an entry "Podcast33077" in package com.jalrivel.app043 matches
        // "com.jalrivel.app043.Podcast33077". The field starts at -1, so each new instance runs
        // the search.
        if (activityIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            activityIndex = -1;
            String className = getClass().getName();
            String prefix = getPackageName() + ".";
            int count = classNames.length;
            for (int i = 0; i < count; i++) {
                if (className.equals(prefix + classNames[i])) {
                    activityIndex = i;
                    break;
                }
            }
        }

        // True when the track-info dialog was open, or when a metadata fetch was in flight at save
        // time; it only affects the cache age used below.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A non-null restored item means the progress dialog was up, so onPrepareDialog will
            // restart the fetch for it.
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored text goes straight back onto the track-title view.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            // These flags let onCreateOptionsMenu rebuild the refresh item and its spinner in the
            // state they had before recreation. The keys must match onSaveInstanceState.
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // The "fromNotification" extra is read, but the result is not kept.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // A fresh start never auto-plays track 0; only an explicit index can auto-play.
        autoPlayPending = false;

        // The playlist manager may already hold a loaded playlist, for example after a rotation.
        // In that case nothing is reloaded: that playlist is shown and the refresh spinner state
        // is restored.
        boolean playlistAlreadyAvailable = Podcast33077_PlaylistManager.isPlaylistLoaded(this);
        // Three sources for the list: a manager that already holds one, a manager load or expand
        // for expandable playlists, or a local build.
        if (!playlistAlreadyAvailable) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;

                // A playlist cached for up to one day (DateUtils.DAY_IN_MILLIS) is
                // reused on a normal launch. When track info is showing or pending after a
                // restore, the age limit is 0, so any saved copy counts as stale and the playlist
                // is loaded fresh.
                long maxAge =
                        (((! showingTrackInfo) && (! trackInfoPending)) ? DateUtils.DAY_IN_MILLIS : 0L);

                loadPlaylist(maxAge);
            } else {
                // Local path: getPlaybackOrder falls back to SEQUENTIAL here, because on a new
                // instance both the playlist and audioService fields are still null.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Podcast33077/podcast_playlist_825953_721750_33077";
                Playlist.PlaylistBuilder contextBuilder = builder.withContext(this);
                contextBuilder.sortOrder = Playlist.SortOrder.MANUAL;
                // withContext yields the builder that is configured and built; the first builder
                // only supplies the path.
                contextBuilder.playbackOrder = getPlaybackOrder();
                contextBuilder.repeatMode = Playlist.RepeatMode.OFF;
                contextBuilder.detailClassName = "com.jalrivel.app043.Podcast33077_Episode";
                playlist = contextBuilder.build();
                updatePlaylistAdapter();
            }
        } else {
            // After a restore these flags come from the bundle; they are recomputed only on a
            // fresh launch.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            playlist = Podcast33077_PlaylistManager.getCurrentPlaylist();
            updatePlaylistAdapter();

            // The manager is still working, so the spinner is shown; its LOADED, EXPANDED or ERROR
            // broadcast hides it.
            if (Podcast33077_PlaylistManager.isLoadingOrExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front, even when nothing
        // plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        PlaybackStopHelper.setUp(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // displayRotation stays -1 when there is no default display.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reread on every start, so changes made on the preferences screen apply after returning.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bound with BIND_AUTO_CREATE but not started, so until playTrack calls startService the
        // audio service's lifetime follows this binding.
        if (! audioServiceBound && ! audioServiceStarted) {
            audioServiceStarted = true;
            Intent intent = new Intent("com.jalrivel.app043.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.jalrivel.app043.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Started as well as bound, so the cache service keeps running after onStop unbinds.
        // BIND_IMPORTANT raises its priority while bound.
        if (! cacheServiceBound && ! cacheServiceStarted) {
            cacheServiceStarted = true;
            Intent intent = new Intent("com.jalrivel.app043.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheServiceConnection,
                    Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (cacheServiceBound && (audioCacheService != null)) {
            // The binding survived from an earlier start, so no connection callback will come; the
            // cache files are reloaded directly instead.
            audioCacheService.loadCacheFile("audio_cache.dat");
            audioCacheService.loadPlaylistCacheFile("Podcast33077_cache.dat");
        }

        // Each receiver is created only when null, and onStop unregisters and nulls it, so
        // registrations stay paired across start/stop cycles.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalrivel.app043.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.jalrivel.app043.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.jalrivel.app043.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.jalrivel.app043.AudioCache.broadcast.DELETED");
            filter.addAction("com.jalrivel.app043.AudioCache.broadcast.LOADED");
            filter.addAction("com.jalrivel.app043.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.jalrivel.app043.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // Service broadcasts: state, now-playing text, position, track change and error.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalrivel.app043.broadcast.STATE_CHANGED");
            filter.addAction("com.jalrivel.app043.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jalrivel.app043.broadcast.POSITION_CHANGED");
            filter.addAction("com.jalrivel.app043.broadcast.TRACK_CHANGED");
            filter.addAction("com.jalrivel.app043.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Results of SetRingtoneService, which setAsRingtone starts.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalrivel.app043.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jalrivel.app043.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Manager replies to the LOAD, EXPAND and SAVE requests sent by loadPlaylist,
        // expandPlaylist and savePlaylist.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalrivel.app043.Podcast33077.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jalrivel.app043.Podcast33077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jalrivel.app043.Podcast33077.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jalrivel.app043.Podcast33077.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jalrivel.app043.Podcast33077.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back from the background, an expandable playlist is refreshed according to the
        // manager's status: EXPANDED re-runs the expansion, SAVED reloads the saved file if it is
        // under a day old, and any other status does nothing.
        if (playlistExpandable) {
            PlaybackStopHelper.reset();
            PlaylistStatus status = Podcast33077_PlaylistManager.getStatus(this);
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
        // Saves the list position and player state on every pause, so updatePlaylistAdapter can
        // restore them even if the process is killed.
        savePlayerPreferences();
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        PlaybackStopHelper.setUp(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is not saved again while the manager is still writing a previous save, or
        // expanding (which saves when it is done).
        if (playlistExpandable && (! Podcast33077_PlaylistManager.isSavingOrExpanding(this))) {
            // Hands the current playlist to the manager, which writes it to
            // Podcast33077_playlist.json.
            savePlaylist();
        }

        // Cancelling makes the reconciliation loop stop at its next isCancelled check and stops
        // onPostExecute from redrawing.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // The started flag is reset too, so the next onStart binds again.
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarted = false;
        }

        // The adapter lets go of the cache store before the service reference is dropped below.
        PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
        if (adapter != null) adapter.setCacheStore(null);

        // Writes the cache index while the service reference is still set; it runs whether or not
        // the service is bound.
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);
        if (cacheServiceBound) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            audioCacheService = null;
        }

        // Unregistering here balances the registration in onStart, so no broadcast reaches a
        // stopped activity.
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The views are looked up again on next use; the spinner is hidden because, with the
        // receivers gone, no completion broadcast can clear it.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // Cancels a metadata fetch still running so its callbacks do not post dialogs for a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being torn down for a configuration change; onPause clears
        // the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        // The in-flight item is written only when present; onCreate treats its presence as "fetch
        // still pending".
        if (gettingTrackItem != null) {
            savedState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }

        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read live from the dialog's ScrollView, so a rotation reopens the
        // description at the same place.
        if (showingTrackInfo && (trackInfoView != null)) {
            View trackInfoScroller = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScroller != null) {
                trackInfoScrollY = trackInfoScroller.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    private void expandPlaylist() {
        // Rebuilding happens in the manager service; the activity only learns the outcome from the
        // PLAYLIST_EXPANDED or ERROR broadcast.
        Intent intent = new Intent("com.jalrivel.app043.Podcast33077.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast33077_PlaylistManager.class);

        // The manager's current playlist is reset to an empty shell with the same path and
        // settings, which the manager fills from the resources named below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Podcast33077/podcast_playlist_825953_721750_33077";
        builder.sortOrder = Playlist.SortOrder.MANUAL;
        builder.playbackOrder = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailClassName = "com.jalrivel.app043.Podcast33077_Episode";
        Podcast33077_PlaylistManager.setCurrentPlaylist(builder.build());

        // Four parallel string arrays, one entry per episode: file, title, description and type.
        intent.putExtra("com.jalrivel.app043.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast33077_track_files);
        intent.putExtra("com.jalrivel.app043.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast33077_track_titles);
        intent.putExtra("com.jalrivel.app043.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast33077_track_descriptions);
        intent.putExtra("com.jalrivel.app043.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast33077_track_types);

        // With SAVE_AFTER_EXPANDING the manager writes the result itself, which is why the
        // EXPANDED handler does not call savePlaylist.
        intent.putExtra("com.jalrivel.app043.PlaylistManager.extra.FILENAME", "Podcast33077_playlist.json");
        intent.putExtra("com.jalrivel.app043.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the options menu does not exist yet, this only records the request and
        // onCreateOptionsMenu starts the spinner.
        showRefreshProgress();
    }

    private void updatePlaylistAdapter() {
        if (recyclerView == null) return;
        // The adapter is created once and updated in place afterwards, so scroll position and row
        // views survive playlist replacement.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PodcastAdapter(
                    this, this, this, playlist, audioCacheService));
        } else {
            PodcastAdapter adapter =
                    (PodcastAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) adapter.setCacheStore(audioCacheService);
            }
        }

        // Restores the row saved under "listIndex" in the activity's private preferences, or row 0
        // when none was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // The auto-play markers are consumed here as well as on service connect, whichever happens
        // with both playlist and service present.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // A service that is playing, or paused on this same playlist, is not interrupted.
                // Example: AutoPlayTrack=2 while the service is paused on this list does nothing,
                // and the index is still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }

                // Cleared whether or not playback started, so the request is one-shot.
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            autoPlayPending =
                    false;
        }
    }

    @Override
    public final void openEpisode(int index) {
        // Negative indexes are ignored.
        if (index < 0) return;
        Intent intent = new Intent(this, Podcast33077_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);

        // The episode screen receives only the index; the playlist travels through the manager's
        // static current playlist, which is set just before launching. CLEAR_TOP reuses an episode
        // screen already in the back stack.
        Podcast33077_PlaylistManager.setCurrentPlaylist(playlist);
        PlaybackStopHelper.launch(this,
                new ActivityLauncher(this, intent));
    }

    private void playTrack(int index) {
        // The list's current index moves even when nothing can be played, so the row highlight
        // follows the user's choice.
        if (playlist != null) playlist.setCurrentIndex(index);

        PodcastAdapter adapter =
                (PodcastAdapter) recyclerView.getAdapter();

        // The item is read through the adapter's playlist, which updatePlaylistAdapter keeps equal
        // to this.playlist. With no adapter or item, nothing is sent.
        AudioItem item = (adapter != null) ?
                ((adapter.playlist != null) ? adapter.playlist.getItem(index) : null) : null;
        if ((item != null) && (audioService != null)) {
            // The full playlist goes to the service, so next and previous work from there.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseAudioCache(true);

            // Sent as a started-service intent, so playback keeps running after this activity
            // unbinds.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.jalrivel.app043.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                // A non-negative saved position for the URI is sent as the seek offset, so playback
                // resumes where it stopped last time.
                int savedPosition = audioCacheService.getProgress(item.uri);
                if (savedPosition >= 0) {
                    intent.putExtra("com.jalrivel.app043.extra.SEEK_TO", savedPosition);
                }
            }

            // startService keeps the audio service alive independently of the binding.
            startService(intent);

            // Dropped so that setStatusText looks the view up again.
            trackTitleView = null;

            // When the service had not been bound, the same intent binds it, and the connection
            // callback then shares the playlist.
            if (!audioServiceBound) {
                audioServiceStarted = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Applies the mode to the service and the list, then persists it under REPEAT_MODE in a
     * preferences file shared by name; commit writes synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;

        // The preferences file name is fixed, not per activity, so other screens using that name
        // read the same repeat mode.
        SharedPreferences prefs = getSharedPreferences(
                "com.jalrivel.app043.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // The menu paths pass null and so show no toast; only the repeat toggle button passes
        // text.
        showToast(toastText);
    }

    private void showToast(String toastText) {
        if ((toastText != null) && (toastText.length() > 0)) {
            // One Toast is reused, so repeated taps replace its text instead of queueing several
            // toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private Playlist.PlaybackOrder getPlaybackOrder() {
        Playlist.PlaybackOrder order;
        // Precedence: the shown playlist, then the service, then SEQUENTIAL when neither exists.
        if (playlist != null) {
            order = playlist.playbackOrder;
        } else if (audioService != null) {
            order = audioService.getPlaybackOrder();
        } else {
            order = Playlist.PlaybackOrder.SEQUENTIAL;
        }

        return order;
    }

    private void savePlayerPreferences() {
        if (layoutManager != null) {
            // Uses the first fully visible row so that restoring scrolls to a row the user could
            // read completely.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) comes back when no row is fully visible, e.g. for an empty list; 0
            // is stored instead.
            if (index == RecyclerView.NO_POSITION) index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The player state is stored by enum name; the current index is stored
                        // beside it.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        // When enabled, share is pinned to the toolbar with its icon; otherwise it is removed from
        // the inflated menu.
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed is started now, because showRefreshProgress needs refreshMenuItem.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) showRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            // goto_current_track shows only when the service holds this playlist and a track is
            // selected; a current index of -1 hides it.
            if ((playlist != null) && (audioService != null)) {
                boolean active = playlist.matches(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();

                gotoItem.setVisible(active && (trackIndex != -1));
            } else {
                gotoItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        // Each handled case sets the flag; ids not handled here, and repeat/shuffle choices made
        // without a playlist, fall through to the superclass.
        switch (menuItem.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    // Stop goes through a started-service intent rather than a direct method call.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                // Opens the episode screen for the service's current track, passing the playlist
                // through the manager as openEpisode does; otherwise a toast explains that no
                // track is current.
                if ((playlist != null) && (audioService != null)) {
                    boolean active = playlist.matches(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();

                    if (!active || (trackIndex == -1)) {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, Podcast33077_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);

                        Podcast33077_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            // Shuffle from the menu changes only the list object; it is neither persisted nor
            // pushed to the service here.
            case R.id.shuffle_mode_on: {
                if (playlist != null) {
                    playlist.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                if (playlist != null) {
                    playlist.playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
                    handled = true;
                }
                break;
            }
            // Saves the scroll position, then re-runs the expansion, which shows the spinner until
            // the manager replies.
            case R.id.refresh:
                savePlayerPreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String shareText = "";
                // Prefers what the service is playing. Example: now-playing text "Episode 5" gives
                // listening_to("Episode 5"), then a space and the track URI are appended; a title
                // equal to the no_track placeholder is skipped and only the URI is used.
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            (! title.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += currentTrack.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Without an active service track, the list's selected episode is described by
                    // buildTrackShareText.
                    shareText = buildTrackShareText(playlist.getCurrentItem());
                }

                // Falls back to "listening to" plus the activity's title when nothing else
                // produced text.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            ActivityTitles.getActivityTitle(this, activityIndex));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    private boolean isCurrentPlaylistActive() {
        // True only when the bound service holds a playlist that matches the shown one; prev, next
        // and the service receiver depend on it.
        return ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())));
    }

    @Override
    public final void onCreateEpisodeMenu(ContextMenu menu, int index) {
        // Builds the episode menu; every entry's item id is the episode index so the selection
        // handler knows which episode it concerns.
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without a bound cache service, no playback or download entry is offered; only share
            // can appear.
            if (audioCacheService != null) {
                if ((item != null) && item.isRemote() && (! item.isStreamOnly()) &&
                        (! audioCacheService.isCached(item.uri))) {

                    // Remote, downloadable and not yet cached: downloading is offered unless the
                    // item is already queued, downloading, downloaded or playing.
                    // Download-and-play is also withheld while streaming.
                    if (showDownloadOptions) {
                        CacheItem.Status status = audioCacheService.getState(item.uri);
                        boolean canDownload = (status != CacheItem.Status.QUEUED) &&
                                (status != CacheItem.Status.DOWNLOADING) &&
                                (status != CacheItem.Status.DOWNLOADED) &&
                                (status != CacheItem.Status.PLAYING);

                        // Example: a remote episode with status NONE that is not current gets
                        // Download and play, Download and Stream, plus Rewind if a saved position
                        // above 0 exists.
                        if (canDownload) {
                            if (audioCacheService.getState(item.uri) != CacheItem.Status.STREAMING) {
                                menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENU_GROUP_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel appears only during an active download.
                    if (audioCacheService.getState(item.uri) == CacheItem.Status.DOWNLOADING) {
                        menu.add(MENU_GROUP_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                    }

                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    CacheItem.Status status = audioCacheService.getState(item.uri);
                    boolean canStream = (status != CacheItem.Status.STREAMING) &&
                            (status != CacheItem.Status.DOWNLOADING) &&
                            (status != CacheItem.Status.DOWNLOADED) &&
                            (status != CacheItem.Status.PLAYING);
                    if (canStream) {
                        menu.add(MENU_GROUP_STREAM, index, 0, R.string.audio_context_menu_stream);
                    }

                    // isCurrentTrack is true only with a non-null service, so the service calls
                    // that follow it are reached only when the service exists.
                    boolean isCurrentTrack =
                            ((audioService != null) && (playlist.matches(audioService.getPlaylist())) &&
                                    playlist.isCurrentIndex(index));
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(MENU_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop follows the service's live state here; Rewind needs a position above 0
                    // for the current track, or a saved cache position above 0 for any other
                    // track.
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(MENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                        if ((audioService != null) && (audioService.getCurrentPosition() > 0)) {
                            menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Local, stream-only or already cached items take this branch. It reads the
                    // player state stored in the playlist instead of asking the service.
                    boolean isCurrentTrack =
                            ((audioService != null) && playlist.matches(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(index));
                    // Play is offered unless this track is current and Playing; Pause while
                    // Playing or Preparing; Stop unless Stopped.
                    AudioService.PlayerState playerState = playlist.playerState;
                    if (!isCurrentTrack || (playerState != AudioService.PlayerState.Playing)) {
                        menu.add(MENU_GROUP_PLAY, index, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if ((playerState == AudioService.PlayerState.Playing) ||
                                (playerState == AudioService.PlayerState.Preparing)) {
                            menu.add(MENU_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                        }

                        if (playerState != AudioService.PlayerState.Stopped) {
                            menu.add(MENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                        }

                        if ((audioService != null) && (audioService.getCurrentPosition() > 0)) {
                            menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getProgress(item.uri) > 0) {
                            menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete appears only for items whose cached file is recorded.
                    if ((item != null) && (audioCacheService.isCached(item.uri))) {
                        menu.add(MENU_GROUP_DELETE, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is offered whenever enabled, even without a cache service.
            if (episodeShareEnabled) {
                menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Entries without an episode index (id -1) belong to the superclass.
        int index = menuItem.getItemId();
        if (index == -1) return super.onContextItemSelected(menuItem);

        int groupId = menuItem.getGroupId();
        // Unknown groups go to the superclass; every group handled here returns true even when its
        // preconditions fail and nothing happens.
        switch (groupId) {
            default:
                return super.onContextItemSelected(menuItem);
            case MENU_GROUP_STREAM:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_GROUP_PLAY:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_GROUP_PAUSE:
                // Pause, stop and rewind act only on the service's current track of this playlist;
                // for any other index pause and stop do nothing.
                if ((audioService != null) && (playlist != null)) {
                    boolean isCurrentTrack = ((playlist.matches(audioService.getPlaylist())) &&
                            playlist.isCurrentIndex(index));
                    if (isCurrentTrack) {
                        audioService.playerType = 2;
                        audioService.setUseAudioCache(true);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case MENU_GROUP_STOP:
                if ((audioService != null) && (playlist != null)) {
                    boolean isCurrentTrack = ((playlist.matches(audioService.getPlaylist())) &&
                            playlist.isCurrentIndex(index));
                    if (isCurrentTrack) {
                        audioService.playerType = 2;
                        audioService.setUseAudioCache(true);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case MENU_GROUP_REWIND:
                // Rewind on the current track seeks the player to 0 and clears the saved position;
                // on another track only the saved position becomes 0, so a later playTrack sends
                // SEEK_TO 0.
                if ((audioService != null) && (playlist != null)) {
                    boolean isCurrentTrack = ((playlist.matches(audioService.getPlaylist())) &&
                            playlist.isCurrentIndex(index));
                    if (isCurrentTrack) {
                        audioService.playerType = 2;
                        audioService.setUseAudioCache(true);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index),
                                    0);
                        }

                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else if (audioCacheService != null) {
                        // Clearing the saved position changes what rows display, so the whole list
                        // is redrawn.
                        audioCacheService.setProgress(playlist.getUri(index),
                                0);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case MENU_GROUP_DELETE:
                // Deletion calls the bound cache service directly or, when unbound, sends a DELETE
                // intent that starts the service.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        // A missing item or playlist ends the action silently.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(item.uri);
                        } else {
                            Intent intent = new Intent("com.jalrivel.app043.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.jalrivel.app043.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    // Live streams cannot be downloaded, so both download groups skip them.
                    if ((item != null) && item.isRemote() &&
                            (! item.type.isLiveStream())) {
                        // PendingIntent.getService treats intents that differ only in extras as
                        // the same, so the request code is what keeps this episode's play intent
                        // apart from earlier ones.
                        int requestCode = RequestCodes.next();
                        // The pending intent starts playback of this index when the cache service
                        // fires it, so the track can play after its download.
                        PendingIntent pendingIntent =
                                buildPlayPendingIntent(this, playlist, index, item.title,
                                        requestCode);

                        // A null pending intent leaves playback impossible, and an error toast is
                        // shown instead of downloading.
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri,
                                        false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.jalrivel.app043.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jalrivel.app043.extra.FROM_URI", item.uri);
                                intent.putExtra("com.jalrivel.app043.extra.AUTOPLAY", true);
                                intent.putExtra("com.jalrivel.app043.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case MENU_GROUP_DOWNLOAD:
                // Plain download: same checks as download-and-play, but with AUTOPLAY false and no
                // pending intent.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if ((item != null) && item.isRemote() &&
                            (! item.type.isLiveStream())) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri, false);
                        } else {
                            Intent intent = new Intent("com.jalrivel.app043.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.jalrivel.app043.extra.FROM_URI", item.uri);
                            intent.putExtra("com.jalrivel.app043.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound service; without it nothing is sent.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem item = playlist.getItem(index);
                    if ((item != null)) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                if (episodeShareEnabled) {
                    // shareIntent stays null on either error path, and the toast is then the only
                    // feedback.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String shareText = buildTrackShareText(item);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        ActivityTitles.getActivityTitle(this, activityIndex));
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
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
                break;
            // The item must be stored before showDialog, because onPrepareDialog reads
            // gettingTrackItem to start the metadata fetch.
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        item.type.isLiveStream();
                        // The restored field also lets onCreate treat a fetch as pending after
                        // recreation.
                        gettingTrackItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case MENU_GROUP_SET_AS_RINGTONE:
                // The ringtone flow first needs the write-settings grant (Android M and later),
                // then the storage permission, and only then sets the sound; the episode index
                // travels as the second argument.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_SET_RINGTONE, index);
                    } else {
                        requestWriteSettings(REQUEST_SET_RINGTONE, index);
                    }
                }
                break;
            case MENU_GROUP_SET_AS_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettings(REQUEST_SET_NOTIFICATION_SOUND, index);
                    }
                }
                break;
            case MENU_GROUP_SET_AS_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_SET_ALARM_SOUND, index);
                    } else {
                        requestWriteSettings(REQUEST_SET_ALARM_SOUND, index);
                    }
                }
                break;
        }

        return true;
    }

    /**
     * Static so it needs only a Context: it builds a PLAY intent for AudioService with the track
     * index, fixed player type 2, playlist id, manager action prefix and optional title.
     */
    static PendingIntent buildPlayPendingIntent(Context context,
                                                Playlist playlist, int index, String title, int requestCode) {
        Intent intent = new Intent("com.jalrivel.app043.audio.action.PLAY",
                null, context, AudioService.class);
        intent.putExtra("com.jalrivel.app043.extra.TRACK_INDEX", index);
        intent.putExtra("com.jalrivel.app043.extra.PLAYER_TYPE", 2);

        // The playlist id is left out when no playlist is given.
        if (playlist != null) {
            intent.putExtra("com.jalrivel.app043.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.jalrivel.app043.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast33077_PlaylistManager.getActionPrefix());

        if ((title != null) && (! title.isEmpty())) {
            intent.putExtra("com.jalrivel.app043.extra.TITLE", title);
        }

        // A second pending intent, for loading Podcast33077_playlist.json through the manager,
        // rides along as PLAYLIST_LOAD_INTENT; it takes its own request code from
        // RequestCodes.next().
        Intent loadIntent = Podcast33077_PlaylistManager.createLoadIntent(context, "Podcast33077_playlist.json");
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(),
                loadIntent, 0);
        intent.putExtra("com.jalrivel.app043.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        // Flags 0 means an existing pending intent with the same request code and intent is
        // returned as it is.
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Stores the request first, because the permission result arrives later in
     * onRequestPermissionsResult, keyed by the action used as requestCode.
     */
    private void requestStoragePermission(int action, int type) {
        pendingPermissionAction = action;
        pendingPermissionType = type;

        // Without the storage permission the request is deferred; with it the sound is set
        // immediately.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, a dialog explains before the real
            // request; declining or cancelling clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the stored action as the request code rather than
                                        // the parameter, since this runs later from the dialog.
                                        ActivityCompat.requestPermissions(Podcast33077.this,
                                                new String[] {
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionAction);
                                        break;
                                    default:
                                        pendingPermissionAction = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionAction = -1;
                                pendingPermissionType = -1;
                            }
                        });
            } else {
                // No rationale needed, so the system request goes out directly.
                ActivityCompat.requestPermissions(this, new String[] {
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        action);
            }
        } else {
            // Permission already granted: the action maps to its RingtoneManager type and runs
            // now, and the pending state is cleared at once.
            switch (action) {
                case REQUEST_SET_RINGTONE:
                    setAsRingtone(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setAsRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setAsRingtone(type, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionAction = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * One listener handles both buttons; its which argument tells positive from negative.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Each request code maps to its ringtone type and acts only when the first result is
        // granted; the stored episode index is used, since the callback carries none.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
        }

        // Cleared after every result, granted or not, including codes passed to the superclass.
        pendingPermissionAction = -1;
        pendingPermissionType = -1;
    }

    /**
     * Asks for the WRITE_SETTINGS grant through the system settings screen for this package; the
     * answer comes back in onActivityResult.
     */
    private void requestWriteSettings(int action, int type) {
        pendingPermissionAction = action;
        pendingPermissionType = type;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the settings page for this app instead of
                                // a general list.
                                intent.setData(Uri.parse("package:com.jalrivel.app043"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingPermissionAction = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionAction = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    /**
     * Before Android M the write-settings permission is granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Called from metadata task callbacks, possibly off the UI thread; field updates and dialogs
     * are therefore posted to the handler.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        // Cleared at once so that a recreation in the meantime does not start the fetch again.
        trackInfoTask = null;
        gettingTrackItem = null;

        // removeDialog discards the spinner instance, so the next showDialog builds a fresh one.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // StreamInfo.empty() is compared by identity and means no usable stream data.
                    if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
                        String lineSeparator = System.getProperty("line.separator");

                        // Example: item title "Morning Show" with song title "Track A" gives
                        // "Morning Show", a blank line, then "Track A".
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator +
                                    streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Stream summary lines: online or offline by non-zero status, current and
                        // unique listeners, peak, maximum, and bitrate, each separated by the
                        // platform line separator.
                        trackInfoShoutcast = getString(
                                streamInfo.status != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        streamInfo.currentListeners, streamInfo.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Set before showDialog, because onPrepareDialog fills the view only while
                    // this is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewMetadata(item.uri);
                }
            });
        }
    }

    /**
     * Returns true for a non-null string that differs from lastBadHtml, and false for null; for
     * live streams, false skips the network fetch.
     */
    private boolean isNewMetadata(String html) {
        if (html != null) {
            return (! html.equals(lastBadHtml));
        }

        return false;
    }

    /**
     * Legacy managed dialogs: created once per id until removeDialog, then refreshed in
     * onPrepareDialog on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate
                        (R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick
                                    (DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so a later recreation does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

                break;
            case DIALOG_GETTING_TRACK_INFO:
                // An indeterminate spinner; cancelling it stops the fetch and drops the dialog so
                // the next request builds a new one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage
                        (getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no task running, cancelling only closes the spinner.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;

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
     * Fills the dialog each time it is shown, from the trackInfo* fields set by the metadata
     * callbacks or restored from saved state.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Each section's heading, divider and text share one visibility: shown with text when
            // the field is non-empty, gone otherwise.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // The same show-or-hide pattern repeats below for album, year, stream and
                // description.
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog lays out its content;
                        // trackInfoScrollY is the restored offset, or 0 after a fresh fetch. It is
                        // restored only when a description exists.
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            scroller.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The spinner was shown for this item, so the fetch starts here; prepare runs each
            // time the dialog is shown.
            if (gettingTrackItem != null) {
                final AudioItem item = gettingTrackItem;
                // Live streams read stream metadata from the URI; other items read tags from the
                // file or asset.
                if (item.type.isLiveStream()) {
                    // When the check rejects the URI, no request is made and the dialog shows the
                    // item's own fields.
                    if (isNewMetadata(item.uri)) {
                        gettingTrackItem = item;
                        MetadataTask.Listener taskListener =
                                new MetadataTask.Listener() {
                                    @Override
                                    public void onFinish(StreamInfo result) {
                                        showTrackInfo(item, result);
                                    }

                                    @Override
                                    public void onBadHtml(final String html) {
                                        // Fallback for a reply that could not be parsed: item
                                        // title and description only, and the HTML is stored in
                                        // lastBadHtml for later checks.
                                        trackInfoTask = null;
                                        gettingTrackItem = null;

                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                                                    trackInfoTitle = item.title;
                                                    trackInfoAlbum = "";
                                                    trackInfoArtist = "";
                                                    trackInfoYear = "";
                                                    trackInfoShoutcast = "";
                                                    trackInfoDescription = item.description;
                                                    trackInfoScrollY = 0;

                                                    showingTrackInfo = true;
                                                    showDialog(DIALOG_TRACK_INFO);

                                                    // Stored after the dialog is requested; the field is
                                                    // volatile because the callbacks may run on a worker
                                                    // thread.
                                                    lastBadHtml = html;
                                                }
                                            });
                                        }
                                    }
                                };

                        // The task is stored so the spinner's cancel and onDestroy can stop it.
                        StreamMetadataTask task = new StreamMetadataTask(taskListener);
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    // Non-live items: a stream result puts its song title under the item title and
                    // the item's artist in the stream section; without a result the item's own
                    // artist, album and year are shown.
                    gettingTrackItem = item;
                    MetadataTask.Listener taskListener =
                            new MetadataTask.Listener() {
                                @Override
                                public void onFinish(final StreamInfo result) {
                                    trackInfoTask = null;
                                    gettingTrackItem = null;

                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);

                                                // StreamInfo.empty() by identity, or null, means no
                                                // tags were read.
                                                if ((result != null) &&
                                                        (result != StreamInfo.empty())) {
                                                    String lineSeparator = System.getProperty("line.separator");

                                                    if (result.getSongTitle().length() > 0) {
                                                        trackInfoTitle = item.title + lineSeparator + lineSeparator +
                                                                result.getSongTitle();
                                                    } else {
                                                        trackInfoTitle = item.title;
                                                    }
                                                    trackInfoArtist = "";
                                                    trackInfoAlbum = "";
                                                    trackInfoYear = "";
                                                    // With tags read, the item's artist is shown in the
                                                    // stream section instead of the artist row.
                                                    trackInfoShoutcast = item.artist;
                                                } else {
                                                    // Fallback to the playlist's stored fields.
                                                    trackInfoTitle = item.title;
                                                    trackInfoArtist = item.artist;
                                                    trackInfoAlbum = item.album;
                                                    trackInfoYear = item.year;
                                                    trackInfoShoutcast = "";
                                                }

                                                trackInfoDescription = item.description;
                                                trackInfoScrollY = 0;

                                                showingTrackInfo = true;
                                                showDialog(DIALOG_TRACK_INFO);
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onBadHtml(String html) {
                                    trackInfoTask = null;
                                    gettingTrackItem = null;

                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);

                                                trackInfoTitle = item.title;
                                                trackInfoArtist = item.artist;
                                                trackInfoAlbum = item.album;
                                                trackInfoYear = item.year;
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = item.description;
                                                trackInfoScrollY = 0;

                                                showingTrackInfo = true;
                                                showDialog(DIALOG_TRACK_INFO);
                                            }
                                        });
                                    }
                                }
                            };

                    // Assets open as file descriptors; anything else is fetched as remote metadata
                    // by URI.
                    String uri = item.uri;
                    // Asset paths are relative to the playlist folder when one is set.
                    if (item.isAsset()) {
                        AssetMetadataTask task =
                                new AssetMetadataTask(taskListener);
                        trackInfoTask = task;

                        try {
                            String folder = playlist.folder;
                            // Example: folder "Podcast33077" and uri "ep1.mp3" give
                            // "Podcast33077/ep1.mp3"; a null or empty folder leaves "ep1.mp3".
                            String assetPath = ((folder != null) && !"".equals(folder)) ?
                                    folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            gettingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        trackInfoTitle = item.title;
                                        trackInfoArtist = item.artist;
                                        trackInfoAlbum = item.album;
                                        trackInfoYear = item.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // The task is kept in trackInfoTask so cancel and onDestroy can reach it.
                        RemoteMetadataTask task =
                                new RemoteMetadataTask(taskListener);
                        trackInfoTask = task;

                        task.execute(new String[] {uri});
                    }
                }
            } else {
                // With no item to fetch, e.g. after a recreation where none was saved, the spinner
                // is removed; this is posted because the dialog is mid-preparation here.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Returns from the write-settings screen: if the grant is now present, the stored request goes
     * on to the storage step, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both stored values must be set; a flow already cleared by a dialog cancel does
                // not resume.
                if ((pendingPermissionAction != -1) && (pendingPermissionType != -1)) {
                    requestStoragePermission(pendingPermissionAction, pendingPermissionType);
                }
            } else {
                // Refused or still missing, so the pending request is dropped.
                pendingPermissionAction = -1;
                pendingPermissionType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Requires mounted external storage and a valid index; live streams are refused with a message
     * naming the sound type.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        // Only MEDIA_MOUNTED counts here; read-only storage is rejected, since the sound file is
        // written.
        boolean externalStorageMounted = Environment.MEDIA_MOUNTED.equals(Environment.
                getExternalStorageState());
        if (externalStorageMounted) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ?
                        playlist.getItem(index) : null;

                if (item != null) {
                    // Live streams have no file that could become a system sound.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager phone =
                                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // A phone type of NONE marks a device without telephony, which blocks only
                        // the ringtone type; notification and alarm sounds still go ahead.
                        boolean wifiOnly = ((phone != null) &&
                                (phone.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE));

                        // Here a ringtone cannot ring, so a toast replaces the request.
                        if (wifiOnly && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // SetRingtoneService gets the item, the playlist folder for resolving
                            // asset paths, and the RingtoneManager type.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.jalrivel.app043.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.jalrivel.app043.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.jalrivel.app043.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws, so callers
     * pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            // An unsupported type throws IllegalArgumentException.
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Builds "title (album, artist, date) uri" and wraps it in the listening_to string; with an
     * empty title only the URI is used, and a null item wraps an empty string.
     */
    private String buildTrackShareText(AudioItem item) {
        String shareText = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));
                // Example: title "Ep 1" with artist "Host" and no album or year becomes "Ep 1
                // (Host)" followed by a space and the URI.
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) title += ", " + artist;
                        if (haveYear) {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.
                                    formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (haveArtist) {
                        title += artist;
                        if (haveYear) {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.
                                    formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (haveYear) {
                        // With a year alone, the formatted date follows the parenthesis with no
                        // comma before it.
                        Date date = DateParser.parse(year);
                        title += DateUtils.
                                formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    title += ")";
                }

                // The URI is appended even when null, after a single space.
                if (title.length() > 0) shareText = title;
                shareText += " " + item.uri;
            } else {
                // No title: the URI alone is used when non-empty, otherwise the text stays empty.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    shareText = item.uri;
                }
            }
        }

        // The result is never the bare text; it is always formatted through listening_to.
        return getString(R.string.listening_to, shareText);
    }

    /**
     * Player button handler, dispatched on view id; the buttons act through service intents, while
     * shuffle and repeat change the list's settings directly.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Play hands the playlist to the service and plays the list's current index, or 0
                // when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Both the track index and player type 2 travel as extras.
                    intent.putExtra("com.jalrivel.app043.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.jalrivel.app043.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service holds this playlist, the service moves; otherwise only the
                // list's selection moves and the rows are redrawn, with no playback.
                if (isCurrentPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Moves only the shown list's selection.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE starting from getPlaybackOrder, and
                // toasts the new state.
                String toastText = null;
                Playlist.PlaybackOrder order = getPlaybackOrder();

                if (order == Playlist.PlaybackOrder.SEQUENTIAL) {
                    order = Playlist.PlaybackOrder.SHUFFLE;
                    toastText = getString(R.string.audio_shuffle_is_on);
                } else {
                    order = Playlist.PlaybackOrder.SEQUENTIAL;
                    toastText = getString(R.string.audio_shuffle_is_off);
                }
                // Without a playlist the new order is toasted but stored nowhere.
                if (playlist != null) playlist.playbackOrder = order;
                showToast(toastText);
            }
            else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, starting from OFF when there is no
                // playlist.
                Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
     * Puts a progress view on the refresh item; when the menu is not built yet, only the request
     * is recorded for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            // The flag is saved in onSaveInstanceState, so a spinner request survives recreation.
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the action view and clears any pending request, so a later menu rebuild does not
     * start the spinner again.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to load the saved file if it is no older than maxAge. The reply is
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers a fresh expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.jalrivel.app043.Podcast33077.PlaylistManager.action.LOAD",
                null, this, Podcast33077_PlaylistManager.class);
        intent.putExtra("com.jalrivel.app043.PlaylistManager.extra.FILENAME", "Podcast33077_playlist.json");
        intent.putExtra("com.jalrivel.app043.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The manager reads the static current playlist, so it is set before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.jalrivel.app043.Podcast33077.PlaylistManager.action.SAVE",
                null, this, Podcast33077_PlaylistManager.class);
        intent.putExtra("com.jalrivel.app043.PlaylistManager.extra.FILENAME", "Podcast33077_playlist.json");

        // This also makes the manager's current playlist the shown instance.
        Podcast33077_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Needs a bound cache service and a non-empty name; it then checks the file at the service's
     * cache path. CacheStatusTask calls it from its background thread.
     */
    private boolean isCacheFileAvailable(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
                new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Delegates to TimeFormatter for position strings on the time label.
     */
    private static String formatTime(int position) {
        return TimeFormatter.formatDuration(position);
    }

    /**
     * The view is found lazily and cached; onStop does not clear this one.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * An AsyncTask instance can execute only once, so each call builds a new task.
     */
    private void startCacheStatusTask() {
        cacheStatusTask = new CacheStatusTask();
        if (cacheStatusTask != null) cacheStatusTask.execute(new Void[0]);
    }

    /**
     * Manager-loaded playlists always receive OFF from here.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    // Hands the given playlist to the audio service, keeping the service's
    // current track selected when the service already plays a matching playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Passes the new playlist to the service, first carrying over the service's current track
        // and state when it is playing an equivalent list.
        if ((audioService != null) && (newPlaylist != null)) {
            // With no service playlist, the new one is handed over as it is.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                Playlist current = playlist;
                boolean samePlaylist = true;
                // Sameness is judged by identity first, then field by field between the service
                // playlist and the field playlist; when called from the receivers, that field
                // already equals newPlaylist.
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        if (!ObjectUtil.equal(servicePlaylist.path, current.path)
                                || !ObjectUtil.equal(servicePlaylist.id, current.id)
                                || !ObjectUtil.equal(servicePlaylist.title, current.title)
                                || !ObjectUtil.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtil.equal(servicePlaylist.playbackOrder, current.playbackOrder)
                                || !ObjectUtil.equal(servicePlaylist.sortOrder, current.sortOrder)
                                || !ObjectUtil.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtil.equal(servicePlaylist.detailClassName, current.detailClassName)
                                || !ObjectUtil.equal(servicePlaylist.items, current.items)
                                || !ObjectUtil.equal(servicePlaylist.source, current.source)) {
                            samePlaylist = false;
                        }
                    } else {
                        samePlaylist = false;
                    }
                }

                // For different lists the service keeps its own unless it matches newPlaylist.
                if (! samePlaylist) {
                    // Returning here leaves the service untouched.
                    if (! servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only when the item at that index is the
                    // service's current item.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) ||
                            (! AudioItem.areSame(servicePlaylist.getItem(index),
                                    audioService.getCurrentItem()))) {
                        // Otherwise the current item is searched in the new list, first by equals,
                        // then by URI. Example: an episode moved from position 4 to 6 is found at
                        // 6.
                        AudioItem currentTrack = audioService.getCurrentItem();
                        index = -1;
                        if (currentTrack != null) {
                            if (newPlaylist.items != null) {
                                int count = newPlaylist.items.size();
                                for (int i = 0; i < count; i++) {
                                    if (currentTrack.equals
                                            (newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }

                            // indexOf by URI is the second chance when no item is equal.
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentTrack.uri);
                            }
                        }
                    }

                    // An index of -1 or one out of range leaves the new list's selection
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the service state so rows and menus show the real player state.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached when the service had no playlist or a matching one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private static boolean hasPlayerHeader() {
        return false;
    }

    private static boolean showsNowPlayingText() {
        return false;
    }

    private static boolean isAudioCacheEnabled() {
        return true;
    }

    private static boolean isAutoScrollEnabled() {
        return false;
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Both actions are recognised here, but neither changes the UI.
            if (! "com.jalrivel.app043.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.jalrivel.app043.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Keeps the text in a field so onSaveInstanceState can persist it, and shows it in the
     * track-title view when that exists.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Takes the manager's replies to the LOAD, EXPAND and SAVE requests.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Loaded from file: the manager's playlist replaces the shown one and is saved again.
            if ("com.jalrivel.app043.Podcast33077.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field changes, so it tests the service against the
                // previously shown list; a service with no playlist also counts.
                boolean serviceHasPlaylist =
                        ((audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                        audioService.getPlaylist().matches(playlist)));

                // Read before the replacement as well, so the previous list's playback order
                // carries over to the new one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();

                // A null manager playlist leaves everything as it was.
                Playlist managerPlaylist =
                        Podcast33077_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    // May carry over the service's current track into the new list before it is
                    // shown.
                    syncServicePlaylist(playlist);

                    // Reuses the existing adapter and restores the saved scroll row.
                    updatePlaylistAdapter();
                    // Saves right away so the manager's file reflects the applied repeat and
                    // playback settings.
                    savePlaylist();
                    // Hands the list to the service only if it was empty or playing the old
                    // version of this list.
                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    isAutoScrollEnabled();
                    hasPlayerHeader();
                    isAudioCacheEnabled();
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.jalrivel.app043.Podcast33077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The file was missing or too old, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.jalrivel.app043.Podcast33077.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for LOADED, except that there is no save (the expansion saved
                // already) and the spinner is hidden afterwards.
                boolean serviceHasPlaylist =
                        ((audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                        audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();

                Playlist managerPlaylist =
                        Podcast33077_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    syncServicePlaylist(playlist);

                    // Reached only with a non-null manager playlist; the spinner is hidden either
                    // way.
                    updatePlaylistAdapter();

                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    isAudioCacheEnabled();
                    supportInvalidateOptionsMenu();
                }

                // Hidden even when no playlist came back, so the spinner does not spin forever.
                hideRefreshProgress();
            } else if ("com.jalrivel.app043.Podcast33077.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.jalrivel.app043.Podcast33077.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS carries a PlaylistStatus name; only an expansion error changes the UI, by
                // stopping the spinner.
                String status = intent.getStringExtra(
                        "com.jalrivel.app043.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus enumStatus = PlaylistStatus.valueOf(status);

                    // Load and save errors are received but change nothing here.
                    switch (enumStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Drops every broadcast unless the service holds this playlist, so another list's playback
     * never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The check runs before the action is read.
            if (! isCurrentPlaylistActive()) return;

            if ("com.jalrivel.app043.broadcast.STATE_CHANGED".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.jalrivel.app043.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only when a seek bar exists; the time label uses the same
                // formatted position.
                if (seekBar != null) {
                    int position = intent.getIntExtra
                            ("com.jalrivel.app043.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    setCurrentTimeText(formatTime(position));
                } else {
                    hasPlayerHeader();
                }
            } else if ("com.jalrivel.app043.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
            } else if ("com.jalrivel.app043.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.jalrivel.app043.broadcast.ERROR".equals(action)) {
                // A service error message replaces the status text, and it is saved with the
                // instance state.
                String errorMsg = intent.getStringExtra(
                        "com.jalrivel.app043.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setStatusText(errorMsg);
                }
            }
        }
    }

    /**
     * Cache-service events: status changes redraw rows, a deletion toasts when the file belonged
     * to this list, a reload of either cache file re-runs reconciliation, and errors toast their
     * message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAudioCacheEnabled();
            String action = intent.getAction();

            // Any download status change redraws the list.
            if ("com.jalrivel.app043.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.jalrivel.app043.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.jalrivel.app043.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Downloaded and already-in-cache events are only looked up in the list; no row is
                // redrawn here.
                String fromUri = intent.getStringExtra(
                        "com.jalrivel.app043.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                        (playlist != null)) {
                    playlist.indexOf(fromUri);
                }
            } else if ("com.jalrivel.app043.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.jalrivel.app043.extra.FROM_URI");
                // The deletion toast appears only if the URI belongs to this playlist.
                if ((fromUri != null) && (fromUri.length() > 0) &&
                        (playlist != null)) {
                    boolean found = (playlist.indexOf(fromUri) != -1);
                    if (found) {
                        Toast.makeText(Podcast33077.this,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.jalrivel.app043.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.jalrivel.app043.extra.FILENAME");
                // Only the two files loaded on connect trigger a new reconciliation pass and
                // redraw.
                if ((filename != null) &&
                        (filename.equals("audio_cache.dat") ||
                                filename.equals("Podcast33077_cache.dat"))) {
                    startCacheStatusTask();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            } else if ("com.jalrivel.app043.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("com.jalrivel.app043.AudioCache.broadcast.ERROR".equals(action)) {
                // Empty error messages are not shown.
                String errorMsg = intent.getStringExtra(
                        "com.jalrivel.app043.extra.ERROR_MESSAGE");
                if ((errorMsg != null) && (errorMsg.length() > 0)) {
                    Toast.makeText(Podcast33077.this, errorMsg,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchIndex) {
        // -1 means no swatch was extracted, and the previous colour is kept.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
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

    /**
     * Background pass that brings cache records in line with files on storage and with what the
     * service is playing; it returns Boolean true when any record changed.
     */
    final class CacheStatusTask extends AsyncTask {
        public CacheStatusTask() {}

        @Override
        final protected Object doInBackground(Object ... params) {
            // onStop clears the service fields without waiting for this loop, so it reads copies.
            final AudioCacheService audioCacheService = Podcast33077.this.audioCacheService;
            final AudioService audioService = Podcast33077.this.audioService;
            boolean changed = false;

            // Nothing is done without a playlist and a bound cache service.
            if ((playlist != null) && (audioCacheService != null)) {
                String state = Environment.getExternalStorageState();
                // Read-only mounted storage still counts, since this pass only checks that files
                // exist.
                boolean storageAvailable =
                        (Environment.MEDIA_MOUNTED.equals(state) ||
                                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));

                // Network state is read once per pass, before the loop.
                boolean networkAvailable = NetworkUtil.isConnected();

                // With the service present, the pass also updates the playing state and restarts
                // queued downloads; without it, only files are checked.
                if (audioService != null) {
                    boolean serviceHasPlaylist =
                            playlist.matches(audioService.getPlaylist());
                    // When the service is on another list, each item is compared against
                    // AudioItem.empty() instead of a real track.
                    AudioItem currentTrack = serviceHasPlaylist ?
                            audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.getCount();
                    // The loop checks isCancelled on each item, so onStop ends it early.
                    for (int i = 0; (i < count) && (! isCancelled()); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            boolean sameTrack = item.isSameTrack(currentTrack);
                            // Only items with a cache record are reconciled; the others still get
                            // the playing-state update below.
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // A record flagged cached whose file is missing, or whose
                                    // storage is unavailable, is unmarked.
                                    if (! (storageAvailable && isCacheFileAvailable(cacheItem.fileName))) {
                                        audioCacheService.markDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // A DOWNLOADED status without the cached flag is promoted when
                                    // the file exists, and reset to NONE when it does not.
                                    if (storageAvailable && isCacheFileAvailable(cacheItem.fileName)) {
                                        audioCacheService.markDownloaded(uri, true);
                                    } else {
                                        audioCacheService.setState(uri, CacheItem.Status.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.Status itemStatus = cacheItem.status;

                                // Queued remote, non-live downloads are restarted while the
                                // network is up.
                                if (networkAvailable && (itemStatus == CacheItem.Status.QUEUED)) {
                                    if (item.isRemote() && ! item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else if (((itemStatus == CacheItem.Status.PLAYING) ||
                                        (itemStatus == CacheItem.Status.STREAMING)) &&
                                        ((! serviceHasPlaylist) || (! sameTrack))) {
                                    // A PLAYING or STREAMING mark left on a track the service is
                                    // not playing becomes STOPPED.
                                    audioCacheService.setState(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the live service state; a stopped player changes nothing.
                            if (serviceHasPlaylist && sameTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setState(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        audioCacheService.setState(uri, CacheItem.Status.PLAYING);
                                    }
                                } else {
                                    // Neither playing nor paused, so the item is skipped and
                                    // changed is not set.
                                    if (! audioService.isPaused()) {
                                        continue;
                                    }
                                    audioCacheService.setState(uri, CacheItem.Status.PAUSED);
                                }

                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; items whose records already
                    // agree are skipped without counting as changed.
                    int count = playlist.getCount();
                    for (int i = 0; (i < count) && (! isCancelled()); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);

                                // Cached with the file present: no change.
                                if (cacheItem.cached) {
                                    if (storageAvailable && isCacheFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.markDownloaded(uri, false);
                                } else {
                                    // Only DOWNLOADED records without the cached flag need
                                    // checking; any other status is skipped.
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && isCacheFileAvailable(cacheItem.fileName)) {
                                        audioCacheService.markDownloaded(uri, true);
                                    } else {
                                        audioCacheService.setState(uri, CacheItem.Status.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            // The Boolean result reaches onPostExecute on the UI thread.
            return new Boolean(changed);
        }

        @Override
        final protected void onPostExecute(Object result) {
            // Redraws only when something changed and the task was not cancelled, e.g. by onStop.
            Boolean changed = (Boolean) result;

            // recyclerView is checked because the task may finish after teardown.
            if (! isCancelled() && changed && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        final protected void onCancelled() {

        }
    }

    /**
     * Updates the seek bar and time label from the service position, then reposts itself only
     * while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    // A position of -1 means no position is available; the bar receives -1 and the
                    // label shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        // Both branches pass the raw position to the seek bar.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // The updater reschedules itself every second only while playing, so it stops
                    // after a pause or stop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                    return;
                }

                hasPlayerHeader();
            }
        }
    };

    /**
     * True when a spinner was requested before the menu existed; onCreateOptionsMenu starts it
     * then.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item is kept in the menu; it is set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Set in onCreateOptionsMenu; null when the item was removed or the menu is not built yet.
     */
    private MenuItem refreshMenuItem;

    private TextView timeCurrentView;

    private TextView trackTitleView;

    /**
     * Set from onToolbarSwatchReady whenever a real swatch colour is reported.
     */
    private int toolbarSwatchColor;

    protected LinearLayoutManager layoutManager;
    /**
     * True when the playlist comes from the manager (expanded from resources and saved to file)
     * rather than being built locally in onCreate.
     */
    private boolean playlistExpandable;

    /**
     * True while the track-info dialog should be showing; it is saved and restored so the dialog
     * survives recreation.
     */
    boolean showingTrackInfo;
    private String statusText;
    /**
     * Item whose metadata is being fetched; non-null means the progress dialog is pending. It is
     * Parcelable for saved state.
     */
    AudioItem gettingTrackItem;
    /**
     * The running metadata task, kept so cancel paths can stop it.
     */
    MetadataTask trackInfoTask;
    /**
     * Written by the onBadHtml handler and read by isNewMetadata; volatile makes writes visible
     * across threads.
     */
    volatile String lastBadHtml;

    /**
     * Dialog contents, filled by the metadata callbacks and shown by onPrepareDialog; they are all
     * saved in onSaveInstanceState.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The most recent reconciliation task, cancelled in onStop.
     */
    private CacheStatusTask cacheStatusTask;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;

    /**
     * Inflated in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    private SeekBar seekBar;
}
