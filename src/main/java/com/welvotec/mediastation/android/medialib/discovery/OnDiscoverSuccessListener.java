/*
 * Lets the app accept a chosen device; returning false prevents saving it.
 */
package com.welvotec.mediastation.android.medialib.discovery;

public interface OnDiscoverSuccessListener {
	boolean onDeviceSelected(MediastationDevice device);	
}
