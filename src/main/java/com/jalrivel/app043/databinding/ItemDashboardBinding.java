package com.jalrivel.app043.databinding;

import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrivel.app043.R;
import com.jalrivel.app043.TintableImageView;

/** The views of layout item_dashboard, a dashboard tile: its root, image and title. */
public class ItemDashboardBinding extends ViewDataBinding {
  public final ConstraintLayout root;
  public final TintableImageView image;
  public final TextView title;

  private ItemDashboardBinding(View rootView) {
    super(rootView);
    root = (ConstraintLayout) rootView;
    image = (TintableImageView) rootView.findViewById(R.id.image);
    title = (TextView) rootView.findViewById(R.id.title);
  }

  /** Inflates item_dashboard for parent, without attaching it. */
  public static ItemDashboardBinding inflate(LayoutInflater inflater, ViewGroup parent) {
    return new ItemDashboardBinding(inflater.inflate(R.layout.item_dashboard, parent, false));
  }
}
