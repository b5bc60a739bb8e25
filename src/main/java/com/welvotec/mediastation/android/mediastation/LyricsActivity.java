/*
 * Shows two string extras of the launching intent, one as the window title and one in the lyrics
 * text view, and closes itself when the action bar's home button is pressed.
 */
package com.welvotec.mediastation.android.mediastation;

import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

/**
 * Shows the lyrics that AudioPlayer fetched, under the track's title. Back returns to the player.
 */
public class LyricsActivity extends SherlockActivity {
	public static final String KEY_TITLE = "title";
	public static final String KEY_LYRICS = "lyrics";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lyrics);
		// Makes the home icon clickable; its press reaches onOptionsItemSelected as
		// android.R.id.home.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(getIntent().getStringExtra(KEY_TITLE));
		((TextView) findViewById(R.id.lyrics)).setText(getIntent().getStringExtra(KEY_LYRICS));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		// Other items return false, so their default handling goes on.
		return false;
	}
}
