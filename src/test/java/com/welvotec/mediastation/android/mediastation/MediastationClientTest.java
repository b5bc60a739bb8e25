/*
 * Tests MediastationClient and AsyncThumbDownloader against a JDK HttpServer whose handlers give
 * specific replies. setUp encodes an 8x8 PNG once and serves it on /thumb while counting requests;
 * /empty answers 204 with no body, and /cut declares 100 bytes, sends five and then throws. The
 * settings point at the server's port, and each client is built after the settings it should read.
 */
package com.welvotec.mediastation.android.mediastation;

import static com.welvotec.mediastation.android.mediastation.AppHarness.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;
import com.welvotec.mediastation.android.medialib.AsyncThumbDownloader;
import com.welvotec.mediastation.android.medialib.MediastationClient;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The client on replies that the server stand-in never gives (no body, a body cut short), on a
 * server that cannot be reached, and on settings as a user may leave them.
 */
@RunWith(RobolectricTestRunner.class)
public class MediastationClientTest {
	private HttpServer server;
	/**
	 * Requests that reach /thumb; the retry test expects exactly one.
	 */
	private final AtomicInteger thumbRequests = new AtomicInteger();

	@Before
	public void setUp() throws IOException {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/empty", ex -> {
			// A length of -1 sends the headers with no body at all.
			ex.sendResponseHeaders(204, -1);
			ex.close();
		});
		server.createContext("/cut", ex -> {
			ex.sendResponseHeaders(200, 100);
			ex.getResponseBody().write("[1, 2".getBytes());
			ex.getResponseBody().flush();
			// Throwing ends the exchange five bytes into a declared hundred, so the client sees
			// the body end early.
			throw new IOException("the connection drops");
		});
		server.createContext("/thumb", ex -> {
			thumbRequests.incrementAndGet();
			ex.sendResponseHeaders(200, png.size());
			ex.getResponseBody().write(png.toByteArray());
			ex.close();
		});
		server.start();
		settings(server.getAddress().getPort(), null, null);
	}

	@After
	public void tearDown() {
		// A delay of 0 stops at once without waiting for open exchanges.
		server.stop(0);
	}

	@Test
	public void aReplyWithoutABodyGivesNoTextAndACutOneAnError() throws Exception {
		MediastationClient client = new MediastationClient(app());
		// A reply with no body reads as null, not as an empty string.
		assertNull(client.getText("/empty"));
		try {
			client.getText("/cut");
			fail("a cut reply was read as whole");
		} catch (IOException expected) {
		}
	}

	@Test
	public void aThumbnailThatFailedLoadsOnTheNextTry() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ImageView view = new ImageView(activity);
		// First while the server cannot be reached, then once it can
		try (ServerSocket closed = new ServerSocket(0)) {
			// The socket closes as the try ends, before the first load runs, so that load finds
			// nothing listening.
			settings(closed.getLocalPort(), null, null);
		}
		// Round 1 fails against the closed port and then the settings switch to the real server;
		// round 2 must load afresh instead of keeping the failure. The settings call in round 2
		// changes nothing.
		for (int i = 1; i <= 2; i++) {
			AsyncThumbDownloader load = new AsyncThumbDownloader(activity, view, MediastationClient.Mode.DOWNLOAD_NO_CACHE);
			load.execute("/thumb?id=1");
			// Waiting on the task's own status ensures each load has finished before the settings
			// change.
			waitFor("load " + i, () -> load.getStatus() == AsyncTask.Status.FINISHED);
			settings(server.getAddress().getPort(), null, null);
		}
		// One request: only the second load reached the server, and the view then holds its image.
		assertEquals(1, thumbRequests.get());
		assertNotNull(view.getDrawable());
	}

	@Test
	public void anEmptyPortMeansEightyAndCredentialsKeepTheirCharactersInTheUrl() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("port", "").commit();
		// An empty port string falls back to 80.
		assertEquals(80, new MediastationClient(app()).getServer().getPort());

		settings(server.getAddress().getPort(), "ann@home", "p:w/d#1");
		// The user name and password hold characters that have meaning in a URL; getUserInfo
		// decodes them, so equality shows getUrlWithAuth escaped them and they survived.
		URI url = new URI(new MediastationClient(app()).getServer().getUrlWithAuth("/file/a"));
		assertEquals("127.0.0.1", url.getHost());
		assertEquals("ann@home:p:w/d#1", url.getUserInfo());
		assertEquals("/file/a", url.getPath());
	}
}
