package com.jalrivel.app043;

import com.jalrivel.app043.databinding.ItemDashboardBinding;

/** Fills a dashboard tile's views. */
public interface ItemBindingHelper {
  /** Shows title and the tile's image at imageAspectRatio (width:height, e.g. "16:9"). */
  void bind(ItemDashboardBinding binding, String title, String imageAspectRatio);
}
