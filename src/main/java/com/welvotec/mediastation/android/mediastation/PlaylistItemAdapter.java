/*
 * ArrayAdapter over a MediaItemList that draws each row as a 1-based number, the title, and a
 * playing marker on the current item. Rows reuse their views through a ViewHolder stored as the
 * view's tag.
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
import com.welvotec.mediastation.android.medialib.model.MediaItemList;

public class PlaylistItemAdapter extends ArrayAdapter<MediaItem>
{
    public static class ViewHolder
    {
        public TextView index;
        public TextView title;
        public ImageView playing;
    }

    /**
     * Static and shared, so each new adapter replaces it.
     */
    private static LayoutInflater inflater = null;
    private MediaItemList playlist;
    private Context context;
    /**
     * A 1-based row number, compared with position + 1 in getView.
     */
    private int currentIndex;

    public PlaylistItemAdapter(Context context, MediaItemList playlist, int currentIndex) {
        // Resource id 0 is passed because getView inflates playlist_item itself.
        super(context, 0, playlist);

        this.context = context;
        this.playlist = playlist;
        this.currentIndex = currentIndex;

        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public MediaItemList getPlaylist() {
        return this.playlist;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;

        if (vi == null) {
           vi = inflater.inflate(R.layout.playlist_item, null);

            holder = new ViewHolder();
            holder.index = (TextView)vi.findViewById(R.id.index);
            holder.title = (TextView)vi.findViewById(R.id.title);
            holder.playing = (ImageView)vi.findViewById(R.id.playing);

            vi.setTag(holder);
        }
        else {
            holder = (ViewHolder) vi.getTag();
        }

        MediaItem item = getItem(position);

        if (item != null) {
            // Position 0 is shown as "1.".
            holder.index.setText(String.format("%d.", position+1));
            holder.title.setText(item.getTitle());
            // Example: currentIndex 3 marks the row at position 2. Every other row is set to GONE,
            // which also clears the marker from a recycled row.
            holder.playing.setVisibility((position+1 == this.currentIndex) ? View.VISIBLE : View.GONE);
        }

        return vi;
    }
}
