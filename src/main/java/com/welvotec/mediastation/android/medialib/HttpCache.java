package com.welvotec.mediastation.android.medialib;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

/**
 * The HttpCache class is a manager for use in http clients. It stores remote files to the external storage of the Android device, along with the expiration date. If there is no such external storage, it uses internal one.
 * 
 */
public class HttpCache {
	/**
	 * Base directory where we will cache downloaded files.
	 */
	private String cachePath;
	/**
	 * Maximum physical size allocated for the cache.
	 */
	private long cacheSize = 0;

	/**
	 * Prefers external cache storage and falls back to internal; basePath overrides both. Any
	 * failure sets the size to 0, which disables the cache.
	 */
	public HttpCache(Context context, String basePath, long maxCacheSize) {
		try {
			File cacheDir = context.getExternalCacheDir();
			if (cacheDir == null) {
				cacheDir = context.getCacheDir();
			}
			if (basePath == null && cacheDir == null) throw new Exception();

			this.cachePath = (basePath == null) ? cacheDir.getAbsolutePath() : basePath;
			// File paths are built by string concatenation, so the directory needs a trailing
			// slash.
			if (!cachePath.endsWith("/")) cachePath += "/";
			File cachedir = new File(cachePath);
			cachedir.mkdirs();
			cacheSize = maxCacheSize;
			// With a zero limit, purgeCache deletes every file, clearing leftovers from earlier
			// runs.
			if (cacheSize == 0) purgeCache();
		} catch (Exception e) {
			cacheSize = 0;
		}
	}

	public boolean isEnabled() {
		return cacheSize > 0;
	}

	protected String getFileNameFromUrl(String url) {
		return url.replaceAll("[.:/,%?&=*]", "+").replaceAll("[+]+", "+");
	}

	public InputStream checkCache(String url) {
		FileInputStream in = null;
		File file = new File(cachePath + getFileNameFromUrl(url));
		if (isEnabled() && file.exists() && file.canRead()) {
			try {
				// the last modification date holds the expire date
				long expires = file.lastModified();
				long now = System.currentTimeMillis();
				if (now > expires) {
					file.delete();
				} else {
					in = new FileInputStream(file);
				}
			} catch (FileNotFoundException e) {
			}
		}
		return in;
	}

	public InputStream storeCache(String url, String rfc822ExpiresDate, InputStream inputStream) {
		if (isEnabled()) {
			// Purging runs before the new file is written, so the new file is not counted against
			// the limit.
			purgeCache();

			// Parse the expiration string
			long epoch;
			try {
				// Without a parsable Expires date the response is passed through uncached.
				epoch = DateUtils.parseDate(rfc822ExpiresDate).getTime();
			} catch (DateParseException e1) {
				// can't parse, can't set last modification date
				return inputStream;
			}

			// Save the file contents on disk
			FileOutputStream file;
			File cached_file;
			try {
				cached_file = new File(cachePath + getFileNameFromUrl(url));
				file = new FileOutputStream(cached_file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return inputStream;
			}
			try {
				copyStream(inputStream, file);
				file.close();
			} catch (IOException e) {
				e.printStackTrace();
				IOUtils.closeQuietly(file);
				// The source stream is partly consumed by now, so there is nothing usable to
				// return.
				return null;
			}

			// set the last modification date to the expire date
			try {
				cached_file.setLastModified(epoch);
				// The original stream is used up, so the caller reads the copy on disk.
				inputStream = new FileInputStream(cached_file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				inputStream = null;
			}
		}
		return inputStream;
	}

	/**
	 * Purge all information from cache.
	 * 
	 * @return Returns true if it purges the cache of elements without further problems.
	 */
	public boolean clearCache() {
		boolean rc = true;
		File dir = new File(cachePath);
		File[] dirList = dir.listFiles();
		for (File file : dirList) {
			if (!file.delete()) {
				rc = false;
			}
		}
		return rc;
	}

	/**
	 * Delete expired files from the cache and then working over the current list of files compute the total sum of its sizes. If according to the result we are over the assigned limit purge less recent modified (LRM)
	 * files until we get back within the limit.
	 * 
	 */
	protected void purgeCache() {
		long now = System.currentTimeMillis();
		long totalSize = 0;
		File dir = new File(cachePath);
		File[] dirList = dir.listFiles();
		// The comparator's order decides which files are deleted first once the total exceeds the
		// limit.
		Arrays.sort(dirList, new LastModifiedFileComparator());
		for (File file : dirList) {
			long expires = file.lastModified();
			if (now > expires) {
				file.delete();
			} else {
				totalSize += file.length();
			}
		}
		if (totalSize > cacheSize) {
			for (File file : dirList) {
				if (file.exists()) {
					// Sizes must be read before deleting, because length() of a deleted file no
					// longer reports it.
					totalSize -= file.length();
					file.delete();
					if (totalSize <= cacheSize) return;
				}
			}
		}
	}

	protected static void copyStream(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[1024];
		int byteRead;
		while ((byteRead = is.read(buffer, 0, 1024)) != -1) {
			os.write(buffer, 0, byteRead);
		}
	}
}
