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
 * a time, registers the map with AudioCacheService.putCacheMap and then broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR carrying the request's extras.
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
      AudioCacheService.putCacheMap(filename, load(this, filename));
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
