package com.jalrivel.app043;

import android.content.Context;

/**
 * One entry of the audio cache, keyed by the episode's audio URI: whether its file is on disk,
 * the file's path, its status and the saved playback position.
 */
public class CacheItem {

  /** The downloaded file is on disk. */
  public boolean cached;
  public Status status = Status.NONE;
  /** Absolute path of the downloaded file, "" when there is none. */
  public String fileName = "";
  /** Saved playback position in milliseconds, -1 when there is none. */
  public int progress = -1;

  public static CacheItem empty() {
    return new CacheItem();
  }

  CacheItem copy() {
    CacheItem item = new CacheItem();
    item.cached = cached;
    item.status = status;
    item.fileName = fileName;
    item.progress = progress;
    return item;
  }

  /** Download and playback states of an episode, shown to the user through getLabel. */
  public enum Status {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR;

    /** The status text shown to the user; "" for NONE. */
    public String getLabel(Context context) {
      switch (this) {
        case QUEUED: return context.getString(R.string.status_queued);
        case DOWNLOADING: return context.getString(R.string.status_downloading);
        case DOWNLOADED: return context.getString(R.string.status_downloaded);
        case READY: return context.getString(R.string.status_ready);
        case PLAYING: return context.getString(R.string.status_playing);
        case STREAMING: return context.getString(R.string.status_streaming);
        case PAUSED: return context.getString(R.string.status_paused);
        case STOPPED: return context.getString(R.string.status_stopped);
        case CANCELLED: return context.getString(R.string.status_cancelled);
        case ERROR: return context.getString(R.string.status_error);
        default: return "";
      }
    }
  }
}
