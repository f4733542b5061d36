package com.jalrivel.app043;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;

/** A dashboard tile's view holder; its item view is the binding's root. */
public class ItemViewHolder extends RecyclerView.ViewHolder {
  public final ViewDataBinding binding;

  public ItemViewHolder(ViewDataBinding binding) {
    super(binding.getRoot());
    this.binding = binding;
  }
}
