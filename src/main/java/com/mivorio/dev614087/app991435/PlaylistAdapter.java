/*
 * RecyclerView adapter that shows a Playlist's items as rows inflated from a layout the page
 * supplies. Rows read the playlist directly, so setPlaylist swaps it and redraws every row. Only
 * the row at the playlist's current index shows a play or pause icon, taken from its
 * playbackState. Each RowHolder passes its adapter position back to the page through the two
 * listener interfaces.
 */
package com.mivorio.dev614087.app991435;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a page's playlist: title and description of each track, and on the current track a
 * marker of the playlist's playback state. A tap goes to onRowClick, a long press opens the row's
 * context menu, which the page fills in onCreateRowContextMenu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	public interface ItemClickListener {
		void onRowClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateRowContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clicks;
	private final ContextMenuListener menus;
	private final int rowLayoutRes;
	private Playlist playlist;

	public PlaylistAdapter(Context ctx, ItemClickListener clicks, ContextMenuListener menus,
		Playlist playlist, int rowLayoutRes)
	{
		this.inflater = LayoutInflater.from(ctx);
		this.clicks = clicks;
		this.menus = menus;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The item shown at position, null if there is none. */
	public AudioItem getItem(int position) {
		return (null != playlist) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		// With no playlist the list is empty, so onBindViewHolder is not called.
		return (null != playlist) ? playlist.size() : 0;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		RowHolder row = (RowHolder)holder;
		AudioItem item = getItem(position);
		row.title.setText((null != item) ? item.title : null);
		row.description.setText((null != item) ? item.description : null);

		// Every other row is treated as stopped, so the icon follows only the current track.
		AudioService.PlaybackState state = (position == playlist.getCurrentIndex()) ?
			playlist.playbackState : AudioService.PlaybackState.Stopped;
		if (AudioService.PlaybackState.Stopped == state) {
			// INVISIBLE rather than GONE keeps the icon's space, so titles stay aligned across
			// rows.
			row.state.setVisibility(View.INVISIBLE);
		} else {
			row.state.setImageResource(AudioService.PlaybackState.Paused == state ?
				R.drawable.ic_pause_black_24dp : R.drawable.ic_play_black_24dp);
			row.state.setVisibility(View.VISIBLE);
		}
		// Set on every bind, whether the icon is shown or hidden, so accessibility services read
		// the state name, for example "Paused".
		row.state.setContentDescription(state.name());
	}

	private class RowHolder extends RecyclerView.ViewHolder
		implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView description;
		final ImageView state;

		RowHolder(View view) {
			super(view);
			title = view.findViewById(R.id.row_title);
			description = view.findViewById(R.id.row_description);
			state = view.findViewById(R.id.row_state);
			// Listeners are set once per holder; the position is read at event time because a
			// holder is reused for other rows.
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			int position = getAdapterPosition();
			// The position is NO_POSITION when the row is being removed or the data changed before
			// the next layout, and the tap is then ignored.
			if (RecyclerView.NO_POSITION != position)
				clicks.onRowClick(position);
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
			int position = getAdapterPosition();
			if (RecyclerView.NO_POSITION != position)
				menus.onCreateRowContextMenu(menu, position);
		}
	}
}
