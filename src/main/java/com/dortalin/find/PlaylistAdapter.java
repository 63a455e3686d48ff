/*
 * Every row's content is read from the Playlist on each bind, so setPlaylist with its
 * notifyDataSetChanged is how a new list, a moved current index or a changed player state reaches
 * the screen. Each TrackHolder inflates rowLayout, finds its three views and forwards taps and
 * context-menu requests, with the adapter position, to the two listeners given at construction.
 */
package com.dortalin.find;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A playlist's tracks, a row each, from the screen's row layout: title and description, with the
 * current track marked by what the player does with it. A tap plays the track; a long press opens
 * its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

	public interface TrackClickListener {
		void onTrackClick( int position );
	}

	public interface AdapterContextMenuListener {
		void onContextMenuCreate( ContextMenu menu, int position );
	}

	private final Context context;
	private final TrackClickListener clickListener;
	private final AdapterContextMenuListener menuListener;
	private final int rowLayout;
	/**
	 * May be null, and the list then shows no rows.
	 */
	private Playlist playlist;

	public PlaylistAdapter( Context context, TrackClickListener clickListener, AdapterContextMenuListener menuListener,
			Playlist playlist, int rowLayout ) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist( Playlist playlist ) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * @return the track at that position, or null.
	 */
	public AudioItem getItem( int position ) {
		return null == playlist ? null : playlist.getItem( position );
	}

	@Override
	public int getItemCount() {
		return null == playlist ? 0 : playlist.size();
	}

	@Override
	public void onAttachedToRecyclerView( RecyclerView recyclerView ) {
		super.onAttachedToRecyclerView( recyclerView );
		// Dividers come from SelectiveDividerItemDecoration, which each holder turns on through
		// isDividerEnabled.
		recyclerView.addItemDecoration( new SelectiveDividerItemDecoration( context, null, LinearLayoutManager.VERTICAL ) );
	}

	@Override
	public TrackHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
		return new TrackHolder( LayoutInflater.from( context ).inflate( rowLayout, parent, false ) );
	}

	@Override
	public void onBindViewHolder( TrackHolder holder, int position ) {
		// Positions come from getItemCount, so playlist is non-null here and the item exists.
		AudioItem item = playlist.getItem( position );
		boolean current = playlist.isCurrentIndex( position );
		holder.title.setText( item.title );
		// Rows are recycled, so both the bold and the normal case set the typeface.
		holder.title.setTypeface( null, current ? Typeface.BOLD : Typeface.NORMAL );
		holder.description.setText( item.description );
		// A null or empty description removes the view from the layout, leaving the title alone in
		// the row.
		holder.description.setVisibility( null == item.description || item.description.isEmpty() ? View.GONE : View.VISIBLE );
		AudioService.PlayerState state = playlist.playerState;
		// The icon shows only on the current row and only while not Stopped: pause when Paused,
		// play for any other state. Other rows use INVISIBLE, which keeps the icon's space so
		// every row keeps the same layout.
		if( current && AudioService.PlayerState.Stopped != state ) {
			holder.state.setImageResource( AudioService.PlayerState.Paused == state
					? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play );
			holder.state.setVisibility( View.VISIBLE );
		} else {
			holder.state.setVisibility( View.INVISIBLE );
		}
	}

	class TrackHolder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerProvider,
			View.OnClickListener, View.OnCreateContextMenuListener {

		final TextView title;
		final TextView description;
		final ImageView state;

		TrackHolder( View row ) {
			super( row );
			title = (TextView) row.findViewById( R.id.track_row_title );
			description = (TextView) row.findViewById( R.id.track_row_description );
			state = (ImageView) row.findViewById( R.id.track_row_state );
			row.setOnClickListener( this );
			row.setOnCreateContextMenuListener( this );
		}

		@Override
		public boolean isDividerEnabled() {
			return true;
		}

		@Override
		public void onClick( View v ) {
			// getAdapterPosition can be RecyclerView.NO_POSITION (-1) during a layout change, and
			// the listener receives it as it is.
			clickListener.onTrackClick( getAdapterPosition() );
		}

		@Override
		public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo ) {
			// Same position rule as onClick; the listener fills the menu for that track.
			menuListener.onContextMenuCreate( menu, getAdapterPosition() );
		}
	}
}
