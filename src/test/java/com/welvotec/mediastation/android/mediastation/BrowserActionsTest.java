/*
 * Drives the Browser activity under Robolectric against a local MediaServer to check actions
 * beyond plain listing: tapping a video, browsing a server that needs a password, the clear-cache
 * entry of the settings screen, and Quit from the menu. Each test that needs a server starts it
 * into the shared field, so tearDown can stop it whatever the outcome. launch then points the
 * settings at that port, binds the player and waits for the first listing before a test touches
 * it. Video checks go through playVideo, which reads the intent the Browser started rather than
 * opening any player.
 */
package com.welvotec.mediastation.android.mediastation;

import static com.welvotec.mediastation.android.mediastation.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.welvotec.mediastation.android.medialib.model.MediaItem;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import mediaserver.MediaServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Video, Settings, a server with a password and Quit, from Browser. */
@RunWith(RobolectricTestRunner.class)
public class BrowserActionsTest {
	/**
	 * Set only by tests that start a server; the settings test leaves it null, hence the check in
	 * tearDown.
	 */
	private MediaServer server;

	@After
	public void tearDown() {
		if (server != null)
			server.stop();
	}

	/**
	 * The server must already be running, since its port is read here; user and pass are passed on
	 * as given, null for an open server.
	 */
	private Browser launch(String user, String pass) {
		settings(server.getPort(), user, pass);
		bindPlayer();
		Browser browser = launchBrowser().get();
		ListView list = browser.getListView();
		// The listing loads asynchronously, so waiting for rows keeps later taps from landing on
		// an empty list.
		waitFor("the music listing", () -> list.getCount() > 0);
		return browser;
	}

	/** Opens the Video tab as a tap on it does, taps the clip, and returns the intent it started. */
	private static Intent playVideo(Browser browser) {
		// The tab strip is the first child of the indicator view; its child at index 2 is the
		// Video tab, clicked as a tap would.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) browser.findViewById(R.id.indicator)).getChildAt(0);
		tabs.getChildAt(2).performClick();
		ListView list = browser.getListView();
		// The title check waits for the video listing to replace the music rows; a count above
		// zero alone would already pass on the old listing.
		waitFor("the video listing", () -> list.getCount() > 0 && "clip".equals(((MediaItem) list.getItemAtPosition(0)).getTitle()));
		list.performItemClick(null, 0, 0);
		// Null when the tap started no activity, which the first test uses to detect the
		// no-handler case.
		return shadowOf(browser).getNextStartedActivity();
	}

	@Test
	public void videoTapViewsItsServerUrlOrSaysNothingHandlesIt() throws Exception {
		server = startServer(SAMPLE_MEDIA, null, null);
		Browser browser = launch(null, null);
		Intent view = playVideo(browser);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		MediaItem clip = (MediaItem) browser.getListView().getItemAtPosition(0);
		// The URL joins the loopback address, the port and the item's path with nothing between,
		// so the path must begin with a slash.
		assertEquals("http://127.0.0.1:" + server.getPort() + clip.getPath(), view.getDataString());
		assertEquals("video/mp4", view.getType());

		// With activity checking on, no activity resolves the VIEW intent, so the second tap must
		// fall back to the toast.
		shadowOf(app()).checkActivities(true);
		assertNull(playVideo(browser));
		assertEquals("No application can play this file", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void passwordServerIsBrowsedWithAuthAndVideoUrlCarriesAToken() throws Exception {
		server = startServer(SAMPLE_MEDIA, "user", "secret");
		Browser browser = launch("user", "secret");
		String url = playVideo(browser).getDataString();
		// The URL must end with an id query and a lowercase hex token.
		assertTrue(url, url.matches(".*\\?id=.*&token=[0-9a-f]+"));
		// The token alone, without credentials, lets a viewer fetch the file.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, c.getResponseCode());
		c.disconnect();

		// Wrong password against the same server: the new Browser must land on the error page
		// instead of a listing.
		settings(server.getPort(), "user", "wrong");
		Browser denied = launchBrowser().get();
		View buttons = denied.findViewById(R.id.buttons);
		waitFor("the error page", () -> buttons.getVisibility() == View.VISIBLE);
		// Child 1 of the flipper is the error page and child 0 the listing.
		assertEquals(1, ((ViewFlipper) denied.findViewById(R.id.flipper)).getDisplayedChild());
	}

	@Test
	public void settingsShowTheEntriesAndClearCacheEmptiesTheThumbnailCache() throws Exception {
		settings(1, null, null); // a host, so that the screen does not offer discovery
		File dir = cacheDir();
		// HttpCache takes a file's date as its expiry: unexpired, so that only "clear cache" removes them
		for (String name : new String[] {"thumb1", "thumb2"})
			assertTrue(new File(dir, name).createNewFile()
					&& new File(dir, name).setLastModified(System.currentTimeMillis() + 3600000));
		// setup() runs create, start and resume, so the preference screen exists before
		// findPreference is called.
		Preferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();
		for (String key : new String[] {"host", "port", "user", "pass", "cache_size", "load_mode", "thumb_size", "clear_cache", "upnp_discovery"})
			assertNotNull(key, prefs.findPreference(key));
		ListView list = prefs.getListView();
		// The row is found by key, not by position, so the test holds if the entries are
		// reordered.
		for (int i = 0; i < list.getCount(); i++)
			if ("clear_cache".equals(((Preference) list.getItemAtPosition(i)).getKey()))
				list.performItemClick(null, i, i);
		// Both files were unexpired, so an empty directory shows the clear-cache action removed
		// them.
		assertEquals(0, dir.listFiles().length);
		assertEquals("Thumbnail cache cleared", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void quitStopsThePlayerAndClosesBrowser() throws Exception {
		server = startServer(SAMPLE_MEDIA, null, null);
		Browser browser = launch(null, null);
		assertTrue(browser.onOptionsItemSelected(menuItem(R.string.quit)));
		// The next stopped service records a stopService call, so this shows Quit stopped
		// StationPlayer itself.
		Intent stopped = shadowOf(app()).getNextStoppedService();
		assertEquals(StationPlayer.class.getName(), stopped.getComponent().getClassName());
		assertTrue(browser.isFinishing());
	}
}
