/*
 * Shows one image of a media list full-screen and lets the user swipe to the item before or after
 * it, wrapping round at either end. Three image views sit side by side in a container three
 * screens wide, which normally rests scrolled onto the middle view. onTouch drags the container,
 * and a drag past a fifth of the screen width changes position and starts a Scroller that run()
 * steps frame by frame through container.post. When the scroll lands on a neighbour, run() swaps
 * that view into the middle, recentres, reloads the neighbour thumbnails and starts the full
 * image, whose result comes back through onImageLoaded.
 */
package com.welvotec.mediastation.android.mediastation;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.welvotec.mediastation.android.medialib.AsyncThumbDownloader;
import com.welvotec.mediastation.android.medialib.MediastationClient;
import com.welvotec.mediastation.android.medialib.MediastationUtils;
import com.welvotec.mediastation.android.medialib.OnImageLoadedListener;
import com.welvotec.mediastation.android.medialib.model.MediaItem;
import com.welvotec.mediastation.android.medialib.model.MediaItemList;

import java.io.File;

public class ImageViewer extends Activity implements Runnable, View.OnTouchListener, OnImageLoadedListener {

	private static final String LOG_TAG = "ImageViewer";
	private static final String KEY_POSITION = "Position";
	private static final int PLACEHOLDER_ID = R.drawable.image_placeholder;
	private static final String CONTENT_THUMB = "thumbnail";
	/**
	 * Pixel gap between neighbouring views; each view's slot is screenWidth + IMAGE_GAP wide, so
	 * on a 1080 px screen the slots start at 0, 1116 and 2232.
	 */
	private static final int IMAGE_GAP = 36;
	private static final int SCROLL_ANIM_DURATION = 500;
	/**
	 * Fraction of the screen width a horizontal drag must pass to switch items: 216 px on a 1080
	 * px wide screen.
	 */
	private static final float SWITCH_DIST_RATIO = 0.20f;
	
	private enum ViewType {
		PREVIOUS,
		CURRENT,
		NEXT
	}
	
	private MediaItemList items;
	/**
	 * Index into items of the image shown in the middle view.
	 */
	private int position;
	private int screenSize;
	private int screenWidth;
	private PointF touchStart = new PointF();
	private VelocityTracker velocityTracker;
	/**
	 * Set by each drag move and cleared when scroll() starts an animation, so on release a drag
	 * that switched nothing springs back to the middle.
	 */
	private boolean restoreScroll = false;
	ImageView previousImage;
	ImageView currentImage;
	ImageView nextImage;
	RelativeLayout container;
	ProgressBar loading;
	Scroller scroller;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imageviewer);
		loading = (ProgressBar)findViewById(R.id.loading);
		container = (RelativeLayout)findViewById(R.id.container);
		container.setOnTouchListener(this);
		Intent intent = getIntent();
		if (intent == null) {
			finish();
		} else {
			Bundle extras = intent.getExtras();
			if (extras == null || !extras.containsKey("items")) {
				finish();
			} else {
				this.items = extras.getParcelable("items");
				this.position = extras.getInt("index");

				// A saved position wins over the intent's index, so a recreated activity reopens
				// on the image last viewed.
				if (savedInstanceState != null && savedInstanceState.containsKey(KEY_POSITION)) {
					this.position = savedInstanceState.getInt(KEY_POSITION);
				}
								
				this.previousImage = initViewer(R.id.previous, ViewType.PREVIOUS, "previous");
				this.currentImage = initViewer(R.id.current, ViewType.CURRENT, "current");
				this.nextImage = initViewer(R.id.next, ViewType.NEXT, "next");
				
				updateLayout();
				
				setThumb(previousImage, getPrevPosition());
				setThumb(nextImage, getNextPosition());

				loadImage();
			}
		}	
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(KEY_POSITION, position);
		super.onSaveInstanceState(outState);
	}
	

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateLayout();
	}
	

	/**
	 * Reads the screen size, widens the container to three screens plus two gaps (3312 px for a
	 * 1080 px screen) and scrolls it onto the middle slot; it runs again on each configuration
	 * change, so rotation recomputes all of this.
	 */
	protected void updateLayout() {
		Point dim = MediastationUtils.getScreenSize(this);
		
		// The longer side is used as the decode size, so a loaded image is large enough in either
		// orientation.
		screenSize = Math.max(dim.x, dim.y);
		screenWidth = dim.x;
		
		ViewGroup.LayoutParams layout = container.getLayoutParams();
		layout.width = (screenWidth * 3) + (IMAGE_GAP * 2);
		container.setLayoutParams(layout);
		container.requestLayout();
		container.scrollTo(screenWidth + IMAGE_GAP, 0);

		previousImage.setLayoutParams(getLayoutParams(ViewType.PREVIOUS));
		currentImage.setLayoutParams(getLayoutParams(ViewType.CURRENT));
		nextImage.setLayoutParams(getLayoutParams(ViewType.NEXT));
	}
	
	
	protected RelativeLayout.LayoutParams getLayoutParams(ViewType viewType) {
		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(screenWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
		// Slot offsets: 0 for previous, one slot for current, two slots for next.
		layout.leftMargin = viewType == ViewType.PREVIOUS ? 0 : (viewType == ViewType.CURRENT ? (screenWidth + IMAGE_GAP) : ((screenWidth + IMAGE_GAP) * 2));
		return layout;		
	}	
	
	
	public ImageView initViewer(int id, ViewType viewType, String contentDescription) {
		ImageView viewer = (ImageView)findViewById(id);
		// CENTER keeps the placeholder at its own size; onImageLoaded switches to FIT_CENTER once
		// a real image arrives.
		viewer.setScaleType(ImageView.ScaleType.CENTER);
		viewer.setLayoutParams(getLayoutParams(viewType));
		viewer.setImageResource(PLACEHOLDER_ID);
		// The description names the view in the log line of onImageLoaded; setThumb and loadImage
		// later overwrite it.
		viewer.setContentDescription(contentDescription);
		return viewer;
	}
	
	
	public void setThumb(ImageView imageView, int pos) {
		// The "thumbnail" description marks this view as a neighbour, and the extras mark this
		// callback as a thumbnail's, so onImageLoaded drops a thumbnail that arrives after the view
		// became the current one.
		imageView.setContentDescription(CONTENT_THUMB);
		imageView.setScaleType(ImageView.ScaleType.CENTER);
		imageView.setImageResource(PLACEHOLDER_ID);
		MediaItem item = items.get(pos);
		// Neighbours show only thumbnails already in the cache; nothing is downloaded for them.
		AsyncThumbDownloader thumbDownloader = new AsyncThumbDownloader(this, imageView, MediastationClient.Mode.FROM_CACHE_ONLY);
		thumbDownloader.setToggleImageVisibility(false);
		thumbDownloader.setExtraData(new Bundle());
		thumbDownloader.execute(item.getThumb());
	}	
	
	
	public void loadImage() {
		// The spinner is raised above the views and stays until onImageLoaded handles the full
		// image.
		loading.bringToFront();
		loading.setVisibility(ProgressBar.VISIBLE);
		currentImage.setContentDescription("current");
		MediaItem item = items.get(position);
		AsyncThumbDownloader thumbDownloader = new AsyncThumbDownloader(this, currentImage, MediastationClient.Mode.DOWNLOAD_NO_CACHE);
		thumbDownloader.setToggleImageVisibility(false);
		try {
			LocalCacheManager cacheMgr = new LocalCacheManager(this);
			LocalCacheManager.LocalCacheFile localFile = cacheMgr.getLocalCachedFile(item);
			// A cached copy is used whether its state is VALID or OBSOLETE; a failed decode or any
			// exception falls through to the download below.
			if (localFile != null) {
				Bitmap bitmap = MediastationUtils.decodeImage(new File(localFile.getFullPath()), screenSize);
				if (bitmap != null) {
					thumbDownloader.setDrawable(new BitmapDrawable(getResources(), bitmap));
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Asks for the image at the long screen side in both directions.
		thumbDownloader.setDimensions(screenSize, screenSize);
		thumbDownloader.execute(item.getPath());
	}


	/**
	 * Animates the container from its current offset to the given one; clearing restoreScroll
	 * keeps the release handler from also springing back. A positive velocity flings, bounded
	 * between start and target, otherwise a fixed 500 ms scroll runs; run() then drives the
	 * frames.
	 */
	public void scroll(int to, int vel) {
		restoreScroll = false;
		final int from = container.getScrollX();
		scroller = new Scroller(this);
		Log.v(LOG_TAG, String.format("Scroll started at %d to %d", from, to));
		if (vel > 0) {
			scroller.fling(from, 0, vel, 0, Math.min(from, to), Math.max(from, to), 0, 0);
		} else {
			scroller.startScroll(from, 0, to - from, 0, SCROLL_ANIM_DURATION);
		}
		container.post(this);
	}
	
	
	protected int getPrevPosition() {
		int p = position - 1;
		// Wraps below zero to the last item: with 5 items, position 0 gives 4.
		if (p < 0) {
			p = items.size() - 1;
		}
		return p;
	}

	
	protected int getNextPosition() {
		// Wraps past the end to the first item: with 5 items, position 4 gives 0.
		return (position + 1) % items.size();
	}
	
	
	protected void onNext(int vel) {
		// position changes before the animation, so the thumbnails and full image loaded in run()
		// already follow the new index.
		position = getNextPosition();
		scroll((screenWidth + IMAGE_GAP) * 2, vel);
	}
	
	
	protected void onPrev(int vel) {
		position = getPrevPosition();
		scroll(0, vel);
	}
	
	
	/**
	 * Exchanging layout params swaps the two views' slots, so the view holding the neighbour image
	 * moves into the middle.
	 */
	public void swapViews(View view1, View view2) {
	    ViewGroup.LayoutParams para1 = view1.getLayoutParams();
	    ViewGroup.LayoutParams para2 = view2.getLayoutParams();
	    view1.setLayoutParams(para2);
	    view2.setLayoutParams(para1);
	}
	
	
	@Override
	public void run() {
	
		int finalX = 0;
		final int posPrev = (screenWidth + IMAGE_GAP) * 0;
		final int posCurrent = (screenWidth + IMAGE_GAP) * 1;
		final int posNext = (screenWidth + IMAGE_GAP) * 2;
	
		// Each pass clamps the offset into the three slots and reposts itself while the Scroller
		// reports more motion.
		if (!scroller.isFinished()) {	
			boolean more = scroller.computeScrollOffset();
			finalX = scroller.getCurrX();
			if (finalX < posPrev) {
				Log.v(LOG_TAG, String.format("Truncating scroll position from %d to %d", finalX, posPrev));
				finalX = posPrev;
			} else if (finalX > posNext) {
				Log.v(LOG_TAG, String.format("Truncating scroll position from %d to %d", finalX, posNext));
				finalX = posNext;
			} 
			container.scrollTo(finalX, 0);
			if (more) {
				container.post(this);
				return;
			}
		}
		
		finalX = container.getScrollX();
		Log.v(LOG_TAG, String.format("Scroll ended on %d", finalX));

    	// Only an exact landing on an outer slot swaps views; the fields are then re-pointed so
    	// currentImage always names the middle view.
    	if (finalX == posPrev) {
			Log.v(LOG_TAG, "End of scroll to previous");
    		swapViews(currentImage, previousImage);
    		final int ID_P = previousImage.getId();
    		final int ID_C = currentImage.getId();
    		currentImage = (ImageView)findViewById(ID_P);
    		previousImage = (ImageView)findViewById(ID_C);
    	} else if (finalX == posNext) {
			Log.v(LOG_TAG, "End of scroll to next");
    		swapViews(currentImage, nextImage);
    		final int ID_N = nextImage.getId();
    		final int ID_C = currentImage.getId();
    		currentImage = (ImageView)findViewById(ID_N);
    		nextImage = (ImageView)findViewById(ID_C);
    	}
    	
    	// Neighbours get thumbnails for the new position and the container snaps back to the
    	// middle slot, which now holds the incoming image.
    	setThumb(previousImage, getPrevPosition());
    	setThumb(nextImage, getNextPosition());
    	container.scrollTo(posCurrent, 0);
    	// A scroll that ended in the middle, a spring-back, keeps the image already shown.
    	if (finalX != posCurrent) {
    		loadImage();
    	}
    	
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// ACTION_MASK strips the pointer index from multi-touch actions.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if (velocityTracker != null) velocityTracker.recycle();
			velocityTracker = VelocityTracker.obtain();
			// A non-null touchStart means the drag can still switch items; it is nulled after a
			// switch and when a full image arrives, so later moves of that gesture are ignored.
			touchStart = new PointF(event.getX(), event.getY());
			return true;
		case MotionEvent.ACTION_UP:
			if (restoreScroll) {
				scroll(screenWidth + IMAGE_GAP, 0);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (touchStart != null) {
				restoreScroll = true;
				velocityTracker.addMovement(event);
				final float dx = event.getX() - touchStart.x;
				final float dy = event.getY() - touchStart.y;
				// Only mostly horizontal moves scroll; a right drag of dx px reveals dx px of the
				// previous view.
				if (Math.abs(dy) < Math.abs(dx)) {
					container.scrollTo(screenWidth + IMAGE_GAP -(int)dx, 0);
					container.invalidate();
					// Dragging left past the threshold goes to the next item, dragging right to
					// the previous one.
					if (event.getX() < touchStart.x - (screenWidth * SWITCH_DIST_RATIO)) {
						touchStart = null;
						onNext((int)velocityTracker.getXVelocity());
					} else if (event.getX() > touchStart.x + (screenWidth * SWITCH_DIST_RATIO)) {
						touchStart = null;
						onPrev((int)velocityTracker.getXVelocity());
					}
				}
				return true;
			}
			break;
		}
		return false;
	}

	
	@Override
	public boolean onImageLoaded(ImageView imageView, Drawable drawable, Bundle extras) {
		// Thumbnail callbacks leave the spinner to the full image, and are dropped once their view
		// has become the current one.
		if (extras != null) {
			if (!CONTENT_THUMB.equals(imageView.getContentDescription())) return false;
			if (drawable != null) {
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
		} else {
			// For the full image, a null drawable shows the error image; either way the spinner
			// hides and touchStart is cleared, so a drag in progress cannot switch again until the
			// next touch down.
			Log.d(LOG_TAG, String.format("Updating %s image", imageView.getContentDescription()));
			if (drawable != null) {
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			} else {
				imageView.setScaleType(ImageView.ScaleType.CENTER);
				imageView.setImageResource(R.drawable.image_error);
			}
			loading.setVisibility(ProgressBar.GONE);
			touchStart = null;
		}
		return true;
	}
	

}
