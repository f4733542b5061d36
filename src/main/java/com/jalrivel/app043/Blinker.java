package com.jalrivel.app043;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every interval milliseconds while running is set. The caller
 * starts it by posting task through handler and setting running, and stops it by removing task
 * and clearing running; task reposts itself after each run while running stays true.
 */
public class Blinker {
  final Handler handler = new Handler(Looper.getMainLooper());
  final long interval = 500;
  boolean running;
  final Runnable task;

  public Blinker(final Runnable action) {
    task = new Runnable() {
      @Override
      public void run() {
        action.run();
        if (running) {
          handler.postDelayed(this, interval);
        }
      }
    };
  }
}
