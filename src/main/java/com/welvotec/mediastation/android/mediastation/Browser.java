/*
 * Browses a media server's folder tree in three tabs (photo, music, video) and lets the user play,
 * view or cache what it finds. Each navigation pushes a MediaItem onto the current tab's history
 * stack and calls refresh(). refresh() starts run() on a worker thread, which fetches the top
 * item's listing, picks a list, grid or album layout, and posts the result to the main-thread
 * handler for display. The history, tab and server are saved to preferences in onPause and read
 * back in reload(), and reload() must run before refresh() so a changed server discards stale
 * history. Long-pressing an item queues DownloadManager jobs into a local cache, or removes cached
 * files, and a broadcast receiver records finished downloads. The activity also acts as the
 * PlayerActivityProxy that feeds a mini-player through PlayerConnection.
 */
package com.welvotec.mediastation.android.mediastation;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.welvotec.mediastation.android.medialib.MediastationBaseApplication;
import com.welvotec.mediastation.android.medialib.MediastationClient;
import com.welvotec.mediastation.android.medialib.MediastationUtils;
import com.welvotec.mediastation.android.medialib.OnImageLoadedListener;
import com.welvotec.mediastation.android.medialib.PlayerActivityProxy;
import com.welvotec.mediastation.android.medialib.PlayerConnection;
import com.welvotec.mediastation.android.medialib.PlayerModeChooser;
import com.welvotec.mediastation.android.medialib.StationPlayerBase;
import com.welvotec.mediastation.android.medialib.model.MediaItem;
import com.welvotec.mediastation.android.medialib.model.MediaItemList;
import com.welvotec.mediastation.android.medialib.model.ServerDescriptor;
import com.welvotec.mediastation.android.mediastation.db.LocalCacheItem;
import com.viewpagerindicator.TabPageIndicator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Browser extends SherlockListActivity implements Runnable, PlayerActivityProxy, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, OnImageLoadedListener, MediastationBaseApplication.OnPlayerModeChangeListener, ViewPager.OnPageChangeListener, PlayerModeChooser.OnPlayerModeChangingListener {

		/**
		 * Layout for one listing: run() chooses it, and the handler reads it from the message
		 * bundle to decide which views to show.
		 */
		protected enum DisplayMode {
		LIST,
		GRID,
		ALBUM;
	}

	/**
	 * Supplies only the three tab titles to the TabPageIndicator. The pages hold no views, since
	 * instantiateItem returns null, so a tab change acts only through onPageSelected.
	 */
	class DummyFragmentAdapter extends PagerAdapter
	{
		@Override
		public int getCount()
		{
			// Must agree with the titles in getPageTitle and with the cases in onPageSelected,
			// which map positions 0 to 2 to photo, music and video roots.
			return 3;
		}

		@Override
		public CharSequence getPageTitle(int pos)
		{
			// Any position outside 0 to 2 falls through the switch and gets an empty title.
			String title = "";

			switch (pos)
			{
				case 0:
					title = getString(R.string.photo);
					break;
				case 1:
					title = getString(R.string.music);
					break;
				case 2:
					title = getString(R.string.video);
			}

			return title;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return null;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return false;
		}
	}

	/**
	 * Contextual action bar for one long-pressed item; it keeps that item so the menu choices can
	 * act on it after the list changes.
	 */
	private final class MediaItemActionMode implements ActionMode.Callback {
		private MediaItem item;

		public MediaItemActionMode(MediaItem item) {
			this.item = item;
		}
		
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Returning false cancels the action mode, which happens for item types outside this
			// list and when no menu entry was added.
			boolean ret = false;
			if (item.getItemType() == MediaItem.ItemType.FILE_AUDIO || 
					item.getItemType() == MediaItem.ItemType.FILE_PHOTO ||
					item.getItemType() == MediaItem.ItemType.FILE_VIDEO || 
					item.getItemType() == MediaItem.ItemType.MUSIC_ALBUM ||
					item.getItemType() == MediaItem.ItemType.PHOTO_FOLDER ||
					item.getItemType() == MediaItem.ItemType.PLAYLIST) {
				mode.setTitle(item.getTitle());
				// downloadManager is only set on Honeycomb and later, so older devices never get
				// the offline entry.
				if (downloadManager != null)	{
					menu.add(0, R.string.make_offline, 0, R.string.make_offline).setIcon(R.drawable.ic_action_offline);
				}
				LocalCacheManager.LocalCacheFile file = cacheManager.getLocalCachedFile(item);
				// Containers always offer removal because their children may be cached even when
				// the container has no cache file of its own.
				if (file != null || item.isContainer())
					menu.add(0, R.string.delete_offline, 0, R.string.delete_offline).setIcon(R.drawable.ic_action_remove);
				ret = menu.size() > 0;
			}
			return ret;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Menu item ids are the string resource ids used when the entries were added in
			// onCreateActionMode.
			switch (item.getItemId()) {
			case R.string.make_offline:
				confirmDownload(this.item);
				break;
			case R.string.delete_offline:
				removeFromCache(this.item);
				break;
			case R.string.properties:
				showProperties(this.item);
				break;
			}
			// Finishing the mode leads to onDestroyActionMode, which clears the activity's
			// actionMode field.
			mode.finish();
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// With the field cleared, loadContent does not try to finish a mode that has already
			// ended.
			actionMode = null;
		}
		
	}
	
	/**
	 * The handler checks for a data bundle before it checks these codes, so a listing message is
	 * shown whatever its what value is.
	 */
	private static final int MESSAGE_OK = 0;
	private static final int MESSAGE_KO = 1;

	/**
	 * Index 1 is the music tab, following the title order in DummyFragmentAdapter.
	 */
	private static final int DEFAULT_TAB = 1;

	/**
	 * Keys of the bundle that run() builds and the handler reads.
	 */
	private final static String KEY_ALBUM = "album";
	private final static String KEY_ARTIST = "artist";
	private final static String KEY_MODE = "mode";
	private final static String KEY_ITEMS = "items";
	private final static String KEY_PATH = "path";
	private final static String KEY_THUMB = "thumb";
	private final static String KEY_TITLE = "title";
	/**
	 * Preference keys for the state that onPause writes and reload reads back.
	 */
	private static final String STATE_SERVER = "State_Server";
	private static final String STATE_STACK = "State_Stack";
	private static final String STATE_TAB = "State_Tab";

	private static final String LOG_TAG = "Browser";

	/**
	 * Prefix of every tab's root path; onPageSelected appends the tab's root id to it.
	 */
	private static final String BROWSING_ROOT = "/browse/?id=";

	private ViewFlipper flipper;
	private View details;
	private ImageView detailsCover;
	private TextView detailsAlbum;
	private GridView gridview;
	private ProgressDialog progress;
	private View player;
	private ImageView playerCover;
	private TextView playerTitle;
	private TextView playerArtist;
	private ImageButton playerPlay;
	private AbsListView currentView;
	private View buttons;
	private ProgressBar loading;
	protected PlayerConnection connection;

	private ActionMode actionMode = null;

	// first visible row, per browsed path
	private final HashMap<String, Integer> scrollPositions = new HashMap<String, Integer>();

	// Navigation history
	private SparseArray<Stack<MediaItem>> history = new SparseArray<Stack<MediaItem>>();
	/**
	 * Server that the saved history belongs to. A null value makes refresh start from the home
	 * root; run() sets it from the client on each successful fetch.
	 */
	private ServerDescriptor currentServer = null;
	/**
	 * Listing currently on screen. onItemClick indexes into it, so its order must match the
	 * adapter positions.
	 */
	private MediaItemList items = null;
	/**
	 * Key into the history SparseArray; each tab keeps its own stack.
	 */
	private int currentTab = DEFAULT_TAB;
	/**
	 * Set only by onPageSelected; loadHome uses it as the path of the root item.
	 */
	private String browsingRoot;
	LocalCacheManager cacheManager = null;
	/**
	 * Stays null below Honeycomb, and the download features check for that.
	 */
	DownloadManager downloadManager = null;
	/**
	 * Both maps are keyed by DownloadManager id. The second gives the playlist file to refresh
	 * when that download finishes.
	 */
	// Filled by the download worker, emptied by the receiver on the main thread
	Map<Long, LocalCacheItem> downloads = Collections.synchronizedMap(new HashMap<Long, LocalCacheItem>());
	/**
	 * Only downloads started from a playlist get an entry here; the receiver removes the entry on
	 * success or failure.
	 */
	Map<Long, String> offlinePlaylists = Collections.synchronizedMap(new HashMap<Long, String>());

	DummyFragmentAdapter tabAdapter;
	private ViewPager viewPager;
	private TabPageIndicator tabIndicator;

	/**
	 * Registered in onCreate only when a DownloadManager exists. It ignores any completed download
	 * id not found in downloads, such as downloads started by other apps.
	 */
	BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void onReceive(Context context, Intent intent) {
			// A missing extra gives 0, which is not a key in downloads, so nothing happens.
			long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L);
			if (downloads.containsKey(id)) {
				LocalCacheItem item = downloads.get(id);
				DownloadManager.Query myDownloadQuery = new DownloadManager.Query();
				myDownloadQuery.setFilterById(id);

				// The completion broadcast is sent for failed downloads too, so the final status
				// has to be read from the manager.
				Cursor c = downloadManager.query(myDownloadQuery);
				if (c.moveToFirst()) {
					int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
					int columnReason = c.getColumnIndex(DownloadManager.COLUMN_REASON);
					int status = c.getInt(columnIndex);
					int reason = c.getInt(columnReason);
					if (status ==  DownloadManager.STATUS_SUCCESSFUL) {
						Log.i(LOG_TAG, String.format("Successful file download to %s", item.getLocation()));
						LocalCacheManager cacheMgr = new LocalCacheManager(Browser.this);
						// Records the file as cached so that getLocalCachedFile finds it
						// afterwards.
						cacheMgr.saveInCache(item);
						downloads.remove(id);
						String localPlaylist = offlinePlaylists.get(id);
						if (localPlaylist != null) {
							try {
								offlinePlaylists.remove(id);
								File playlist = new File(localPlaylist);
								// Updates the playlist file's modification time before asking for
								// a media scan.
								playlist.setLastModified(System.currentTimeMillis());
								MediastationUtils.runMediaScan(Browser.this);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// Redraws the visible rows so that any cache state they show is brought up
						// to date.
						currentView.invalidateViews();
					} else if (status ==  DownloadManager.STATUS_FAILED) {
						Log.e(LOG_TAG, String.format("Error %d while downloading file to %s", reason, item.getLocation()));
						downloads.remove(id);
						offlinePlaylists.remove(id);
					}
				}
				c.close();
			}
		}
	};

	/**
	 * Runs on the main thread and receives what run() posts. A message with a bundle is a listing
	 * to display. MESSAGE_KO shows the error page. MESSAGE_OK has no bundle and matches neither
	 * branch, so it only hides the spinner.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.peekData() != null) {
				Bundle data = msg.getData();

				setTitle(data.getString(KEY_TITLE));

				boolean doListAdapter = true;

				// Replaces the listing that clicks index into; from here on, positions refer to
				// this list.
				items = (MediaItemList) data.getSerializable(KEY_ITEMS);

				flipper.setDisplayedChild(0);
				getSupportActionBar().show();

				DisplayMode mode = (DisplayMode) data
						.getSerializable(KEY_MODE);

				if (mode == DisplayMode.GRID) {
					// a leading entry whose thumb ends with "*" is not shown in grid display
					if (items.size() > 0) {
						MediaItem shuffle = items.get(0);
						if (shuffle.getThumb().endsWith("*"))
							items.remove(0);
					}
					details.setVisibility(View.GONE);
					gridview.setVisibility(View.VISIBLE);
					currentView = gridview;
					gridview.setAdapter(new MediaThumbAdapter(Browser.this, gridview, items));
					doListAdapter = false;
				} else if (mode == DisplayMode.ALBUM) {
					// run() sends an empty artist when the tracks disagree, so that case is shown
					// as various artists.
					String html = data.getString(KEY_ARTIST);
					if (html == null || html.length() == 0)
						html = getString(R.string.various_artists);
					html = "<b>" + html + "</b>";
					if (items != null) {
						// html already contains the bold tags at this point, so the line break is
						// always added.
						if (html.length() != 0)
							html += "<br>";
						html += getResources().getQuantityString(R.plurals.track_count, items.size(), items.size());
						// Sums the track durations, read as seconds. For example, 4000 gives
						// "1:06:40", and 245 gives "0:04:05", which the check below trims to
						// "04:05".
						int duration = 0;
						for (MediaItem item : items) {
							duration += item.getDurationTime();
						}
						if (duration != 0) {
							String tmp = String.format("%d:%02d:%02d", duration / 3600, (duration % 3600) / 60, duration % 60);
							if (tmp.startsWith("0:"))
								tmp = tmp.substring(2);
							html += "<br>" + tmp;
						}
					}
					detailsAlbum.setText(Html.fromHtml(html));

					// The album name replaces the folder title set above.
					setTitle(data.getString(KEY_ALBUM));

					details.setVisibility(View.VISIBLE);
					gridview.setVisibility(View.GONE);
					currentView = getListView();

					BackgroundImageLoader loader = new BackgroundImageLoader(getApplicationContext());
					// The thumb is empty when the tracks come from several albums;
					// R.drawable.cd_music_full is passed as the default image.
					loader.DisplayImage(detailsCover, data.getString(KEY_THUMB), R.drawable.cd_music_full, Utils.GetThumbnailDownloadMode(Browser.this));
				} else {
					details.setVisibility(View.GONE);
					detailsCover.setImageDrawable(null);
					gridview.setVisibility(View.GONE);
					currentView = getListView();
				}

				// The grid has already set its own adapter; list and album layouts share the list
				// adapter.
				if (doListAdapter && items != null) {
					setListAdapter(new MediaItemAdapter(Browser.this, R.layout.item, items));
				}
				// Restores the first visible row that onItemClick saved for this path, so going
				// back returns to the same place in the list.
				if (currentView != null) {
					Integer pos = scrollPositions.get(data.getString(KEY_PATH));
					if (pos != null)
						currentView.setSelection(pos);
				}
			} else if (msg.what == MESSAGE_KO) {
				// Child 1 is the start or error page, with the retry and settings buttons handled
				// by onRetry and onSettings.
				flipper.setDisplayedChild(1);
				getSupportActionBar().hide();
				loading.setVisibility(View.GONE);
				buttons.setVisibility(View.VISIBLE);
				Toast.makeText(Browser.this, getString(R.string.error_connect), Toast.LENGTH_LONG).show();
			}
			// Every message, including MESSAGE_OK, hides the title-bar spinner.
			setSupportProgressBarIndeterminateVisibility(false);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before any content is set.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.browser);

		// The action bar stays hidden until the first listing arrives, when the handler shows it.
		getSupportActionBar().hide();
		flipper = (ViewFlipper) findViewById(R.id.flipper);
		details = findViewById(R.id.details);
		player = findViewById(R.id.player);
		detailsCover = (ImageView) findViewById(R.id.cover);
		detailsAlbum = (TextView) findViewById(R.id.album);
		gridview = (GridView) findViewById(R.id.grid);
		playerCover = (ImageView) findViewById(R.id.pcover);
		playerTitle = (TextView) findViewById(R.id.ptitle);
		playerArtist = (TextView) findViewById(R.id.partist);
		playerPlay = (ImageButton) findViewById(R.id.pplay);
		loading = (ProgressBar) findViewById(R.id.loading);
		buttons = findViewById(R.id.buttons);
		progress = null;
		getListView().setOnItemClickListener(this);
		getListView().setOnItemLongClickListener(this);
		gridview.setOnItemLongClickListener(this);
		gridview.setOnItemClickListener(this);
		gridview.setSelector(new ColorDrawable(0));
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		cacheManager = new LocalCacheManager(this);

		// download() calls allowScanningByMediaScanner, which requires API 11, so the download
		// manager and receiver are set up only from Honeycomb on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
			if (downloadManager != null) {
				registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
			}
		}

		Intent intent = getIntent();
		// When started from the launcher, the start page is shown until a listing loads.
		if (intent != null && intent.getCategories() != null && intent.getCategories().contains(Intent.CATEGORY_LAUNCHER)) {
			flipper.setDisplayedChild(1);
			getSupportActionBar().hide();
		}

		// Initialize
		(new Thread(new Runnable() {
			@Override
			public void run() {
				// Loads application data off the main thread.
				MediastationApplication.getInstance(Browser.this).load();
			}
		})).start();
		connection = new PlayerConnection(this, true);
		connection.initialize(false);
		// Restores the server, tab and history from preferences before the tabs are set up, so the
		// restored currentTab decides the initial tab.
		reload();

		viewPager = (ViewPager) findViewById(R.id.pager);
		tabIndicator = (TabPageIndicator) findViewById(R.id.indicator);

		tabAdapter = new DummyFragmentAdapter();
		viewPager.setAdapter(tabAdapter);
		tabIndicator.setOnPageChangeListener(this);
		// Setting the initial item makes the pager report a page change only when it differs from
		// page 0, so tab 0 needs the explicit call below to set browsingRoot and load.
		tabIndicator.setViewPager(viewPager, currentTab);
		if (currentTab == 0) {
			onPageSelected(0);
		}

	}
	
	@Override
	public void onRestart() {
		// reload comes first so that a server change clears the history before refresh loads
		// anything.
		reload();
		refresh();
		super.onRestart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The connection starts here and is suspended in onPause; the listener is registered and
		// removed in the same pair.
		connection.start();
		MediastationApplication.getInstance(this).addPlayerModeChangedListener(this);
	}

	@Override
	public void onPause() {
		// Dismisses any open dialog before the activity leaves the screen.
		hideProgressDialog();
		// State is saved only after a server has loaded, so an earlier saved state stays untouched
		// until then.
		if (currentServer != null) {
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString(STATE_SERVER, currentServer.toString());
			edit.putInt(STATE_TAB, currentTab);
			// Each entry is saved as the string of its item's JSON, as reload reads it.
			JSONArray stack = new JSONArray();
			for (MediaItem item : getHistory())
				stack.put(item.toString());
			edit.putString(STATE_STACK, stack.toString());
			edit.commit();
		}
		// Pauses the player connection and stops listening for player mode changes while the
		// activity is not visible.
		connection.suspend();
		MediastationApplication.getInstance(this).removePlayerModeChangedListener(this);
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// unregisterReceiver throws when the receiver was never registered, as happens below
		// Honeycomb; the empty catch absorbs that.
		try {
			stopThumbLoaderThreads();
			unregisterReceiver(downloadReceiver);
		} catch (Exception e) {}
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebuilds the grid adapter after stopping its loaders, but only when the grid is the
		// current view.
		stopThumbLoaderThreads();
		if (currentView != getListView())
			gridview.setAdapter(new MediaThumbAdapter(Browser.this, gridview, items));
	}

	@Override
	public void setTitle(int titleId) {
		setTitle(getString(titleId));
	}

	@Override
	public void setTitle(CharSequence title) {
		setTitle(title.toString());
	}

	protected void setTitle(String title) {
		String sub = MediastationApplication.getInstance(this).getRemoteName();
		getSupportActionBar().setSubtitle(sub);
		getSupportActionBar().setTitle(title);
	}

	/**
	 * Creates the current tab's stack on first use, so callers never get null. Each tab keeps a
	 * separate history.
	 */
	public Stack<MediaItem> getHistory() {
		Stack<MediaItem> hist = history.get(currentTab);
		if (hist == null) {
			hist = new Stack<MediaItem>();
			history.put(currentTab, hist);
		}
		return hist;
	}

	@Override
	public void onPlayerModeChanging() {
		showProgressDialog();
	}

	@Override
	public void onPlayerModeChanged() {
		if (getHistory().size() > 0)
			setTitle(getHistory().lastElement().getTitle());
	}

	protected void showProgressDialog() {
		progress = ProgressDialog.show(this, "", getString(R.string.loading));
	}

	protected void hideProgressDialog() {
		if (progress != null) {
			progress.dismiss();
			progress = null;
		}
	}

	protected void stopThumbLoaderThreads() {
		// The adapter is null after loadContent or loadHome have cleared the grid.
		MediaThumbAdapter g = (MediaThumbAdapter) gridview.getAdapter();
		if (g != null)
			g.stopImageLoader();
	}

	@Override
	public void onBackPressed() {
		// if we are not at the root navigation level, return to
		// the previous. Otherwise, go to the home screen
		if (getHistory().size() > 1) {
			// Pops one level, then reloads the item that is now on top.
			getHistory().pop();
			refresh();
		} else {
			// At the root, going back opens the home screen and closes this activity.
			Intent homeIntent = new Intent(Intent.ACTION_MAIN);
			homeIntent.addCategory(Intent.CATEGORY_HOME);
			startActivity(homeIntent);
			finish();
		}

	}

	protected void onBack(View v) {
		onBackPressed();
	}

	/**
	 * Restores saved state only when no server is known yet, then checks it against the server
	 * currently configured.
	 */
	protected void reload() {
		// load last state from shared preferences if necessary
		if (currentServer == null) {
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs.contains(STATE_SERVER)) {
				currentServer = ServerDescriptor.fromString(prefs.getString(STATE_SERVER, null));
				// A missing tab is read as -1; in that case the saved history is not restored.
				currentTab = prefs.getInt(STATE_TAB, -1);
				if (currentTab == -1) {
					currentTab = DEFAULT_TAB;
				} else {
					try {
						// Entries were saved from the bottom of the stack up, so pushing them in
						// the same order puts the deepest item back on top.
						history.clear();
						String stack = prefs.getString(STATE_STACK, null);
						JSONArray jstack = new JSONArray(stack);
						for (int i = 0; i < jstack.length(); i++) {
							JSONObject jobj = new JSONObject(jstack.getString(i));
							MediaItem item = new MediaItem(jobj);
							getHistory().push(item);
						}
					} catch (JSONException e) {
						// Unparsable state is dropped, so the next refresh starts at home.
						currentServer = null;
						history.clear();
					}
				}
			}
		}

		MediastationClient client = new MediastationClient(this);
		// When the configured server differs from the restored one, the history belongs to the old
		// server and is cleared. A null currentServer also ends up here, which only clears history
		// that is already empty.
		if (!client.getServer().equals(currentServer)) {
			// current server changed. reset history
			currentServer = null;
			history.clear();
		}
	}

	/**
	 * Loads the home root when there is no server or no history; otherwise it reloads the top of
	 * the current tab's stack.
	 */
	protected void refresh() {
		if (currentServer == null || getHistory().size() == 0)
			loadHome();
		else
			loadContent();
	}

	/**
	 * Replaces the tab's history with a single root item at browsingRoot and loads it.
	 */
	protected void loadHome() {
		getHistory().clear();
		stopThumbLoaderThreads();
		setListAdapter(null);
		gridview.setAdapter(null);
		details.setVisibility(View.GONE);
		setTitle(R.string.app_name);
		MediaItem root = new MediaItem();
		root.setContainer(true);
		root.setPath(browsingRoot);
		root.setTitle(getString(R.string.app_name));
		getHistory().push(root);
		loadContent();
	}

	@SuppressWarnings("deprecation")
	protected void loadContent() {
		stopThumbLoaderThreads();
		if (actionMode != null)
			actionMode.finish();
		setSupportProgress(Window.PROGRESS_END);
		setSupportProgressBarIndeterminateVisibility(true);
		details.setVisibility(View.GONE);
		gridview.setAdapter(null);
		setListAdapter(null);
		Thread t = new Thread(this);
		t.start();
		connection.start();
		// The up arrow is shown only below the root level.
		getSupportActionBar().setDisplayHomeAsUpEnabled(getHistory().size() > 1);
	}

	/**
	 * Saves the scroll position for the current path, then picks an action from the item:
	 * containers are opened, and files are handled by type, compared without regard to case.
	 */
	protected void onItemClick(int position) {
		if (currentView != null) {
			int firstPosn = currentView.getFirstVisiblePosition();
			String path = getHistory().peek().getPath();
			scrollPositions.put(path, firstPosn);
		}
		MediaItem item = items.get(position);
		if (item.isContainer()) {
			getHistory().push(item);
			refresh();
		} else if (item.getType().equalsIgnoreCase("audio")) {
			// Passes the whole listing and the position to the player, so that playback can move
			// on to the next tracks.
			connection.play(items, position);
			Intent intent = new Intent(this, AudioPlayer.class);
			startActivityForResult(intent, MediastationApplication.QUITABLE_ACTIVITY);
		} else if (item.getType().equalsIgnoreCase("image")) {
			Intent intent = new Intent(this, ImageViewer.class);
			// ImageViewer gets the full listing and the index so it can page through the images.
			intent.putExtra(KEY_ITEMS, (Parcelable) items);
			intent.putExtra("index", position);
			startActivity(intent);
		} else if (item.getType().equalsIgnoreCase("video")) {
			try {
				MediastationClient client = new MediastationClient(Browser.this);
				// A null URL means the server gave no token, and the user sees a connection error.
				String url = client.getUrlWithToken(item.getPath());
				if (url == null) {
					Toast.makeText(Browser.this, R.string.error_connect, Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse(url), item.getMimeType());
					startActivity(intent);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(Browser.this, R.string.no_handler_found, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View target, int position, long id) {
		this.onItemClick(position);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When a player screen reports that the app should quit, this activity finishes too.
		if (requestCode == MediastationApplication.QUITABLE_ACTIVITY) {
			if (resultCode == MediastationApplication.RES_APP_QUIT)
				finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		// Menu ids are string resource ids. The display toggle shows whichever mode is not
		// currently active.
		menu.add(0, R.string.player_mode, 0, R.string.player_mode)
			.setIcon(getResources().getDrawable(R.drawable.ic_action_pod)) 
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		SubMenu sub = menu.addSubMenu("Other");
		sub.add(0, R.string.top, 0, R.string.top);
		sub.add(0, R.string.reload, 0, R.string.reload);
		if (MediastationApplication.getInstance(this).getDisplayMode() == MediastationApplication.Display.LIST)
			sub.add(0, R.string.display_grid, 0, R.string.display_grid);
		else
			sub.add(0, R.string.display_list, 0, R.string.display_list);
		sub.add(0, R.string.prefs, 0, R.string.prefs);
		sub.add(0, R.string.quit, 0, R.string.quit);
		// Gives the overflow submenu its own icon and keeps it always visible.
		MenuItem item = sub.getItem();
		item.setIcon(R.drawable.abs__ic_menu_moreoverflow_holo_dark);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				// At the root, returning false leaves the up button to default handling.
				if (getHistory().size() > 1)
					onBackPressed();
				else
					ret = false;
				break;
			case R.string.prefs:
				showPreferences();
				break;
			case R.string.top:
				loadHome();
				break;
			case R.string.reload:
				refresh();
				break;
			case R.string.player_mode:
				PlayerModeChooser.choosePlayerMode(this);
				break;
			case R.string.display_list:
			case R.string.display_grid:
				// Saved rows belong to the previous layout, so they are cleared before switching.
				scrollPositions.clear();
				MediastationApplication.getInstance(this).toggleDisplay();
				invalidateOptionsMenu();
				refresh();
				break;
			case R.string.quit:
				// clear saved history so the next state restoration doesn't activate
				// again
				history.clear();
				// Also resets the tab, so the state saved by onPause starts from the default tab.
				currentTab = DEFAULT_TAB;
				MediastationApplication.getInstance(this).quit(this);
				break;
			default:
				ret = false;
		}
		return ret;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Reads from whichever view is current, list or grid; a null item leaves the long press
		// unconsumed.
		MediaItem item = (MediaItem)currentView.getItemAtPosition(position);
		if (item == null) {
			return false;
		}
		actionMode = startActionMode(new MediaItemActionMode(item));
		return true;
	}

	private void confirmDownload(final MediaItem rootItem) {
		// On a mobile network the user confirms before the download starts; on other networks it
		// starts at once.
		if (MediastationUtils.getActiveNetworkType(this) == ConnectivityManager.TYPE_MOBILE) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.app_name))
			.setIcon(android.R.drawable.ic_dialog_info)
			.setMessage(R.string.download_mobile)
			.setCancelable(false)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					download(rootItem);
				}
			})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			download(rootItem);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void download(final MediaItem rootItem) {
		showProgressDialog();

		(new Thread(new Runnable() {
			public void run() {
				MediastationClient client = new MediastationClient(Browser.this);
				List<MediaItem> items = getItemsToProcess(rootItem, client);
				boolean hasPlaylist = (rootItem.getItemType() == MediaItem.ItemType.PLAYLIST);
				// Computed for every item, but used only when the root is a playlist.
				String localPlaylist = LocalCacheManager.getLocalPlaylistFile(rootItem);
				List<String> offlinePlaylist = new ArrayList<String>();

				for (MediaItem item : items) {
					String url = client.getUrlWithToken(item.getPath());
					// Without a URL (no token from the server) the file is skipped
					if (url == null) continue;
					Uri uri = Uri.parse(url);
					DownloadManager.Request request = new DownloadManager.Request(uri);

					request.setTitle(item.getTitle());
					request.setMimeType(item.getMimeType());

					LocalCacheManager.DefaultCacheLocation cachePath = LocalCacheManager.getDefaultLocationInCache(item);
					Log.d(LOG_TAG, "Requesting download to " + cachePath.getFullPath());
					// The parent folder is created first; if it cannot be written, the file is
					// skipped and left out of the playlist.
					File dir = new File(cachePath.getFullPath()).getParentFile();
					try {
						dir.mkdirs();
						if (dir.canWrite() == false)
							throw new IOException();
					} catch (Exception e) {
						Log.e(LOG_TAG, String.format("Cannot write file to %s", dir.getAbsolutePath()));
						continue;
					}

					// Added before the cache check, so files that are already cached still appear
					// in the written playlist.
					offlinePlaylist.add(cachePath.getSubPath());

					LocalCacheManager.LocalCacheFile localCachedFile = cacheManager.getLocalCachedFile(item);
					// Files with a valid cached copy are not downloaded again.
					if (localCachedFile != null && localCachedFile.getCacheState() == LocalCacheManager.LocalCacheFile.CacheState.VALID) {
						continue;
					}
					File file = new File(cachePath.getFullPath());
					try {
						// Removes any older file at the destination before the new download is
						// queued.
						file.delete();
					} catch (Exception e) {
						e.printStackTrace();
					}
					request.setDestinationUri(Uri.fromFile(file));
					request.allowScanningByMediaScanner();
					long id = downloadManager.enqueue(request);
					LocalCacheItem dl = new LocalCacheItem(item, cachePath.getFullPath());
					// The receiver looks this entry up by id when the download finishes.
					downloads.put(id, dl);
					if (hasPlaylist) {
						offlinePlaylists.put(id, localPlaylist); 
					}
				}
				// Writes the #EXTM3U header and then one cache sub-path per line. For example, two
				// files give three lines.
				if (hasPlaylist && offlinePlaylist.size() > 0) {
					try {
						FileWriter f = new FileWriter(localPlaylist);
						BufferedWriter w = new BufferedWriter(f);
						w.write("#EXTM3U");
						w.newLine();
						for (String entry : offlinePlaylist) {
							w.write(entry);
							w.newLine();
						}
						w.close();
						f.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// View and dialog changes must run on the main thread.
				runOnUiThread(new Runnable() {
					public void run() {
						currentView.invalidateViews();					
						hideProgressDialog();
						Toast.makeText(Browser.this, R.string.offlining, Toast.LENGTH_SHORT).show();
					}
				});
			}
		})).start();
	}

	/**
	 * Returns the item itself if it is a file; otherwise it fetches one level of its children from
	 * the server. Child containers are added as they are and not expanded. If the fetch or parsing
	 * fails, it returns whatever was parsed before the failure, which may be nothing.
	 */
	private List<MediaItem> getItemsToProcess(final MediaItem rootItem, MediastationClient client) {
		List<MediaItem> items = new ArrayList<MediaItem>();
		if (rootItem.isFile())
			items.add(rootItem);
		else {
			try {
				JSONArray array = client.getJSONArray(rootItem.getPath());
				for (int i = 0; i < array.length(); i++) {
					JSONObject json = array.getJSONObject(i);
					MediaItem item = new MediaItem(json);
					items.add(item);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return items;
	}

	private void removeFromCache(final MediaItem rootItem) {
		// A progress dialog is shown only for containers, which need a server fetch;
		// hideProgressDialog does nothing when no dialog is open.
		if (rootItem.isContainer())
			showProgressDialog();
		(new Thread(new Runnable() {
			public void run() {
				MediastationClient client = new MediastationClient(Browser.this);
				List<MediaItem> items = getItemsToProcess(rootItem, client);
				for (MediaItem item : items) {
					cacheManager.removeFromCache(item);
				}
				if (rootItem.getItemType() == MediaItem.ItemType.PLAYLIST) {
					// A playlist also has its generated m3u file deleted.
					MediastationUtils.deletePlaylist(Browser.this, LocalCacheManager.getLocalPlaylistFile(rootItem));
				}
				MediastationUtils.runMediaScan(Browser.this);
				runOnUiThread(new Runnable() {
					public void run() {
						currentView.invalidateViews();					
						hideProgressDialog();
					}
				});
			}
		})).start();
	}

	private void showProperties(final MediaItem item) {
		Toast.makeText(this, "Not yet implemented", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Takes a View so it can act as a click handler, as the retry button on the error page does.
	 */
	public void onRetry(View v) {
		refresh();
	}

	public void onSettings(View v) {
		showPreferences();
	}

	public void showPreferences() {
		Intent i = new Intent(this, Preferences.class);
		startActivity(i);
	}

	@Override
	public void run() {
		try {
			MediaItem item = getHistory().peek();

			// get items from server
			MediastationClient client = new MediastationClient(this);
			// Records which server the history now belongs to; onPause saves it and reload
			// compares against it.
			currentServer = client.getServer();
			JSONArray array = client.getJSONArray(item.getPath());
			// A null listing counts as a failure and leads to MESSAGE_KO.
			if (array == null)
				throw new Exception();

			boolean onlyPhotos = true;
			boolean onlySongs = true;
			boolean sameAlbum = true;
			boolean hasRadio = false;
			// artist keeps the artist shared by all items and becomes empty once any item differs;
			// album keeps the first item's album for the sameAlbum check.
			String artist = new String();
			String album = new String();
			String thumb = new String();
			DisplayMode mode = DisplayMode.LIST;
			MediaItemList items = new MediaItemList();
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				MediaItem mi = new MediaItem(json);

				// Classification uses mi, while the list gets a separately parsed copy of the same
				// JSON.
				items.add(new MediaItem(json));

				if (mi.getItemType() != MediaItem.ItemType.FILE_PHOTO)
					onlyPhotos = false;
				if (mi.getItemType() != MediaItem.ItemType.FILE_AUDIO)
					onlySongs = false;

				if (mi.getExtra().equals(MediaItem.EXTRA_RADIO)) {
					hasRadio = true;
				}

				// The first item sets the reference values, and sameAlbum is false unless that
				// first item is a song.
				if (i == 0) {
					if (mi.getItemType() != MediaItem.ItemType.FILE_AUDIO)
						sameAlbum = false;
					artist = mi.getArtist();
					album = mi.getAlbum();
					thumb = mi.getThumb();
				} else {
					if (!artist.equals(mi.getArtist()))
						artist = "";
					if (!album.equals(mi.getAlbum()))
						sameAlbum = false;
				}
			}
			// Any radio entry forces the list layout. All songs give the album layout: one shared
			// album keeps its name and first thumb, while mixed albums use the folder title and no
			// thumb. All photos, or the grid preference, give the grid. An empty listing leaves
			// onlySongs true, so it is shown as an empty album.
			if (!hasRadio) {
				if (onlySongs) {
					mode = DisplayMode.ALBUM;
					if (!sameAlbum) {
						album = item.getTitle();
						thumb = "";
					}
				} else if (onlyPhotos || MediastationApplication.getInstance(this).getDisplayMode() == MediastationApplication.Display.GRID)
					mode = DisplayMode.GRID;
			}
			Bundle data = new Bundle();
			data.putString(KEY_PATH, item.getPath());
			data.putString(KEY_TITLE, item.getTitle());
			data.putSerializable(KEY_MODE, mode);
			data.putString(KEY_ARTIST, artist);
			data.putString(KEY_ALBUM, album);
			data.putString(KEY_THUMB, thumb);
			data.putSerializable(KEY_ITEMS, items);

			Message msg = Message.obtain();
			// Message.obtain leaves what at 0; the handler recognises this message by its data
			// bundle.
			msg.setData(data);
			handler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(MESSAGE_KO);
			return;
		}
		// Sent after the listing message; it has no bundle, so the handler only hides the spinner.
		handler.sendEmptyMessage(MESSAGE_OK);
	}

	@Override
	public boolean onImageLoaded(ImageView view, Drawable drawable, Bundle extras) {
		if (extras != null && extras.containsKey("position")) {
			MediaItem mi = (MediaItem)getListView().getItemAtPosition(extras.getInt("position"));
			mi.setThumbnail(view.getDrawable());
		}
		return true;
	}

	//
	// Player connection
	//

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public Class<?> getServiceClass() {
		return StationPlayer.class;
	}

	@Override
	public TextView getArtistView() {
		return playerArtist;
	}

	/**
	 * This screen supplies only the title, artist, cover and play button; the other view getters
	 * return null.
	 */
	@Override
	public TextView getAlbumView() {
		return null;
	}

	@Override
	public TextView getTitleView() {
		return playerTitle;
	}

	@Override
	public TextView getIndexView() {
		return null;
	}

	@Override
	public TextView getPositionView() {
		return null;
	}

	@Override
	public TextView getTotalView() {
		return null;
	}

	@Override
	public String getStoppedString() {
		return getString(R.string.stopped);
	}

	@Override
	public String getPlayingString() {
		return getString(R.string.playing);
	}

	@Override
	public String getPausedString() {
		return getString(R.string.paused);
	}

	@Override
	public TextView getStatusView() {
		return null;
	}

	@Override
	public ImageView getCoverView() {
		return playerCover;
	}

	@Override
	public boolean getReflectionForCover(final MediaItem item) {
		return false;
	}

	@Override
	public SeekBar getSeekBar() {
		return null;
	}

	@Override
	public ImageButton getPlayButton() {
		return playerPlay;
	}

	@Override
	public TextView getNothingPlayingView() {
		return null;
	}

	@Override
	public int getNothingPlayingImageId() {
		// 0 is returned because no nothing-playing image is supplied.
		return 0;
	}

	/**
	 * The play and next button handlers pass the event straight to the player connection.
	 */
	public void onPlay(View target) {
		connection.onPlay(target);
	}

	public void onNext(View target) {
		connection.onNext(target);
	}

	@Override
	public void updateCurrentItem(MediaItem item, int index, int count,	Intent intent) {
		hideProgressDialog();
		// The mini-player is shown only while an item is current. Any progress dialog from a
		// player mode change is closed here and in the other player updates.
		player.setVisibility(item == null ? View.GONE : View.VISIBLE);
		connection.doUpdateCurrentItem(item, index, count, intent);
	}

	@Override
	public void updateCurrentTime(int time, Intent intent) {
		hideProgressDialog();
		connection.doUpdateCurrentTime(time, intent);
	}

	@Override
	public void onAudioStateChanged(StationPlayerBase.State state, Intent intent) {
		hideProgressDialog();
		// The mini-player is hidden once playback stops.
		player.setVisibility(state == StationPlayerBase.State.STOPPED ? View.GONE : View.VISIBLE);
		connection.doAudioStateChanged(state, intent);
	}

	@Override
	public int getPlayIconId() {
		return R.drawable.miniplayer_play;
	}

	@Override
	public int getPauseIconId() {
		return R.drawable.miniplayer_pause;
	}

	@Override
	public String getNothingPlayingString() {
		return null;
	}

	@Override
	public MediastationClient.Mode getThumbDownloadMode() {
		return Utils.GetThumbnailDownloadMode(this);
	}

	@Override
	public String getRemoteUID() {
		return MediastationApplication.getInstance(this).getRemoteUID();
	}

	public void onPlayer(View target) {
		Intent intent = new Intent(this, AudioPlayer.class);
		startActivityForResult(intent, MediastationApplication.QUITABLE_ACTIVITY);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The player connection handles keys first; only keys it does not consume go to the
		// default handling.
		return connection.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return connection.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
	}

	public boolean isPlayingRemote() {
		// True when playback is set to the remote player rather than the local one.
		return MediastationApplication.getInstance(this).getPlayer() == MediastationBaseApplication.Player.REMOTE;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int index, float offset, int pixels) {
	}

	@Override
	public void onPageSelected(int index) {
		// Maps the tab to its server root. currentTab must change before refresh, because
		// getHistory uses it to pick the stack. For example, opening the video tab with an empty
		// stack makes loadHome push the video root.
		switch (index) {
		case 0:
			browsingRoot = BROWSING_ROOT + MediaItem.ROOT_PHOTO;
			break;
		case 1:
			browsingRoot = BROWSING_ROOT + MediaItem.ROOT_AUDIO;
			break;
		case 2:
			browsingRoot = BROWSING_ROOT + MediaItem.ROOT_VIDEO;
			break;
		default:
			browsingRoot = BROWSING_ROOT;
		}
		currentTab = index;
		refresh();
	}
}
