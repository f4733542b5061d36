package com.jalrivel.app043;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title tag of a remote audio file, given its URL; a file that can't be read gives
 * onBadHtml with the URL.
 */
class RemoteMetadataTask extends MetadataTask<String> {
  RemoteMetadataTask(Listener listener) {
    super(listener);
  }

  @Override
  protected StreamInfo doInBackground(String... uris) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(uris[0], new HashMap<String, String>());
      return readTitle(retriever);
    } catch (RuntimeException e) {
      badHtml = uris[0];
      return null;
    } finally {
      release(retriever);
    }
  }
}
