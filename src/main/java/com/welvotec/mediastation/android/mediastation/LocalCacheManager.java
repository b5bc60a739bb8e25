/*
 * Finds a media item's local copy on shared external storage and keeps a database of cached files,
 * reached through LocalCacheDao, in step with what is on disk. Items listed in the database are
 * checked against their file; unlisted items are looked for in a default folder chosen by media
 * type and registered when found. Each method opens its own DAO and closes it in a finally block.
 */
package com.welvotec.mediastation.android.mediastation;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.welvotec.mediastation.android.medialib.model.MediaItem;
import com.welvotec.mediastation.android.mediastation.db.LocalCacheDao;
import com.welvotec.mediastation.android.mediastation.db.LocalCacheItem;

import java.io.File;

public class LocalCacheManager {

	private static final String LOG_TAG = "LocalCacheManager";
	/**
	 * Default copies go under a Mediastation folder inside the platform's public Music, Pictures
	 * or Movies directory.
	 */
	private static final String LOCAL_PREFIX = "/Mediastation/";

	public static class DefaultCacheLocation {
		private String dirType;
		private String subPath;

		public DefaultCacheLocation() {
		}

		public DefaultCacheLocation(String dirType, String subPath) {
			this.setDirType(dirType);
			this.setSubPath(subPath);
		}

		public String getDirType() {
			return dirType;
		}

		public void setDirType(String dirType) {
			this.dirType = dirType;
		}

		public String getSubPath() {
			return subPath;
		}

		public void setSubPath(String subPath) {
			this.subPath = subPath;
		}

		public String getFullPath() {
			return Environment.getExternalStoragePublicDirectory(dirType) + LOCAL_PREFIX + subPath;
		}
	}

	public static class LocalCacheFile {
		private String fullPath;
		private CacheState cacheState;

		/**
		 * OBSOLETE means a readable copy exists whose modification time differs from the item's.
		 */
		public static enum CacheState {
			OBSOLETE, VALID
		}

		public String getFullPath() {
			return fullPath;
		}

		public void setFullPath(String fullPath) {
			this.fullPath = fullPath;
		}

		public CacheState getCacheState() {
			return cacheState;
		}

		public void setCacheState(CacheState cacheState) {
			this.cacheState = cacheState;
		}
	}

	public static String sanitizeFilename(String aString) {
		// Replaces each of : \ / * ? | < > ' " with an underscore, so "AC/DC" becomes "AC_DC" and
		// fits in one path segment.
		return aString.replaceAll("[:\\\\/*?|<>'\"]", "_");
	}

	private Context context;

	public LocalCacheManager(Context ctx) {
		this.context = ctx;
	}

	public static DefaultCacheLocation getDefaultLocationInCache(MediaItem item) {
		String dirType;
		String subPath = "";
		if (item.getItemType() == MediaItem.ItemType.FILE_AUDIO) {
			dirType = Environment.DIRECTORY_MUSIC;
			subPath += sanitizeFilename(item.getArtist()) + "/";
			subPath += sanitizeFilename(item.getAlbum()) + "/";
		} else if (item.getItemType() == MediaItem.ItemType.FILE_PHOTO) {
			dirType = Environment.DIRECTORY_PICTURES;
		} else if (item.getItemType() == MediaItem.ItemType.FILE_VIDEO){
			dirType = Environment.DIRECTORY_MOVIES;
		} else {
			return null;
		}
		
		Uri uri = Uri.parse(item.getPath());
		subPath += uri.getLastPathSegment();
		return new DefaultCacheLocation(dirType, subPath);		
		
	}

	public static String getLocalPlaylistFile(MediaItem item) {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) + LOCAL_PREFIX
				+ sanitizeFilename(item.getTitle()) + ".m3u";
	}

	/**
	 * Records an existing readable file in the database after setting its modification time from
	 * the entry's seconds value, so 1234 s becomes 1234000 ms. A failed time update is ignored; a
	 * failed insert returns false.
	 */
	public boolean saveInCache(LocalCacheItem localCache) {
		File cacheFile = new File(localCache.getLocation());
		if (!cacheFile.exists() || !cacheFile.canRead()) {
			return false;
		}
		try {
			cacheFile.setLastModified(localCache.getLastModified() * 1000L);
		} catch (Exception e) {
		}
		LocalCacheDao localCacheDao = new LocalCacheDao(context);
		try {
			localCacheDao.create(localCache);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			localCacheDao.close();
		}
		return false;
	}

	/**
	 * Returns a path with a VALID or OBSOLETE state, or null when no usable copy is known.
	 */
	public LocalCacheFile getLocalCachedFile(MediaItem item) {
		LocalCacheFile localCacheFile;
		LocalCacheItem localCache;
		File file;
		LocalCacheDao localCacheDao = new LocalCacheDao(context);
		localCacheFile = new LocalCacheFile();
		localCacheFile.setCacheState(LocalCacheFile.CacheState.VALID);
		try {

			// Is the file listed in the database?
			localCache = localCacheDao.findById(item.getLeafId());

			if (localCache != null) {

				boolean deleteCache = false;
				file = new File(localCache.getLocation());
				// For a listed entry, a readable file is VALID when the item's time equals the
				// stored one and OBSOLETE otherwise; an unreadable file returns null but keeps the
				// entry, and a missing file has its entry deleted.
				if (file.exists()) {
					if (file.canRead()) {
						localCacheFile.setFullPath(localCache.getLocation());
						if (item.getLastModified() == localCache.getLastModified()) {
							// File found in cache and readable and current
							Log.i(LOG_TAG, "Successfull cache hit for " + item.getId());
							return localCacheFile;
						} else {
							// File found in cache but date differs
							Log.w(LOG_TAG, "Cached file obsolete for " + item.getId());
							localCacheFile.setCacheState(LocalCacheFile.CacheState.OBSOLETE);
							return localCacheFile;
						}						
					} else {
						// File found in cache but not readable!
						Log.w(LOG_TAG, "Cached file not readable for " + item.getId());
					}

				} else {
					Log.e(LOG_TAG, "Cached file not found for " + item.getId());
					deleteCache = true;
				}
				
				// Drop the stale entry from disk and DB
				if (deleteCache) {
					try {
						file.delete();
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						localCacheDao.delete(localCache);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
				
				return null;

			} else {

				// Deduce where the file, as it, should be. 
				DefaultCacheLocation cacheLocation = getDefaultLocationInCache(item);
				if (cacheLocation == null) return null;
				
				// Is the file found?
				file = new File(cacheLocation.getFullPath());
				if (file.exists() && file.canRead()) {
					localCacheFile.setFullPath(cacheLocation.getFullPath());
					// Item times are in seconds and file times in milliseconds, so 1234 s must
					// match 1234000 ms; a mismatch marks the copy OBSOLETE, but it is still
					// returned and registered.
					if (file.lastModified() != item.getLastModified() * 1000L) {
						localCacheFile.setCacheState(LocalCacheFile.CacheState.OBSOLETE);
					}
					localCache = new LocalCacheItem(item, cacheLocation.getFullPath());
					// The entry keeps the file's own time, so a copy that differs stays OBSOLETE.
					localCache.setLastModified(file.lastModified() / 1000L);
					if (saveInCache(localCache)) {
						Log.i(LOG_TAG, "Cache was not listed in DB but looks OK on disk for " + item.getId());
					}
				} else {
					// No DB entry and no readable file on disk
					return null;
				}
				
			}

		} finally {
			localCacheDao.close();
		}

		return localCacheFile;
	}

	/**
	 * Deletes the listed file and then its entry; a failed file delete is only logged and the
	 * entry is still removed, while a DAO failure propagates after the DAO is closed.
	 */
	public void removeFromCache(MediaItem item) {
		LocalCacheDao localCacheDao = new LocalCacheDao(context);
		try {
			LocalCacheItem localCache = localCacheDao.findById(item.getLeafId());
			if (localCache != null) {
				try {
					new File(localCache.getLocation()).delete();
				} catch (Exception e) {
					e.printStackTrace();
				}
				localCacheDao.delete(localCache);
			}
		} finally {
			localCacheDao.close();
		}

	}

}
