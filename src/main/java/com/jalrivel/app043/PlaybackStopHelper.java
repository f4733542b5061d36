/*
 * Stand-in for the ad service (content ads and an interstitial gate before a screen opens), which
 * this build does not include: the content-ad slot stays hidden and a screen opens at once.
 */
package com.jalrivel.app043;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/** The screens' ad hooks, with no ads behind them. */
public final class PlaybackStopHelper {

  private PlaybackStopHelper() {
  }

  /** Would fill the content-ad slot; hides it, as there are no ads. */
  public static void setUp(Activity activity, LinearLayout contentAdLayout) {
    if (contentAdLayout != null) {
      contentAdLayout.setVisibility(View.GONE);
    }
  }

  /** Would reset the interstitial's counter; nothing to reset. */
  public static void reset() {
  }

  /** Would show an interstitial first; starts the activity at once. */
  public static void launch(Activity activity, ActivityLauncher launcher) {
    launcher.run();
  }

  /** Would pause the ad views of a stopped screen; there are none. */
  public static void onActivityStopped(Activity activity) {
  }
}
