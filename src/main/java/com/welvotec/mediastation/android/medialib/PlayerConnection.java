/*
 * Connects a player screen to the StationPlayerBase service and relays playback broadcasts to it.
 * start() registers a receiver for "AudioPlayer_Broadcast", binds the service and optionally
 * starts it; suspend() undoes the registration and binding. Each broadcast for the proxy's remote
 * UID is decoded by a private handler and passed to the proxy. The public do* methods apply the
 * matching default updates to the proxy's views. Button handlers forward commands to the bound
 * service, tagged with the remote UID. Call initialize(true) before start() so the launching
 * Intent's items are played once the service connects.
 */
package com.welvotec.mediastation.android.medialib;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import com.welvotec.mediastation.android.medialib.model.MediaItem;
import com.welvotec.mediastation.android.medialib.model.MediaItemList;

public class PlayerConnection {
	private static final String LOG_TAG = "PlayerConnection";

	private final PlayerActivityProxy proxy;
	/**
	 * Set on connect and cleared on disconnect; every control method checks it for null before
	 * use.
	 */
	private StationPlayerBase service;
	private AudioReceiver receiver;
	/**
	 * Guards start() and suspend() against repeated registration or unbinding.
	 */
	private boolean running = false;
	private Intent initialIntent;
	/**
	 * Last item reported by the service, or passed to doUpdateCurrentItem; null means nothing is
	 * playing.
	 */
	private MediaItem currentItem;
	private boolean startService;
	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = ((StationPlayerBase.StationPlayerBinder)binder).getService();

			boolean issueStatusRequest = true;

			// Play intent items if required
			if (initialIntent != null) {
				// Check input data
				Bundle bundle = initialIntent.getExtras();
				// Playback starts only if the Intent carries both "items" and "index". When it
				// does, the full status request is skipped; otherwise the service is asked to send
				// the current status for this remote UID.
				if (bundle != null && bundle.containsKey("items") && bundle.containsKey("index")) {
					MediaItemList items = bundle.getParcelable("items");
					int index = bundle.getInt("index");

					// Launch playback
					service.play(proxy.getRemoteUID(), items, index);
					issueStatusRequest = false;
				}

				// Ignore now
				initialIntent = null;
			}

			if (issueStatusRequest) {
				service.notifyFullStatus(proxy.getRemoteUID());
			}
		}
	};

	public PlayerConnection(PlayerActivityProxy proxy, boolean startService) {
		this.proxy = proxy;
		this.currentItem = null;
		this.initialIntent = null;
		this.startService = startService;
		// Hardware volume keys adjust music volume while this screen is shown, unless onKeyDown
		// redirects them to a remote player.
		this.proxy.getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	public MediaItem getCurrentItem() {
		return currentItem;
	}

	/**
	 * Must run before start() for the Intent to be seen in onServiceConnected.
	 */
	public void initialize(boolean saveInitialIntent) {
		if (saveInitialIntent) {
			initialIntent = proxy.getActivity().getIntent();
		}
	}

	public synchronized void start() {
		if (!running) {
			IntentFilter filter = new IntentFilter("AudioPlayer_Broadcast");
			receiver = new AudioReceiver();
			proxy.getActivity().registerReceiver(receiver, filter);

			Intent serviceIntent = new Intent(proxy.getActivity(), proxy.getServiceClass());
			proxy.getActivity().bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);

			// Binding alone ties the service to this connection; starting it as well keeps it
			// running after unbind.
			if (startService) {
				Intent startingServiceIntent = new Intent(proxy.getActivity(), proxy.getServiceClass());
				proxy.getActivity().startService(startingServiceIntent);
			}
			running = true;
		}
	}

	public synchronized void suspend() {
		if (running) {
			try {
				if (receiver != null) {
					proxy.getActivity().unregisterReceiver(receiver);
					receiver = null;
				}
				// Exceptions from unregistering or unbinding are ignored, and running is cleared
				// regardless.
				proxy.getActivity().unbindService(connection);
			} catch (Exception e) {
			}
		}
		running = false;
	}

	class AudioReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				String uid = null;
				if (bundle.containsKey("remote_uid")) {
					uid = bundle.getString("remote_uid");
				}
				// Only broadcasts whose remote_uid matches this proxy's UID under isSameRemoteUID
				// are handled; a missing key is compared as null.
				if (StationPlayerBase.isSameRemoteUID(uid, proxy.getRemoteUID())) {
					if (bundle.containsKey("cmd")) {
						String cmd = bundle.getString("cmd");
						if (cmd.equals("Audio_Current_Item"))
							updateCurrentItem(intent);
						else if (cmd.equals("Audio_Play_Time"))
							updateCurrentTime(intent);
						else if (cmd.equals("Audio_Status_Changed"))
							onAudioStateChanged(intent);
					}
				}
			}
		}
	}

	/**
	 * Missing extras leave index and count at 0 and keep the previous currentItem.
	 */
	private void updateCurrentItem(Intent intent) {
		int index = 0;
		int count = 0;
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			currentItem = bundle.getParcelable("item");
			index = bundle.getInt("index");
			count = bundle.getInt("count");
		}

		proxy.updateCurrentItem(currentItem, index, count, intent);
	}

	/**
	 * Resets all text views and the seek bar for the new item, or blanks them when it is null. The
	 * nothing-playing text is cleared first and set again at the end only when there is no item.
	 * Index and count are shown as "index / count".
	 */
	public void doUpdateCurrentItem(MediaItem currentItem, int index, int count, Intent intent) {
		this.currentItem = currentItem;

		if (proxy.getNothingPlayingView() != null)
			proxy.getNothingPlayingView().setText("");

		if (proxy.getTitleView() != null)
			proxy.getTitleView().setText(currentItem == null ? "" : currentItem.getTitle());

		if (proxy.getArtistView() != null)
			proxy.getArtistView().setText(currentItem == null ? "" : currentItem.getArtist());

		if (proxy.getAlbumView() != null)
			proxy.getAlbumView().setText(currentItem == null ? "" : currentItem.getAlbum());

		if (proxy.getIndexView() != null)
			proxy.getIndexView().setText(currentItem == null ? ""
					: String.format("%d / %d", index, count));

		if (proxy.getPositionView() != null)
			proxy.getPositionView().setText(currentItem == null ? "" : MediastationUtils.secondsToDuration(0));

		if (proxy.getTotalView() != null)
			proxy.getTotalView().setText(currentItem == null ? "" : currentItem.getDurationText());

		if (proxy.getSeekBar() != null) {
			if (currentItem == null) {
				proxy.getSeekBar().setVisibility(View.INVISIBLE);
			} else {
				proxy.getSeekBar().setVisibility(View.VISIBLE);
				proxy.getSeekBar().setProgress(0);
				// Seek bar units are seconds, matching the positions passed to doUpdateCurrentTime
				// and the value sent by seek.
				proxy.getSeekBar().setMax(currentItem == null ? 0 : currentItem.getDurationTime());
			}
		}

		if (proxy.getCoverView() != null) {
			AsyncThumbDownloader downloader = new AsyncThumbDownloader(proxy.getActivity(),
					proxy.getCoverView(), proxy.getThumbDownloadMode());

			// A fresh downloader is made for each update. With no item it either hides the cover
			// (no image id) or shows the nothing-playing drawable; otherwise it fetches the item's
			// thumbnail in the background.
			downloader.setReflection(proxy.getReflectionForCover(currentItem));

			if (currentItem == null) {
				if (proxy.getNothingPlayingImageId() == 0) {
					Log.v(LOG_TAG, "Nothing to display");
					proxy.getCoverView().setVisibility(View.INVISIBLE);
				} else {
					Log.v(LOG_TAG, "Showing nothing playing image");
					proxy.getCoverView().setVisibility(View.VISIBLE);
					downloader.setDrawable(proxy.getActivity().getResources()
							.getDrawable(proxy.getNothingPlayingImageId()));
				}
			} else {
				Log.v(LOG_TAG, "Launching cover background download");
				downloader.execute(currentItem.getThumb());
			}
		}

		if (currentItem == null && proxy.getNothingPlayingView() != null)
			proxy.getNothingPlayingView().setText(proxy.getNothingPlayingString());
	}

	private void updateCurrentTime(Intent intent) {
		int time = 0;
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			time = bundle.getInt("position");
		}
		proxy.updateCurrentTime(time, intent);
	}

	/**
	 * time is in seconds and drives both the seek bar progress and the "m:ss" position text.
	 */
	public void doUpdateCurrentTime(int time, Intent intent) {
		if (proxy.getSeekBar() != null)
			proxy.getSeekBar().setProgress(time);

		if (proxy.getPositionView() != null)
			proxy.getPositionView().setText(MediastationUtils.secondsToDuration(time));
	}

	private void onAudioStateChanged(Intent intent) {
		Bundle bundle = intent.getExtras();
		StationPlayerBase.State state = (StationPlayerBase.State) bundle.getSerializable("status");
		proxy.onAudioStateChanged(state, intent);
	}

	/**
	 * STOPPED resets the position and shows the play icon. PAUSED shows the play icon and the
	 * paused text. PLAYING shows the pause icon and the playing text. Any other state changes
	 * nothing.
	 */
	public void doAudioStateChanged(StationPlayerBase.State state, Intent intent) {
		if (state == StationPlayerBase.State.STOPPED) {
			// In stop mode, seekbar is set to 0
			if (proxy.getSeekBar() != null)
				proxy.getSeekBar().setProgress(0);

			if (proxy.getPositionView() != null)
				proxy.getPositionView().setText(MediastationUtils.secondsToDuration(0));

			if (proxy.getPlayButton() != null)
				proxy.getPlayButton().setImageDrawable(
						proxy.getActivity().getResources().getDrawable(proxy.getPlayIconId()));

			if (proxy.getStatusView() != null) {
				// When nothing is loaded and the status view is a separate view, it is blanked; if
				// it is the same view as the nothing-playing view, it gets the stopped text
				// instead.
				if (currentItem == null && proxy.getStatusView() != proxy.getNothingPlayingView())
					proxy.getStatusView().setText(null);
				else
					proxy.getStatusView().setText(proxy.getStoppedString());
			}
		} else if (state == StationPlayerBase.State.PAUSED) {
			if (proxy.getPlayButton() != null)
				proxy.getPlayButton().setImageDrawable(
						proxy.getActivity().getResources().getDrawable(proxy.getPlayIconId()));

			if (proxy.getStatusView() != null)
				proxy.getStatusView().setText(proxy.getPausedString());
		} else if (state == StationPlayerBase.State.PLAYING) {
			if (proxy.getPlayButton() != null) {
				proxy.getPlayButton().setImageDrawable(
						proxy.getActivity().getResources().getDrawable(proxy.getPauseIconId()));
			}

			if (proxy.getStatusView() != null)
				proxy.getStatusView().setText(proxy.getPlayingString());
		}
	}

	public void play(MediaItemList items, int index) {
		// Controls do nothing while no service is bound (before binding completes or after it drops)
		if (service != null) service.play(proxy.getRemoteUID(), items, index);
	}

	public void onPrev(View v) {
		if (service != null) service.prev(proxy.getRemoteUID());
	}

	public void onPlay(View v) {
		if (service != null) service.play_pause(proxy.getRemoteUID());
	}

	public void onNext(View v) {
		if (service != null) service.next(proxy.getRemoteUID());
	}

	public void onVolumeDown(View v) {
		if (service != null) service.volumeDown(proxy.getRemoteUID());
	}

	public void onVolumeUp(View v) {
		if (service != null) service.volumeUp(proxy.getRemoteUID());
	}

	public void onStop(View v) {
		if (service != null) service.stop(proxy.getRemoteUID());
	}

	/**
	 * Only user drags are sent as seeks, so the setProgress calls made by the update methods are
	 * not echoed back to the service.
	 */
	public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
		if (fromUser && service != null) {
			service.seek(proxy.getRemoteUID(), progress);
		}
	}

	/**
	 * For a remote player, the volume keys change the service's volume and are consumed; for the
	 * local player they fall through to the system, which uses the music stream.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (!StationPlayerBase.isLocalRemoteUID(proxy.getRemoteUID())) {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				onVolumeDown(proxy.getActivity().getCurrentFocus());
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				onVolumeUp(proxy.getActivity().getCurrentFocus());
				return true;
			}
		}
		return false;
	}

	/**
	 * Consumes the matching key-up events for a remote player so the system does not also react to
	 * them.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (!StationPlayerBase.isLocalRemoteUID(proxy.getRemoteUID())) {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
					|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				return true;
			}
		}
		return false;
	}
}
