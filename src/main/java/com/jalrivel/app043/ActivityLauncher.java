package com.jalrivel.app043;

import android.app.Activity;
import android.content.Intent;

/** Starts an activity when run; PlaybackStopHelper runs it once its ad gate lets the screen open. */
public final class ActivityLauncher implements Runnable {
  private final Activity activity;
  private final Intent intent;

  public ActivityLauncher(Activity activity, Intent intent) {
    this.activity = activity;
    this.intent = intent;
  }

  @Override
  public void run() {
    activity.startActivity(intent);
  }
}
