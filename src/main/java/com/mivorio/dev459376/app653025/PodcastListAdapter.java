/*
 * Binds a Playlist and an AudioCacheStore to RecyclerView rows. Both sources can be swapped at any
 * time through setPlaylist and setCache, which rebind every row. A null playlist gives an empty
 * list and a null cache shows no status labels. Each RowHolder forwards taps and long presses to
 * the listeners, which may be null, along with the row's position.
 */
package com.mivorio.dev459376.app653025;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivorio.dev459376.app653025.CacheItem.CacheStatus;

import java.util.Date;

/**
 * One row per playlist item in the row layout the screen names: title, date and the cache
 * status, with the current item's title in bold. A tap goes to the ItemClickListener, a long
 * press builds the ContextMenuListener's menu; both get the row's position.
 */
public class PodcastListAdapter extends RecyclerView.Adapter<PodcastListAdapter.RowHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	/**
	 * Any of the three text views may be missing from the row layout, in which case findViewById
	 * leaves it null. onBindViewHolder skips whichever are absent.
	 */
	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView titleText;
		final TextView dateText;
		final TextView statusText;

		RowHolder(View view) {
			super(view);
			titleText = (TextView) view.findViewById(R.id.title_text);
			dateText = (TextView) view.findViewById(R.id.date_text);
			statusText = (TextView) view.findViewById(R.id.status_text);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			if(clickListener != null) {
				// getAdapterPosition can be RecyclerView.NO_POSITION while a row is being removed
				// or rebound, so listeners should check it before indexing the playlist.
				clickListener.onItemClick(getAdapterPosition());
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			if(menuListener != null) {
				menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
			}
		}
	}

	private final Context context;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;
	private AudioCacheStore cache;

	public PodcastListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
			Playlist playlist, AudioCacheStore cache, int rowLayout) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.cache = cache;
		this.rowLayout = rowLayout;
	}

	/**
	 * Replacing the playlist rebinds every row, because the adapter cannot tell which items
	 * changed.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public void setCache(AudioCacheStore cache) {
		this.cache = cache;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return (playlist != null) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// The playlist is not null-checked here, because getItemCount returns 0 without a playlist
		// and so no row gets bound.
		AudioItem item = playlist.getItem(position);
		if(item == null) {
			return;
		}
		if(holder.titleText != null) {
			holder.titleText.setText(item.title);
			// The bold style is set or cleared every time, so a recycled row never keeps the bold
			// of a previously current item.
			holder.titleText.setTypeface(null, playlist.isCurrent(position) ? Typeface.BOLD : Typeface.NORMAL);
		}
		if(holder.dateText != null) {
			// A null or empty date hides the view. A date DateParser cannot read is shown as its
			// raw text. A parsed one becomes an abbreviated relative span measured in minutes or
			// larger units.
			boolean hasDate = (item.date != null) && (item.date.length() > 0);
			String date = hasDate ? item.date : "";
			Date parsedDate = hasDate ? DateParser.parse(item.date) : null;
			if(parsedDate != null) {
				// As on the episode screens: relative time, or the raw text when it cannot be parsed.
				date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			holder.dateText.setText(date);
			holder.dateText.setVisibility(hasDate ? View.VISIBLE : View.GONE);
		}
		if(holder.statusText != null) {
			// STOPPED and READY show no label, as on the episode screens.
			CacheStatus status = (cache != null) ? cache.getStatus(item.uri) : CacheStatus.NONE;
			if(status == null || status == CacheStatus.NONE || status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				holder.statusText.setText("");
			} else {
				holder.statusText.setText(status.getLabel(context));
			}
		}
	}
}
