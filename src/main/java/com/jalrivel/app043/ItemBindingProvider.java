package com.jalrivel.app043;

import android.content.Context;

/** Gives DashboardAdapter its tiles' class names and the helper that fills a tile. */
public interface ItemBindingProvider {
  ItemBindingHelper getItemBindingUtils();

  /** The class names of the screens the tiles open, relative to the package. */
  String[] getClassNamesArray(Context context);
}
