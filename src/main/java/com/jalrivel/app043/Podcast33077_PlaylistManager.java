/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one at a time,
 * and reports each outcome as a local broadcast whose action is getActionPrefix() plus a broadcast
 * name. A cancel request is acted on at once in onStartCommand on the main thread: it flags the
 * service and cancels the PlaylistFile or PlaylistBuilder that the worker also reads through the
 * volatile fields. The loaded or expanded playlist is kept in a static field, which later EXPAND
 * and SAVE requests use as their source. Every status change goes through setStatus, which writes
 * it to shared preferences so the static helpers can read it from any component.
 */
package com.jalrivel.app043;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast33077_PlaylistManager extends IntentService {
  /**
   * Last status set by setStatus. broadcastError and the NOT_LOADED broadcast send its name, and
   * onDestroy reads it to leave the file alone while the status is SAVING.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * File being loaded or saved. It is replaced at the start of each load and save and is not
   * cleared afterwards, so a cancel or onDestroy acts on the latest one.
   */
  private volatile Playlist.PlaylistFile playlistFile;
  /**
   * Builder made by the last EXPAND. It stays set afterwards, so the cancellation check after a
   * later load also consults it.
   */
  private volatile Playlist.PlaylistBuilder playlistBuilder;
  /**
   * Set only by a cancel request and never reset. Once it is true, later LOAD and EXPAND requests
   * handled by this instance are reported as cancelled, while SAVE ignores it.
   */
  private volatile boolean cancelled;
  /**
   * Static, so it outlives the service instance. EXPAND and SAVE read it as their source, and a
   * successful load or expand replaces it.
   */
  private static Playlist currentPlaylist;
  /**
   * Local broadcasts reach only receivers registered with the same LocalBroadcastManager in this
   * process. It is set in onCreate, which runs before any intent is handled.
   */
  private android.support.v4.content.LocalBroadcastManager broadcaster;

  /**
   * IntentService gives this name to the worker thread it creates.
   */
  public Podcast33077_PlaylistManager(){
    super("Podcast33077_PlaylistManager");
  }

  static void setCurrentPlaylist(Playlist playlist){
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist(){
    return currentPlaylist;
  }

  @Override public void onCreate() {
    super.onCreate();
    broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override public void onDestroy() {
    // An in-flight load, or a save while the status is not SAVING, is marked cancelled, and a
    // builder that is started or building is cancelled, so the worker sees them as cancelled.
    if(status != PlaylistStatus.SAVING  &&  playlistFile != null){
      if( playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.LOADING
          ||  playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.SAVING){
        playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
      }
    }
    if(playlistBuilder != null
        &&  (playlistBuilder.state == Playlist.PlaylistBuilder.BuilderState.STARTED
            ||  playlistBuilder.state == Playlist.PlaylistBuilder.BuilderState.BUILDING)){
      playlistBuilder.cancel();
    }
    super.onDestroy();
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread before the intent is queued, so a cancel takes effect while the
    // worker is still busy with an earlier request. The intent still goes to super and later
    // reaches onHandleIntent, where it does nothing.
    if(intent != null && Podcast33077_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if(playlistFile != null) playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
      if(playlistBuilder != null) playlistBuilder.cancel();
      // stopSelf() without a start id asks the system to stop the service, which then receives
      // onDestroy.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * This method is invoked on the worker thread with a request to process.
   * Only one Intent is processed at a time, but the processing happens on a
   * worker thread that runs independently from other application logic.
   * So, if this code takes a long time, it will hold up other requests to
   * the same IntentService, but it will not hold up anything else.
   */
  @Override protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if(Podcast33077_PlaylistManager.ACTION_LOAD.equals(action)){
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(Podcast33077_PlaylistManager.EXTRA_FILENAME);
        // Without the extra the maximum age is 86400000 ms. createLoadIntent sends 0, which turns
        // the age check off.
        long maxPlaylistAgeMillisecs = intent.getLongExtra(Podcast33077_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
            86400000L);
        // Null and empty names both fail here without touching storage. The error broadcast
        // carries ERROR_LOADING and, for an empty name, the empty filename; a null filename is
        // left out.
        if(filename == null  ||  "".equals(filename)){
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillisecs);
        // Checked after the load returns, because a cancel can arrive on the main thread while the
        // file is being read. A load that finished is still reported as cancelled here, and a
        // builder left from an earlier EXPAND is included in the check.
        if(cancelled  ||
            (playlistFile != null  &&  playlistFile.isCancelled())
            ||  (playlistBuilder != null  &&  playlistBuilder.isCancelled())){
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename);
          return;
        }
        if(playlist != null){
          if(playlist != null){
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(getActionPrefix()
                + Podcast33077_PlaylistManager.ACTION_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist becomes current before the broadcast is sent, so a receiver can fetch
            // it with getCurrentPlaylist() and match the id it receives.
            setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(Podcast33077_PlaylistManager.EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(Podcast33077_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
          }
        } else {
          // Reached when loadPlaylist returned null. EXTRA_STATUS tells receivers why: STALE,
          // NOT_FOUND or ERROR_LOADING, or LOADING when the file ended in its ERROR state without
          // throwing.
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(getActionPrefix()
              + Podcast33077_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(Podcast33077_PlaylistManager.EXTRA_STATUS, status.name());
          broadcastIntent.putExtra(Podcast33077_PlaylistManager.EXTRA_FILENAME, filename);
          broadcaster.sendBroadcast(broadcastIntent);
        }
      } else if (Podcast33077_PlaylistManager.ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = null;
        // EXPAND builds a new playlist from the current one, so a playlist must already be
        // current. With none, the error broadcast carries neither a filename nor an id.
        Playlist srcPlaylist = getCurrentPlaylist();
        if(srcPlaylist == null){
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        // Kept aside so the error broadcasts below can name the source playlist.
        String srcPlaylistId = srcPlaylist.id;
        // Each resource id defaults to 0 when its extra is missing. The four arrays go to build in
        // the order files, titles, descriptions, track types.
        int filesResId = intent.getIntExtra(Podcast33077_PlaylistManager.EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(Podcast33077_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(Podcast33077_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(Podcast33077_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(Podcast33077_PlaylistManager.EXTRA_FILENAME);
        // An empty filename turns saving off even if the extra asks for it. A null filename does
        // not: savePlaylist then rejects it and broadcasts ERROR_SAVING.
        boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(
            Podcast33077_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
        if(cancelled){
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, srcPlaylist.id);
          return;
        } else if(srcPlaylist != null){
          Resources resources = getResources();
          if(resources != null){
            // The builder copies the source playlist's id, title, creation time, group, media id
            // and source type before the four resource string arrays are handed to build.
            playlistBuilder = new Playlist.PlaylistBuilder(srcPlaylist.id,
                srcPlaylist.title);
            playlistBuilder.createdTime = srcPlaylist.createdTime;
            playlistBuilder.groupId = srcPlaylist.groupId;
            playlistBuilder.mediaId = srcPlaylist.mediaId;
            playlistBuilder.sourceType = srcPlaylist.source;
            playlist = playlistBuilder.build(
                resources.getStringArray(filesResId),
                resources.getStringArray(titlesResId),
                resources.getStringArray(descriptionsResId),
                resources.getStringArray(trackTypesResId)
            ).create();
          }
        }
        // A cancel can land while build runs. It is checked before the result is used, so a
        // cancelled build is never made current.
        if(playlistBuilder != null  &&  playlistBuilder.isCancelled()){
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, srcPlaylistId);
          return;
        }
        if(playlist != null){
          setStatus(PlaylistStatus.EXPANDED);
          // The audio service is notified with the source playlist, before the expanded one
          // replaces it as current.
          AudioService.onPlaylistExpanded(srcPlaylist);
          if(playlist != null){
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(getActionPrefix()
                + Podcast33077_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(Podcast33077_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
          }
          // Saving runs after the EXPANDED broadcast, so receivers see the expansion first and
          // then a SAVED or ERROR broadcast.
          if(saveAfterExpanding){
            savePlaylist(playlist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, srcPlaylistId);
        }
      } else if (Podcast33077_PlaylistManager.ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is current. If there is none, or no filename was given,
        // savePlaylist broadcasts ERROR_SAVING.
        Playlist srcPlaylist = getCurrentPlaylist();
        String filename = intent.getStringExtra(Podcast33077_PlaylistManager.EXTRA_FILENAME);
        savePlaylist(srcPlaylist, filename);
      } else if (Podcast33077_PlaylistManager.ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Returns the playlist only when the file loaded without being cancelled or ending in error, and
   * is fresh; otherwise it returns null and leaves the reason in status. The clock is read before
   * loading, so time spent loading does not count toward the age. Example: with a max age of
   * 86400000 and a file modified 90000000 ms before now, the age exceeds the max, so the status is
   * STALE and the result is null. A max age of 0 or less accepts any age.
   */
  private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillisecs){
    playlistFile = new Playlist.PlaylistFile();
    Playlist playlist = null;
    if(playlistFile != null){
      try {
        long now = System.currentTimeMillis();
        playlistFile.load(this, filename);
        if(!playlistFile.isCancelled()
            &&  playlistFile.state != Playlist.PlaylistFile.PlaylistFileState.ERROR){
          long ageMillisecs = now - playlistFile.lastModified;
          if(maxPlaylistAgeMillisecs > 0
              && (ageMillisecs < 0  || ageMillisecs > maxPlaylistAgeMillisecs)){
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = new Playlist(playlistFile, this);
            setStatus(PlaylistStatus.FRESH);
            // The audio service learns of the playlist here, before the caller's cancellation
            // check runs.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException fe) {
        // A missing file is reported as NOT_FOUND. This catch must come before the IOException
        // one, because FileNotFoundException extends IOException.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ie) {
        ie.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Writes the playlist through a new PlaylistFile into the app's private files under filename,
   * replacing any earlier file, and ends with a SAVED or an ERROR broadcast. A null playlist or a
   * null or empty filename skips the write and goes straight to ERROR_SAVING.
   */
  private void savePlaylist(Playlist playlist, String filename){
    boolean success = false;
    if(playlist != null  &&  filename != null  &&  !"".equals(filename)){
      setStatus(PlaylistStatus.SAVING);
      // Stored in the field so a cancel request arriving in onStartCommand can reach it.
      playlistFile = new Playlist.PlaylistFile(playlist);
      try {
        final Playlist.PlaylistFile file = playlistFile;
        file.state = Playlist.PlaylistFile.PlaylistFileState.SAVING;
        DataOutputStream dos = null;
        try {
          dos = new DataOutputStream(
              new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
          file.write(dos);
          file.state = Playlist.PlaylistFile.PlaylistFileState.SAVED;
        } catch (IOException ie) {
          // The file is marked ERROR and the exception is rethrown, so the outer catch leaves
          // success false.
          file.state = Playlist.PlaylistFile.PlaylistFileState.ERROR;
          throw ie;
        } finally {
          if (dos != null) {
            // Flushed before close so the buffered bytes reach the file; the stream is closed even
            // when the flush fails. An IOException here also lands in the outer catch.
            try { dos.flush(); } finally { dos.close(); }
          }
        }
        success = true;
      } catch (IOException ie) {
        ie.printStackTrace();
      }
    }
    if(success){
      setStatus(PlaylistStatus.SAVED);
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(getActionPrefix()
          + Podcast33077_PlaylistManager.ACTION_PLAYLIST_SAVED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(Podcast33077_PlaylistManager.EXTRA_FILENAME, filename);
      broadcaster.sendBroadcast(broadcastIntent);
    } else {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename);
    }
  }

  /**
   * Persists the status with commit(), which writes synchronously. The static getStatus readers in
   * other components therefore see the new value as soon as this returns. Blocking is acceptable
   * because the callers run on the worker thread.
   */
  private void setStatus(PlaylistStatus status){
    this.status = status;
    final SharedPreferences prefs
        = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
    if(prefs != null){
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_STATUS, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Reads the persisted status rather than the field, so callers need no service instance. Returns
   * UNKNOWN when nothing was ever stored. Enum.valueOf throws IllegalArgumentException if the
   * stored name is not a PlaylistStatus constant.
   */
  static PlaylistStatus getStatus(ContextWrapper context){
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs
        = context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
    if(prefs != null){
      if(prefs.contains(PREF_STATUS)){
        result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return result;
  }

  /**
   * True when a loaded playlist is held as current: one loaded or expanded, not the empty one a
   * screen hands over for expanding.
   */
  static boolean isPlaylistLoaded(Context context){
    return currentPlaylist != null  &&  currentPlaylist.getCount() > 0;
  }

  /**
   * These checks read the persisted status through getStatus, so they reflect the last status the
   * service wrote.
   */
  static boolean isExpanding(ContextWrapper context){
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context){
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING
        || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context){
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING
        || status == PlaylistStatus.EXPANDING;
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
   * accepted. The caller still has to start the service with this intent.
   */
  static Intent createLoadIntent(Context context, String filename){
    Intent loadIntent = new Intent(ACTION_LOAD, null, context, Podcast33077_PlaylistManager.class);
    loadIntent.putExtra(EXTRA_FILENAME, filename);
    loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return loadIntent;
  }

  private void broadcastError(String filename){
    broadcastError(filename, null);
  }

  /**
   * EXTRA_STATUS always carries the current status name. The filename and source playlist id are
   * added only when non-null, so receivers must allow for either being absent.
   */
  private void broadcastError(String filename, String srcPlaylistId){
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(getActionPrefix() + ACTION_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if(filename != null){
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if(srcPlaylistId != null){
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, srcPlaylistId);
    }
    broadcaster.sendBroadcast(broadcastIntent);
  }

  // Intent Action identifiers
  public static final String ACTION_PLAYLIST_PREFIX = "com.jalrivel.app043.Podcast33077.PlaylistManager.action.";
  /**
   * Request actions are the prefix followed by a name; for example, ACTION_LOAD is
   * com.jalrivel.app043.Podcast33077.PlaylistManager.action.LOAD.
   */
  public static final String ACTION_LOAD = ACTION_PLAYLIST_PREFIX + "LOAD";
  public static final String ACTION_EXPAND = ACTION_PLAYLIST_PREFIX + "EXPAND";
  public static final String ACTION_SAVE = ACTION_PLAYLIST_PREFIX + "SAVE";
  public static final String ACTION_CANCEL = ACTION_PLAYLIST_PREFIX + "CANCEL";

  // Run-time broadcast Action identifiers, appended to getActionPrefix()
  public static final String ACTION_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
  /**
   * Receivers must register for the full action; for example, getActionPrefix() +
   * ACTION_PLAYLIST_NOT_LOADED is
   * com.jalrivel.app043.Podcast33077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED.
   */
  public static final String ACTION_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
  public static final String ACTION_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
  public static final String ACTION_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
  public static final String ACTION_ERROR = "broadcast.ERROR";

  // Named keys for SharedPreferences
  public static final String PREF_FILENAME = "com.jalrivel.app043.Podcast33077.PlaylistManager";
  /**
   * Key of the status string inside the preferences file named by PREF_FILENAME. setStatus writes
   * it and getStatus reads it.
   */
  public static final String PREF_STATUS = "STATUS";

  // Named keys for Intent Extras
  public static final String EXTRA_FILES_RES_ID = "com.jalrivel.app043.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.jalrivel.app043.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalrivel.app043.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalrivel.app043.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalrivel.app043.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_FILENAME = "com.jalrivel.app043.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.jalrivel.app043.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_STATUS = "com.jalrivel.app043.PlaylistManager.extra.STATUS";
  public static final String EXTRA_PLAYLIST_ID = "com.jalrivel.app043.PlaylistManager.extra.PLAYLIST_ID";

  public static String getActionPrefix(){
    return "com.jalrivel.app043.Podcast33077.PlaylistManager.";
  }
}
