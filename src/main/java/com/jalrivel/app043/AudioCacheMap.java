package com.jalrivel.app043;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The index of one cache file: audio URI -> CacheItem. Its methods are synchronized, since the
 * main thread, the list screen's status task and the saver and updater workers all use it.
 * Status changes are told to stateListener; playback positions are not, as they change every
 * second while playing.
 */
public class AudioCacheMap {

  /** A shared empty map, compared by identity. */
  static final AudioCacheMap EMPTY = new AudioCacheMap(null);

  /** "ACM" and the version of the .dat format written by writeTo. */
  private static final int MAGIC = 0x41434d01;

  /** Where downloads go; AudioCacheService sets it in onCreate, as the map has no Context. */
  private static volatile String directory = "";

  private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

  AudioCacheStore.StateListener stateListener;
  MapListener mapListener;

  /** Told when the map deletes a downloaded file itself; this map deletes none, so it is never called. */
  interface MapListener {
    void onDelete(String fromUri, String filePath, boolean ok);
  }

  public AudioCacheMap(MapListener mapListener) {
    this.mapListener = mapListener;
  }

  static void setDirectory(String path) {
    directory = path;
  }

  public String getDirectory() {
    return directory;
  }

  /**
   * A file in the download directory named after the URI's last path segment, with its extension,
   * behind a hash of the whole URI, so equal names from different places do not collide and the
   * same URI always gets the same path.
   */
  public String createPath(String uri) {
    String name = uri.split("[?#]", 2)[0];
    name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
    if (name.length() == 0) {
      name = "audio";
    }
    return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getAbsolutePath();
  }

  public synchronized boolean contains(String uri) {
    return items.containsKey(uri);
  }

  public synchronized boolean isCached(String uri) {
    CacheItem item = items.get(uri);
    return item != null && item.cached;
  }

  public synchronized String getFilePath(String uri) {
    CacheItem item = items.get(uri);
    return item != null ? item.fileName : "";
  }

  /** A copy of the entry, or an empty item when there is none. */
  public synchronized CacheItem getItem(String uri) {
    CacheItem item = items.get(uri);
    return item != null ? item.copy() : CacheItem.empty();
  }

  public synchronized CacheItem.Status getState(String uri) {
    CacheItem item = items.get(uri);
    return item != null ? item.status : CacheItem.Status.NONE;
  }

  public synchronized int getProgress(String uri) {
    CacheItem item = items.get(uri);
    return item != null ? item.progress : -1;
  }

  public synchronized void setPath(String uri, String path) {
    entry(uri).fileName = path;
  }

  public synchronized void setOnDisk(String uri, boolean onDisk) {
    entry(uri).cached = onDisk;
  }

  public synchronized void setProgress(String uri, int progress) {
    entry(uri).progress = progress;
  }

  public void setStatus(String uri, CacheItem.Status status) {
    synchronized (this) {
      entry(uri).status = status;
    }
    notifyState(uri, status);
  }

  public void setStatusWithProgress(String uri, int progress, CacheItem.Status status) {
    synchronized (this) {
      CacheItem item = entry(uri);
      item.progress = progress;
      item.status = status;
    }
    notifyState(uri, status);
  }

  private void notifyState(String uri, CacheItem.Status status) {
    AudioCacheStore.StateListener listener = stateListener;
    if (listener != null) {
      listener.onStateChanged(uri, status);
    }
  }

  private CacheItem entry(String uri) {
    CacheItem item = items.get(uri);
    if (item == null) {
      item = new CacheItem();
      items.put(uri, item);
    }
    return item;
  }

  /**
   * Folds the newer in-memory map other into this one, just read from disk: entries this lacks
   * are taken, and for the others, other's entry wins, except that a downloaded file this records
   * (as the updater writes it) is kept against an entry of other that is not on disk; then only
   * other's playback position is taken.
   */
  public void mergeFrom(AudioCacheMap other) {
    Map<String, CacheItem> theirs;
    synchronized (other) {
      theirs = new HashMap<String, CacheItem>();
      for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
        theirs.put(e.getKey(), e.getValue().copy());
      }
    }
    synchronized (this) {
      for (Map.Entry<String, CacheItem> e : theirs.entrySet()) {
        CacheItem mine = items.get(e.getKey());
        CacheItem their = e.getValue();
        if (mine != null && mine.cached && !their.cached) {
          mine.progress = their.progress;
        } else {
          items.put(e.getKey(), their);
        }
      }
    }
  }

  /** Takes the entries of fromDisk, just read from this map's file, that this lacks; this keeps its own. */
  public synchronized void addMissing(AudioCacheMap fromDisk) {
    for (Map.Entry<String, CacheItem> e : fromDisk.items.entrySet()) {
      if (!items.containsKey(e.getKey())) {
        items.put(e.getKey(), e.getValue());
      }
    }
  }

  /** Writes the map in the .dat format: magic/version, count, then each entry. */
  public synchronized void writeTo(OutputStream out) throws IOException {
    DataOutputStream data = new DataOutputStream(out);
    data.writeInt(MAGIC);
    data.writeInt(items.size());
    for (Map.Entry<String, CacheItem> e : items.entrySet()) {
      CacheItem item = e.getValue();
      data.writeUTF(e.getKey());
      data.writeUTF(item.status.name());
      data.writeBoolean(item.cached);
      data.writeUTF(item.fileName);
      data.writeInt(item.progress);
    }
    data.flush();
  }

  /** Reads a map written by writeTo; a status this build does not know reads as NONE. */
  public static AudioCacheMap readFrom(InputStream in, MapListener mapListener) throws IOException {
    DataInputStream data = new DataInputStream(in);
    if (data.readInt() != MAGIC) {
      throw new IOException("Not an audio cache file");
    }
    AudioCacheMap map = new AudioCacheMap(mapListener);
    int count = data.readInt();
    for (int i = 0; i < count; i++) {
      String uri = data.readUTF();
      CacheItem item = new CacheItem();
      String status = data.readUTF();
      for (CacheItem.Status s : CacheItem.Status.values()) {
        if (s.name().equals(status)) {
          item.status = s;
        }
      }
      item.cached = data.readBoolean();
      item.fileName = data.readUTF();
      item.progress = data.readInt();
      map.items.put(uri, item);
    }
    return map;
  }
}
