package com.jalrivel.app043;

import android.content.Context;

/** Names a dashboard section for the share text "Listening to ...". */
public final class ActivityTitles {

  private ActivityTitles() {
  }

  /** The dashboard title at activityIndex, or the app's name when the index is no tile (e.g. -1). */
  public static String getActivityTitle(Context context, int activityIndex) {
    String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
    if (activityIndex >= 0 && activityIndex < titles.length) {
      return titles[activityIndex];
    }
    return context.getString(R.string.app_name);
  }
}
