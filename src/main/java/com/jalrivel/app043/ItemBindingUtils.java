package com.jalrivel.app043;

import android.support.constraint.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.jalrivel.app043.databinding.ItemDashboardBinding;

/**
 * Fills a dashboard tile: its title, and its image at the given aspect ratio. The image is a plain
 * placeholder, loaded through Glide (configured by GlideConfiguration).
 */
public class ItemBindingUtils implements ItemBindingHelper {

  @Override
  public void bind(ItemDashboardBinding binding, String title, String imageAspectRatio) {
    binding.title.setText(title);
    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) binding.image.getLayoutParams();
    params.dimensionRatio = imageAspectRatio;
    binding.image.setLayoutParams(params);
    Glide.with(binding.getRoot().getContext()).load(R.drawable.dashboard_tile_placeholder).into(binding.image);
  }
}
