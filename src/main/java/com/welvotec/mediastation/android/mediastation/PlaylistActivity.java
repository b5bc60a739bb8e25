/*
 * Lists the player service's current playlist and starts playback at the tapped position. A
 * loading view shows until the PlayerConnection calls updateCurrentItem with an intent carrying
 * the "items" list; that call builds a PlaylistItemAdapter and swaps the loading view for the
 * list. The connection is created in onCreate, started in onResume and suspended in onPause. Most
 * PlayerActivityProxy getters return null, false or 0, so the connection receives no now-playing
 * views or strings from this screen.
 */
package com.welvotec.mediastation.android.mediastation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.welvotec.mediastation.android.medialib.MediastationClient;
import com.welvotec.mediastation.android.medialib.PlayerActivityProxy;
import com.welvotec.mediastation.android.medialib.PlayerConnection;
import com.welvotec.mediastation.android.medialib.StationPlayerBase;
import com.welvotec.mediastation.android.medialib.model.MediaItem;
import com.welvotec.mediastation.android.medialib.model.MediaItemList;

import java.util.ArrayList;

public class PlaylistActivity extends SherlockListActivity implements PlayerActivityProxy {

    /**
     * Created in onCreate; every later lifecycle and click method relies on it.
     */
    protected PlayerConnection connection;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Requested before any content is set, so the spinner shown on a tap can appear
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playlist);

        // Show the loading view until the playlist arrives
        this.getListView().setVisibility(View.GONE);
        this.findViewById(R.id.loading).setVisibility(View.VISIBLE);

        connection = new PlayerConnection(this, true);
        connection.initialize(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        connection.suspend();
    }

    @Override
    public void onResume() {
        super.onResume();
        connection.start();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The list is taken from the adapter, so position indexes the same items that are on
        // screen.
        MediaItemList items = ((PlaylistItemAdapter)l.getAdapter()).getPlaylist();
        connection.play(items, position);
        setSupportProgress(Window.PROGRESS_END);
        // The spinner stays on until the next updateCurrentItem call hides it.
        setSupportProgressBarIndeterminateVisibility(true);
    }

//  PlayerActivityProxy =====================================================

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public Class<?> getServiceClass() {
        return StationPlayer.class;
    }

    /**
     * Read from the application on each call, so a changed remote selection is picked up.
     */
    @Override
    public String getRemoteUID() {
        return MediastationApplication.getInstance(this).getRemoteUID();
    }

    /**
     * This screen supplies no now-playing widgets, strings or icons, so each of these getters
     * returns null, false or 0.
     */
    @Override
    public TextView getArtistView() {
        return null;
    }

    @Override
    public TextView getAlbumView() {
        return null;
    }

    @Override
    public TextView getTitleView() {
        return null;
    }

    @Override
    public TextView getIndexView() {
        return null;
    }

    @Override
    public TextView getPositionView() {
        return null;
    }

    @Override
    public TextView getTotalView() {
        return null;
    }

    @Override
    public TextView getStatusView() {
        return null;
    }

    @Override
    public ImageView getCoverView() {
        return null;
    }

    @Override
    public TextView getNothingPlayingView() {
        return null;
    }

    @Override
    public boolean getReflectionForCover(MediaItem item) {
        return false;
    }

    @Override
    public SeekBar getSeekBar() {
        return null;
    }

    @Override
    public ImageButton getPlayButton() {
        return null;
    }

    @Override
    public int getPlayIconId() {
        return 0;
    }

    @Override
    public int getPauseIconId() {
        return 0;
    }

    @Override
    public int getNothingPlayingImageId() {
        return 0;
    }

    @Override
    public String getStoppedString() {
        return null;
    }

    @Override
    public String getPlayingString() {
        return null;
    }

    @Override
    public String getPausedString() {
        return null;
    }

    @Override
    public String getNothingPlayingString() {
        return null;
    }

    @Override
    public MediastationClient.Mode getThumbDownloadMode() {
        // Playlist thumbnails are always downloaded and cached, whatever the user's thumbnail
        // setting.
        return MediastationClient.Mode.DOWNLOAD_AND_CACHE;
    }

    @Override
    public void updateCurrentItem(MediaItem currentItem, int currentItemPosition, int totalItemCount, Intent intent) {
        this.setSupportProgressBarIndeterminateVisibility(false);

        // Precondition: the intent must carry an "items" list whose elements are MediaItem
        // parcelables; any other element fails the cast below.
        ArrayList<Parcelable> rawItems = intent.getParcelableArrayListExtra("items");
        MediaItemList items = new MediaItemList();

        for (Parcelable item : rawItems) {
            items.add((MediaItem) item);
        }

        // A new adapter is built on each update. currentItemPosition is passed straight through,
        // and the adapter compares it with a 1-based row number.
        PlaylistItemAdapter adapter = new PlaylistItemAdapter(this, items, currentItemPosition);
        this.getListView().setAdapter(adapter);
        this.findViewById(R.id.loading).setVisibility(View.GONE);
        this.getListView().setVisibility(View.VISIBLE);
    }

    /**
     * Time and state updates are ignored; this screen only reacts to item changes.
     */
    @Override
    public void updateCurrentTime(int currentTime, Intent intent) {
    }

    @Override
    public void onAudioStateChanged(StationPlayerBase.State state, Intent intent) {
    }
}
