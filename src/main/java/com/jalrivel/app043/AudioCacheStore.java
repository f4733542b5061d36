package com.jalrivel.app043;

/**
 * Read access to the audio cache for the screens: the saved playback position and the
 * cache/playback status of an episode, keyed by its audio URI.
 */
public interface AudioCacheStore {

  /** The saved playback position of the URI in milliseconds, -1 if none. */
  int getProgress(String fromUri);

  /** The cache/playback status of the URI, NONE if unknown. */
  CacheItem.Status getState(String fromUri);

  /** Told of every status change in a cache map. */
  interface StateListener {
    void onStateChanged(String fromUri, CacheItem.Status status);
  }
}
