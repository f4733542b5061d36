package com.jalrivel.app043;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One episode or track of a playlist. The uri identifies it everywhere (player, download cache,
 * broadcasts): a remote http(s) URL, a local file, an android.resource URI, or an asset path
 * relative to the playlist's folder. Parcelable, so it travels in intent extras and bundles.
 */
public class AudioItem implements Parcelable {
  private static final AudioItem EMPTY = new AudioItem();

  /** The kind of entry: a plain audio file, a live stream, or an RSS feed that expands into items. */
  public enum Type {
    AUDIO, STREAM, FEED;

    public boolean isLiveStream() {
      return this == STREAM;
    }
  }

  public String uri = "";
  public String title;
  public String description;
  public String artist;
  public String album;
  public String pubDate;
  public String year;
  /** In seconds; 0 or less when unknown. */
  public int duration;
  public Type type = Type.AUDIO;

  public AudioItem() {
  }

  /** The shared item that stands for "no track"; its uri is "". */
  public static AudioItem empty() {
    return EMPTY;
  }

  public boolean isRemote() {
    return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
  }

  public boolean isLocal() {
    return uri != null && (uri.startsWith("/") || uri.startsWith("file://"));
  }

  public boolean isResource() {
    return uri != null && uri.startsWith("android.resource://");
  }

  /** A path inside the app's assets: any non-empty uri that is not remote, local or a resource. */
  public boolean isAsset() {
    return uri != null && uri.length() > 0 && !isRemote() && !isLocal() && !isResource();
  }

  public boolean isLiveStream() {
    return type != null && type.isLiveStream();
  }

  /** A remote source that can only be streamed, never downloaded. */
  public boolean isStreamOnly() {
    return isRemote() && isLiveStream();
  }

  /** The same episode: both have the same non-empty uri. */
  public boolean isSameItem(AudioItem other) {
    return other != null && uri != null && uri.length() > 0 && uri.equals(other.uri);
  }

  public boolean isSameTrack(AudioItem other) {
    return isSameItem(other);
  }

  public static boolean areSame(AudioItem a, AudioItem b) {
    return a != null && a.isSameItem(b);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof AudioItem)) {
      return false;
    }
    AudioItem other = (AudioItem) o;
    return ObjectUtil.equal(uri, other.uri) && ObjectUtil.equal(title, other.title);
  }

  @Override
  public int hashCode() {
    return (uri != null ? uri.hashCode() : 0) * 31 + (title != null ? title.hashCode() : 0);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(uri);
    out.writeString(title);
    out.writeString(description);
    out.writeString(artist);
    out.writeString(album);
    out.writeString(pubDate);
    out.writeString(year);
    out.writeInt(duration);
    out.writeString(type != null ? type.name() : null);
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      AudioItem item = new AudioItem();
      item.uri = in.readString();
      item.title = in.readString();
      item.description = in.readString();
      item.artist = in.readString();
      item.album = in.readString();
      item.pubDate = in.readString();
      item.year = in.readString();
      item.duration = in.readInt();
      String type = in.readString();
      item.type = type != null ? Type.valueOf(type) : null;
      return item;
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };
}
