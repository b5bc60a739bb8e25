/*
 * Runs a dialog-driven flow that finds a mediastation server on the local network and stores its
 * host and port in the default shared preferences. checkConfiguration offers discovery only when
 * no host is stored. startDiscovery needs Wi-Fi: it clears the device list, shows a spinner and
 * starts the discoverer. The discoverer's onDeviceAdded and onDeviceRemoved callbacks keep the
 * list and the spinner text current. Pressing OK stops the search and selects the device, while
 * onDeviceSelected lets the listener veto the choice, then saves it and confirms.
 */
package com.welvotec.mediastation.android.medialib.discovery;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.welvotec.mediastation.android.medialib.MediastationUtils;
import com.welvotec.mediastation.android.medialib.R;
import com.welvotec.mediastation.android.medialib.model.ServerDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DiscoverActivityHelper implements OnMediastationDiscovererListener {

	private Activity activity = null;
	private Class<?> serviceClass = null;
	private OnDiscoverSuccessListener listener = null;
	private List<MediastationDevice> devices = null;
	private MediastationDiscoverer discoverer = null;
	/**
	 * Only the most recent dialog from showDialog is kept here; checkConfiguration checks it
	 * together with progress so that prompts do not stack.
	 */
	private AlertDialog currentDialog = null;
	private ProgressDialog progress = null;
	private String appTitle = null;
	
	public DiscoverActivityHelper(Activity activity, Class<?> serviceClass, OnDiscoverSuccessListener listener, int appTitleId)
	{
		this.activity = activity;
		this.listener = listener;
		this.serviceClass = serviceClass;
		this.appTitle = activity.getString(appTitleId);
		// The discoverer reports to this helper, so registry events arrive in onDeviceAdded and
		// onDeviceRemoved below.
		this.discoverer = new MediastationDiscoverer(activity, this);
		// Registry callbacks add and remove devices off the UI thread
		this.devices = Collections.synchronizedList(new ArrayList<MediastationDevice>());
	}
	
	/**
	 * Returns the live synchronized list, not a copy, so callers iterating it must synchronize on
	 * it themselves.
	 */
	public List<MediastationDevice> getDevices()
	{
		return devices;
	}
	
	/**
	 * Replaces currentDialog without dismissing whatever dialog it referred to before.
	 */
	protected void showDialog(AlertDialog.Builder builder)
	{
		currentDialog = builder.create();
		currentDialog.show();
	}
	
	public void checkConfiguration() {
		
		// Returns early while any prompt or the spinner is visible, so repeated calls do not open
		// a second dialog.
		if ((currentDialog != null && currentDialog.isShowing())
				|| (progress != null && progress.isShowing())) {
			return;
		}
		
		ServerDescriptor server = new ServerDescriptor(activity);
		
		// Only a null or empty stored host counts as unconfigured; any non-empty host skips the
		// prompt without being checked.
		if (server.getHost() == null || server.getHost().length() == 0) {
		
			AlertDialog.Builder builder = new AlertDialog.Builder(activity)
					.setTitle(appTitle)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage(R.string.discover_needed)
					.setCancelable(true)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									startDiscovery();
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
			
			showDialog(builder);
		}
	}
	
	protected void selectDevice() {
		
		CharSequence[] items = new CharSequence[devices.size()];
		for (int i = 0; i < devices.size(); i++) {
			MediastationDevice device = devices.get(i);
			items[i] = String.format("%s (%s:%d)", device.getFriendlyName(),
					device.getHost(), device.getPort());
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(R.string.discover_select_device).setItems(items,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int item) {
								// The clicked index is looked up in the live list at click time.
								onDeviceSelected(devices.get(item));
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});

		showDialog(builder);
	}
	
	protected void onDeviceSelected(final MediastationDevice device) {

		// A listener returning false vetoes the choice, so nothing is saved or confirmed; with no
		// listener every device is accepted.
		if (listener != null && !listener.onDeviceSelected(device)) {
			return;
		}
		
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(activity); 
		SharedPreferences.Editor editor = prefs.edit();
    	// Host and port are both stored as strings, and commit writes them synchronously before
    	// the confirmation appears.
    	editor.putString("host", device.getHost());
    	editor.putString("port", String.valueOf(device.getPort()));
		editor.commit();

		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(appTitle)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setMessage(R.string.discover_select_confirm).setCancelable(true)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@SuppressWarnings("deprecation")
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// Only a hosting PreferenceActivity relaunches itself from its own
								// intent; the zero transitions and FLAG_ACTIVITY_NO_ANIMATION hide
								// the restart.
								if (PreferenceActivity.class.isInstance(activity)) {
									Intent intent = activity.getIntent();
									activity.overridePendingTransition(0, 0);
									intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
									activity.finish();
									activity.overridePendingTransition(0, 0);
									activity.startActivity(intent);
								}
							}
						});

		showDialog(builder);
	}
	
	public void startDiscovery() {
		// Any active network other than Wi-Fi shows an alert and returns before the device list or
		// the discoverer is touched.
		if (MediastationUtils.getActiveNetworkType(activity) != ConnectivityManager.TYPE_WIFI) {
			
			AlertDialog.Builder adb = new AlertDialog.Builder(activity)
					.setTitle(appTitle)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.discover_needs_wifi)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});

			showDialog(adb);
			return;
		}

		// Clears results from an earlier run; the discoverer also empties its registry when it
		// connects.
		devices.clear();

		progress = new ProgressDialog(activity);

		progress.setTitle(R.string.discover_title);
		progress.setMessage(activity.getString(R.string.discover_status_none));
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// OK ends the search and decides by count: no devices shows a toast, one device is
		// selected at once, two or more open the chooser.
		progress.setButton(activity.getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						stopDiscovery();
						if (devices.size() == 0) {
							Toast.makeText(activity, R.string.discover_fail,
									Toast.LENGTH_SHORT).show();
						} else if (devices.size() == 1) {
							onDeviceSelected(devices.get(0));
						} else {
							selectDevice();
						}
					}
				});

		// Cancel stops the search without selecting anything; the devices found stay in the list
		// until the next start.
		progress.setButton2(activity.getString(android.R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int which) {
						stopDiscovery();
						dlg.dismiss();
					}
				});

		progress.show();

		// Starts only after progress exists, because callbacks call updateProgressCount, which
		// writes to it.
		discoverer.start(serviceClass);
	}

	public void stopDiscovery() {
		// Stopping only pauses the discoverer's registry; the service stays bound.
		discoverer.stop(serviceClass);
	}

	/**
	 * Callbacks run off the UI thread, so the message change is posted to it. For example, three
	 * devices formats discover_status_some with 3.
	 */
	public void updateProgressCount() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (devices.size() == 0) {
					progress.setMessage(activity.getString(R.string.discover_status_none));
				} else if (devices.size() == 1) {
					MediastationDevice device = devices.get(0); 
					progress.setMessage(String.format(activity.getString(R.string.discover_status_one),
							device.getFriendlyName(), device.getHost(), device.getPort()));
				} else {
					progress.setMessage(
							String.format(activity.getString(R.string.discover_status_some),
									devices.size()));
				}
			}
		});
	}
	
	@Override
	public void onDeviceAdded(MediastationDevice device) {
		// contains relies on equals comparing UDNs, so a device reported by both the
		// discovery-started and added events is listed once.
		if (!devices.contains(device)) {
			devices.add(device);
			updateProgressCount();
		}
	}

	@Override
	public void onDeviceRemoved(MediastationDevice device) {
		// Removal also matches by UDN, and the message is refreshed even when the device was not
		// listed.
		devices.remove(device);	
		updateProgressCount();
	}
}
