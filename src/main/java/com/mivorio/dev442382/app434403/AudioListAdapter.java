/*
 * Shows the rows of whichever Playlist was last given, reading titles and the current index from
 * it at bind time. Each row's holder forwards taps and context-menu requests to the two listeners
 * with the row's adapter position, which the screen maps back to a track through getItem.
 */
package com.mivorio.dev442382.app434403;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

// Lists a playlist's tracks, one row each, and marks the current track.
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder>
{
	public interface ItemClickListener
	{
		void onItemClick(int position);
	}

	public interface ContextMenuListener
	{
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayoutResId;
	/**
	 * May be null, and then the list has no rows and getItem returns null.
	 */
	private Playlist playlist;

	public AudioListAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
		this.context = context;
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Rebinds every row, since a new playlist may differ in length, titles and current track.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return this.playlist != null ? this.playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return this.playlist != null ? this.playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(LayoutInflater.from(this.context).inflate(this.rowLayoutResId, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// Only positions below getItemCount are bound, and that count is zero without a playlist,
		// so playlist is non-null here.
		holder.title.setText(getItem(position).title);
		// Rows are recycled, so the activated state that marks the current track is set again on
		// every bind.
		holder.itemView.setActivated(this.playlist.isCurrentIndex(position));
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;

		RowHolder(View row) {
			super(row);
			this.title = row.findViewById(R.id.row_title);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
			// removed, and it is passed on as is.
			itemClickListener.onItemClick(getAdapterPosition());
		}

		// The screen adds its entries first. The item id is the position and the group id the
		// action that the screen's onContextItemSelected() handles.
		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			contextMenuListener.onCreateItemContextMenu(menu, position);
			AudioItem item = getItem(position);
			// The screen's entries are already in the menu, so only this adapter's own entries are
			// skipped.
			if (item == null) {
				return;
			}
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			// Download entries appear only for REMOTE tracks, the one type that isCacheable
			// accepts.
			if (item.isCacheable() && !item.trackType.isLiveStream()) {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			}
			menu.add(14, position, 0, R.string.audio_context_menu_play);
			// Pause, stop and reset apply only to the current track, so other rows offer just
			// play.
			if (playlist.isCurrentIndex(position)) {
				menu.add(16, position, 0, R.string.audio_context_menu_pause);
				menu.add(17, position, 0, R.string.audio_context_menu_stop);
				menu.add(18, position, 0, R.string.audio_context_menu_reset);
			}
		}
	}
}
