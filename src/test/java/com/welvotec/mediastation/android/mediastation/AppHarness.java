package com.welvotec.mediastation.android.mediastation;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.AbsListView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.actionbarsherlock.view.MenuItem;
import com.welvotec.mediastation.android.medialib.model.MediaItem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import mediaserver.MediaServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * What the tests share: the server stand-in on 127.0.0.1 over a copy of the sample media, the
 * settings as Preferences stores them, the host's part (services bound, network), and waiting for
 * the app's background work.
 */
class AppHarness {
	static final File SAMPLE_MEDIA = new File("stubs/media");

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Where HttpCache keeps the thumbnails: external cache, else internal. */
	static File cacheDir() {
		return app().getExternalCacheDir() != null ? app().getExternalCacheDir() : app().getCacheDir();
	}

	/** Copies the sample media into dir, so that a test may change it. */
	static File copyMedia(File dir) throws IOException {
		Path from = SAMPLE_MEDIA.toPath();
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				Path to = dir.toPath().resolve(from.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(to);
				else
					Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return dir;
	}

	/** Starts the stand-in; players are given as "uid=name". */
	static MediaServer startServer(File media, String user, String pass, String... players) throws IOException {
		MediaServer server = new MediaServer(media, "127.0.0.1", 0);
		if (user != null)
			server.setCredentials(user, pass);
		for (String player : players) {
			String[] p = player.split("=", 2);
			server.addPlayer(p[0], p[1]);
		}
		server.start();
		return server;
	}

	/** Host, port, user and password as the Settings screen stores them: strings. */
	static void settings(int port, String user, String pass) {
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putString("host", "127.0.0.1")
				.putString("port", String.valueOf(port))
				.putString("user", user == null ? "" : user)
				.putString("pass", pass == null ? "" : pass)
				.commit();
	}

	static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** The host's part for the player: the service created, started, and its binder handed out. */
	static ServiceController<StationPlayer> bindPlayer() {
		ServiceController<StationPlayer> controller = Robolectric.buildService(StationPlayer.class).create().startCommand(0, 1);
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), StationPlayer.class),
				controller.get().onBind(null));
		return controller;
	}

	/** Browser as the launcher starts it. */
	static ActivityController<Browser> launchBrowser() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app(), Browser.class);
		return Robolectric.buildActivity(Browser.class, intent).setup();
	}

	/** Taps the row or cell with that title once the listing shows it. */
	static void tap(AbsListView list, String title) {
		int[] at = { -1 };
		waitFor(title, () -> (at[0] = row(list, title)) >= 0);
		list.performItemClick(list.getAdapter().getView(at[0], null, list), at[0], list.getItemIdAtPosition(at[0]));
	}

	/** The position of the row with that title, or -1. */
	static int row(AbsListView list, String title) {
		for (int i = 0; i < list.getCount(); i++)
			if (title.equals(((MediaItem) list.getItemAtPosition(i)).getTitle()))
				return i;
		return -1;
	}

	/** A menu item as the action bar hands it to onOptionsItemSelected. */
	static MenuItem menuItem(int id) {
		return new ActionMenuItem(app(), 0, id, 0, 0, "");
	}

	/** Runs the main looper, with its clock following real time, until the condition holds. */
	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
