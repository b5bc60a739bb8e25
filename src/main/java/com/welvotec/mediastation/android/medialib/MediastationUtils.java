/*
 * Static helpers for the media library with no shared state. They copy streams, load a drawable
 * from a URL, convert between colon-separated durations and seconds, and report the active network
 * type and the screen size. They also decode a downscaled bitmap from a file, remove MediaStore
 * playlist rows, strip filename extensions and start a media scan. deletePlaylist uses
 * getFilenameWithoutExtension to match playlists that are known only by name.
 */
package com.welvotec.mediastation.android.medialib;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class MediastationUtils {
	/**
	 * Copies in 1024-byte chunks until read returns -1; neither stream is closed, so the caller
	 * keeps ownership of both, and an exception just ends the copy.
	 */
	public static void copyStream(InputStream input, OutputStream output) {
		try {
			byte[] buffer = new byte[1024];
			for (;;) {
				int count = input.read(buffer, 0, buffer.length);
				if (count == -1) {
					break;
				}
				output.write(buffer, 0, count);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Returns null when the URL cannot be opened or decoded, after printing the exception to
	 * standard output.
	 */
	public static Drawable loadImageFromWebOperations(String url) {
		Drawable d = null;
	    try {
	    	InputStream is = (InputStream) new URL(url).getContent();
	    	d = Drawable.createFromStream(is, "src name");
	    	is.close();
	    } catch (Exception e) {
	    	System.out.println("Exc=" + e);
	    }
	    return d;
	}
	
	/**
	 * Parses from the rightmost field leftwards, so "1:02:03" gives 3*1 + 2*60 + 1*3600 = 3723 and
	 * "45" gives 45; any unparsable field, or more than four fields (which overruns the ratio
	 * table), yields 0.
	 */
	public static int durationToSeconds(String duration) {
		int total = 0;
		try {
			String[] values = duration.split(":");
			// Multipliers for seconds, minutes, hours and days, indexed from the rightmost field.
			int ratios[] = new int[] { 1, 60, 60 * 60, 24 * 60 * 60 };
			for (int i = values.length - 1, j = 0; i >= 0; i--, j++) {
				int value = Integer.parseInt(values[i]);
				total += ratios[j] * value;
			}
		} catch (Exception e) {
			total = 0;
		}
		return total;
	}

	/**
	 * Minutes are not split into hours: 125 gives "2:05" and 3725 gives "62:05".
	 */
	public static String secondsToDuration(int seconds) {
		int minutes;
	    minutes = seconds / 60;
	    seconds -= minutes * 60;
	    return String.format("%d:%02d", minutes, seconds);
	}
	
	/**
	 * Returns the ConnectivityManager network type constant of the active network, or -1 when
	 * there is no connectivity service or no active network.
	 */
	public static int getActiveNetworkType(Context c) {
		ConnectivityManager connectivityManager = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			if (activeNetworkInfo != null) {
				return activeNetworkInfo.getType();
			}
		}
		return -1;
	}
	
	public static Point getScreenSize(Context c) {
		DisplayMetrics metrics = c.getResources().getDisplayMetrics();
		return new Point(metrics.widthPixels, metrics.heightPixels);
	}
	
	/**
	 * Reads only the bounds first, then decodes with a power-of-two inSampleSize chosen by
	 * rounding log2(maxSide / minSize). For example, 4000x3000 with minSize 500 gives ratio 0.125,
	 * exponent 3 and factor 8, which decodes to 500x375. Because the exponent is rounded, 1000x800
	 * with minSize 600 (ratio 0.6, exponent 0.74 rounded to 1) decodes at factor 2 to 500x400,
	 * below minSize. Returns null on any failure.
	 */
	@TargetApi(4)
	public static Bitmap decodeImage(File file, int minSize) {
		Bitmap scaledBitmap = null;
		try {
			// Decode image size
			BitmapFactory.Options sizeOptions = new BitmapFactory.Options();
			// Bounds-only pass: fills outWidth and outHeight without allocating pixels, which is
			// why the file is opened a second time for the real decode.
			sizeOptions.inJustDecodeBounds = true;
			
			FileInputStream sizeStream = new FileInputStream(file);
			BitmapFactory.decodeStream(sizeStream, null, sizeOptions);
			sizeStream.close();

			// The new size we want to scale to
			final int requiredW = minSize;

			// Find the correct scale value. It should be the power of 2.
			int scaleFactor = 1;
			if (sizeOptions.outWidth > requiredW || sizeOptions.outHeight > requiredW) {
				int maxSide = Math.max(sizeOptions.outWidth, sizeOptions.outHeight);
				double ratio = (double)requiredW / (double)maxSide;
				scaleFactor = (int)Math.pow(2, (int)Math.round(Math.log(ratio)/Math.log(0.5)));
			}

			// Decode with factor
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			// Images whose sides both fit within minSize keep factor 1 and decode at full size.
			o2.inSampleSize = scaleFactor;
			o2.inInputShareable = true;
			o2.inPurgeable = true;
			
			FileInputStream decodeStream = new FileInputStream(file);
			scaledBitmap = BitmapFactory.decodeStream(decodeStream, null, o2);
			decodeStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			scaledBitmap = null;
		}
		return scaledBitmap;
	}
	
	/**
	 * Scans every row of the external playlists table. A row is removed when its _data path equals
	 * name, or when it has no path and its name equals the bare filename of name. Because && binds
	 * tighter than ||, the name match alone is not enough for rows that have a path. On each match
	 * the file at name is also deleted before the row is removed.
	 */
	public static void deletePlaylist(Activity activity, String name) {
		String[] projection = new String[] { "*" };
		
		String nameToDelete = getFilenameWithoutExtension(name);
		final Uri playlistsTableUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;

		Cursor c = null;
		
		c = activity.managedQuery(playlistsTableUri, projection, null, null, null);
		try {
			c.moveToFirst();
			for (int i = 0; i < c.getCount(); i++) {
				// Column 0 of the "*" projection is used as the row id appended to the delete URI.
				int id = c.getInt(0);
				String listName = c.getString(c.getColumnIndex("name"));
				String listPath = c.getString(c.getColumnIndex("_data"));
				// A playlist without a data path counts as one with an empty path
				if (listPath == null) listPath = "";
				if (listPath.equals(name) || (listName.equals(nameToDelete)) && listPath.length() == 0) {
					try {
						new File(name).delete();
					} catch (Exception e) {
						e.printStackTrace();
					}
					Uri deleteUri = ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, id);
					activity.getContentResolver().delete(deleteUri, null, null);
				}
				c.moveToNext();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The cursor came from managedQuery, so the activity stops managing it before it is
			// closed here.
			activity.stopManagingCursor(c);
			c.close();
		}
	}

	/**
	 * Strips only the last extension from the final path segment: "/music/mix.m3u" gives "mix". A
	 * leading dot (".hidden") or a trailing dot ("name.") leaves the name unchanged.
	 */
	public static String getFilenameWithoutExtension(String filename) {
		File file = new File(filename);
		String fileName = file.getName();
		int dotIndex = fileName.lastIndexOf('.');
		if (dotIndex > 0 && dotIndex <= fileName.length() - 2) {
			fileName = fileName.substring(0, dotIndex);
		}
		return fileName;
	}
	
	public static void runMediaScan(Context context) {
		// Requests a scan of the external storage root path, with no MIME types and no completion
		// callback.
		MediaScannerConnection.scanFile(context, new String[] { Environment.getExternalStorageDirectory().getPath() }, null, null);
	}
}
