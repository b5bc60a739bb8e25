/*
 * Robolectric tests of keeping tracks for offline use. Each test copies the sample media, starts a
 * local media server, points the app's settings at it, sets the network type and opens First Album
 * of Artist One in the Browser. The tests then choose actions from the long-press action mode. In
 * the first test, the test itself fetches the queued download into its destination and broadcasts
 * completion. The tests check the row's marker drawable, the local cache database row and the file
 * on disk. Other tests cover the mobile-data question, a server stopped before anything is queued,
 * and an older copy found at the default cache place.
 */
package com.welvotec.mediastation.android.mediastation;

import static com.welvotec.mediastation.android.mediastation.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.actionbarsherlock.view.ActionMode;
import com.welvotec.mediastation.android.medialib.model.MediaItem;
import com.welvotec.mediastation.android.mediastation.db.LocalCacheDao;
import com.welvotec.mediastation.android.mediastation.db.LocalCacheItem;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import mediaserver.MediaServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
	/**
	 * A fresh folder per test holds the media copy, so the modification time changed in the first
	 * test never reaches the shared sample media.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private MediaServer server;
	private File media;
	private Browser browser;
	private ListView list;

	@After
	public void tearDown() {
		// The server is null when a test failed before openAlbum or start got that far, so the
		// check keeps tearDown from throwing over the real failure.
		if (server != null)
			server.stop();
	}

	/** Browser on the tracks of Artist One / First Album, with the network of the given type. */
	private void openAlbum(int network, String user, String pass) throws Exception {
		// Copied so that a test can change a server file's modification time.
		media = copyMedia(tmp.newFolder());
		server = startServer(media, user, pass);
		// Port, credentials and network type are all set before the Browser is launched below.
		settings(server.getPort(), user, pass);
		network(network);
		bindPlayer();
		browser = launchBrowser().get();
		list = browser.getListView();
		tap(list, "Artist One");
		tap(list, "First Album");
		// The listing loads in the background, so the test waits for all three rows with the first
		// title in place before touching them.
		waitFor("the album", () -> list.getCount() == 3 && title(0).equals("01 Song A"));
	}

	private String title(int position) {
		return ((MediaItem) list.getItemAtPosition(position)).getTitle();
	}

	/** Long press on the first row, then the action mode's menu item, as the action bar taps it. */
	private void longPressAndChoose(int action) throws Exception {
		// Calls the long-click listener directly with row 0's view, position and id, as a long
		// press would.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		// actionMode is private in Browser and is read by reflection; the assertion below fails if
		// the long press did not start it.
		Field f = Browser.class.getDeclaredField("actionMode");
		f.setAccessible(true);
		ActionMode mode = (ActionMode) f.get(browser);
		assertNotNull("action mode", mode);
		// The action ids passed in are string resource ids; performIdentifierAction returns true
		// only when the menu had an item with that id and it was handled.
		assertTrue(mode.getMenu().performIdentifierAction(action, 0));
	}

	/** The first row's marker drawable, or 0 when the marker is hidden. */
	private int marker() {
		// Passing null as the recycled view makes the adapter build and bind a new row on every
		// call, so each call reflects the current state.
		View row = list.getAdapter().getView(0, null, list);
		ImageView marker = (ImageView) row.findViewById(R.id.marker);
		// The drawable's shadow reports the resource it was loaded from; a hidden marker yields 0,
		// so assertEquals(0, marker()) means no marker is shown.
		return marker.getVisibility() != View.VISIBLE ? 0 : shadowOf(marker.getDrawable()).getCreatedFromResId();
	}

	private static LocalCacheItem dbRow(MediaItem item) {
		// A new DAO per lookup, closed in finally even if findById throws; a null result means no
		// row exists for the item's leaf id.
		LocalCacheDao dao = new LocalCacheDao(app());
		try {
			return dao.findById(item.getLeafId());
		} finally {
			dao.close();
		}
	}

	private DownloadManager downloadManager() {
		return (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
	}

	@Test
	public void makesATrackOfflineMarksItPlaysItAndRemovesIt() throws Exception {
		List<DataSource> played = new ArrayList<>();
		// Every data source the shadow player prepares is recorded; each reports a 1000 ms
		// duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			played.add(ds);
			return new ShadowMediaPlayer.MediaInfo(1000, 0);
		});
		openAlbum(ConnectivityManager.TYPE_WIFI, null, null);
		MediaItem song = (MediaItem) list.getItemAtPosition(0);
		// Before anything is done, the first row shows no marker.
		assertEquals(0, marker());

		longPressAndChoose(R.string.make_offline);
		DownloadManager dm = downloadManager();
		// The offlining toast marks the point where the request has been queued, so the request
		// count is not checked too early.
		waitFor("the downloads queued", () -> browser.getString(R.string.offlining).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, shadowOf(dm).getRequestCount());
		Cursor c = dm.query(new DownloadManager.Query());
		assertTrue(c.moveToFirst());
		long id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
		DownloadManager.Request request = shadowOf(dm).getRequest(id);
		Uri uri = shadowOf(request).getUri();
		assertEquals("http://127.0.0.1:" + server.getPort() + song.getPath(), uri.toString());
		// The expected destination is the public Music directory, under Mediastation, then artist,
		// album and track title with the .wav name.
		File local = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
				"Mediastation/Artist One/First Album/01 Song A.wav");
		assertEquals(Uri.fromFile(local), shadowOf(request).getDestination());

		// The host's part: fetch, mark successful, announce.
		try (InputStream in = new URL(uri.toString()).openStream()) {
			// REPLACE_EXISTING lets the copy overwrite a file already at the destination.
			Files.copy(in, new File(shadowOf(request).getDestination().getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// The status is set before the broadcast, so a status query made when the intent arrives
		// finds a finished download.
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		waitFor("the offline marker", () -> marker() == R.drawable.ic_action_offline);

		LocalCacheItem row = dbRow(song);
		assertNotNull("database row", row);
		// The database row keeps the local path of the copy.
		assertEquals(local.getPath(), row.getLocation());

		// Playing it reads the local copy.
		tap(list, "01 Song A");
		// The data source is checked only once the tap on the row has led the player to prepare
		// something.
		waitFor("the player's data source", () -> !played.isEmpty());
		// The first prepared source is the local file path, not the server URL.
		assertEquals("plays the local copy", DataSource.toDataSource(local.getPath()), played.get(0));

		// Changed on the server: obsolete.
		File onServer = new File(media, "music/Artist One/First Album/01 Song A.wav");
		// Moves the server file's time 60000 ms (one minute) later, so the server copy is newer
		// than the local one; setLastModified returns false when it fails, hence the assertTrue.
		assertTrue(onServer.setLastModified(onServer.lastModified() + 60000));
		// Reloading fetches the listing again with the changed time.
		browser.onOptionsItemSelected(menuItem(R.string.reload));
		waitFor("the reloaded album", () -> list.getCount() == 3);
		// The warning drawable marks a local copy that is older than the server's.
		assertEquals(R.drawable.ic_action_warning, marker());

		// Remove offline: file, row and marker go.
		longPressAndChoose(R.string.delete_offline);
		// Removal finishes in the background, so the test waits until both the file and its
		// database row are gone.
		waitFor("the file and its row removed", () -> !local.exists() && dbRow(song) == null);
		assertEquals(0, marker());
	}

	@Test
	public void onMobileDataAsksFirstAndNoDownloadsNothing() throws Exception {
		// On mobile data the make-offline action asks a question before doing anything.
		openAlbum(ConnectivityManager.TYPE_MOBILE, null, null);
		longPressAndChoose(R.string.make_offline);
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("question", question);
		assertEquals(browser.getString(R.string.download_mobile), shadowOf(question).getMessage().toString());
		// The negative button declines the download.
		question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor("the question closed", () -> !question.isShowing());
		// The question is still the latest dialog, so no progress dialog was opened after the
		// refusal.
		assertSame("no progress dialog", question, ShadowDialog.getLatestDialog());
		assertEquals(0, shadowOf(downloadManager()).getRequestCount());
	}

	@Test
	public void withNoTokenFromAGoneServerNothingIsQueuedAndTheProgressCloses() throws Exception {
		// Credentials are set, so a token from the server is needed, and the server is stopped
		// before the action is chosen.
		openAlbum(ConnectivityManager.TYPE_WIFI, "user", "secret");
		server.stop();
		longPressAndChoose(R.string.make_offline);
		// The latest dialog right after the action is the progress dialog, which must close even
		// though nothing was queued.
		Dialog progress = ShadowDialog.getLatestDialog();
		waitFor("the progress closed", () -> !progress.isShowing());
		assertEquals(0, shadowOf(downloadManager()).getRequestCount());
	}

	@Test
	public void aCopyAtTheDefaultPlaceWithAnotherTimeStaysObsolete() throws Exception {
		openAlbum(ConnectivityManager.TYPE_WIFI, null, null);
		MediaItem song = (MediaItem) list.getItemAtPosition(0);
		// The copy is placed where the cache manager looks by default, without any database row.
		File local = new File(LocalCacheManager.getDefaultLocationInCache(song).getFullPath());
		assertTrue(local.getParentFile().mkdirs());
		Files.write(local.toPath(), new byte[] { 1 });
		// getLastModified is multiplied by 1000, so it is taken as seconds; the copy is made 60000
		// ms older. For example, 1000 s gives 1,000,000 ms, and the file gets 940,000 ms.
		assertTrue(local.setLastModified(song.getLastModified() * 1000L - 60000));
		// Each drawing of the row looks the copy up again
		assertEquals(R.drawable.ic_action_warning, marker());
		// A second drawing still shows the warning, so the obsolete state is found on each lookup
		// and not only once.
		assertEquals(R.drawable.ic_action_warning, marker());
	}
}
