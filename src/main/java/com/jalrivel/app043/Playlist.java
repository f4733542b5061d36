package com.jalrivel.app043;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The podcast's episodes and where playback is in them. One instance is shared by the screens and
 * the audio service, so the current index and player state they change are seen by all of them.
 * PlaylistBuilder makes one (expanding RSS feeds into episodes), PlaylistFile saves and loads it.
 */
public class Playlist {
  public String id;
  public String title;
  public String path;
  /** The folder of path; asset items are found in it. */
  public String folder;
  public String detailClassName;
  public String ownerClassName;
  /** The start of the owning screens' class names ("Podcast33077"); never null. */
  public String ownerId = "";
  public String groupId;
  public String mediaId;
  public String source;
  public long createdTime;
  public List<AudioItem> items = new ArrayList<AudioItem>();
  public SortOrder sortOrder = SortOrder.MANUAL;
  public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
  public RepeatMode repeatMode = RepeatMode.OFF;
  /** Kept up to date by the audio service. */
  public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

  private volatile int currentIndex = -1;

  private static final Random random = new Random();

  public enum SortOrder { MANUAL }

  public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  /** Why next() is called: the user asked (MANUAL) or the track ended (COMPLETED). */
  public enum AdvanceReason { MANUAL, COMPLETED }

  Playlist() {
  }

  /** The playlist that file.load read back. */
  public Playlist(PlaylistFile file, Context context) {
    Playlist saved = file.playlist;
    id = saved.id;
    title = saved.title;
    path = saved.path;
    folder = saved.folder;
    detailClassName = saved.detailClassName;
    ownerClassName = saved.ownerClassName;
    ownerId = saved.ownerId;
    groupId = saved.groupId;
    mediaId = saved.mediaId;
    source = saved.source;
    createdTime = saved.createdTime;
    items = saved.items;
    sortOrder = saved.sortOrder;
    playbackOrder = saved.playbackOrder;
    repeatMode = saved.repeatMode;
  }

  /**
   * True when the podcast's track-types array holds an entry that must be expanded (an RSS feed),
   * so the playlist comes from the playlist manager rather than straight from the arrays.
   */
  public static boolean isExpandable(Context context) {
    for (String type : context.getResources().getStringArray(R.array.Podcast33077_track_types)) {
      if (AudioItem.Type.valueOf(type.toUpperCase(Locale.US)) == AudioItem.Type.FEED) {
        return true;
      }
    }
    return false;
  }

  /** Called before playlists are compared; a Playlist needs no set-up, so it does nothing. */
  public static void init() {
  }

  public int getCount() {
    return items.size();
  }

  /** The item at index, or null when index is not valid (-1 included). */
  public AudioItem getItem(int index) {
    return isValidIndex(index) ? items.get(index) : null;
  }

  /** The current track's index, or -1 when there is none. */
  public int getCurrentIndex() {
    return currentIndex;
  }

  public AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  public void setCurrentIndex(int index) {
    currentIndex = index;
  }

  /** Makes index the current track when it is valid; false (and no change) otherwise. */
  public boolean selectTrack(int index) {
    if (!isValidIndex(index)) return false;
    currentIndex = index;
    return true;
  }

  public boolean isValidIndex(int index) {
    return index >= 0 && index < getCount();
  }

  public boolean isCurrentIndex(int index) {
    return index == currentIndex;
  }

  /** The uri of the item at index, or null when index is not valid. */
  public String getUri(int index) {
    AudioItem item = getItem(index);
    return item != null ? item.uri : null;
  }

  /** The index of the first item with this uri, or -1. */
  public int indexOf(String uri) {
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).uri.equals(uri)) return i;
    }
    return -1;
  }

  /** True when other is this same playlist, perhaps loaded or expanded again (the same id). */
  public boolean matches(Playlist other) {
    return other != null && (other == this || ObjectUtil.equal(id, other.id));
  }

  /**
   * Moves to the track that plays next and returns true, or returns false when there is none (the
   * end of the list with repeat off). A track that ended is played again under ONE_TRACK; a manual
   * next ignores ONE_TRACK. ALL_TRACKS wraps from the last track to the first. In SHUFFLE order
   * another track is picked at random.
   */
  public boolean next(AdvanceReason reason) {
    int count = getCount();
    if (count == 0) return false;
    if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
        && isValidIndex(currentIndex)) {
      return true;
    }
    if (playbackOrder == PlaybackOrder.SHUFFLE && count > 1) {
      int index = random.nextInt(count - 1);
      currentIndex = (index >= currentIndex) ? index + 1 : index;
      return true;
    }
    int index = currentIndex + 1;
    if (index >= count) {
      if (repeatMode != RepeatMode.ALL_TRACKS) return false;
      index = 0;
    }
    currentIndex = index;
    return true;
  }

  /**
   * Moves to the track before the current one and returns true, or returns false at the first track
   * (ALL_TRACKS wraps to the last one).
   */
  public boolean previous() {
    int count = getCount();
    if (count == 0) return false;
    int index = currentIndex - 1;
    if (index < 0) {
      if (repeatMode != RepeatMode.ALL_TRACKS) return false;
      index = count - 1;
    }
    currentIndex = index;
    return true;
  }

  /**
   * Makes playlists. On the main thread, build() gives the playlist's identity and settings (and,
   * when nothing needs expanding, its items from the podcast's arrays). On a worker thread,
   * build(files, titles, descriptions, trackTypes).create() makes one item per entry and fetches
   * each RSS feed entry's episodes; cancel() stops it.
   */
  public static class PlaylistBuilder {
    public enum BuilderState { STARTED, BUILDING, BUILT, CANCELLED }

    private static final String TAG = "PlaylistBuilder";
    private static final String ITUNES_NS = "http://www.itunes.com/dtds/podcast-1.0.dtd";

    public volatile BuilderState state = BuilderState.STARTED;
    public String id;
    public String playlistName;
    public String path;
    public String detailClassName;
    public String groupId;
    public String mediaId;
    public String sourceType;
    public long createdTime;
    public SortOrder sortOrder = SortOrder.MANUAL;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;

    private Context context;
    private String[] files;
    private String[] titles;
    private String[] descriptions;
    private String[] trackTypes;
    private volatile HttpURLConnection connection;

    /** A builder for the playlist with this id (its path as well), named playlistName. */
    public PlaylistBuilder(String id, String playlistName) {
      this.id = id;
      this.path = id;
      this.playlistName = playlistName;
    }

    public PlaylistBuilder(Context context) {
      withContext(context);
    }

    /** The context build() takes the title (the activity's) and the podcast's arrays from. */
    public PlaylistBuilder withContext(Context context) {
      this.context = context;
      if (context instanceof Activity && ((Activity) context).getTitle() != null) {
        playlistName = ((Activity) context).getTitle().toString();
      }
      return this;
    }

    /**
     * The playlist with its identity and settings. It has no items when the podcast needs expanding
     * (the playlist manager does that); otherwise its items are the arrays' entries.
     */
    public Playlist build() {
      if (context != null && !isExpandable(context)) {
        Resources resources = context.getResources();
        return build(resources.getStringArray(R.array.Podcast33077_track_files),
            resources.getStringArray(R.array.Podcast33077_track_titles),
            resources.getStringArray(R.array.Podcast33077_track_descriptions),
            resources.getStringArray(R.array.Podcast33077_track_types)).create();
      }
      return newPlaylist();
    }

    /** Takes the parallel arrays create() turns into items. */
    public PlaylistBuilder build(String[] files, String[] titles, String[] descriptions,
        String[] trackTypes) {
      this.files = files;
      this.titles = titles;
      this.descriptions = descriptions;
      this.trackTypes = trackTypes;
      return this;
    }

    /**
     * The playlist with one item per entry, where a FEED entry stands for the episodes of the RSS
     * feed at its address, fetched here over HTTP. Returns null when a feed can't be fetched or
     * read, or when cancelled.
     */
    public Playlist create() {
      if (!setState(BuilderState.BUILDING)) return null;
      Playlist playlist = newPlaylist();
      for (int i = 0; i < files.length; i++) {
        AudioItem.Type type = AudioItem.Type.valueOf(trackTypes[i].toUpperCase(Locale.US));
        if (type == AudioItem.Type.FEED) {
          List<AudioItem> episodes = fetchFeed(files[i]);
          if (episodes == null) {
            setState(BuilderState.BUILT);
            return null;
          }
          playlist.items.addAll(episodes);
        } else {
          AudioItem item = new AudioItem();
          item.uri = files[i];
          item.title = titles[i];
          item.description = descriptions[i];
          item.type = type;
          playlist.items.add(item);
        }
      }
      return setState(BuilderState.BUILT) ? playlist : null;
    }

    /** Stops create(): a fetch under way is disconnected. */
    public synchronized void cancel() {
      state = BuilderState.CANCELLED;
      HttpURLConnection open = connection;
      if (open != null) open.disconnect();
    }

    public boolean isCancelled() {
      return state == BuilderState.CANCELLED;
    }

    /** Moves to newState unless cancelled; false when cancelled. */
    private synchronized boolean setState(BuilderState newState) {
      if (state == BuilderState.CANCELLED) return false;
      state = newState;
      return true;
    }

    private Playlist newPlaylist() {
      Playlist playlist = new Playlist();
      playlist.id = (id != null) ? id : path;
      playlist.title = playlistName;
      playlist.path = path;
      int slash = (path != null) ? path.lastIndexOf('/') : -1;
      playlist.folder = (slash >= 0) ? path.substring(0, slash) : "";
      playlist.ownerId = playlist.folder;
      playlist.detailClassName = detailClassName;
      playlist.ownerClassName = detailClassName;
      playlist.groupId = groupId;
      playlist.mediaId = mediaId;
      playlist.source = sourceType;
      playlist.createdTime = (createdTime != 0) ? createdTime : System.currentTimeMillis();
      playlist.sortOrder = sortOrder;
      playlist.playbackOrder = playbackOrder;
      playlist.repeatMode = repeatMode;
      return playlist;
    }

    /** The feed's episodes, or null when it can't be fetched or read, or when cancelled. */
    private List<AudioItem> fetchFeed(String address) {
      try {
        HttpURLConnection conn = DownloadUtils.openConnection(address, null, null, 15000, 30000);
        connection = conn;
        try {
          if (isCancelled()) return null;
          InputStream in = conn.getInputStream();
          try {
            return parseFeed(in);
          } finally {
            in.close();
          }
        } finally {
          conn.disconnect();
          connection = null;
        }
      } catch (IOException | XmlPullParserException e) {
        Log.w(TAG, "Feed " + address + " could not be read", e);
      }
      return null;
    }

    /**
     * One AudioItem per item with an audio enclosure: uri = the enclosure's url, title,
     * description, pubDate, duration from itunes:duration and artist from itunes:author. Null when
     * the document is not an RSS channel or when cancelled.
     */
    List<AudioItem> parseFeed(InputStream in) throws XmlPullParserException, IOException {
      XmlPullParser parser = Xml.newPullParser();
      parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
      parser.setInput(in, null);
      List<AudioItem> episodes = new ArrayList<AudioItem>();
      boolean channel = false;
      AudioItem item = null;
      for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
           event = parser.next()) {
        if (isCancelled()) return null;
        String name = parser.getName();
        boolean rss = "".equals(parser.getNamespace());
        boolean itunes = ITUNES_NS.equals(parser.getNamespace());
        if (event == XmlPullParser.START_TAG) {
          if (rss && "channel".equals(name)) {
            channel = true;
          } else if (rss && "item".equals(name)) {
            item = new AudioItem();
          } else if (item == null) {
            continue;
          } else if (rss && "enclosure".equals(name)) {
            String type = parser.getAttributeValue(null, "type");
            String url = parser.getAttributeValue(null, "url");
            if (item.uri.isEmpty() && url != null && type != null && type.startsWith("audio/")) {
              item.uri = url.trim();
            }
          } else if (rss && "title".equals(name)) {
            item.title = parser.nextText().trim();
          } else if (rss && "description".equals(name)) {
            item.description = parser.nextText().trim();
          } else if (rss && "pubDate".equals(name)) {
            item.pubDate = parser.nextText().trim();
          } else if (itunes && "duration".equals(name)) {
            item.duration = parseDuration(parser.nextText());
          } else if (itunes && "author".equals(name)) {
            item.artist = parser.nextText().trim();
          }
        } else if (event == XmlPullParser.END_TAG && rss && "item".equals(name) && item != null) {
          if (!item.uri.isEmpty()) episodes.add(item);
          item = null;
        }
      }
      return channel ? episodes : null;
    }

    /** itunes:duration ("h:mm:ss", "mm:ss" or seconds) in seconds; 0 (unknown) when unreadable. */
    static int parseDuration(String text) {
      int seconds = 0;
      try {
        for (String part : text.trim().split(":")) {
          seconds = seconds * 60 + (int) Double.parseDouble(part);
        }
      } catch (NumberFormatException e) {
        return 0;
      }
      return seconds;
    }
  }

  /**
   * The playlist as a file: write() stores a playlist as UTF-8 JSON, load() reads one back for
   * Playlist(PlaylistFile, Context).
   */
  public static class PlaylistFile {
    public enum PlaylistFileState { LOADING, LOADED, SAVING, SAVED, CANCELLED, ERROR }

    public volatile PlaylistFileState state;
    /** The loaded file's modification time (epoch ms). */
    public long lastModified;

    private Playlist playlist;

    public PlaylistFile() {
    }

    /** A file for writing playlist. */
    public PlaylistFile(Playlist playlist) {
      this.playlist = playlist;
    }

    public boolean isCancelled() {
      return state == PlaylistFileState.CANCELLED;
    }

    /**
     * Reads the app-private file filename. Throws FileNotFoundException when it is absent, and an
     * IOException (state ERROR) when it is not a saved playlist. Returns early when cancelled.
     */
    public void load(Context context, String filename) throws IOException {
      state = PlaylistFileState.LOADING;
      lastModified = context.getFileStreamPath(filename).lastModified();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      InputStream in = context.openFileInput(filename);
      try {
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
          if (isCancelled()) return;
          bytes.write(buffer, 0, n);
        }
      } finally {
        in.close();
      }
      try {
        playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
      } catch (JSONException | IllegalArgumentException e) {
        state = PlaylistFileState.ERROR;
        throw new IOException("Not a saved playlist: " + filename, e);
      }
      state = PlaylistFileState.LOADED;
    }

    /** Writes the playlist as JSON in UTF-8. */
    public void write(DataOutputStream out) throws IOException {
      try {
        out.write(toJson(playlist).toString().getBytes("UTF-8"));
      } catch (JSONException e) {
        throw new IOException(e);
      }
    }

    private static JSONObject toJson(Playlist playlist) throws JSONException {
      JSONObject json = new JSONObject();
      // put() leaves a null value out; optString(name, null) reads it back as null.
      json.put("id", playlist.id);
      json.put("title", playlist.title);
      json.put("path", playlist.path);
      json.put("folder", playlist.folder);
      json.put("detailClassName", playlist.detailClassName);
      json.put("ownerClassName", playlist.ownerClassName);
      json.put("ownerId", playlist.ownerId);
      json.put("groupId", playlist.groupId);
      json.put("mediaId", playlist.mediaId);
      json.put("source", playlist.source);
      json.put("createdTime", playlist.createdTime);
      json.put("sortOrder", playlist.sortOrder.name());
      json.put("playbackOrder", playlist.playbackOrder.name());
      json.put("repeatMode", playlist.repeatMode.name());
      JSONArray items = new JSONArray();
      for (AudioItem item : playlist.items) {
        JSONObject itemJson = new JSONObject();
        itemJson.put("uri", item.uri);
        itemJson.put("title", item.title);
        itemJson.put("description", item.description);
        itemJson.put("artist", item.artist);
        itemJson.put("album", item.album);
        itemJson.put("pubDate", item.pubDate);
        itemJson.put("year", item.year);
        itemJson.put("duration", item.duration);
        itemJson.put("type", item.type.name());
        items.put(itemJson);
      }
      json.put("items", items);
      return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
      Playlist playlist = new Playlist();
      playlist.id = json.optString("id", null);
      playlist.title = json.optString("title", null);
      playlist.path = json.optString("path", null);
      playlist.folder = json.optString("folder", null);
      playlist.detailClassName = json.optString("detailClassName", null);
      playlist.ownerClassName = json.optString("ownerClassName", null);
      playlist.ownerId = json.optString("ownerId", "");
      playlist.groupId = json.optString("groupId", null);
      playlist.mediaId = json.optString("mediaId", null);
      playlist.source = json.optString("source", null);
      playlist.createdTime = json.getLong("createdTime");
      playlist.sortOrder = SortOrder.valueOf(json.getString("sortOrder"));
      playlist.playbackOrder = PlaybackOrder.valueOf(json.getString("playbackOrder"));
      playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
      JSONArray items = json.getJSONArray("items");
      for (int i = 0; i < items.length(); i++) {
        JSONObject itemJson = items.getJSONObject(i);
        AudioItem item = new AudioItem();
        item.uri = itemJson.getString("uri");
        item.title = itemJson.optString("title", null);
        item.description = itemJson.optString("description", null);
        item.artist = itemJson.optString("artist", null);
        item.album = itemJson.optString("album", null);
        item.pubDate = itemJson.optString("pubDate", null);
        item.year = itemJson.optString("year", null);
        item.duration = itemJson.getInt("duration");
        item.type = AudioItem.Type.valueOf(itemJson.getString("type"));
        playlist.items.add(item);
      }
      return playlist;
    }
  }
}
