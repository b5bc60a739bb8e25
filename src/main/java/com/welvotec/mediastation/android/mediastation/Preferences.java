/*
 * Settings screen loaded from R.xml.preferences, which also holds int constants used as stored
 * preference values. Clicking "clear_cache" empties the HttpCache and reports the result in a
 * toast. Clicking "upnp_discovery" starts discovery through a DiscoverActivityHelper, which also
 * checks its configuration on every resume.
 */
package com.welvotec.mediastation.android.mediastation;

import android.os.Bundle;
import android.preference.Preference;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.welvotec.mediastation.android.medialib.HttpCache;
import com.welvotec.mediastation.android.medialib.discovery.DiscoverActivityHelper;

public class Preferences extends SherlockPreferenceActivity
                         implements Preference.OnPreferenceClickListener
{
	public static final int LOAD_MODE_NEVER = 0;
	public static final int LOAD_MODE_WIFI = 1;
	public static final int LOAD_MODE_ALWAYS = 2;

	/**
	 * These values feed MediaThumbAdapter's column count: a higher value gives more columns and
	 * smaller thumbnails, so XSMALL (5) gives the most columns.
	 */
	public static final int THUMB_SIZE_XLARGE = 1;
	public static final int THUMB_SIZE_LARGE = 2;
	public static final int THUMB_SIZE_MEDIUM = 3;
	public static final int THUMB_SIZE_SMALL = 4;
	public static final int THUMB_SIZE_XSMALL = 5;

	private DiscoverActivityHelper discoverHelper;

	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // Both keys must exist in the XML; findPreference returns null otherwise and setting the
        // listener would fail.
        Preference customPref = findPreference("clear_cache");
        customPref.setOnPreferenceClickListener(this);

        customPref = findPreference("upnp_discovery");
        customPref.setOnPreferenceClickListener(this);

        discoverHelper = new DiscoverActivityHelper(this, DiscoveryService.class, null, R.string.app_name);
    }

    @Override
    public void onResume() {
    	super.onResume();
    	discoverHelper.checkConfiguration();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
    	boolean handled = true;

    	if (preference.getKey().equals("clear_cache")) {
        	HttpCache cache = new HttpCache(this, null, 0);

        	if (cache.clearCache()) {
        		// clearCache reports false when some files remain, which selects the second
        		// message.
        		Toast.makeText(getBaseContext(), "Thumbnail cache cleared", Toast.LENGTH_LONG).show();
        	}
            else {
        		Toast.makeText(getBaseContext(), "Some cache files count not be deleted", Toast.LENGTH_LONG).show();
        	}
    	}
    	else {
    		if (preference.getKey().equals("upnp_discovery")) {
    			discoverHelper.startDiscovery();
    		}
    		// Discovery clicks and any other key return false, so the preference's default click
    		// handling still runs.
    		handled = false;
    	}

    	return handled;
    }

}
