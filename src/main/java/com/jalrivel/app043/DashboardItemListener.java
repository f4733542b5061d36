package com.jalrivel.app043;

import android.view.View;

/** Told when a dashboard tile is tapped. */
public interface DashboardItemListener {
  void onItemClick(View v, ItemViewHolder holder);
}
