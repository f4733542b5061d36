package com.jalrivel.app043;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalrivel.app043.databinding.ItemDashboardBinding;

/**
 * The dashboard's tiles: one per class name the provider gives, titled from activity_000_titles at
 * the same position. A tap on a tile goes to the listener. Ids are stable: a tile's id is its
 * position.
 */
public class DashboardAdapter extends RecyclerView.Adapter<ItemViewHolder> {
  private final DashboardItemListener listener;
  private final ItemBindingProvider provider;
  private final String imageAspectRatio;
  private String[] classNames;
  private String[] titles;

  /** imageAspectRatio is the tile image's width:height, e.g. "16:9". */
  public DashboardAdapter(DashboardItemListener listener, ItemBindingProvider provider, String imageAspectRatio) {
    this.listener = listener;
    this.provider = provider;
    this.imageAspectRatio = imageAspectRatio;
    setHasStableIds(true);
  }

  @Override
  public void onAttachedToRecyclerView(RecyclerView recyclerView) {
    super.onAttachedToRecyclerView(recyclerView);
    Context context = recyclerView.getContext();
    classNames = provider.getClassNamesArray(context);
    titles = context.getResources().getStringArray(R.array.activity_000_titles);
  }

  @Override
  public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    ItemDashboardBinding binding = ItemDashboardBinding.inflate(LayoutInflater.from(parent.getContext()), parent);
    final ItemViewHolder holder = new ItemViewHolder(binding);
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
          listener.onItemClick(v, holder);
        }
      }
    });
    return holder;
  }

  @Override
  public void onBindViewHolder(ItemViewHolder holder, int position) {
    provider.getItemBindingUtils().bind((ItemDashboardBinding) holder.binding, titles[position], imageAspectRatio);
  }

  @Override
  public int getItemCount() {
    return classNames.length;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }
}
