package com.welvotec.mediastation.android.medialib;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;

@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class AsyncThumbDownloader extends AsyncTask<String, Integer, Drawable> {
	private static final String LOG_TAG = "AsyncThumbDownloader";
	public static final String CONTENT_ASYNC = "AsyncLoadInProgress";
	private final Activity activity;
	private boolean reflection = false;
	private ImageView imageView;
	private Bundle extras = null;
	private int screenWidth = 0;
	private int screenHeight = 0;
	private String url = null;
	private boolean toggleImageVisibility = true;
	private final MediastationClient.Mode downloadMode;

	public AsyncThumbDownloader(Activity activity, ImageView imageView, MediastationClient.Mode downloadMode) {
		this.activity = activity;
		this.downloadMode = downloadMode;
		setImageView(imageView);
	}

	public void setToggleImageVisibility(boolean toggleImageVisibility) {
		this.toggleImageVisibility = toggleImageVisibility;
	}

	public void setImageView(ImageView imageView) {
		this.imageView = imageView;
	}

	public void setReflection(boolean reflection) {
		this.reflection = reflection;
	}

	public void setDimensions(int width, int height) {
		this.screenWidth = width;
		this.screenHeight = height;
	}

	public void setExtraData(Bundle extras) {
		this.extras = extras;
	}

	/**
	 * Check if there is already an image loaded with the the same URL.
	 */
	protected boolean isAlreadyLoaded() {
		Object previousUrl = imageView.getTag();
		// Reads url, so it must run after doInBackground has set it. A null tag short-circuits
		// before url is touched.
		return previousUrl != null && url.equals(previousUrl.toString());
	}

	/**
	 * Set the drawable directly, without the need to use a URL to load it
	 */
	public void setDrawable(Drawable drawable) {
		// Clearing the tag makes a null drawable count as not already loaded. It also keeps
		// isAlreadyLoaded from reading url, which stays null when no download ran.
		imageView.setTag(null);
		this.onPostExecute(drawable);
	}

	@Override
	protected void onPostExecute(Drawable result) {
		// Callback executed while image completed downloading (or error load)
		if (OnImageLoadedListener.class.isInstance(activity)) {
			OnImageLoadedListener handler = (OnImageLoadedListener) activity;
			// A listener returning false takes over completely, and the view is left untouched.
			if (!handler.onImageLoaded(imageView, result, extras)) return;
		}
		if (result == null) {
			// When the tag still matches this task's URL, the current image and tag are kept.
			if (!isAlreadyLoaded()) {
				// If there is already an image loaded, just leave it
				Log.w(LOG_TAG, "Error while loading image");
				imageView.setTag(null);
			}
		} else {
			Log.v(LOG_TAG, "Image loaded successfully");
			if (toggleImageVisibility) {
				imageView.setVisibility(View.VISIBLE);
			}
			if (!reflection) {
				imageView.setImageDrawable(result);
			} else {
				// Apply the reflection effect
				// Does not work with recycled bitmaps.
				Bitmap originalImage = ((BitmapDrawable) result).getBitmap();
				int width = originalImage.getWidth();
				int height = originalImage.getHeight();
				Matrix matrix = new Matrix();
				// scale the Y axis with inverted direction
				matrix.preScale(1.0f, -1.0f);
				// create an inverted bitmap of the lowest quarter
				Bitmap reflectionImage = Bitmap.createBitmap(originalImage, 0, height - height / 4, width, height / 4, matrix, false);
				// create a bitmap to hold everything together
				Bitmap bitmapWithReflection = Bitmap.createBitmap(width, (height / 4) + height, Bitmap.Config.ARGB_8888);
				// render and combine the two images
				Canvas canvas = new Canvas(bitmapWithReflection);
				// draw in the original icon at the top
				int REFLECTION_GAP = 4;
				canvas.drawBitmap(originalImage, 0, 0, null);
				// draw in the gap
				Paint defaultPaint = new Paint();
				canvas.drawRect(0, height, width, height + REFLECTION_GAP, defaultPaint);
				// draw in the reflection
				canvas.drawBitmap(reflectionImage, 0, height + REFLECTION_GAP, null);
				// create a shader that fades the reflection out towards the bottom
				Paint paint = new Paint();
				// Alpha falls from 0x70 at the original's bottom edge to 0. With DST_IN, the
				// already drawn reflection keeps only that alpha, so it fades out downwards.
				LinearGradient shader = new LinearGradient(0, originalImage.getHeight(), 0, bitmapWithReflection.getHeight() + REFLECTION_GAP, 0x70FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP);
				paint.setShader(shader);
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
				// apply the fading mask over the reflection
				canvas.drawRect(0, height, width, bitmapWithReflection.getHeight() + REFLECTION_GAP, paint);
				imageView.setImageBitmap(bitmapWithReflection);
			}
		}
	}

	@Override
	protected Drawable doInBackground(String... url) {
		BitmapDrawable imageDrawable = null;
		try {
			// Only the first URL passed to execute is used.
			this.url = url[0];
			if (isAlreadyLoaded()) {
				// No need to load the image - already loaded.
				Log.v(LOG_TAG, "Image already displayed. Download cancelled.");
			} else {
				// The tag is set before downloading, so another task for the same URL on this view
				// sees it as loaded and skips the download.
				imageView.setTag(this.url);
				if (toggleImageVisibility) {
					// View changes must run on the UI thread; this method runs on a worker thread.
					activity.runOnUiThread(new Runnable() {
						public void run() {
							imageView.setVisibility(View.INVISIBLE);
						}
					});
				}
				String resizedUrl = this.url;
				// Both dimensions must be non-zero. Example: 480x800 appends
				// "&width=800&height=800". The "&" assumes the URL already has a query string.
				if (screenWidth != 0 && screenHeight != 0) {
					int size = Math.max(screenWidth, screenHeight);
					resizedUrl += String.format("&width=%d&height=%d", size, size);
				}
				Log.i(LOG_TAG, "Loading image in background task " + resizedUrl);
				MediastationClient client = new MediastationClient(imageView.getContext());
				imageDrawable = client.getImage(resizedUrl, downloadMode);
				// A failed download clears the tag, so a later load of the same URL tries again.
				if (imageDrawable == null) imageView.setTag(null);
			}
		} catch (IOException ioe) {
			imageView.setTag(null);
		}
		return imageDrawable;
	}
}
