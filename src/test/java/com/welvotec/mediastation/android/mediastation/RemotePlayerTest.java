/*
 * Robolectric tests of choosing a remote player. start runs a server announcing the given players
 * as uid=name pairs, binds StationPlayer and waits for the Browser's music listing. openChooser
 * opens the player chooser dialog. deliverStarts passes queued startService intents to the bound
 * service by hand. The tests compare the app's labels with the server's JSON status for a player,
 * reload settings through a new application object, and check the toast shown when no player is
 * available.
 */
package com.welvotec.mediastation.android.mediastation;

import static com.welvotec.mediastation.android.mediastation.AppHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import mediaserver.MediaServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.welvotec.mediastation.android.medialib.MediastationBaseApplication.Player;

@RunWith(RobolectricTestRunner.class)
public class RemotePlayerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private MediaServer server;
	private ServiceController<StationPlayer> service;
	/**
	 * Start ids begin at 1, so ++starts gives 2, 3 and so on, one distinct id per delivered
	 * intent.
	 */
	private int starts = 1;

	@After
	public void tearDown() {
		// The service is destroyed before the server stops; either may be null if the test failed
		// early.
		if (service != null)
			service.destroy();
		if (server != null)
			server.stop();
	}

	private Browser start(File media, String... players) throws Exception {
		// Each player string goes to the server as uid=name, such as p2=Living Room.
		server = startServer(media, null, null, players);
		settings(server.getPort(), null, null);
		service = bindPlayer();
		Browser browser = launchBrowser().get();
		waitFor("the music listing", () -> browser.getListView().getCount() > 0);
		return browser;
	}

	/** The sample media with First Album's byte rates set to 8: its tracks last long enough for the test. */
	private File longTracks() throws Exception {
		File media = copyMedia(tmp.newFolder());
		// Only the album's .wav files are changed.
		for (File f : new File(media, "music/Artist One/First Album").listFiles((d, n) -> n.endsWith(".wav")))
			try (RandomAccessFile wav = new RandomAccessFile(f, "rw")) {
				// Offset 28 is the byte-rate field of the standard WAV header; the four bytes
				// write 8 in little-endian order.
				wav.seek(28);
				wav.write(new byte[] { 8, 0, 0, 0 });
			}
		return media;
	}

	private static AlertDialog openChooser(Browser browser) {
		// The previous dialog is kept so the wait can tell a newly opened chooser from it; a
		// ProgressDialog is an AlertDialog too, so it is excluded.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		browser.onOptionsItemSelected(menuItem(R.string.player_mode));
		waitFor("the chooser", () -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The host's part: startService intents reach the service. */
	private void deliverStarts() {
		Intent intent;
		// Robolectric records started services without running them; each one is passed to
		// onStartCommand with the next start id until the queue is empty.
		while ((intent = shadowOf(app()).getNextStartedService()) != null)
			service.get().onStartCommand(intent, 0, ++starts);
	}

	/** A new application object reading settings.json, as at the next start. */
	private static MediastationApplication freshStart() {
		// The anonymous subclass attaches the running app's base context in its initializer, so
		// load reads the same saved settings.
		MediastationApplication fresh = new MediastationApplication() {
			{
				attachBaseContext(app().getBaseContext());
			}
		};
		fresh.load();
		return fresh;
	}

	private JSONObject status(String uid) {
		// version=-1 and format=json are sent with each status request for the given uid.
		try (InputStream in = new URL("http://127.0.0.1:" + server.getPort() + "/player/status?uid=" + uid
				+ "&version=-1&format=json").openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (Exception e) {
			// Checked exceptions are wrapped so status can be called inside waitFor lambdas.
			throw new RuntimeException(e);
		}
	}

	private boolean remote(String state, int index) {
		JSONObject s = status("p2");
		// optString gives an empty string when state is missing, so a missing state never matches.
		return s.optString("state").equals(state) && s.optInt("index") == index;
	}

	@Test
	public void aChosenPlayerTakesTheControlsTheStatusAndTheVolumeKeys() throws Exception {
		Browser browser = start(longTracks(), "p1=Kitchen", "p2=Living Room");
		AlertDialog chooser = openChooser(browser);
		// Local comes first, then the players in the order given to the server, so item 2 is
		// Living Room (p2).
		assertEquals("[Local, Kitchen, Living Room]", Arrays.toString(shadowOf(chooser).getItems()));
		shadowOf(chooser).clickOnItem(2);
		// The choice is applied through a started service intent, so it is delivered before the
		// subtitle is checked.
		deliverStarts();
		assertEquals("Living Room", browser.getSupportActionBar().getSubtitle());

		ListView list = browser.getListView();
		tap(list, "Artist One");
		tap(list, "First Album");
		tap(list, "02 Song B");
		// The server's index for the player is compared with this row position in the album
		// listing.
		int b = row(list, "02 Song B");
		AudioPlayer player = Robolectric.buildActivity(AudioPlayer.class,
				shadowOf(browser).getNextStartedActivity()).setup().get();
		assertEquals("Living Room", player.getTitle().toString());
		TextView title = (TextView) player.findViewById(R.id.title);
		TextView status = (TextView) player.findViewById(R.id.status);
		waitFor("Song B playing there", () -> remote("playing", b)
				&& title.getText().toString().equals("02 Song B") && status.getText().toString().equals("Playing"));
		// The other player, Kitchen, stays stopped.
		assertEquals("stopped", status("p1").getString("state"));

		player.findViewById(R.id.play).performClick();
		waitFor("the pause", () -> remote("paused", b) && status.getText().toString().equals("Paused"));
		((ViewGroup) player.findViewById(R.id.controls)).getChildAt(2).performClick();
		// Next moves the remote index from b to b + 1 while the player stays paused.
		waitFor("the next track", () -> remote("paused", b + 1) && title.getText().toString().equals("03 Song C"));

		// onKeyDown returns true when the volume key is handled by the player.
		assertTrue(player.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		waitFor("the volume popup", () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			ProgressBar bar = d == null ? null : (ProgressBar) d.findViewById(R.id.volume);
			return bar != null && bar.getProgress() == 60 && d.isShowing();
		});
		// The server reports the same volume of 60 as the popup's bar.
		assertEquals(60, status("p2").getInt("volume"));
	}

	@Test
	public void theChoiceIsSavedAndCheckedAgainstThePlayersAtTheNextStart() throws Exception {
		Browser browser = start(SAMPLE_MEDIA, "p1=Kitchen", "p2=Living Room");
		shadowOf(openChooser(browser)).clickOnItem(2);
		// The new application object reads the saved choice as REMOTE with uid p2.
		MediastationApplication fresh = freshStart();
		assertEquals(Player.REMOTE, fresh.getPlayer());
		assertEquals("p2", fresh.getRemoteUID());

		// "Local" comes back, and is kept too
		shadowOf(openChooser(browser)).clickOnItem(0);
		// Choosing Local clears the action bar subtitle.
		assertNull(browser.getSupportActionBar().getSubtitle());
		assertEquals(Player.LOCAL, freshStart().getPlayer());

		// Kitchen chosen, then the server restarts without it
		shadowOf(openChooser(browser)).clickOnItem(1);
		server.stop();
		// The restarted server announces only p2 and may get a new port, so the settings are
		// written again.
		server = startServer(SAMPLE_MEDIA, null, null, "p2=Living Room");
		settings(server.getPort(), null, null);
		fresh = freshStart();
		// The saved Kitchen player is no longer announced, so loading falls back to LOCAL with an
		// empty uid.
		assertEquals(Player.LOCAL, fresh.getPlayer());
		assertEquals("", fresh.getRemoteUID());
	}

	@Test
	public void withoutRemoteControlTheChooserSaysThereIsNoPlayer() throws Exception {
		// No players are passed, so the server announces none.
		Browser browser = start(SAMPLE_MEDIA);
		browser.onOptionsItemSelected(menuItem(R.string.player_mode));
		// The chooser shows this toast instead of a dialog.
		waitFor("the toast", () -> "No remote player available".equals(ShadowToast.getTextOfLatestToast()));
	}
}
