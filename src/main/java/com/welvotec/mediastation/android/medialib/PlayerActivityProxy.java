/*
 * Host contract that a player screen implements so PlayerConnection can drive it. It exposes the
 * views to update, any of which may be null to skip that update, along with status strings, icon
 * resource ids, the remote UID that commands and broadcasts are tied to, and the service class to
 * bind. The update and state-change callbacks receive the data decoded from player broadcasts
 * together with the original Intent.
 */
package com.welvotec.mediastation.android.medialib;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welvotec.mediastation.android.medialib.model.MediaItem;

public interface PlayerActivityProxy {

	public ImageButton getPlayButton();

	public ImageView getCoverView();

	public SeekBar getSeekBar();

	public TextView getTitleView();

	public TextView getArtistView();

	public TextView getAlbumView();

	public TextView getIndexView();

	public TextView getPositionView();

	public TextView getTotalView();

	public TextView getNothingPlayingView();

	public TextView getStatusView();

	public String getStoppedString();

	public String getPausedString();

	public String getPlayingString();

	public String getNothingPlayingString();

	public int getPlayIconId();

	public int getPauseIconId();

	/**
	 * PlayerConnection treats 0 as "no image" and hides the cover when nothing is playing.
	 */
	public int getNothingPlayingImageId();

	public String getRemoteUID();

	public MediastationClient.Mode getThumbDownloadMode();

	public Activity getActivity();

	public void updateCurrentItem(MediaItem item, int index, int count, Intent intent);

	public void updateCurrentTime(int time, Intent intent);

	public void onAudioStateChanged(StationPlayerBase.State state, Intent intent);

	public boolean getReflectionForCover(MediaItem item);

	public Class<?> getServiceClass();
}
