/*
 * Exercises server discovery from the Preferences screen with a real DiscoveryService. setUp
 * creates the service and registers its binder with Robolectric, so a bindService from Preferences
 * reaches this instance and the tests can count bound connections. serversAnswer starts local
 * MediaServers under given names and sets the search property to their comma-separated addresses;
 * tearDown destroys the service, stops the servers and restores the property. Tests then follow
 * the dialogs: a prompt, a spinner whose message reports how many servers answered, then a
 * confirmation or a chooser. Each click is followed by idling the main looper so posted work runs
 * before the next assertion.
 */
package com.welvotec.mediastation.android.mediastation;

import static com.welvotec.mediastation.android.mediastation.AppHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.Arrays;

import mediaserver.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
	/**
	 * The system property the tests set to the addresses the search should query.
	 */
	private static final String ADDRESS = "upnp.search.address";
	/**
	 * Two slots, so serversAnswer takes at most two names; tearDown skips slots left null.
	 */
	private final MediaServer[] servers = new MediaServer[2];
	/**
	 * The property before the test, null if unset, restored in tearDown so later tests in the same
	 * JVM see it unchanged.
	 */
	private String oldAddress;
	private ServiceController<DiscoveryService> service;

	@Before
	public void setUp() {
		oldAddress = System.getProperty(ADDRESS);
		// The host's part: the discovery service created and its binder handed out.
		service = Robolectric.buildService(DiscoveryService.class).create();
		// Any bindService for DiscoveryService now connects to this service's binder.
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), DiscoveryService.class),
				service.get().onBind(null));
	}

	@After
	public void tearDown() {
		service.destroy();
		for (MediaServer s : servers)
			if (s != null)
				s.stop();
		// System.setProperty rejects a null value, so an unset property is cleared instead.
		if (oldAddress == null)
			System.clearProperty(ADDRESS);
		else
			System.setProperty(ADDRESS, oldAddress);
	}

	/** Starts stand-ins with the given names and points the search at them. */
	private void serversAnswer(String... names) throws Exception {
		StringBuilder address = new StringBuilder();
		for (int i = 0; i < names.length; i++) {
			servers[i] = new MediaServer(SAMPLE_MEDIA, "127.0.0.1", 0);
			servers[i].setName(names[i]);
			servers[i].start();
			address.append(i > 0 ? "," : "").append("127.0.0.1:").append(servers[i].getPort());
		}
		System.setProperty(ADDRESS, address.toString());
	}

	private static Preferences openPreferences() {
		// setup() runs create, start and resume; with no host saved, the first test relies on this
		// alone opening the discovery prompt.
		return Robolectric.buildActivity(Preferences.class).setup().get();
	}

	/** Taps the "Discover servers" row as a user does. */
	private static void tapDiscovery(Preferences prefs) {
		ListView list = prefs.getListView();
		ListAdapter adapter = list.getAdapter();
		// The row is matched by identity with the discovery preference and clicked with a real row
		// view, as a tap would be.
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) == prefs.findPreference("upnp_discovery"))
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
		idle();
	}

	private static void idle() {
		// Runs the tasks queued on the main looper, such as showing dialogs and their click
		// handlers.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog dialog() {
		// The latest dialog the app showed, so callers read it right after the step that opens the
		// one they want.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String message(Dialog d) {
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	private static void ok(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Waits until the spinner of the latest discovery shows the text, then presses its OK. */
	private static void spinnerShowsThenOk(String text) {
		AlertDialog spinner = dialog();
		// The spinner is captured once, so its message is polled while the search runs in the
		// background.
		waitFor("the spinner to show " + text, () -> message(spinner).equals(text));
		ok(spinner);
	}

	@Test
	public void offersDiscoveryWhenNoHostIsSetAndSavesTheServerFound() throws Exception {
		serversAnswer("Living room");
		int port = servers[0].getPort();
		network(ConnectivityManager.TYPE_WIFI);
		Preferences prefs = openPreferences();
		// No host saved and Wi-Fi up: opening Preferences shows the discovery prompt without any
		// tap.
		assertEquals(prefs.getString(R.string.discover_needed), message(dialog()));
		ok(dialog());
		spinnerShowsThenOk(prefs.getString(R.string.discover_status_one, "Living room", "127.0.0.1", port));
		SharedPreferences saved = PreferenceManager.getDefaultSharedPreferences(app());
		// With a single answer, host and port are saved directly with no chooser, and a
		// confirmation follows.
		assertEquals("127.0.0.1", saved.getString("host", null));
		assertEquals(String.valueOf(port), saved.getString("port", null));
		assertEquals(prefs.getString(R.string.discover_select_confirm), message(dialog()));
	}

	@Test
	public void theDiscoveryRowListsSeveralServersInAChooser() throws Exception {
		serversAnswer("Alpha", "Beta");
		// A saved host keeps the prompt from appearing, so only the tap starts discovery.
		settings(1, null, null);
		network(ConnectivityManager.TYPE_WIFI);
		Preferences prefs = openPreferences();
		tapDiscovery(prefs);
		spinnerShowsThenOk(prefs.getString(R.string.discover_status_some, 2));
		CharSequence[] items = shadowOf(dialog()).getItems();
		String[] rows = new String[items.length];
		for (int i = 0; i < items.length; i++)
			rows[i] = items[i].toString();
		// Sorted because the order in which the two servers answer is not fixed.
		Arrays.sort(rows);
		assertEquals(Arrays.asList("Alpha (127.0.0.1:" + servers[0].getPort() + ")",
				"Beta (127.0.0.1:" + servers[1].getPort() + ")"), Arrays.asList(rows));
	}

	@Test
	public void warnsOffWifiToastsWhenNoServerAnswersAndSearchesAgainOnTheNextTap() throws Exception {
		// Nothing listens on the closed port, so the search finds no server.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty(ADDRESS, "127.0.0.1:" + closed.getLocalPort());
		}
		settings(1, null, null);
		network(ConnectivityManager.TYPE_MOBILE);
		Preferences prefs = openPreferences();
		tapDiscovery(prefs);
		assertEquals(prefs.getString(R.string.discover_needs_wifi), message(dialog()));
		// On a mobile network the tap only warns and binds no service.
		assertTrue(shadowOf(app()).getBoundServiceConnections().isEmpty());
		dialog().dismiss();

		network(ConnectivityManager.TYPE_WIFI);
		tapDiscovery(prefs);
		// On Wi-Fi the tap binds the discovery service once.
		assertEquals(1, shadowOf(app()).getBoundServiceConnections().size());
		spinnerShowsThenOk(prefs.getString(R.string.discover_status_none));
		assertEquals(prefs.getString(R.string.discover_fail), ShadowToast.getTextOfLatestToast());

		// A server answers now: the next tap searches again, on the binding the first one made
		serversAnswer("Living room");
		tapDiscovery(prefs);
		spinnerShowsThenOk(prefs.getString(R.string.discover_status_one, "Living room", "127.0.0.1", servers[0].getPort()));
		assertEquals(1, shadowOf(app()).getBoundServiceConnections().size());
	}
}
