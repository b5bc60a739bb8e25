package com.welvotec.mediastation.android.mediastation;

import static com.welvotec.mediastation.android.mediastation.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import mediaserver.MediaServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

import com.viewpagerindicator.TabPageIndicator;
import com.welvotec.mediastation.android.medialib.model.MediaItem;
import com.welvotec.mediastation.android.medialib.model.MediaItemList;

@RunWith(RobolectricTestRunner.class)
public class BrowseViewsTest {
	/**
	 * Set by launch; stays null when a test fails before the server starts, hence the check in
	 * tearDown.
	 */
	private MediaServer server;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown() {
		if (server != null)
			server.stop();
	}

	private Browser launch() throws Exception {
		return launch(SAMPLE_MEDIA);
	}

	/**
	 * The server must start first because its port is only known once it runs. The player is bound
	 * before Browser is launched, so that Browser's bind finds the service.
	 */
	private Browser launch(File media) throws Exception {
		server = startServer(media, null, null);
		settings(server.getPort(), null, null);
		network(ConnectivityManager.TYPE_WIFI);
		bindPlayer();
		Browser b = launchBrowser().get();
		waitFor("the music listing", () -> b.getListView().getCount() > 0);
		return b;
	}

	/** Taps the row or cell with this title and waits for the listing it opens. */
	private static void open(Browser b, AbsListView view, String title) {
		// The title must be in the adapter: the scan has no end bound.
		int pos = 0;
		while (!((MediaItem) view.getItemAtPosition(pos)).getTitle().equals(title))
			pos++;
		// getChildAt counts only the children laid out on screen, so the adapter position is
		// shifted by the first visible one, e.g. position 5 with 3 visible first gives child 2.
		view.performItemClick(view.getChildAt(pos - view.getFirstVisiblePosition()), pos, 0);
		GridView grid = (GridView) b.findViewById(R.id.grid);
		// A folder opens in either the list or the grid, so the sum of their counts covers both
		// displays.
		waitFor(title, () -> b.getListView().getCount() + grid.getCount() > 0);
	}

	private static void menu(Browser b, int id) {
		assertTrue(b.onOptionsItemSelected(menuItem(id)));
	}

	private static void photoTab(Browser b) {
		((TabPageIndicator) b.findViewById(R.id.indicator)).setCurrentItem(0);
		waitFor("the photo listing", () -> b.getListView().getCount() > 0);
	}

	/**
	 * Any drawable that is not a bitmap gives null, which size reports as "none".
	 */
	private static Bitmap bitmap(ImageView v) {
		Drawable d = v.getDrawable();
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	private static String size(ImageView v) {
		Bitmap bm = bitmap(v);
		return bm == null ? "none" : bm.getWidth() + "x" + bm.getHeight();
	}

	/**
	 * Only the cells laid out on screen are counted, each followed by a space, e.g. "64x48 48x64 "
	 * for two cells.
	 */
	private static String cells(GridView grid) {
		String s = "";
		for (int i = 0; i < grid.getChildCount(); i++)
			s += size((ImageView) grid.getChildAt(i).findViewById(R.id.thumb)) + " ";
		return s;
	}

	/**
	 * Matches by part of the file name and returns the first hit in listFiles order, or null if
	 * none.
	 */
	private static File cached(String name) {
		File dir = cacheDir();
		for (File f : dir.listFiles())
			if (f.getName().contains(name))
				return f;
		return null;
	}

	@Test
	public void audioListingsShowTheAlbumHeader() throws Exception {
		// The load mode is stored as a string before launch, as the Settings screen stores it.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("load_mode", "0").commit();
		Browser b = launch();
		View details = b.findViewById(R.id.details);
		TextView album = (TextView) b.findViewById(R.id.album);
		ImageView cover = (ImageView) b.findViewById(R.id.cover);
		open(b, b.getListView(), "Artist One");
		open(b, b.getListView(), "First Album");
		waitFor("the album header", () -> details.getVisibility() == View.VISIBLE);
		// Artist, track count and total duration, one per line.
		assertEquals("Artist One\n3 tracks\n00:06", album.getText().toString());

		// load mode "never": the loader puts up its fallback, nothing is fetched
		Bitmap fallback = ((BitmapDrawable) b.getResources().getDrawable(R.drawable.cd_music_full)).getBitmap();
		// Compared by reference: the wait ends once the view holds a bitmap other than the
		// instance just decoded from cd_music_full.
		waitFor("the cover loader", () -> bitmap(cover) != null && bitmap(cover) != fallback);
		assertEquals("96x96", size(cover));
		assertNull(cached("cover"));

		// automatic on Wi-Fi: the cover comes from the server
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("load_mode", "1").commit();
		// Reload runs the listing again, so the new load mode is read.
		menu(b, R.string.reload);
		waitFor("the cover", () -> size(cover).equals("64x64"));
		assertNotNull(cached("cover"));

		menu(b, R.string.top);
		waitFor("the root", () -> b.getListView().getCount() == 3);
		open(b, b.getListView(), "Mix");
		waitFor("the playlist header", () -> details.getVisibility() == View.VISIBLE);
		assertEquals("Various artists\n2 tracks\n00:04", album.getText().toString());
	}

	@Test
	public void photoFoldersAndTheGridDisplayShowThumbnailsFromServerThenCache() throws Exception {
		Browser b = launch();
		GridView grid = (GridView) b.findViewById(R.id.grid);
		photoTab(b);
		// In list display the grid stays hidden, even before a folder opens.
		assertEquals(View.GONE, grid.getVisibility());
		open(b, b.getListView(), "Holiday");
		waitFor("thumbnails from the server", () -> cells(grid).equals("64x48 48x64 "));
		assertEquals(View.VISIBLE, grid.getVisibility());
		File beach = cached("Beach"), sunset = cached("Sunset");
		assertNotNull(beach);
		assertNotNull(sunset);
		// A cache entry's expiry is kept as its modification time, so a fresh entry lies in the
		// future.
		assertTrue(beach.lastModified() > System.currentTimeMillis());

		// an unexpired entry is read back as stored; an expired one is fetched again
		ImageIO.write(new BufferedImage(5, 7, BufferedImage.TYPE_INT_RGB), "png", beach);
		beach.setLastModified(System.currentTimeMillis() + 3600000);
		sunset.setLastModified(System.currentTimeMillis() - 60000);
		b.onBackPressed();
		waitFor("the photo root", () -> b.getListView().getCount() == 4);
		open(b, b.getListView(), "Holiday");
		waitFor("thumbnails from the cache", () -> cells(grid).equals("5x7 48x64 "));
		// The expired entry was fetched again and got a new future expiry.
		assertTrue(cached("Sunset").lastModified() > System.currentTimeMillis());

		b.onBackPressed();
		waitFor("the photo root", () -> b.getListView().getCount() == 4);
		menu(b, R.string.display_grid);
		waitFor("the grid", () -> grid.getCount() == 4);
		assertEquals(View.VISIBLE, grid.getVisibility());
		// Choosing grid display writes 1 under "display" in settings.json in the files directory.
		String json = new String(Files.readAllBytes(new File(app().getFilesDir(), "settings.json").toPath()));
		assertEquals(1, new JSONObject(json).getInt("display"));
	}

	private static void swipe(ImageViewer v, int dx) {
		long t = SystemClock.uptimeMillis();
		// Down, move and up on the same row, 160 px from the left; a negative dx drags left,
		// towards the next photo.
		v.container.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 200, 0));
		v.container.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 160 + dx, 200, 0));
		v.container.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 160 + dx, 200, 0));
		// The scroll reposts itself at once until it ends, which idleFor would run without the clock
		// moving; it runs here a frame at a time, with the clock moving on.
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// Up to 500 frames of 10 ms, about 5 s of clock, bound a scroll that never settles.
		for (int i = 0; i < 500 && !main.isIdle(); i++) {
			main.runOneTask();
			ShadowSystemClock.advanceBy(Duration.ofMillis(10));
		}
	}

	/** Swipes and waits for the full image of the photo of this size to replace the neighbour's thumbnail. */
	private static void swipeTo(ImageViewer v, int dx, String size) {
		// The neighbour's thumbnail is kept so that the wait can tell it from the full image
		// loaded after the swipe: both have the same size.
		Drawable thumb = (dx < 0 ? v.nextImage : v.previousImage).getDrawable();
		assertEquals(size, size(dx < 0 ? v.nextImage : v.previousImage));
		swipe(v, dx);
		waitFor("the photo " + size, () -> v.loading.getVisibility() == View.GONE
				&& v.currentImage.getDrawable() != thumb && size(v.currentImage).equals(size));
	}

	@Test
	public void aPhotoTapOpensTheViewerWhichSwipesAndWraps() throws Exception {
		// Three photos of different sizes, so that each swipe's direction and the wrap at both ends show
		File media = copyMedia(tmp.newFolder());
		// Trees gives the folder a third photo size, 40x40, so that each neighbour can be told
		// apart.
		ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", new File(media, "photos/Holiday/Trees.png"));
		Browser b = launch(media);
		GridView grid = (GridView) b.findViewById(R.id.grid);
		photoTab(b);
		open(b, b.getListView(), "Holiday");
		waitFor("thumbnails", () -> cells(grid).equals("64x48 48x64 40x40 "));
		open(b, grid, "Beach");
		Intent intent = shadowOf(b).getNextStartedActivity();
		assertEquals(ImageViewer.class.getName(), intent.getComponent().getClassName());
		// The viewer gets the tapped position and the whole folder list.
		assertEquals(0, intent.getIntExtra("index", -1));
		MediaItemList items = intent.getParcelableExtra("items");
		assertEquals("Sunset", items.get(1).getTitle());

		ImageViewer v = Robolectric.buildActivity(ImageViewer.class, intent).setup().get();
		waitFor("the full photo", () -> v.loading.getVisibility() == View.GONE && size(v.currentImage).equals("64x48"));
		// From index 0 the previous neighbour is the last photo, Trees, 40x40.
		waitFor("the neighbours' thumbnails", () -> size(v.nextImage).equals("48x64") && size(v.previousImage).equals("40x40"));
		swipeTo(v, -120, "48x64");
		waitFor("the neighbours' thumbnails", () -> size(v.nextImage).equals("40x40"));
		swipeTo(v, -120, "40x40");
		waitFor("the neighbours' thumbnails", () -> size(v.nextImage).equals("64x48"));
		swipeTo(v, -120, "64x48"); // wraps at the end
		waitFor("the neighbours' thumbnails", () -> size(v.previousImage).equals("40x40"));
		swipeTo(v, 120, "40x40"); // wraps at the start
		waitFor("the neighbours' thumbnails", () -> size(v.previousImage).equals("48x64"));
		swipeTo(v, 120, "48x64");
	}

	@Test
	public void aSwipeToAnOfflinePhotoShowsItsCopyAtOnceAndALateThumbnailLeavesIt() throws Exception {
		Browser b = launch();
		photoTab(b);
		open(b, b.getListView(), "Holiday");
		open(b, (GridView) b.findViewById(R.id.grid), "Beach");
		Intent intent = shadowOf(b).getNextStartedActivity();
		MediaItemList items = intent.getParcelableExtra("items");
		// The offline copy is 30x30, unlike the server's 48x64, so the shown size tells where the
		// image came from.
		File copy = new File(LocalCacheManager.getDefaultLocationInCache(items.get(1)).getFullPath());
		assertTrue(copy.getParentFile().mkdirs());
		ImageIO.write(new BufferedImage(30, 30, BufferedImage.TYPE_INT_RGB), "png", copy);

		// The host runs the viewer's background loads only when the test says so
		List<Runnable> held = new ArrayList<>();
		// AsyncTask work is collected in held instead of running.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		ImageViewer v = Robolectric.buildActivity(ImageViewer.class, intent).setup().get();
		// Index 2 is the third load queued during setup; the others stay in held.
		held.remove(2).run(); // Beach; the neighbours' thumbnails wait
		waitFor("the full photo", () -> v.loading.getVisibility() == View.GONE && size(v.currentImage).equals("64x48"));
		swipe(v, -120);
		// Right after the swipe the copy is shown with no loading indicator, before any held load
		// has run.
		assertEquals("30x30", size(v.currentImage));
		assertEquals(View.GONE, v.loading.getVisibility());

		Drawable shown = v.currentImage.getDrawable();
		// Iterating over a copy keeps work queued by these runs out of the loop.
		for (Runnable r : new ArrayList<>(held))
			r.run();
		shadowOf(Looper.getMainLooper()).idle();
		// The late thumbnail loads must leave the copy that was already shown in place.
		assertSame(shown, v.currentImage.getDrawable());
	}
}
