/*
 * Robolectric tests of local playback. playSecondTrack starts a server on the sample media, binds
 * the StationPlayer service, browses to First Album in the Browser and taps its second audio
 * track. It then builds the AudioPlayer activity from the intent the tap started and waits until
 * it shows Playing. A media info provider records each prepared data source in lastSource and
 * gives the third track a 500 ms length, so that track ends during a test. The tests check the
 * player's labels and controls, the Browser's mini player, the playlist activity, the foreground
 * notification, and pausing when the phone rings.
 */
package com.welvotec.mediastation.android.mediastation;

import static com.welvotec.mediastation.android.mediastation.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mediaserver.MediaServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.welvotec.mediastation.android.medialib.model.MediaItem;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	private MediaServer server;
	/**
	 * Kept so the last test can destroy the service and check that its call listener is removed.
	 */
	private ServiceController<StationPlayer> controller;
	private StationPlayer service;
	private Browser browser;
	/**
	 * The album's audio rows in listing order; url and the playlist checks index into this list.
	 */
	private final List<MediaItem> tracks = new ArrayList<MediaItem>();
	/**
	 * Written by the media info provider and read inside waitFor conditions.
	 */
	private volatile DataSource lastSource;

	@After
	public void tearDown() {
		if (server != null)
			server.stop();
	}

	private String url(int track) {
		return "http://127.0.0.1:" + server.getPort() + tracks.get(track).getPath();
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** From the launcher: Music, Artist One, First Album, tap the second of the three tracks. */
	private AudioPlayer playSecondTrack() throws Exception {
		server = startServer(SAMPLE_MEDIA, null, null);
		settings(server.getPort(), null, null);
		// The host decodes: the last track is short, so that it ends during the test
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			lastSource = ds;
			// The third track lasts 500 ms and every other one 600000 ms (ten minutes). The size
			// check comes first because url(2) throws until three tracks have been collected.
			return new ShadowMediaPlayer.MediaInfo(tracks.size() == 3 && ds.equals(toDataSource(url(2))) ? 500 : 600000, 0);
		});
		controller = bindPlayer();
		service = controller.get();
		browser = launchBrowser().get();
		ListView list = browser.getListView();
		tap(list, "Artist One");
		tap(list, "First Album");
		// row returns a position of at least 0 once the title is in the listing.
		waitFor("the album", () -> row(list, "02 Song B") >= 0);
		// Only audio items are kept; the assertion below needs exactly three of them.
		for (int i = 0; i < list.getCount(); i++) {
			MediaItem item = (MediaItem) list.getItemAtPosition(i);
			if (item.getType().equals("audio"))
				tracks.add(item);
		}
		assertEquals(3, tracks.size());
		tap(list, tracks.get(1).getTitle());
		// Robolectric records the started activity without creating it, so the test builds the
		// AudioPlayer from that intent.
		Intent intent = shadowOf(browser).getNextStartedActivity();
		assertEquals(AudioPlayer.class.getName(), intent.getComponent().getClassName());
		AudioPlayer player = Robolectric.buildActivity(AudioPlayer.class, intent).setup().get();
		waitFor("playing", () -> text(player, R.id.status).equals("Playing"));
		return player;
	}

	@Test
	public void playsTheListingFromTheTappedTrackWithItsControls() throws Exception {
		AudioPlayer player = playSecondTrack();
		// The service prepared the second track's URL, matching the tapped row.
		assertEquals(toDataSource(url(1)), lastSource);
		assertEquals("02 Song B", text(player, R.id.title));
		assertEquals("Artist One", text(player, R.id.artist));
		assertEquals("First Album", text(player, R.id.album));
		// The index label is 1-based position over count, so the second of three shows "2 / 3".
		assertEquals("2 / 3", text(player, R.id.index));
		View mini = browser.findViewById(R.id.player);
		assertEquals(View.VISIBLE, mini.getVisibility());
		assertEquals("02 Song B", text(browser, R.id.ptitle));

		View play = player.findViewById(R.id.play);
		// Waiting for at least one second of progress makes the paused position nonzero.
		waitFor("a second played", () -> player.getSeekBar().getProgress() >= 1);
		// While playing, the play button pauses.
		play.performClick();
		waitFor("paused", () -> text(player, R.id.status).equals("Paused"));
		// Reopened from the mini player while paused: the paused position shows
		String pausedAt = text(player, R.id.position);
		// The paused label and seek bar value are kept to compare with the player reopened from
		// the mini player.
		int pausedProgress = player.getSeekBar().getProgress();
		// Clicking the mini player starts a new AudioPlayer activity, which is built the same way.
		mini.performClick();
		AudioPlayer reopened = Robolectric.buildActivity(AudioPlayer.class,
				shadowOf(browser).getNextStartedActivity()).setup().get();
		waitFor("the reopened player", () -> text(reopened, R.id.status).equals("Paused"));
		assertEquals(pausedAt, text(reopened, R.id.position));
		assertEquals(pausedProgress, reopened.getSeekBar().getProgress());
		// The first player's play button resumes playback.
		play.performClick();
		waitFor("playing again", () -> text(player, R.id.status).equals("Playing"));

		((ViewGroup) player.findViewById(R.id.controls)).getChildAt(2).performClick();
		// The third child of the controls moves to the next track, from 2 / 3 to 3 / 3.
		waitFor("the next track", () -> text(player, R.id.index).equals("3 / 3"));
		assertEquals("03 Song C", text(player, R.id.title));
		// The service switches its data source to the third track's URL, and the mini player
		// follows the title.
		waitFor("the last track's URL", () -> toDataSource(url(2)).equals(lastSource));
		assertEquals("03 Song C", text(browser, R.id.ptitle));

		// The last track ends: stopped, and the mini player goes
		waitFor("the end", () -> text(player, R.id.status).equals("Stopped"));
		// When the last track ends, playback stops and the mini player is hidden.
		waitFor("the mini player hidden", () -> mini.getVisibility() == View.GONE);

		// The host drops the binding: taps on the controls do nothing until it is back
		for (ServiceConnection c : shadowOf(app()).getBoundServiceConnections())
			c.onServiceDisconnected(new ComponentName(app(), StationPlayer.class));
		// With every binding reported disconnected, the play and next taps leave the status at
		// Stopped.
		play.performClick();
		((ViewGroup) player.findViewById(R.id.controls)).getChildAt(2).performClick();
		assertEquals("Stopped", text(player, R.id.status));
	}

	@Test
	public void playlistMarksTheCurrentRowAndPlaysATappedOne() throws Exception {
		AudioPlayer player = playSecondTrack();
		// The playlist menu item is handled and starts PlaylistActivity.
		assertTrue(player.onOptionsItemSelected(menuItem(R.string.playlist)));
		Intent intent = shadowOf(player).getNextStartedActivity();
		PlaylistActivity playlist = Robolectric.buildActivity(PlaylistActivity.class, intent).setup().get();
		ListView list = playlist.getListView();
		// The adapter may still be null while the playlist loads.
		waitFor("the playlist", () -> list.getAdapter() != null && list.getCount() == 3);
		for (int i = 0; i < 3; i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Row labels are 1-based with a period; row 0 shows "1.".
			assertEquals((i + 1) + ".", ((TextView) row.findViewById(R.id.index)).getText().toString());
			assertEquals(tracks.get(i).getTitle(), ((TextView) row.findViewById(R.id.title)).getText().toString());
			// Only row 1, the track being played, shows the playing marker.
			assertEquals(i == 1 ? View.VISIBLE : View.GONE, row.findViewById(R.id.playing).getVisibility());
		}

		tap(list, "01 Song A");
		// Tapping a playlist row switches the player to that track.
		waitFor("the first track", () -> text(player, R.id.index).equals("1 / 3"));
		assertEquals("01 Song A", text(player, R.id.title));
		waitFor("the first track's URL", () -> toDataSource(url(0)).equals(lastSource));
		// A fresh row view is built on each check, so the moved marker shows once the adapter's
		// state changes.
		waitFor("the marker moved", () -> list.getAdapter().getView(0, null, list)
				.findViewById(R.id.playing).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.playing).getVisibility());
		waitFor("playing", () -> text(player, R.id.status).equals("Playing"));
	}

	@Test
	public void notifiesWhilePlayingAndPausesWhenThePhoneRings() throws Exception {
		AudioPlayer player = playSecondTrack();
		// The foreground notification text is the title, then the artist, separated by " / ".
		Notification n = shadowOf(service).getLastForegroundNotification();
		assertNotNull(n);
		assertEquals("02 Song B / Artist One", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The foreground state is kept while playing.
		assertFalse(shadowOf(service).isForegroundStopped());

		TelephonyManager phone = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		// A ringing call pauses playback, and the service leaves the foreground.
		waitFor("paused", () -> text(player, R.id.status).equals("Paused"));
		assertTrue(shadowOf(service).isForegroundStopped());

		// The call listener goes with the service
		controller.destroy();
		// After destroy, the service's listener no longer listens for any phone events.
		assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(phone).getEventFlags());
	}
}
