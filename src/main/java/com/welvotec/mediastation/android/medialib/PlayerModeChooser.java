/*
 * Lets the user pick a local or remote player. It shows a progress dialog and refreshes the
 * available remote pods on a background thread. It then returns to the UI thread and either offers
 * a list with "local" first and one entry per pod, or shows an error toast when no pods exist. The
 * chosen mode and pod UID are stored in the application object.
 */
package com.welvotec.mediastation.android.medialib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.welvotec.mediastation.android.medialib.model.PodPlayer;

import java.util.List;

public class PlayerModeChooser {
	/**
	 * An Activity that implements this is notified just before a remote player is selected.
	 */
	public interface OnPlayerModeChangingListener {
		void onPlayerModeChanging();
	}

	public static void choosePlayerMode(final Activity activity) {
		final ProgressDialog progressDialog = ProgressDialog.show(activity, "", activity
				.getString(R.string.loading));

		Thread downloadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// First check for remote pods and allow mode selection
				final MediastationBaseApplication eyesApplication = MediastationBaseApplication.get(activity);
				// Runs off the UI thread; the dialogs are touched only inside runOnUiThread.
				eyesApplication.updateRemotingPossibilities();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						final List<PodPlayer> listPlayers = eyesApplication.getRemotePods();
						if (listPlayers.size() != 0) {
							final CharSequence[] items = new CharSequence[listPlayers.size() + 1];
							// this first item is for "local player" mode
							items[0] = activity.getString(R.string.player_local);
							for (int i = 0; i < listPlayers.size(); i++) {
								items[i + 1] = listPlayers.get(i).getName();
							}

							AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							builder.setTitle(R.string.select_player);
							builder.setItems(items, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int item) {
									// Item 0 is the local player; any other item maps to pod item
									// - 1, for example item 2 selects the second pod.
									if (item == 0) {
										// local mode
										eyesApplication.setPlayer(MediastationBaseApplication.Player.LOCAL, "");
									} else {
										// Only remote selections notify the listener, and they do
										// so before setPlayer changes the mode.
										if (activity instanceof OnPlayerModeChangingListener) {
											((OnPlayerModeChangingListener) activity).onPlayerModeChanging();
										}
										eyesApplication.setPlayer(MediastationBaseApplication.Player.REMOTE,
												listPlayers.get(item - 1).getUID());
									}
								}
							});

							// Dismiss the progress dialog
							progressDialog.dismiss();

							AlertDialog alert = builder.create();
							alert.show();
						} else {
							// Dismiss the progress dialog
							progressDialog.dismiss();

							Toast.makeText(activity, activity.getString(R.string.error_list_player),
									Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		});
		downloadThread.start();
	}
}
