/*
 * Shows the current audio item with its cover, text fields, seek bar and transport buttons, with
 * playback driven through a PlayerConnection. The connection is given this activity's views
 * through the PlayerActivityProxy getters, and the item, time and state callbacks received here
 * are passed back to it through its do… methods. The content stays hidden behind a loading spinner
 * until the first item update arrives. onResume starts the connection and listens for player mode
 * changes, and onPause undoes both, but skips the suspend once after the playlist or lyrics screen
 * is opened.
 */
package com.welvotec.mediastation.android.mediastation;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.welvotec.mediastation.android.medialib.MediastationBaseApplication;
import com.welvotec.mediastation.android.medialib.MediastationClient;
import com.welvotec.mediastation.android.medialib.MediastationUtils;
import com.welvotec.mediastation.android.medialib.PlayerActivityProxy;
import com.welvotec.mediastation.android.medialib.PlayerConnection;
import com.welvotec.mediastation.android.medialib.PlayerModeChooser;
import com.welvotec.mediastation.android.medialib.StationPlayerBase;
import com.welvotec.mediastation.android.medialib.model.MediaItem;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class AudioPlayer extends SherlockActivity implements PlayerActivityProxy, SeekBar.OnSeekBarChangeListener,  ViewTreeObserver.OnGlobalLayoutListener, MediastationBaseApplication.OnPlayerModeChangeListener, PlayerModeChooser.OnPlayerModeChangingListener {
	/**
	 * True once the cover has been sized; updateLayout resizes again only when forced.
	 */
	protected boolean sized;
	protected View contentView;
	protected View controls;
	protected ImageView cover;
	protected TextView status;
	protected TextView index;
	protected TextView title;
	protected TextView artist;
	protected TextView album;
	protected TextView total;
	protected TextView position;
	protected SeekBar seek;
	protected ImageButton play;
	protected ProgressBar loading;
	/**
	 * Cleared when the cover side is below 96 px, after which getCoverView hands the connection no
	 * cover view.
	 */
	protected boolean loadThumb;
	/**
	 * True while the user drags the seek bar; the seek bar and position getters then return null.
	 */
	protected boolean seeking;
	/**
	 * Modal dialog shown during the lyrics lookup, null when none is open.
	 */
	protected ProgressDialog progress;

	protected PlayerConnection connection;
	/**
	 * Whether the last item update carried an item; it chooses which options menu is built.
	 */
	protected boolean hasItem;

	/**
	 * When false, the next onPause keeps the connection running and only resets this flag to true.
	 */
	protected boolean suspendOnNextPause;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before the content view is set, so this comes
		// before super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		suspendOnNextPause = true;
		loadThumb = true;
		sized = false;
		seeking = false;
		setContentView(R.layout.audio);
		hasItem = false;
		contentView = findViewById(R.id.root);
		controls = findViewById(R.id.controls);
		cover = (ImageView)findViewById(R.id.cover);
		status = (TextView)findViewById(R.id.status);
		index = (TextView)findViewById(R.id.index);
		title = (TextView)findViewById(R.id.title);
		artist = (TextView)findViewById(R.id.artist);
		album = (TextView)findViewById(R.id.album);
		total = (TextView)findViewById(R.id.total);
		position = (TextView)findViewById(R.id.position);
		seek = (SeekBar)findViewById(R.id.seek);
		play = (ImageButton)findViewById(R.id.play);
		loading = (ProgressBar)findViewById(R.id.loading);
		progress = null;

		seek.setOnSeekBarChangeListener(this);

		// Everything stays hidden with the spinner shown until updateCurrentItem makes it visible.
		setUIVisibility(View.INVISIBLE);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		connection = new PlayerConnection(this, true);
		connection.initialize(true);
		// Views have no positions before the first layout pass, so cover sizing waits for this
		// callback.
		contentView.getViewTreeObserver().addOnGlobalLayoutListener(this);

	}

	private void updateTitle() {
		String name = MediastationApplication.get(this).getRemoteName();
		// A null or empty remote name means local playback, so the local player label is shown.
		if (name == null || name.length() == 0) {
			name = getString(R.string.player_local);
		}
		setTitle(name);
	}

	@Override
	public void onPause() {
		super.onPause();
		MediastationApplication.get(this).removePlayerModeChangedListener(this);
		// Opening the playlist or lyrics screen clears the flag beforehand, so that one pause
		// leaves playback connected.
		if(suspendOnNextPause)
			connection.suspend();
		else
			suspendOnNextPause = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		connection.start();
		updateTitle();
		MediastationApplication.get(this).addPlayerModeChangedListener(this);
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent(this, Browser.class);
		// Returns to an existing Browser by clearing the activities above it, then finishes this
		// one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	public void onGlobalLayout() {
		// Removed first so sizing runs once; otherwise every later layout pass, including the one
		// caused by setLayoutParams on the cover, would call back here.
		contentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		updateLayout(true);
	}


	// sizes the cover as a square filling the space between the seek bar and the controls
	protected void updateLayout(boolean force) {
		if (!sized || force) {
			ViewGroup.LayoutParams p = cover.getLayoutParams();
			int referenceTop = seek.getBottom() + ((View)seek.getParent()).getTop();
			// The cover side is the gap between the seek area and the controls. For example, seek
			// bottom 40 plus parent top 200 gives 240, and controls top 540 gives a 300 px
			// square.
			int referenceHeight = findViewById(R.id.controls).getTop() - referenceTop;
			p.width = referenceHeight;
			p.height = referenceHeight;
			cover.setLayoutParams(p);
			// Covers smaller than 96 px skip thumbnail loading, since getCoverView then returns
			// null.
			if (referenceHeight < 96) {
				loadThumb = false;
			}
			sized = true;
		}
	}

	private void setUIVisibility(int visibility) {
		controls.setVisibility(visibility);
		status.setVisibility(visibility);
		cover.setVisibility(visibility);
		index.setVisibility(visibility);
		title.setVisibility(visibility);
		artist.setVisibility(visibility);
		album.setVisibility(visibility);
		total.setVisibility(visibility);
		position.setVisibility(visibility);
		seek.setVisibility(visibility);
		// The spinner is always shown in the opposite state to the content.
		if (visibility == View.VISIBLE) {
			loading.setVisibility(View.GONE);
		}
		else {
			loading.setVisibility(View.VISIBLE);
		}
	}

	protected void showProgressDialog() {
		progress = ProgressDialog.show(this, "", getString(R.string.loading));
	}

	protected void hideProgressDialog() {
		if (progress != null) {
			progress.dismiss();
			progress = null;
		}
	}

	protected void showActivityIndicator() {
		setSupportProgress(Window.PROGRESS_END);
		setSupportProgressBarIndeterminateVisibility(true);
	}

	protected void hideActivityIndicator() {
		setSupportProgressBarIndeterminateVisibility(false);
	}

	@Override
	public void onPlayerModeChanging() {
		showActivityIndicator();
	}
	
	@Override
	public void onPlayerModeChanged() {
		hideActivityIndicator();
		updateTitle();
	}

	@Override
	public void updateCurrentItem(MediaItem item, int index, int count, Intent intent) {
		hideActivityIndicator();
		hasItem = (item != null);
		setUIVisibility(View.VISIBLE);
		// All views become visible, but the controls stay hidden when there is no item to control.
		controls.setVisibility(item == null ? View.INVISIBLE : View.VISIBLE);
		connection.doUpdateCurrentItem(item, index, count, intent);
		// hasItem may have changed, and onCreateOptionsMenu builds a different menu for each
		// value.
		invalidateOptionsMenu();
	}

	@Override
	public void updateCurrentTime(int time, Intent intent) {
		connection.doUpdateCurrentTime(time, intent);
	}

	@Override
	public void onAudioStateChanged(StationPlayerBase.State audioState, Intent intent) {
		hideActivityIndicator();
		connection.doAudioStateChanged(audioState, intent);
		// Only updates that carry a volume extra show the popup.
		if (intent.hasExtra("volume"))
			showVolume(intent.getFloatExtra("volume", 0));
	}

	public void onPrev(View v) {
		showActivityIndicator();
		connection.onPrev(v);
	}
	
	public void onPlay(View v) {
		showActivityIndicator();
		connection.onPlay(v);
	}

	public void onNext(View v) {
		showActivityIndicator();
		connection.onNext(v);
	}

	public void onStop(View v) {
		connection.onStop(v);
	}

	public void showVolume(float volumePercent) {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.volume);
		dialog.setTitle("Remote volume");
		// The dialog does not take key events, so they stay with the activity.
		dialog.takeKeyEvents(false);
		// Clears the dim flag, so the player behind stays undimmed.
		dialog.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		ProgressBar bar = (ProgressBar)dialog.findViewById(R.id.volume);
		// The volume arrives as a fraction; 0.35 becomes progress 35.
		bar.setProgress((int)(volumePercent * 100));
		Point p = MediastationUtils.getScreenSize(this);
		ViewGroup.LayoutParams layout = bar.getLayoutParams();
		// The bar spans three quarters of the screen width, for example 810 px on a 1080 px wide
		// screen.
		layout.width = (int)(p.x * 0.75);
		bar.setLayoutParams(layout);
		dialog.show();
		final Timer t = new Timer();
		// The popup closes itself after 2000 ms, and the timer's thread ends with it.
		t.schedule(new TimerTask() {
			@Override
			public void run() {
				dialog.dismiss();
				t.cancel();
			}
		}, 2000);
	}

	public void showLyrics() {
		// Without a current item nothing happens; otherwise the request runs on a new thread and
		// the result is handled on the UI thread, where the progress dialog is hidden on both the
		// success and the failure path.
		final MediaItem item = connection.getCurrentItem();
		if (item != null) {
			showProgressDialog();
			(new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						MediastationClient client = new MediastationClient(AudioPlayer.this);
						final JSONObject jsonLyrics = client.getJSONObject("/utils/lyrics/get?id=" + item.getId());
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								hideProgressDialog();
								try {
									// Lyrics are shown only when the reply has found set to true
									// and a lyrics field; any other reply, or an exception while
									// reading it, shows the not-found toast.
									if (jsonLyrics != null && jsonLyrics.has("found") && jsonLyrics.getBoolean("found") && jsonLyrics.has("lyrics")) {
										// Keeps the connection running while the lyrics screen
										// covers this one.
										suspendOnNextPause = false;
										Intent intent = new Intent(AudioPlayer.this, LyricsActivity.class);
										intent.putExtra(LyricsActivity.KEY_TITLE, item.getTitle());
										intent.putExtra(LyricsActivity.KEY_LYRICS, jsonLyrics.getString("lyrics"));
										startActivity(intent);
									}
									else {
										Toast.makeText(getApplicationContext(), R.string.lyrics_not_found, Toast.LENGTH_SHORT).show();
									}
								} catch (Exception e) {
									e.printStackTrace();
									Toast.makeText(getApplicationContext(), R.string.lyrics_not_found, Toast.LENGTH_SHORT).show();
								}
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								hideProgressDialog();
								Toast.makeText(getApplicationContext(), R.string.lyrics_not_found, Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			})).start();
		}
	}

	public void showPlaylist() {
		// The playlist screen covers this one, so the coming pause must not suspend the
		// connection.
		suspendOnNextPause = false;
		Intent intent = new Intent(this, PlaylistActivity.class);
		startActivity(intent);
	}

	@Override
	public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
		// Only user drags during tracking update the label, and the progress value is formatted as
		// seconds.
		if (seeking && fromUser) {
			position.setText(MediastationUtils.secondsToDuration(progress));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekbar) {
		seeking = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekbar) {
		// The seek is sent once, on release; clearing seeking afterwards lets the getters return
		// the seek bar and position view again.
		connection.onProgressChanged(seekbar, seekbar.getProgress(), true);
		seeking = false;
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public Class<?> getServiceClass() {
		return StationPlayer.class;
	}

	@Override
	public TextView getArtistView() {
		return artist;
	}

	@Override
	public TextView getAlbumView() {
		return album;
	}

	@Override
	public TextView getTitleView() {
		return title;
	}

	@Override
	public TextView getIndexView() {
		return index;
	}

	@Override
	public TextView getPositionView() {
		// Null while the user drags, so the connection gets no position label to write into then.
		return seeking ? null : position;
	}

	@Override
	public TextView getTotalView() {
		return total;
	}

	@Override
	public TextView getStatusView() {
		return status;
	}

	@Override
	public ImageView getCoverView() {
		// Null when the cover is too small to load thumbnails.
		return loadThumb ? cover : null;
	}

	@Override
	public TextView getNothingPlayingView() {
		return title;
	}
	
	@Override
	public boolean getReflectionForCover(MediaItem item) {
		return false;
	}

	@Override
	public SeekBar getSeekBar() {
		return seeking ? null : seek;
	}

	@Override
	public ImageButton getPlayButton() {
		return play;
	}

	@Override
	public int getPlayIconId() {
		return R.drawable.play_button_img;
	}

	@Override
	public int getPauseIconId() {
		return R.drawable.pause_button_img;
	}

	@Override
	public int getNothingPlayingImageId() {
		return R.drawable.nothing_playing;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The connection gets the key first; the default handling runs only when it returns false.
		return connection.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return connection.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Without an item the player mode action is shown directly; with an item, playlist and
		// lyrics take that place and player mode moves into the overflow submenu. Quit is always
		// in the submenu.
		if (!hasItem) {
	        menu.add(0, R.string.player_mode, 0, R.string.player_mode).setIcon(R.drawable.ic_action_pod).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		else {
	        menu.add(0, R.string.playlist, 0, R.string.playlist).setIcon(R.drawable.ic_action_playlist).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(0, R.string.lyrics, 0, R.string.lyrics).setIcon(R.drawable.ic_action_lyrics).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
        
		SubMenu subMenu = menu.addSubMenu("Other");
		if (hasItem) {
			subMenu.add(0, R.string.player_mode, 0, R.string.player_mode);
		}
        subMenu.add(0, R.string.quit, 0, R.string.quit);
        MenuItem subMenuItem = subMenu.getItem();
        subMenuItem.setIcon(R.drawable.abs__ic_menu_moreoverflow_holo_dark);
        subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu item ids are the string resource ids used when the menu was built.
		switch (item.getItemId()) {
		case R.string.playlist:
			showPlaylist();
			break;
		case R.string.lyrics:
			showLyrics();
			break;
		case R.string.player_mode:
			PlayerModeChooser.choosePlayerMode(this);
			break;
		case R.string.quit:
			MediastationApplication.get(this).quit(this);
			break;
		// The action bar's up button behaves the same as back.
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			return false;
		}
		return true;
	}
	
	@Override
	public String getStoppedString() {
		return getString(R.string.stopped);
	}
	
	@Override
	public String getPlayingString() {
		return getString(R.string.playing);
	}
	
	@Override
	public String getPausedString() {
		return getString(R.string.paused);
	}
	
	@Override
	public String getNothingPlayingString() {
		return getString(R.string.nothing_playing);
	}

	@Override
	public MediastationClient.Mode getThumbDownloadMode() {
		return Utils.GetThumbnailDownloadMode(this);
	}
	
	@Override
	public String getRemoteUID() {
		return MediastationApplication.get(this).getRemoteUID();
	}
}
