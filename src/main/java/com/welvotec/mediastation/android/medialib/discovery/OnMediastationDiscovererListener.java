/*
 * Receives mediastation devices as the discoverer finds or loses them.
 */
package com.welvotec.mediastation.android.medialib.discovery;

public interface OnMediastationDiscovererListener {
	void onDeviceAdded(MediastationDevice device);
	void onDeviceRemoved(MediastationDevice device);
}
