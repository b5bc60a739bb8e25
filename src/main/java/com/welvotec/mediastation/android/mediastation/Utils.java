/*
 * Picks how thumbnails are fetched from the "load_mode" preference: cache only, always download
 * and cache, or, for any other value, download only while the active network is Wi-Fi.
 */
package com.welvotec.mediastation.android.mediastation;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.welvotec.mediastation.android.medialib.MediastationClient;
import com.welvotec.mediastation.android.medialib.MediastationUtils;

public class Utils {
	
	static MediastationClient.Mode GetThumbnailDownloadMode(Context ctx)
	{
		MediastationClient.Mode mode;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// The preference is kept as a string, so it is parsed here; a missing key falls back to
		// the Wi-Fi setting, and a non-numeric value makes parseInt throw.
		int load_mode = Integer.parseInt(prefs.getString("load_mode", String.format("%d", Preferences.LOAD_MODE_WIFI)));
		
		if (load_mode == Preferences.LOAD_MODE_NEVER)
		{
			mode = MediastationClient.Mode.FROM_CACHE_ONLY;
		}
		else if (load_mode == Preferences.LOAD_MODE_ALWAYS)
		{
			mode = MediastationClient.Mode.DOWNLOAD_AND_CACHE;
		}
		else //AUTOMODE
		{
			int nType = MediastationUtils.getActiveNetworkType(ctx);
			
			if (nType == ConnectivityManager.TYPE_WIFI)
			{
				mode = MediastationClient.Mode.DOWNLOAD_AND_CACHE;
			}
			else
			{
				mode = MediastationClient.Mode.FROM_CACHE_ONLY;
			}
		}
		
		return mode;
	}
}
