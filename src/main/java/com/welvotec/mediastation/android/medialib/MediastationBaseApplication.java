/*
 * Holds app-wide player state: whether playback is local or remote, which remote station UID is
 * targeted, and a lazily fetched remote-control permission string with the list of remote pods.
 * setPlayer stores the mode and UID, then onUpdatePlayerMode restarts the player service through
 * StationPlayerBase and notifies the registered listeners. The permission is fetched from the
 * server on the first isRemoteControlAllowed or isRemoteControlEnabled call and kept until a
 * failed fetch or quit resets it to null.
 */
package com.welvotec.mediastation.android.medialib;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;

import com.welvotec.mediastation.android.medialib.model.PodPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class MediastationBaseApplication extends Application {
	/**
	 * Kept free of duplicates by addPlayerModeChangedListener, so a listener registered twice is
	 * still notified once per mode change.
	 */
	private List<OnPlayerModeChangeListener> playerModeListeners = new ArrayList<OnPlayerModeChangeListener>();
	public interface OnPlayerModeChangeListener {
		public void onPlayerModeChanged();
	}
	
	protected Player player = Player.LOCAL;
	protected String remoteUID = null;
	/**
	 * Raw server answer: null means not fetched yet or the last fetch failed, and makes the next
	 * permission query ask the server again; "no" denies, "yes" enables, any other non-null text
	 * allows without enabling.
	 */
	protected String remoteControlAllowed = null;
	protected List<PodPlayer> remotePods = new ArrayList<PodPlayer>();
	private Class<?> serviceClass = null;

	public MediastationBaseApplication(Class<?> serviceClass) {
		this.serviceClass = serviceClass;
	}

	/**
	 * The cast is unchecked, so the activity's application must be this class or a subclass, or a
	 * ClassCastException is thrown.
	 */
	public static MediastationBaseApplication get(Activity activity) {
		return ((MediastationBaseApplication) activity.getApplication());
	}

	public static MediastationBaseApplication get(Service service) {
		return ((MediastationBaseApplication) service.getApplication());
	}

	public void addPlayerModeChangedListener(OnPlayerModeChangeListener playerModeListener) {
		if(!playerModeListeners.contains(playerModeListener)) {
			playerModeListeners.add(playerModeListener);
		}
	}
	
	public void removePlayerModeChangedListener(OnPlayerModeChangeListener playerModeListener) {
		playerModeListeners.remove(playerModeListener);
	}
	
	/**
	 * Return the remote station UID to remote control
	 */
	public String getRemoteUID() {
		return remoteUID;
	}

	/**
	 * Gives null in local mode, and also when no pod in remotePods has the current remoteUID.
	 */
	public String getRemoteName() {
		if (player == Player.LOCAL) return null;
		String remoteName = null;
		for (PodPlayer pod : remotePods) {
			if (pod.getUID().equals(remoteUID)) {
				remoteName = pod.getName();
				break;
			}
		}
		return remoteName;
	}

	/**
	 * Set the remote station UID to remote control
	 */
	public void setRemoteUID(String uid) {
		this.remoteUID = uid;
	}

	/**
	 * Return true if remote control is allowed.
	 */
	public boolean isRemoteControlAllowed() {
		updateRemotingPossibilitiesIfRequired();
		// Allowed and enabled differ: an answer of "maybe" makes this true while
		// isRemoteControlEnabled returns false.
		return remoteControlAllowed != null && !remoteControlAllowed.equals("no");
	}

	/**
	 * Return the list of remote pods available
	 */
	public List<PodPlayer> getRemotePods() {
		return remotePods;
	}

	public boolean isRemoteControlEnabled() {
		updateRemotingPossibilitiesIfRequired();
		return remoteControlAllowed != null && remoteControlAllowed.equals("yes");
	}

	public void updateRemotingPossibilitiesIfRequired() {
		if (remoteControlAllowed == null) {
			updateRemotingPossibilities();
		}
	}

	public void updateRemotingPossibilities() {
		try {
			MediastationClient client = new MediastationClient(getApplicationContext());
			// getText yields null for an HTTP status of 400 or more, which leaves the permission
			// unfetched and triggers a retry on the next query.
			remoteControlAllowed = client.getText("/utils/is_remote_control_allowed");
			remotePods.clear();
			// checked directly: a missing answer must not trigger another update
			if (remoteControlAllowed != null && !remoteControlAllowed.equals("no")) {
				JSONArray remote_pods = client.getJSONArray("/player/list");
				for (int i = 0; i < remote_pods.length(); i++) {
					PodPlayer remote_pod = new PodPlayer(remote_pods.getJSONObject(i));
					remotePods.add(remote_pod);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Resetting to null makes the next permission query fetch again instead of keeping a
			// half-filled pod list.
			remoteControlAllowed = null;
			remotePods.clear();
		}
	}

	protected void setPlayer(Player player, String remoteUID) {
		this.player = player;
		this.remoteUID = remoteUID;
		onUpdatePlayerMode();
	}

	public Player getPlayer() {
		return player;
	}

	public static enum Player {
		LOCAL, REMOTE
	};
	
	public void onUpdatePlayerMode() {
		// The service is restarted with the new remote UID before any listener is called; an
		// exception from one listener is swallowed so the rest are still notified.
		StationPlayerBase.resetService(this, serviceClass, getRemoteUID());
		for(OnPlayerModeChangeListener playerModeListener : playerModeListeners) {
			try {
				playerModeListener.onPlayerModeChanged();
			} catch(Exception e) {
				
			}
		}
	}
	
	public void quit(Activity activity) {
		// Clearing the permission forces a fresh server query after the app is reopened in the
		// same process.
		remoteControlAllowed = null;
		StationPlayerBase.stopService(activity, serviceClass, null);
		final Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		activity.startActivity(intent);
		activity.finish();
	}
}
