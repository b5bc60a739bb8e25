/*
 * Checks navigation in the Browser and its failure page against a local MediaServer serving the
 * sample media. The first test enters an artist, destroys the activity and relaunches it,
 * expecting the listing to resume at the same place before Back, another artist and the Top menu
 * item move it. rows flattens a listing into text so each step can wait for an exact sequence of
 * titles. The second test points the settings at a free port where nothing listens, then starts a
 * server on that same port so Retry can succeed without new settings.
 */
package com.welvotec.mediastation.android.mediastation;

import static com.welvotec.mediastation.android.mediastation.AppHarness.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ViewFlipper;

import java.net.ServerSocket;

import mediaserver.MediaServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;

import com.welvotec.mediastation.android.medialib.model.MediaItem;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
	/**
	 * Started by the first test, or late in the second; tearDown stops whichever exists.
	 */
	private MediaServer server;

	@After
	public void tearDown() {
		if (server != null)
			server.stop();
	}

	/**
	 * Each title is followed by a bar, so an empty list gives an empty string and the music root
	 * gives "Artist One|Artist Two|Mix|".
	 */
	private static String rows(ListView list) {
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++)
			titles.append(((MediaItem) list.getItemAtPosition(i)).getTitle()).append('|');
		return titles.toString();
	}

	@Test
	public void goesInAndOutAndKeepsItsPlaceAcrossARestart() throws Exception {
		server = startServer(SAMPLE_MEDIA, null, null);
		settings(server.getPort(), null, null);
		bindPlayer();
		ActivityController<Browser> first = launchBrowser();
		tap(first.get().getListView(), "Artist One");
		waitFor("Artist One's albums", () -> rows(first.get().getListView()).equals("First Album|"));
		// Pause, stop and destroy end the first instance, so the place must survive outside it for
		// the next launch to find it.
		first.pause().stop().destroy();

		Browser browser = launchBrowser().get();
		ListView list = browser.getListView();
		waitFor("the restored place", () -> rows(list).equals("First Album|"));
		browser.onBackPressed();
		waitFor("the music root", () -> rows(list).equals("Artist One|Artist Two|Mix|"));
		tap(list, "Artist Two");
		waitFor("Artist Two's albums", () -> rows(list).equals("Second Album|"));
		// Top returns to the music root from any depth.
		browser.onOptionsItemSelected(menuItem(R.string.top));
		waitFor("the top", () -> rows(list).equals("Artist One|Artist Two|Mix|"));
	}

	@Test
	public void showsTheErrorPageWhenTheServerDoesNotAnswer() throws Exception {
		int port;
		// Port 0 picks a free port, and closing the socket leaves nothing listening there, so
		// connections are refused.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		settings(port, null, null);
		bindPlayer();
		Browser browser = launchBrowser().get();
		ViewFlipper flipper = (ViewFlipper) browser.findViewById(R.id.flipper);
		View buttons = browser.findViewById(R.id.buttons);
		waitFor("the error page", () -> buttons.getVisibility() == View.VISIBLE);
		assertEquals(1, flipper.getDisplayedChild());

		((ViewGroup) buttons).getChildAt(1).performClick();
		// The second button of the error page opens Preferences.
		assertEquals(Preferences.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
		// The server takes the port the Browser already failed on, so Retry alone must reach it.
		server = new MediaServer(SAMPLE_MEDIA, "127.0.0.1", port);
		server.start();
		((ViewGroup) buttons).getChildAt(0).performClick();
		// Three rows is the music root of the sample media, shown on flipper child 0.
		waitFor("the listing after Retry", () -> flipper.getDisplayedChild() == 0 && browser.getListView().getCount() == 3);
	}
}
