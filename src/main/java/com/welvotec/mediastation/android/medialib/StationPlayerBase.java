package com.welvotec.mediastation.android.medialib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Log;

import com.welvotec.mediastation.android.medialib.model.MediaItem;
import com.welvotec.mediastation.android.medialib.model.MediaItemList;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Playback service. It plays on this device with a MediaPlayer (empty or null UID) or drives one of
 * the server's players (any other UID) through /player/command and /player/status. Both report to
 * the screens with the same "AudioPlayer_Broadcast" intents.
 */
public class StationPlayerBase extends Service {
	private static final String LOG_TAG = "StationPlayerBase";

	private static final String BROADCAST_ACTION = "AudioPlayer_Broadcast";
	private static final String EXTRA_REMOTE_UID = "remote_uid";
	private static final String CMD_CURRENT_ITEM = "Audio_Current_Item";
	private static final String CMD_PLAY_TIME = "Audio_Play_Time";
	private static final String CMD_STATUS_CHANGED = "Audio_Status_Changed";

	private static final String COMMAND_PATH = "/player/command";
	private static final String STATUS_PATH = "/player/status";
	private static final String CHANNEL_ID = "station_player";
	private static final int TIME_UPDATE_DELAY = 1000;
	private static final int POLL_RETRY_DELAY = 1000;

	public enum State {
		STOPPED, PAUSED, PLAYING
	};

	/**
	 * What the service knows about one player. The local player and each remote UID get their own.
	 * Only touched on the main thread.
	 */
	public static class PlayerState {
		public State currentState = State.STOPPED;
		public MediaItemList playlist = null;
		/** 0-based index in the playlist, -1 for none */
		public int index = -1;
		/** Position in seconds */
		public int position = 0;
		/** Remote volume 0..100, -1 while unknown */
		public int volume = -1;
		/** Last status version received from the server (remote only) */
		public int version = -1;

		// A volume command was sent: status broadcasts carry the volume until an answer that came
		// after the command completed.
		private boolean volumeRequested = false;
		private boolean volumeCommandDone = false;

		public MediaItem getCurrentItem() {
			if (playlist == null || index < 0 || index >= playlist.size())
				return null;
			return playlist.get(index);
		}

		private int getCount() {
			return playlist == null ? 0 : playlist.size();
		}

		private boolean hasNext() {
			return playlist != null && index >= 0 && index + 1 < playlist.size();
		}

		private boolean hasPrevious() {
			return playlist != null && index > 0 && index <= playlist.size();
		}
	}

	public class StationPlayerBinder extends Binder {
		public StationPlayerBase getService() {
			return StationPlayerBase.this;
		}
	}

	protected MediaPlayer player;

	private final IBinder binder = new StationPlayerBinder();
	private final Map<String, PlayerState> states = new HashMap<String, PlayerState>();
	private Handler handler;
	private ExecutorService networkExecutor;
	private volatile boolean destroyed = false;
	private boolean started = false;
	private String currentUID = null;
	private StatusPoller poller = null;

	// Local player: each play/next/prev/stop bumps the request, so late results are dropped.
	private int localRequest = 0;
	private boolean preparing = false;
	private boolean prepared = false;

//  Statics =================================================================

	/**
	 * True when the UID designates the player on this device.
	 */
	public static boolean isLocalRemoteUID(String uid) {
		return uid == null || uid.length() == 0;
	}

	public static boolean isSameRemoteUID(String uid1, String uid2) {
		if (isLocalRemoteUID(uid1))
			return isLocalRemoteUID(uid2);
		return uid1.equals(uid2);
	}

	/**
	 * Start the service (if needed) and move it to the given player.
	 */
	public static void resetService(Context context, Class<?> serviceClass, String uid) {
		Intent intent = new Intent(context, serviceClass);
		intent.putExtra(EXTRA_REMOTE_UID, uid);
		context.startService(intent);
	}

	public static void stopService(Context context, Class<?> serviceClass, String uid) {
		Intent intent = new Intent(context, serviceClass);
		intent.putExtra(EXTRA_REMOTE_UID, uid);
		context.stopService(intent);
	}

//  Service life ============================================================

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
		networkExecutor = Executors.newSingleThreadExecutor();

		player = new MediaPlayer();
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				onLocalPrepared();
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				onLocalCompletion();
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.e(LOG_TAG, "MediaPlayer error " + what + "/" + extra);
				if (preparing || prepared)
					failLocal();
				return true;
			}
		});
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		onStartService(getRequestedUID(intent));
		return START_NOT_STICKY;
	}

	/**
	 * Move the service to the given player. Returns true only the first time the service starts.
	 */
	protected boolean onStartService(String remoteUID) {
		boolean firstStart = !started;
		started = true;

		boolean moved = !isSameRemoteUID(remoteUID, currentUID);
		currentUID = isLocalRemoteUID(remoteUID) ? null : remoteUID;

		if (currentUID == null)
			stopPolling();
		else
			pollRemote(currentUID);

		// The screens wait for news of the newly chosen player
		if (moved && !firstStart)
			notifyFullStatus(currentUID);

		return firstStart;
	}

	@Override
	public void onDestroy() {
		destroyed = true;
		localRequest++;
		preparing = false;
		prepared = false;
		handler.removeCallbacksAndMessages(null);
		stopPolling();
		networkExecutor.shutdownNow();
		if (player != null) {
			player.release();
			player = null;
		}
		stopForeground(true);
		super.onDestroy();
	}

	private String getRequestedUID(Intent intent) {
		if (intent != null && intent.hasExtra(EXTRA_REMOTE_UID))
			return intent.getStringExtra(EXTRA_REMOTE_UID);

		// Started without a UID (a screen starting it): stay on the current player
		return currentUID;
	}

//  Commands ================================================================

	/**
	 * Play the list from the given 0-based index.
	 */
	public void play(String remoteUID, MediaItemList items, int index) {
		if (isLocalRemoteUID(remoteUID)) {
			if (player == null)
				return;
			PlayerState state = getPlayerState(null);
			// Own copy: the caller may reuse its list
			MediaItemList playlist = new MediaItemList();
			if (items != null)
				playlist.addAll(items);
			state.playlist = playlist;
			state.index = (index >= 0 && index < playlist.size()) ? index : -1;
			playLocalItem();
		} else {
			String json = (items == null) ? "[]" : items.toString();
			sendRemoteCommand(remoteUID, "play", null, "items", json, "index", String.valueOf(index));
		}
	}

	public void play_pause(String remoteUID) {
		if (!isLocalRemoteUID(remoteUID)) {
			sendRemoteCommand(remoteUID, "play_pause", null);
			return;
		}
		if (player == null)
			return;

		PlayerState state = getPlayerState(null);
		if (prepared) {
			if (player.isPlaying()) {
				player.pause();
				state.position = player.getCurrentPosition() / 1000;
				stopTimeUpdates();
				setPlayerStatus(null, State.PAUSED, false);
			} else {
				player.start();
				setPlayerStatus(null, State.PLAYING, false);
				startTimeUpdates();
			}
		} else if (preparing) {
			// Not started yet: drop the pending start
			localRequest++;
			preparing = false;
			player.reset();
			State newState = (state.currentState == State.PLAYING) ? State.PAUSED : state.currentState;
			setPlayerStatus(null, newState, true);
		} else if (state.getCurrentItem() != null) {
			// Stopped (or paused before it started): play the current item again
			playLocalItem();
		}
	}

	public void prev(String remoteUID) {
		if (!isLocalRemoteUID(remoteUID)) {
			sendRemoteCommand(remoteUID, "prev", null);
			return;
		}
		PlayerState state = getPlayerState(null);
		if (player != null && state.hasPrevious()) {
			state.index--;
			playLocalItem();
		}
	}

	public void next(String remoteUID) {
		if (!isLocalRemoteUID(remoteUID)) {
			sendRemoteCommand(remoteUID, "next", null);
			return;
		}
		PlayerState state = getPlayerState(null);
		if (player != null && state.hasNext()) {
			state.index++;
			playLocalItem();
		}
	}

	public void stop(String remoteUID) {
		if (!isLocalRemoteUID(remoteUID)) {
			sendRemoteCommand(remoteUID, "stop", null);
			return;
		}
		if (player == null)
			return;

		localRequest++;
		preparing = false;
		prepared = false;
		stopTimeUpdates();
		player.reset();
		getPlayerState(null).position = 0;
		setPlayerStatus(null, State.STOPPED, true);
	}

	/**
	 * Seek to the given position in seconds.
	 */
	public void seek(String remoteUID, int seconds) {
		if (!isLocalRemoteUID(remoteUID)) {
			sendRemoteCommand(remoteUID, "seek", null, "position", String.valueOf(seconds));
			return;
		}
		if (player != null && prepared) {
			player.seekTo(seconds * 1000);
			PlayerState state = getPlayerState(null);
			state.position = seconds;
			sendPlayTime(null, seconds);
		}
	}

	public void volumeUp(String remoteUID) {
		changeRemoteVolume(remoteUID, "volume_up");
	}

	public void volumeDown(String remoteUID) {
		changeRemoteVolume(remoteUID, "volume_down");
	}

	private void changeRemoteVolume(String remoteUID, String cmd) {
		// The local volume stays with the system's volume keys
		if (isLocalRemoteUID(remoteUID))
			return;

		final PlayerState state = getPlayerState(remoteUID);
		state.volumeRequested = true;
		state.volumeCommandDone = false;
		sendRemoteCommand(remoteUID, cmd, new Runnable() {
			@Override
			public void run() {
				state.volumeCommandDone = true;
			}
		});
	}

//  Status ==================================================================

	/**
	 * Send the current item, the status and, when playing, the time of a player. A remote player
	 * is polled from now on.
	 */
	public void notifyFullStatus(String remoteUID) {
		PlayerState state = getPlayerState(remoteUID);
		if (isLocalRemoteUID(remoteUID)) {
			if (prepared && player != null)
				state.position = player.getCurrentPosition() / 1000;
			notifyCurrentLocalItem();
		} else {
			pollRemote(remoteUID);
			sendCurrentItem(remoteUID);
		}

		setPlayerStatus(remoteUID, state.currentState, true);

		if (state.currentState != State.STOPPED && state.getCurrentItem() != null)
			sendPlayTime(remoteUID, state.position);
	}

	public void notifyCurrentLocalItem() {
		sendCurrentItem(null);
	}

	/**
	 * Record the state of a player. Listeners hear of it when it changed or when forced.
	 */
	public void setPlayerStatus(String remoteUID, State status, boolean force) {
		PlayerState state = getPlayerState(remoteUID);
		boolean changed = state.currentState != status;
		state.currentState = status;
		if (changed || force)
			onPlayerStatusChanged(remoteUID);
	}

	/**
	 * The state of a player, created on first use. Null and "" give the local one.
	 */
	public PlayerState getPlayerState(String remoteUID) {
		String key = isLocalRemoteUID(remoteUID) ? "" : remoteUID;
		PlayerState state = states.get(key);
		if (state == null) {
			state = new PlayerState();
			states.put(key, state);
		}
		return state;
	}

	protected void onPlayerStatusChanged(String remoteUID) {
		PlayerState state = getPlayerState(remoteUID);
		Intent intent = newBroadcast(remoteUID, CMD_STATUS_CHANGED);
		intent.putExtra("status", state.currentState);

		// After a volume command the status carries the remote volume
		if (state.volumeRequested) {
			if (state.volume >= 0)
				intent.putExtra("volume", state.volume / 100f);
			if (state.volumeCommandDone)
				state.volumeRequested = false;
		}

		sendBroadcast(intent);
	}

	private Intent newBroadcast(String remoteUID, String cmd) {
		Intent intent = new Intent(BROADCAST_ACTION);
		// Keep it inside the app
		intent.setPackage(getPackageName());
		intent.putExtra(EXTRA_REMOTE_UID, isLocalRemoteUID(remoteUID) ? null : remoteUID);
		intent.putExtra("cmd", cmd);
		return intent;
	}

	private void sendCurrentItem(String remoteUID) {
		PlayerState state = getPlayerState(remoteUID);
		MediaItem item = state.getCurrentItem();

		ArrayList<Parcelable> items = new ArrayList<Parcelable>();
		if (state.playlist != null)
			items.addAll(state.playlist);

		Intent intent = newBroadcast(remoteUID, CMD_CURRENT_ITEM);
		intent.putExtra("item", item);
		// 1-based for the screens, 0 for none
		intent.putExtra("index", item == null ? 0 : state.index + 1);
		intent.putExtra("count", state.getCount());
		intent.putParcelableArrayListExtra("items", items);
		sendBroadcast(intent);
	}

	private void sendPlayTime(String remoteUID, int seconds) {
		Intent intent = newBroadcast(remoteUID, CMD_PLAY_TIME);
		intent.putExtra("position", seconds);
		sendBroadcast(intent);
	}

//  Notification ============================================================

	/**
	 * Show the foreground notification; a tap opens the given activity.
	 */
	@SuppressWarnings("deprecation")
	protected void displayNotification(int id, Class<?> activityClass, int iconId, String title, String text) {
		Intent intent = new Intent(this, activityClass);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= 23)
			flags |= PendingIntent.FLAG_IMMUTABLE;
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, flags);

		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			createNotificationChannel();
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}

		Notification notification = builder
				.setSmallIcon(iconId)
				.setContentTitle(title)
				.setContentText(text)
				.setContentIntent(contentIntent)
				.setOngoing(true)
				.build();

		try {
			startForeground(id, notification);
		} catch (RuntimeException e) {
			// E.g. not allowed from the background: playback goes on without it
			Log.w(LOG_TAG, "Unable to start foreground", e);
		}
	}

	private void createNotificationChannel() {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
			CharSequence name = getApplicationInfo().loadLabel(getPackageManager());
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name,
					NotificationManager.IMPORTANCE_LOW);
			manager.createNotificationChannel(channel);
		}
	}

//  Local player ============================================================

	/**
	 * The URL or file the local player reads. Called off the main thread.
	 */
	protected String getMediaItemPath(MediaItem item) {
		return new MediastationClient(this).getUrlWithToken(item.getPath());
	}

	/**
	 * Start the current item of the local playlist. The path is resolved in the background, the
	 * player is prepared once it is known.
	 */
	private void playLocalItem() {
		final PlayerState state = getPlayerState(null);
		final MediaItem item = state.getCurrentItem();
		final int request = ++localRequest;

		stopTimeUpdates();
		player.reset();
		prepared = false;
		state.position = 0;

		if (item == null) {
			preparing = false;
			notifyCurrentLocalItem();
			setPlayerStatus(null, State.STOPPED, true);
			return;
		}

		preparing = true;
		notifyCurrentLocalItem();

		runInBackground(new Runnable() {
			@Override
			public void run() {
				String path = null;
				try {
					path = getMediaItemPath(item);
				} catch (Exception e) {
					Log.e(LOG_TAG, "Unable to get the path of " + item.getPath(), e);
				}
				final String resolvedPath = path;
				handler.post(new Runnable() {
					@Override
					public void run() {
						onLocalPathResolved(request, resolvedPath);
					}
				});
			}
		});
	}

	private void onLocalPathResolved(int request, String path) {
		// A later play/next/prev/stop took over
		if (destroyed || player == null || request != localRequest || !preparing)
			return;

		if (path == null) {
			failLocal();
			return;
		}

		try {
			player.reset();
			player.setDataSource(path);
			player.prepareAsync();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Unable to play " + path, e);
			failLocal();
		}
	}

	private void onLocalPrepared() {
		if (destroyed || player == null || !preparing)
			return;

		preparing = false;
		prepared = true;
		player.start();
		getPlayerState(null).position = 0;
		setPlayerStatus(null, State.PLAYING, false);
		sendPlayTime(null, 0);
		startTimeUpdates();
	}

	private void onLocalCompletion() {
		if (destroyed || player == null || !prepared)
			return;

		PlayerState state = getPlayerState(null);
		if (state.hasNext()) {
			state.index++;
			playLocalItem();
		} else {
			// End of the playlist: stay on the last item
			prepared = false;
			stopTimeUpdates();
			player.reset();
			state.position = 0;
			setPlayerStatus(null, State.STOPPED, false);
		}
	}

	private void failLocal() {
		localRequest++;
		preparing = false;
		prepared = false;
		stopTimeUpdates();
		if (player != null)
			player.reset();
		getPlayerState(null).position = 0;
		setPlayerStatus(null, State.STOPPED, true);
	}

	// Sends the local position every second while playing
	private final Runnable timeUpdater = new Runnable() {
		@Override
		public void run() {
			if (!destroyed && player != null && prepared && player.isPlaying()) {
				PlayerState state = getPlayerState(null);
				state.position = player.getCurrentPosition() / 1000;
				sendPlayTime(null, state.position);
				handler.postDelayed(this, TIME_UPDATE_DELAY);
			}
		}
	};

	private void startTimeUpdates() {
		handler.removeCallbacks(timeUpdater);
		handler.postDelayed(timeUpdater, TIME_UPDATE_DELAY);
	}

	private void stopTimeUpdates() {
		handler.removeCallbacks(timeUpdater);
	}

//  Remote players ==========================================================

	private void runInBackground(Runnable task) {
		if (destroyed)
			return;
		try {
			networkExecutor.execute(task);
		} catch (RejectedExecutionException e) {
			Log.w(LOG_TAG, "Service is shutting down", e);
		}
	}

	/**
	 * POST a command to /player/command. params are extra name/value pairs; whenDone runs on the
	 * main thread once the request is over (successful or not).
	 */
	private void sendRemoteCommand(final String uid, final String cmd, final Runnable whenDone, String... params) {
		final List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("uid", uid));
		pairs.add(new BasicNameValuePair("cmd", cmd));
		for (int i = 0; i + 1 < params.length; i += 2)
			pairs.add(new BasicNameValuePair(params[i], params[i + 1]));

		// The answer comes with the status of that player
		pollRemote(uid);

		runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					new MediastationClient(StationPlayerBase.this).postContent(COMMAND_PATH, pairs);
				} catch (Exception e) {
					Log.w(LOG_TAG, "Command " + cmd + " failed for " + uid, e);
				}
				if (whenDone != null)
					handler.post(whenDone);
			}
		});
	}

	/**
	 * Poll the status of the given remote player, and of that one only.
	 */
	private void pollRemote(String uid) {
		if (destroyed)
			return;
		if (poller != null && poller.isRunning() && poller.uid.equals(uid))
			return;
		stopPolling();
		poller = new StatusPoller(uid);
		poller.start();
	}

	private void stopPolling() {
		if (poller != null) {
			poller.cancel();
			poller = null;
		}
	}

	private static State parseRemoteState(String state) {
		if ("playing".equalsIgnoreCase(state))
			return State.PLAYING;
		if ("paused".equalsIgnoreCase(state))
			return State.PAUSED;
		return State.STOPPED;
	}

	private static boolean isSamePlaylist(MediaItemList a, MediaItemList b) {
		int sizeA = (a == null) ? 0 : a.size();
		int sizeB = (b == null) ? 0 : b.size();
		if (sizeA != sizeB)
			return false;
		for (int i = 0; i < sizeA; i++) {
			MediaItem itemA = a.get(i);
			MediaItem itemB = b.get(i);
			if (!String.valueOf(itemA.getId()).equals(String.valueOf(itemB.getId()))
					|| !String.valueOf(itemA.getPath()).equals(String.valueOf(itemB.getPath())))
				return false;
		}
		return true;
	}

	/**
	 * Apply a status answer of a remote player (main thread) and tell the screens what changed.
	 */
	private void applyRemoteStatus(String uid, JSONObject status) {
		if (destroyed)
			return;

		PlayerState state = getPlayerState(uid);
		state.version = status.optInt("version", state.version);

		boolean itemChanged = false;
		JSONArray jsonItems = status.optJSONArray("items");
		if (jsonItems != null) {
			MediaItemList items = new MediaItemList(jsonItems);
			if (!isSamePlaylist(state.playlist, items)) {
				state.playlist = items;
				itemChanged = true;
			}
		}

		int index = status.optInt("index", -1);
		if (index != state.index) {
			state.index = index;
			itemChanged = true;
		}

		state.position = status.optInt("position", 0);
		if (status.has("volume"))
			state.volume = status.optInt("volume", state.volume);

		if (itemChanged)
			sendCurrentItem(uid);

		setPlayerStatus(uid, parseRemoteState(status.optString("state", "stopped")), state.volumeRequested);

		if (state.currentState == State.PLAYING)
			sendPlayTime(uid, state.position);
	}

	/**
	 * Long poll of /player/status for one remote player, until cancelled.
	 */
	private class StatusPoller extends Thread {
		private final String uid;
		private volatile boolean running = true;

		StatusPoller(String uid) {
			super("StationPlayer status " + uid);
			this.uid = uid;
			setDaemon(true);
		}

		boolean isRunning() {
			return running;
		}

		void cancel() {
			running = false;
			interrupt();
		}

		@Override
		public void run() {
			int lastVersion = -1;
			while (running && !destroyed) {
				try {
					MediastationClient client = new MediastationClient(StationPlayerBase.this);
					final JSONObject status = client.pollJSONObject(STATUS_PATH + "?uid="
							+ URLEncoder.encode(uid, "UTF-8") + "&version=" + lastVersion);
					if (!running || destroyed)
						break;

					if (status == null) {
						// Error answer: wait as for a failure
						sleep(POLL_RETRY_DELAY);
						continue;
					}

					int version = status.optInt("version", lastVersion);
					boolean sameVersion = (version == lastVersion);
					lastVersion = version;

					handler.post(new Runnable() {
						@Override
						public void run() {
							if (running)
								applyRemoteStatus(uid, status);
						}
					});

					// Nothing new (poll timeout, or a server that answers at once): don't spin
					if (sameVersion)
						sleep(POLL_RETRY_DELAY);
				} catch (InterruptedException e) {
					break;
				} catch (Exception e) {
					Log.w(LOG_TAG, "Status poll failed for " + uid + ": " + e);
					try {
						sleep(POLL_RETRY_DELAY);
					} catch (InterruptedException ie) {
						break;
					}
				}
			}
		}
	}
}
