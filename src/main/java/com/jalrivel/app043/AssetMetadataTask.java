package com.jalrivel.app043;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title tag of an audio file bundled in the app's assets, given its open descriptor,
 * which it closes; a file that can't be read gives onBadHtml.
 */
class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
  AssetMetadataTask(Listener listener) {
    super(listener);
  }

  @Override
  protected StreamInfo doInBackground(AssetFileDescriptor... files) {
    AssetFileDescriptor file = files[0];
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
      return readTitle(retriever);
    } catch (RuntimeException e) {
      badHtml = "";
      return null;
    } finally {
      release(retriever);
      try {
        file.close();
      } catch (IOException e) {
        // already closed
      }
    }
  }
}
