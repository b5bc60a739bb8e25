/*
 * Plays tracks from the Browser and asks the menu of the audio player for lyrics. A track with a
 * text file of its name beside it must open LyricsActivity with the track as title and the file's
 * text as body; a track without one must only toast. play follows the intent the Browser started
 * into a real AudioPlayer and waits until it shows the track, and lyrics selects the menu entry.
 */
package com.welvotec.mediastation.android.mediastation;

import static com.welvotec.mediastation.android.mediastation.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;


import java.io.File;
import java.nio.file.Files;

import mediaserver.MediaServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LyricsTest {
	private MediaServer server;

	@After
	public void tearDown() {
		if (server != null)
			server.stop();
	}

	/** Plays the track from Browser and opens the player the tap started, once it shows the track. */
	private static AudioPlayer play(Browser browser, String track) {
		// The intent the tap started is built into the player, so the player sees whatever extras
		// the Browser set.
		tap(browser.getListView(), track);
		Intent started = shadowOf(browser).getNextStartedActivity();
		assertEquals(AudioPlayer.class.getName(), started.getComponent().getClassName());
		AudioPlayer player = Robolectric.buildActivity(AudioPlayer.class, started).setup().get();
		TextView title = (TextView) player.findViewById(R.id.title);
		waitFor(track + " in the player", () -> track.equals(title.getText().toString()));
		return player;
	}

	private static void lyrics(AudioPlayer player) {
		assertTrue(player.onOptionsItemSelected(menuItem(R.string.lyrics)));
	}

	@Test
	public void playerMenuShowsTheTracksLyricsOrSaysNotFound() throws Exception {
		// LyricsActivity is declared (getActivityInfo throws otherwise).
		app().getPackageManager().getActivityInfo(new ComponentName(app(), LyricsActivity.class), 0);
		// Every data source gets a 1000 ms duration and no preparation delay, so the shadow player
		// has media info for any URL it is given.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		server = startServer(SAMPLE_MEDIA, null, null);
		settings(server.getPort(), null, null);
		bindPlayer();
		Browser browser = launchBrowser().get();
		// Each tap goes down one level: the artist, then the album whose listing holds the tracks.
		tap(browser.getListView(), "Artist One");
		tap(browser.getListView(), "First Album");

		AudioPlayer player = play(browser, "01 Song A");
		lyrics(player);
		// A one-element array lets the lambda store the intent it found, since a lambda may
		// capture only effectively final locals.
		Intent[] shown = {null};
		waitFor("the lyrics screen", () -> (shown[0] = shadowOf(player).getNextStartedActivity()) != null);
		LyricsActivity screen = Robolectric.buildActivity(LyricsActivity.class, shown[0]).setup().get();
		assertEquals("01 Song A", screen.getTitle().toString());
		// Expected text is the .txt file beside the track in the sample media, read as UTF-8.
		String text = new String(Files.readAllBytes(new File(SAMPLE_MEDIA, "music/Artist One/First Album/01 Song A.txt").toPath()), "UTF-8");
		assertEquals(text, ((TextView) screen.findViewById(R.id.lyrics)).getText().toString());

		AudioPlayer other = play(browser, "02 Song B");
		lyrics(other);
		waitFor("the not-found toast", () -> "Lyrics not found".equals(ShadowToast.getTextOfLatestToast()));
		// The not-found case starts no activity.
		assertNull(shadowOf(other).getNextStartedActivity());
	}
}
