package com.jalrivel.app043;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The podcast's episode list: one row per playlist item (row position = playlist index) with its
 * title, publication date and download or playback status from the cache store; the current track's
 * title is bold. A tap opens the episode, a long press its context menu.
 */
public class PodcastAdapter extends RecyclerView.Adapter<PodcastAdapter.EpisodeViewHolder> {

  /** Told the playlist index of a tapped row. */
  public interface EpisodeClickListener {
    void openEpisode(int index);
  }

  /** Fills the context menu of the row at a playlist index. */
  public interface EpisodeMenuListener {
    void onCreateEpisodeMenu(ContextMenu menu, int index);
  }

  /** The playlist shown. */
  public Playlist playlist;

  private final Context context;
  private final EpisodeClickListener clickListener;
  private final EpisodeMenuListener menuListener;
  private AudioCacheStore cacheStore;

  /** playlist and store may be null: an empty list, and rows without a status. */
  public PodcastAdapter(Context context, EpisodeClickListener clickListener,
      EpisodeMenuListener menuListener, Playlist playlist, AudioCacheStore store) {
    this.context = context;
    this.clickListener = clickListener;
    this.menuListener = menuListener;
    this.playlist = playlist;
    this.cacheStore = store;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    notifyDataSetChanged();
  }

  /** A null store leaves the rows without a status. */
  public void setCacheStore(AudioCacheStore store) {
    cacheStore = store;
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    return (playlist != null) ? playlist.getCount() : 0;
  }

  @Override
  public EpisodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_episode, parent, false);
    final EpisodeViewHolder holder = new EpisodeViewHolder(view);
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        clickListener.openEpisode(holder.getAdapterPosition());
      }
    });
    // This also makes the row long-clickable; the chosen entry reaches the activity's
    // onContextItemSelected.
    view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
      @Override
      public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
        menuListener.onCreateEpisodeMenu(menu, holder.getAdapterPosition());
      }
    });
    return holder;
  }

  @Override
  public void onBindViewHolder(EpisodeViewHolder holder, int position) {
    AudioItem item = playlist.getItem(position);
    holder.title.setText(item.title);
    holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);

    Date date = DateParser.parse(item.pubDate);
    holder.date.setText((date != null) ? DateUtils.formatDateTime(context, date.getTime(),
        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL) : "");

    String status = (cacheStore != null) ? cacheStore.getState(item.uri).getLabel(context) : "";
    holder.status.setText(status);
    holder.status.setVisibility(status.isEmpty() ? View.GONE : View.VISIBLE);
  }

  /** One episode row. */
  static class EpisodeViewHolder extends RecyclerView.ViewHolder {
    final TextView title;
    final TextView date;
    final TextView status;

    EpisodeViewHolder(View view) {
      super(view);
      title = (TextView) view.findViewById(R.id.episode_title);
      date = (TextView) view.findViewById(R.id.episode_date);
      status = (TextView) view.findViewById(R.id.episode_status);
    }
  }
}
