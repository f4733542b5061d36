package com.jalrivel.app043;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a track's metadata in the background and hands it to a Listener on the main thread:
 * onFinish with what was found (StreamInfo.empty() for nothing), or onBadHtml when the source
 * could not be read. A cancelled task calls neither.
 */
abstract class MetadataTask<P> extends AsyncTask<P, Void, StreamInfo> {
  /** Receives the outcome of a MetadataTask. */
  interface Listener {
    void onFinish(StreamInfo result);

    /** The source could not be read or understood; html names it (a stream's uri). */
    void onBadHtml(String html);
  }

  private final Listener listener;
  /** Set by doInBackground when the source failed: what onBadHtml is given. */
  String badHtml;

  MetadataTask(Listener listener) {
    this.listener = listener;
  }

  @Override
  protected void onPostExecute(StreamInfo result) {
    if (badHtml != null) {
      listener.onBadHtml(badHtml);
    } else {
      listener.onFinish(result);
    }
  }

  /** The title tag of the retriever's source as a StreamInfo, or StreamInfo.empty() without one. */
  static StreamInfo readTitle(MediaMetadataRetriever retriever) {
    String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
    if (title == null || title.length() == 0) {
      return StreamInfo.empty();
    }
    StreamInfo info = new StreamInfo();
    info.songTitle = title;
    return info;
  }

  static void release(MediaMetadataRetriever retriever) {
    try {
      retriever.release();
    } catch (IOException e) {
      // nothing left to free
    }
  }
}
