package com.jalrivel.app043;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache index file (FILENAME, in the app's files dir) on its worker thread, one request at
 * a time, registers the map with AudioCacheService.putCacheMap (or adds its entries to the map
 * registered under FILENAME) and then broadcasts LOADED, FILE_NOT_FOUND or ERROR carrying the
 * request's extras.
 */
public class AudioCacheLoader extends IntentService {

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.jalrivel.app043.extra.FILENAME");
    String action;
    try {
      AudioCacheMap loaded = load(this, filename);
      AudioCacheMap held = AudioCacheService.getCacheMap(filename);
      // A map already registered (the service's) keeps its changes since the last save and takes
      // only the entries it lacks, so saves go on writing the map the service holds.
      if (held != null) {
        held.addMissing(loaded);
      } else {
        AudioCacheService.putCacheMap(filename, loaded);
      }
      action = "com.jalrivel.app043.AudioCacheLoader.broadcast.LOADED";
    } catch (FileNotFoundException e) {
      action = "com.jalrivel.app043.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    } catch (IOException e) {
      action = "com.jalrivel.app043.AudioCacheLoader.broadcast.ERROR";
    }
    Intent broadcast = new Intent(action);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }

  /** Reads the named index file; FileNotFoundException when there is none. */
  static AudioCacheMap load(Context context, String filename) throws IOException {
    InputStream in = new AtomicFile(context.getFileStreamPath(filename)).openRead();
    try {
      return AudioCacheMap.readFrom(new BufferedInputStream(in), null);
    } finally {
      in.close();
    }
  }
}
