/*
 * Builds list rows for media items, each showing the title and a marker that is visible only when
 * the item is available offline. Files are checked through LocalCacheManager on every getView
 * call, and a copy that is not VALID gets a warning icon in place of the offline one. Playlists
 * count as offline when their m3u file can be read.
 */
package com.welvotec.mediastation.android.mediastation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvotec.mediastation.android.medialib.model.MediaItem;

import java.io.File;
import java.util.List;

public class MediaItemAdapter extends ArrayAdapter<MediaItem> {

	private LocalCacheManager cacheManager = null;
	private Context context;
	/**
	 * Static, so each new adapter replaces the inflater that all instances share.
	 */
	private static LayoutInflater inflater = null;
	
	public static class ViewHolder {
		public TextView title;
		public ImageView marker;
	}

	public MediaItemAdapter(Context context, int textViewResourceId, List<MediaItem> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		cacheManager = new LocalCacheManager(this.context);
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;
		View view = convertView;

		// Recycled rows reuse the ViewHolder stored as their tag, skipping the findViewById
		// lookups.
		if (view == null) {

			view = inflater.inflate(R.layout.item, null);

			holder = new ViewHolder();
			holder.title = (TextView) view.findViewById(R.id.title);
			holder.marker = (ImageView) view.findViewById(R.id.marker);
			view.setTag(holder);

		} else {
			
			holder = (ViewHolder) view.getTag();
			
		}

		boolean isAvailableOffline;
		
		MediaItem item = getItem(position);
		if (item != null) {
			holder.title.setText(item.getTitle());
			// The icon is reset on every bind because a recycled row may still carry the warning
			// icon.
			holder.marker.setImageResource(R.drawable.ic_action_offline);
			isAvailableOffline = false;
			if (item.isFile()) {
				LocalCacheManager.LocalCacheFile localFile = cacheManager.getLocalCachedFile(item);
				isAvailableOffline = localFile != null;
				if (isAvailableOffline && localFile.getCacheState() != LocalCacheManager.LocalCacheFile.CacheState.VALID) {
					holder.marker.setImageResource(R.drawable.ic_action_warning);
				}
			} else if (item.getItemType() == MediaItem.ItemType.PLAYLIST) {
				File playlistFile = new File(LocalCacheManager.getLocalPlaylistFile(item));
				isAvailableOffline = playlistFile.exists() && playlistFile.canRead();
			}
			holder.marker.setVisibility(isAvailableOffline ? View.VISIBLE : View.GONE);
		}
		
		return view;
	}

}
