package com.jalrivel.app043;

import android.os.AsyncTask;

import java.io.File;

/**
 * Despite its name, deletes files off the main thread: execute(path...) deletes each path and
 * tells the callback, on the main thread, whether they are all gone (deleted, or never there).
 */
public class FileExistsChecker extends AsyncTask<String, Void, Boolean> {

  private final ExistsCallback callback;

  public FileExistsChecker(ExistsCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean gone = true;
    for (String path : paths) {
      File file = new File(path);
      if (file.exists() && !file.delete()) {
        gone = false;
      }
    }
    return gone;
  }

  @Override
  protected void onPostExecute(Boolean deleted) {
    callback.onResult(deleted);
  }

  public interface ExistsCallback {
    void onResult(boolean deleted);
  }
}
