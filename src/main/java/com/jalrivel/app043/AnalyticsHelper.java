/*
 * Stand-in for the analytics service, which this build does not include: it only names the
 * dashboard section that a screen's analytics events would carry.
 */
package com.jalrivel.app043;

import android.content.Context;

/** Labels for analytics events, which this build does not send. */
public final class AnalyticsHelper {

  private AnalyticsHelper() {
  }

  /** The dashboard title at activityIndex, or "" when the index is no tile (e.g. -1). */
  public static String getActivityLabel(Context context, int activityIndex) {
    String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
    if (activityIndex >= 0 && activityIndex < titles.length) {
      return titles[activityIndex];
    }
    return "";
  }
}
