package com.welvotec.mediastation.android.mediastation;

import static com.welvotec.mediastation.android.mediastation.AppHarness.*;

import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import mediaserver.MediaServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android would, against the server stand-in on 127.0.0.1 serving a media folder
 * (stubs/media unless one is given), prints what the screen shows once the listing is in, then
 * stops both. Robolectric is the host. The test command does not run it.
 */
public class Launch {
	public static void main(String[] args) throws Exception {
		MediaServer server = AppHarness.startServer(new File(args.length > 0 ? args[0] : "stubs/media"), null, null);
		boolean shown = false;
		try {
			// Robolectric loads the screen in its own class loader: the port goes by a property.
			System.setProperty("launch.port", String.valueOf(server.getPort()));
			for (Failure failure : JUnitCore.runClasses(Screen.class).getFailures())
				System.out.println(failure.getTrace());
			shown = Boolean.getBoolean("launch.shown");
		} finally {
			server.stop();
		}
		System.exit(shown ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Screen {
		@Test
		public void show() {
			settings(Integer.getInteger("launch.port"), null, null);
			network(ConnectivityManager.TYPE_WIFI);
			bindPlayer();
			Browser browser = launchBrowser().get();
			ListView list = browser.getListView();
			waitFor("the listing", () -> list.getCount() > 0);

			StringBuilder screen = new StringBuilder("\n== " + browser.getSupportActionBar().getTitle() + " ==\n");
			ViewGroup tabs = (ViewGroup) ((ViewGroup) browser.findViewById(R.id.indicator)).getChildAt(0);
			for (int i = 0; i < tabs.getChildCount(); i++)
				screen.append(tabs.getChildAt(i).isSelected() ? "[" : " ").append(((TextView) tabs.getChildAt(i)).getText())
						.append(tabs.getChildAt(i).isSelected() ? "] " : "  ");
			screen.append('\n');
			for (int i = 0; i < list.getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				screen.append("  ").append(((TextView) row.findViewById(R.id.title)).getText()).append('\n');
			}
			System.out.println(screen);
			System.setProperty("launch.shown", "true");
		}
	}
}
