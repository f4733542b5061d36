package com.jalrivel.app043;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCacheMap) to that file in
 * the app's files dir, atomically, as a foreground service, and broadcasts SAVED or ERROR with
 * the filename.
 */
public class AudioCacheSaver extends IntentService {

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Started with startForegroundService, so it goes foreground at once, before the save runs.
    startForeground(R.id.audio_cache_save_notification, notification(this, R.string.audio_cache_saving));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.jalrivel.app043.extra.FILENAME");
    AudioCacheMap map = AudioCacheService.getCacheMap(filename);
    boolean saved = map != null && save(this, filename, map);
    Intent broadcast = new Intent(saved ? "com.jalrivel.app043.AudioCacheSaver.broadcast.SAVED"
        : "com.jalrivel.app043.AudioCacheSaver.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.jalrivel.app043.extra.FILENAME", filename);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }

  /** Writes the map to the named file; a failed write leaves the old file as it was. */
  static boolean save(Context context, String filename, AudioCacheMap map) {
    AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
    FileOutputStream out = null;
    try {
      out = file.startWrite();
      map.writeTo(out);
      file.finishWrite(out);
      return true;
    } catch (IOException e) {
      if (out != null) {
        file.failWrite(out);
      }
      return false;
    }
  }

  /** The quiet notification of the cache workers, on the "audio_cache" channel. */
  static Notification notification(Context context, int textId) {
    return new NotificationCompat.Builder(context, "audio_cache")
        .setContentTitle(context.getString(textId))
        .setSmallIcon(android.R.drawable.stat_notify_sync)
        .setCategory(Notification.CATEGORY_SERVICE)
        .setOnlyAlertOnce(true)
        .setShowWhen(false)
        .build();
  }
}
