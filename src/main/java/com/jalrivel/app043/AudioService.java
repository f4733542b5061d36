package com.jalrivel.app043;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with android.media.MediaPlayer. The screens bind to it to share
 * its playlist and read its state, and start it with the PLAY, PAUSE, STOP, PREVIOUS and NEXT
 * actions, so playback goes on after they unbind (START, sent only to bind, plays nothing); while
 * a track plays it runs in the foreground with a notification. Every change is told through local broadcasts (STATE_CHANGED,
 * POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED, ERROR) carrying CATEGORY_DEFAULT.
 * A remote track the download cache holds is played from its downloaded file. A PLAY that arrives
 * before the service has the playlist it names (as when a finished download fires it) waits until
 * a screen sets that playlist or the playlist manager loads it.
 */
public class AudioService extends Service {
  /** The player's states, as broadcast in STATE_CHANGED and mirrored in Playlist.playerState. */
  public enum PlayerState { Preparing, Playing, Paused, Stopped }

  static final String ACTION_PLAY = "com.jalrivel.app043.audio.action.PLAY";
  static final String ACTION_PAUSE = "com.jalrivel.app043.audio.action.PAUSE";
  static final String ACTION_STOP = "com.jalrivel.app043.audio.action.STOP";
  static final String ACTION_PREVIOUS = "com.jalrivel.app043.audio.action.PREVIOUS";
  static final String ACTION_NEXT = "com.jalrivel.app043.audio.action.NEXT";

  static final String BROADCAST_STATE_CHANGED = "com.jalrivel.app043.broadcast.STATE_CHANGED";
  static final String BROADCAST_POSITION_CHANGED = "com.jalrivel.app043.broadcast.POSITION_CHANGED";
  static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.jalrivel.app043.broadcast.NOW_PLAYING_TEXT_CHANGED";
  static final String BROADCAST_TRACK_CHANGED = "com.jalrivel.app043.broadcast.TRACK_CHANGED";
  static final String BROADCAST_ERROR = "com.jalrivel.app043.broadcast.ERROR";

  static final String EXTRA_TRACK_INDEX = "com.jalrivel.app043.extra.TRACK_INDEX";
  static final String EXTRA_PLAYER_TYPE = "com.jalrivel.app043.extra.PLAYER_TYPE";
  static final String EXTRA_SEEK_TO = "com.jalrivel.app043.extra.SEEK_TO";
  static final String EXTRA_PLAYLIST_ID = "com.jalrivel.app043.extra.PLAYLIST_ID";
  static final String EXTRA_TITLE = "com.jalrivel.app043.extra.TITLE";
  static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.jalrivel.app043.extra.PLAYLIST_LOAD_INTENT";
  static final String EXTRA_STATE = "com.jalrivel.app043.extra.STATE";
  static final String EXTRA_CURRENT_ITEM = "com.jalrivel.app043.extra.CURRENT_ITEM";
  static final String EXTRA_FILE = "com.jalrivel.app043.extra.FILE";
  static final String EXTRA_SEEK_POSITION = "com.jalrivel.app043.extra.SEEK_POSITION";
  static final String EXTRA_ERROR_MESSAGE = "com.jalrivel.app043.extra.ERROR_MESSAGE";

  private static final String CHANNEL_ID = "audio_playback";
  private static final int NOTIFICATION_ID = 1;

  /** The running instance, for the playlist manager's worker thread to reach. */
  private static volatile AudioService running;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
  private LocalBroadcastManager broadcaster;
  private NotificationManager notificationManager;
  private MediaPlayer player;
  /** The download cache, whose entry for the current track takes the player's state. */
  private AudioCacheService audioCacheService;
  private final ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      audioCacheService = null;
    }
  };
  // Read by the list screen's background task as well (getPlaylist, isPlaying...).
  private volatile Playlist playlist;
  /** The track loaded in the player (or last loaded); null before the first one. */
  private AudioItem currentItem;
  /** Where to seek once the player is prepared, in ms; 0 or less to start at the beginning. */
  private int seekOnPrepared;
  private boolean playingFromCache;
  private boolean continuous = true;
  private boolean useAudioCache = true;
  private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
  private int lastStartId;

  // A PLAY waiting for its playlist: the track, the seek offset, the playlist's id (null when any
  // playlist a screen sets will do) and the title to show meanwhile.
  private boolean playPending;
  private int pendingIndex;
  private int pendingSeekTo;
  private String pendingPlaylistId;
  private String pendingTitle;

  /** Which kind of screen drives the player; echoed in STATE_CHANGED (the episode screens use 2). */
  int playerType;
  volatile PlayerState currentState = PlayerState.Stopped;
  /** Index of the current track in the playlist, -1 when there is none. */
  int currentTrackIndex = -1;

  private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
    @Override
    public void onPrepared(MediaPlayer mp) {
      if (mp == player) {
        if (seekOnPrepared > 0) {
          mp.seekTo(seekOnPrepared);
        }
        seekOnPrepared = 0;
        mp.start();
        setState(PlayerState.Playing);
      }
    }
  };

  private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
    @Override
    public void onCompletion(MediaPlayer mp) {
      if (mp == player) {
        // The playlist moves on from the track that ended, as its repeat mode and order say.
        if (continuous && playlist != null) {
          if (currentTrackIndex != -1) {
            playlist.setCurrentIndex(currentTrackIndex);
          }
          if (playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            int index = playlist.getCurrentIndex();
            startTrack(index, playlist.getItem(index), 0);
            return;
          }
        }
        stop();
      }
    }
  };

  private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
      if (mp == player) {
        fail();
      }
      return true;
    }
  };

  /**
   * Called on the playlist manager's worker thread when it has loaded a playlist from its file. A
   * PLAY waiting for that playlist then plays from it.
   */
  static void onPlaylistLoaded(final Playlist loaded) {
    final AudioService service = running;
    if (service != null && loaded != null) {
      service.handler.post(new Runnable() {
        @Override
        public void run() {
          if (service.playPending && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
            service.setPlaylist(loaded);
          }
        }
      });
    }
  }

  /**
   * Called on the playlist manager's worker thread with the playlist an expansion started from.
   * Nothing to do here: the screens hand the expanded playlist over through setPlaylist.
   */
  static void onPlaylistExpanded(Playlist source) {
  }

  @Override
  public void onCreate() {
    super.onCreate();
    running = this;
    broadcaster = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
          getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
      notificationManager.createNotificationChannel(channel);
    }
    // The repeat mode the list screen last stored, so playback started from any screen honours it.
    repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences("com.jalrivel.app043.SoundBoardActivity", MODE_PRIVATE)
        .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    bindService(new Intent("com.jalrivel.app043.AudioCache.action.START", null, getApplicationContext(),
        AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
  }

  @Override
  public IBinder onBind(Intent intent) {
    if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
      playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
    }
    return binder;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    lastStartId = startId;
    if (intent != null) {
      if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
      }
      String action = intent.getAction();
      if (ACTION_PLAY.equals(action)) {
        onPlayRequest(intent);
      } else if (ACTION_PAUSE.equals(action)) {
        pause();
      } else if (ACTION_STOP.equals(action)) {
        stop();
      } else if (ACTION_PREVIOUS.equals(action)) {
        if (playlist != null) {
          if (currentTrackIndex != -1) {
            playlist.setCurrentIndex(currentTrackIndex);
          }
          if (playlist.previous()) {
            int index = playlist.getCurrentIndex();
            startTrack(index, playlist.getItem(index), 0);
          }
        }
      } else if (ACTION_NEXT.equals(action)) {
        if (playlist != null) {
          if (currentTrackIndex != -1) {
            playlist.setCurrentIndex(currentTrackIndex);
          }
          if (playlist.next(Playlist.AdvanceReason.MANUAL)) {
            int index = playlist.getCurrentIndex();
            startTrack(index, playlist.getItem(index), 0);
          }
        }
      }
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    releasePlayer();
    currentState = PlayerState.Stopped;
    if (playlist != null) {
      playlist.playerState = PlayerState.Stopped;
    }
    handler.removeCallbacksAndMessages(null);
    unbindService(cacheConnection);
    if (running == this) {
      running = null;
    }
    super.onDestroy();
  }

  /**
   * PLAY: plays TRACK_INDEX of the playlist from SEEK_TO. When the service has no playlist yet, or
   * not the one PLAYLIST_ID names, the request waits; for a named playlist the PLAYLIST_LOAD_INTENT
   * is sent so the playlist manager loads it from its file.
   */
  private void onPlayRequest(Intent intent) {
    int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
    int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
    String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
    if (playlist != null && (playlistId == null || playlistId.equals(playlist.id))) {
      playPending = false;
      pendingTitle = null;
      play(index, seekTo);
      return;
    }
    playPending = true;
    pendingIndex = index;
    pendingSeekTo = seekTo;
    pendingPlaylistId = playlistId;
    pendingTitle = intent.getStringExtra(EXTRA_TITLE);
    if (playlistId != null) {
      // Started from the background by a finished download: the service shows the title in the
      // foreground while the playlist loads.
      startForeground(NOTIFICATION_ID, buildNotification(true));
      broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
      PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
      if (loadIntent != null) {
        try {
          loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
          // the manager can't be reached; a screen setting the playlist still starts the track
        }
      }
    }
  }

  /**
   * Plays track index (the playlist's current track when index is not valid). The track already
   * loaded resumes, moved to seekTo when that is 0 or more; any other track is loaded and prepared.
   */
  private void play(int index, int seekTo) {
    if (!playlist.isValidIndex(index)) {
      index = playlist.getCurrentIndex();
    }
    AudioItem item = playlist.getItem(index);
    if (item == null) {
      return;
    }
    if (player != null && index == currentTrackIndex && item.isSameItem(currentItem)) {
      if (currentState == PlayerState.Preparing) {
        if (seekTo >= 0) {
          seekOnPrepared = seekTo;
        }
      } else {
        if (seekTo >= 0) {
          seekTo(seekTo);
        }
        if (currentState == PlayerState.Paused) {
          player.start();
          setState(PlayerState.Playing);
        }
      }
      return;
    }
    startTrack(index, item, seekTo);
  }

  /** Loads item (track index of the playlist) into a new player and prepares it. */
  private void startTrack(int index, AudioItem item, int seekTo) {
    releasePlayer();
    boolean trackChanged = index != currentTrackIndex || !item.isSameItem(currentItem);
    if (trackChanged && audioCacheService != null && currentItem != null) {
      CacheItem.Status left = audioCacheService.getState(currentItem.uri);
      if (left == CacheItem.Status.PLAYING || left == CacheItem.Status.STREAMING) {
        audioCacheService.setState(currentItem.uri, CacheItem.Status.STOPPED);
      }
    }
    currentTrackIndex = index;
    currentItem = item;
    playlist.setCurrentIndex(index);
    seekOnPrepared = seekTo;
    if (trackChanged) {
      Intent trackIntent = new Intent(BROADCAST_TRACK_CHANGED);
      trackIntent.putExtra(EXTRA_TRACK_INDEX, index);
      broadcast(trackIntent);
    }
    broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));

    String cachedPath = useAudioCache && item.isRemote() ? AudioCacheService.getDownloadedPath(item.uri) : null;
    playingFromCache = cachedPath != null;
    player = new MediaPlayer();
    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
    player.setOnPreparedListener(preparedListener);
    player.setOnCompletionListener(completionListener);
    player.setOnErrorListener(errorListener);
    try {
      if (cachedPath != null) {
        player.setDataSource(cachedPath);
      } else if (item.isResource()) {
        player.setDataSource(this, Uri.parse(item.uri));
      } else {
        player.setDataSource(item.uri);
      }
      player.prepareAsync();
    } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
      fail();
      return;
    }
    setState(PlayerState.Preparing);
  }

  private void pause() {
    if (currentState == PlayerState.Playing) {
      player.pause();
      setState(PlayerState.Paused);
      broadcastPosition(player.getCurrentPosition());
    }
  }

  private void stop() {
    playPending = false;
    pendingTitle = null;
    releasePlayer();
    seekOnPrepared = 0;
    if (currentState != PlayerState.Stopped) {
      setState(PlayerState.Stopped);
    } else {
      stopForeground(true);
      stopSelfResult(lastStartId);
    }
  }

  /** The current source can't be played: the player stops and an ERROR broadcast says why. */
  private void fail() {
    releasePlayer();
    seekOnPrepared = 0;
    setState(PlayerState.Stopped);
    String name = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    Intent errorIntent = new Intent(BROADCAST_ERROR);
    errorIntent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_unable_to_play, name));
    broadcast(errorIntent);
  }

  private void releasePlayer() {
    if (player != null) {
      player.release();
      player = null;
    }
  }

  /**
   * Records the new state in the service, its playlist and the current track's cache entry (as the
   * list's status task would: STREAMING or PLAYING, PAUSED, STOPPED), broadcasts it and keeps the
   * notification in step: foreground while preparing or playing, a plain notification while
   * paused, none once stopped, when the service also stops unless it was started again since.
   */
  private void setState(PlayerState state) {
    currentState = state;
    if (playlist != null) {
      playlist.playerState = state;
    }
    if (audioCacheService != null && currentItem != null && state != PlayerState.Preparing) {
      audioCacheService.setState(currentItem.uri, state == PlayerState.Paused ? CacheItem.Status.PAUSED
          : state == PlayerState.Stopped ? CacheItem.Status.STOPPED
          : isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
    }
    Intent stateIntent = new Intent(BROADCAST_STATE_CHANGED);
    stateIntent.putExtra(EXTRA_STATE, state.name());
    stateIntent.putExtra(EXTRA_PLAYER_TYPE, playerType);
    stateIntent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
    broadcast(stateIntent);

    if (state == PlayerState.Preparing || state == PlayerState.Playing) {
      startForeground(NOTIFICATION_ID, buildNotification(true));
    } else if (state == PlayerState.Paused) {
      stopForeground(false);
      notificationManager.notify(NOTIFICATION_ID, buildNotification(false));
    } else {
      stopForeground(true);
      stopSelfResult(lastStartId);
    }
  }

  private void broadcastPosition(int position) {
    Intent positionIntent = new Intent(BROADCAST_POSITION_CHANGED);
    positionIntent.putExtra(EXTRA_FILE, getCurrentItem().uri);
    positionIntent.putExtra(EXTRA_SEEK_POSITION, position);
    broadcast(positionIntent);
  }

  /** Sends a local broadcast in the default category, which the screens' filters require. */
  private void broadcast(Intent intent) {
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcaster.sendBroadcast(intent);
  }

  /** The notification: now-playing text and playlist title; a tap opens the episode screen. */
  private Notification buildNotification(boolean ongoing) {
    Intent open = new Intent(this, Podcast33077_Episode.class);
    open.putExtra("TRACK_INDEX", currentTrackIndex);
    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT);
    String text = playlist != null && playlist.title != null ? playlist.title : getString(R.string.app_name);
    return new NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(ongoing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
        .setContentTitle(getNowPlayingText())
        .setContentText(text)
        .setContentIntent(contentIntent)
        .setOngoing(ongoing)
        .setOnlyAlertOnce(true)
        .build();
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  /**
   * Makes playlist the service's playlist without stopping playback. The current track keeps its
   * place when the new playlist holds it, and a PLAY waiting for this playlist starts.
   */
  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    currentTrackIndex = -1;
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
      if (currentItem != null) {
        currentTrackIndex = currentItem.isSameItem(playlist.getCurrentItem())
            ? playlist.getCurrentIndex() : playlist.indexOf(currentItem.uri);
        if (currentTrackIndex != -1 && currentState != PlayerState.Stopped) {
          playlist.setCurrentIndex(currentTrackIndex);
          playlist.playerState = currentState;
        }
      }
      if (playPending && (pendingPlaylistId == null || pendingPlaylistId.equals(playlist.id))) {
        playPending = false;
        pendingTitle = null;
        play(pendingIndex, pendingSeekTo);
      }
    }
  }

  int getPlayerType() {
    return playerType;
  }

  public PlayerState getState() {
    return currentState;
  }

  /** The current track, or the empty item when there is none; never null. */
  public AudioItem getCurrentItem() {
    return currentItem != null ? currentItem : AudioItem.empty();
  }

  public boolean isPlaying() {
    return currentState == PlayerState.Playing;
  }

  public boolean isPaused() {
    return currentState == PlayerState.Paused;
  }

  public boolean isStopped() {
    return currentState == PlayerState.Stopped;
  }

  /** The track is prepared (playing or paused), so its duration and position are known. */
  public boolean isPrepared() {
    return player != null && (currentState == PlayerState.Playing || currentState == PlayerState.Paused);
  }

  /** The position in the current track in ms, -1 when no track is prepared. */
  public int getCurrentPosition() {
    return isPrepared() ? player.getCurrentPosition() : -1;
  }

  /** The current track's length in ms, 0 when no track is prepared. */
  public int getDuration() {
    return isPrepared() ? player.getDuration() : 0;
  }

  /** Moves the current track to ms, now or once it is prepared, and broadcasts the position. */
  public void seekTo(int ms) {
    if (isPrepared()) {
      player.seekTo(ms);
      broadcastPosition(ms);
    } else if (currentState == PlayerState.Preparing) {
      seekOnPrepared = ms;
    }
  }

  /** Whether the next track plays when one ends. */
  public void setContinuous(boolean continuous) {
    this.continuous = continuous;
  }

  /** Whether a remote track is played from its downloaded file when the cache holds one. */
  public void setUseAudioCache(boolean useAudioCache) {
    this.useAudioCache = useAudioCache;
  }

  /** The current remote track plays from the network. */
  public boolean isStreaming() {
    return currentState != PlayerState.Stopped && currentItem != null && currentItem.isRemote() && !playingFromCache;
  }

  /** The current remote track plays from its downloaded file. */
  public boolean isPlayingFromCache() {
    return currentState != PlayerState.Stopped && playingFromCache;
  }

  public void setRepeatMode(Playlist.RepeatMode repeatMode) {
    this.repeatMode = repeatMode;
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
  }

  public Playlist.PlaybackOrder getPlaybackOrder() {
    return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
  }

  public boolean hasCurrentTrack() {
    return currentItem != null;
  }

  /** The current track's title (its uri when untitled), the awaited track's title, or no_track. */
  public String getNowPlayingText() {
    if (currentItem != null) {
      return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }
    if (playPending && pendingTitle != null) {
      return pendingTitle;
    }
    return getString(R.string.no_track);
  }

  public String getPlayAction() {
    return ACTION_PLAY;
  }

  public String getPauseAction() {
    return ACTION_PAUSE;
  }

  public String getStopAction() {
    return ACTION_STOP;
  }

  public String getPrevAction() {
    return ACTION_PREVIOUS;
  }

  public String getNextAction() {
    return ACTION_NEXT;
  }
}
