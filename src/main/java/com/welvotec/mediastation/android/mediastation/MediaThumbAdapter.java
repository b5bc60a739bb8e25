/*
 * Supplies the grid cells for a list of media items. The constructor sizes the GridView's columns
 * and spacing from the screen width and the "thumb_size" preference. getView then fills each
 * recycled cell with an optional title and an image: either a type icon, or a thumbnail fetched by
 * the BackgroundImageLoader with that icon as its fallback. The loader is created in the
 * constructor and replaced by stopImageLoader, so getView always has one to call.
 */
package com.welvotec.mediastation.android.mediastation;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvotec.mediastation.android.medialib.MediastationClient;
import com.welvotec.mediastation.android.medialib.MediastationUtils;
import com.welvotec.mediastation.android.medialib.model.MediaItem;
import com.welvotec.mediastation.android.medialib.model.MediaItemList;

public class MediaThumbAdapter extends BaseAdapter 
{
	/**
	 * Static, so every adapter shares it and each constructor call overwrites it; getView uses
	 * whichever inflater was set last.
	 */
	private static LayoutInflater inflater = null;
	private MediaItemList items;
	private Context context;

	// Default thumbnail size in pixel
	private int thumbnailSize = 92;

	private BackgroundImageLoader imageLoader;
	
	public static class ViewHolder
	{
		public ImageView thumb;
		public TextView title;
	}
	
	public MediaThumbAdapter(Context context, GridView grid, MediaItemList items)
	{
		this.context = context;
		this.items = items;
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.context);

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Built on the application context so the loader does not hold on to the activity.
		imageLoader = new BackgroundImageLoader(this.context.getApplicationContext());
		
		// Column count and spacing are derived from the screen width and the thumbnail size setting
		Point size = MediastationUtils.getScreenSize(context);
		int width = size.x;
		// The setting is stored as a string, with THUMB_SIZE_MEDIUM (3) as the default; a
		// non-numeric stored value makes parseInt throw out of the constructor.
		int thumbSize = Integer.parseInt(settings.getString("thumb_size", String.format("%d", Preferences.THUMB_SIZE_MEDIUM)));
		
		if (width < 512)
		{
			// Narrow screens get one extra column, so for the listed sizes 1 to 5 numCols is at
			// least 2 and the division by numCols - 1 below never divides by zero.
			thumbSize++;
		}
		
		// Higher setting values give more, smaller columns. Example: width 720 with setting 3
		// gives 2 + 3 = 5 columns of 144 px; width 480 with setting 3 becomes 4, giving 1 + 4 = 5
		// columns of 96 px.
		int numCols = (width / 256) + thumbSize;
		thumbnailSize = width / numCols;
		int spaceLeft = width - (thumbnailSize * numCols);
		// Spreads the leftover pixels over the gaps between columns, using integer division.
		// Example: width 1080 with setting 3 gives 7 columns of 154 px, which leaves 2 px, and 2 /
		// 6 rounds down to 0 spacing.
		int spacing = spaceLeft / (numCols - 1);
		
		grid.setNumColumns(numCols);
		grid.setVerticalSpacing(spacing);
		grid.setHorizontalSpacing(spacing);
		grid.setColumnWidth(thumbnailSize);
	}
	
	/**
	 * Stops the current loader's thread and installs a fresh loader, so later getView calls still
	 * have one to use.
	 */
	public void stopImageLoader()
	{
		if (this.imageLoader != null)
		{
			this.imageLoader.stopThread();
		}
		
		this.imageLoader = new BackgroundImageLoader(this.context.getApplicationContext());
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public MediaItem getItem(int index) {
		return items.get(index);
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0.
		return 0;
	}

	/**
	 * Maps the item type to its placeholder icon; any type not listed falls back to
	 * grid_folder_unknown.
	 */
	public int getDrawable(MediaItem item)
	{
		int drawable = R.drawable.grid_folder_unknown;
		
		switch (item.getItemType())
		{
		case PHOTO_FOLDER:
			drawable = R.drawable.grid_folder_photo;
			break;
			
		case MUSIC_FOLDER:
			drawable = R.drawable.grid_folder_music;
			break;

		case MUSIC_ALBUM:
			drawable = R.drawable.grid_folder_malbum;
			break;

		case MUSIC_ARTIST:
			drawable = R.drawable.grid_folder_martist;
			break;

		case VIDEO_FOLDER:
			drawable = R.drawable.grid_folder_video;
			break;

		case PLAYLIST:
			drawable = R.drawable.grid_playlist;
			break;

		case FILE_PHOTO:
			drawable = R.drawable.grid_file_photo;
			break;

		case FILE_AUDIO:
			drawable = R.drawable.grid_file_audio;
			break;

		case FILE_VIDEO:
			drawable = R.drawable.grid_file_video;
			break;

		}
		
		return drawable;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View vi = convertView;
		ViewHolder holder;
		
		// A cell is inflated only when there is no recycled view; its child views are cached in a
		// ViewHolder stored as the tag.
		if (vi == null)
		{
			vi = inflater.inflate(R.layout.thumb, null);
			
			holder = new ViewHolder();
			holder.thumb = (ImageView)vi.findViewById(R.id.thumb);
			holder.title = (TextView)vi.findViewById(R.id.title);
			vi.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) vi.getTag();
		}
		
		// Sizes are set again on every bind, so a recycled cell always matches the thumbnail size
		// from the constructor.
		ViewGroup.LayoutParams params = holder.thumb.getLayoutParams();
		params.width = thumbnailSize;
        params.height = thumbnailSize;
        holder.thumb.setLayoutParams(params);

        params = holder.title.getLayoutParams();
        params.width = thumbnailSize;
        holder.title.setLayoutParams(params);
        
        MediaItem item = getItem(position);
		MediaItem.ItemType itemType = item.getItemType();
        
        // Only containers and videos show a title
        if (item.isContainer() == true || itemType == MediaItem.ItemType.FILE_VIDEO)
        {
        	holder.title.setVisibility(View.VISIBLE);
        	holder.title.setText(item.getTitle());
        }
        else
        {
        	holder.title.setVisibility(View.GONE);
        }

        // The mode comes from the user's settings, but photos are forced to DOWNLOAD_AND_CACHE so
        // they always load.
        MediastationClient.Mode downloadMode = Utils.GetThumbnailDownloadMode(this.context);
        
        // We always want photos displayed
        if (item.getItemType() == MediaItem.ItemType.FILE_PHOTO)
        {
        	downloadMode = MediastationClient.Mode.DOWNLOAD_AND_CACHE;
        }

		// An item with no thumbnail reference shows only its type icon; otherwise the loader
		// fetches the thumbnail and uses the icon as its fallback drawable.
		if (item.getThumb().length() == 0)
		{
			holder.thumb.setImageResource(this.getDrawable(item));
			holder.thumb.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.thumb.setVisibility(View.VISIBLE);
            imageLoader.DisplayImage(holder.thumb, item.getThumb(), this.getDrawable(item), downloadMode);
		}
		
		return vi;
	}
}
