package com.jalrivel.app043;

/**
 * What a metadata task found out about a track: a stream server's status (online, listeners,
 * bitrate in kbps) and the title of the song playing, or the title tag of a file. empty() is the
 * one shared instance that stands for "nothing found".
 */
public class StreamInfo {
  private static final StreamInfo EMPTY = new StreamInfo();

  /** Non-zero when the stream is online. */
  int status;
  int currentListeners;
  int uniqueListeners;
  int peakListeners;
  int maxListeners;
  int bitrate;
  String songTitle = "";

  static StreamInfo empty() {
    return EMPTY;
  }

  /** The song title; "" when unknown, never null. */
  String getSongTitle() {
    return songTitle;
  }
}
