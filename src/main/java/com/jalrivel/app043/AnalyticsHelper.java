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

  /** The dashboard title at activityIndex, as the share text names it. */
  public static String getActivityLabel(Context context, int activityIndex) {
    return ActivityTitles.getActivityTitle(context, activityIndex);
  }
}
