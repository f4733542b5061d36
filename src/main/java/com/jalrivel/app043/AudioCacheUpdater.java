package com.jalrivel.app043;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one (SET_DOWNLOADED):
 * marks KEY downloaded at PATH in the map registered under AUDIO_CACHE_FILENAME, or in the file
 * itself (a new map when there is none), saves the file as a foreground service, and broadcasts
 * SAVED or ERROR carrying the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Started with startForegroundService, so it goes foreground at once, before the update runs.
    startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.notification(this, R.string.audio_cache_updating));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.jalrivel.app043.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("com.jalrivel.app043.extra.KEY");
    boolean saved = false;
    try {
      AudioCacheMap map = AudioCacheService.getCacheMap(filename);
      if (map == null) {
        try {
          map = AudioCacheLoader.load(this, filename);
        } catch (FileNotFoundException e) {
          map = new AudioCacheMap(null);
        }
      }
      map.setPath(key, intent.getStringExtra("com.jalrivel.app043.extra.PATH"));
      map.setOnDisk(key, true);
      map.setStatus(key, CacheItem.Status.DOWNLOADED);
      saved = AudioCacheSaver.save(this, filename, map);
    } catch (IOException e) {
      // an unreadable file is left alone and reported as ERROR
    }
    Intent broadcast = new Intent(saved ? "com.jalrivel.app043.AudioCacheUpdater.broadcast.SAVED"
        : "com.jalrivel.app043.AudioCacheUpdater.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
