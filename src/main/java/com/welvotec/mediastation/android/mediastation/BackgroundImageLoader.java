package com.welvotec.mediastation.android.mediastation;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.welvotec.mediastation.android.medialib.MediastationClient;

import java.io.InputStream;
import java.util.LinkedList;

//Background image loader downloads an album art on a different thread 
public class BackgroundImageLoader
{
	ImageQueue imagesQueue = new ImageQueue();
	ImagesLoader imageLoaderThread = new ImagesLoader();
	protected Context context;

	public BackgroundImageLoader(Context context){
		// One step below normal priority, so downloads yield to the UI thread.
		imageLoaderThread.setPriority(Thread.NORM_PRIORITY-1);
		this.context = context;
	}
	
	// shows the fallback image right away and queues the download of the real one into the given imageView

	public void DisplayImage(ImageView imageView, String fileName, int fallbackResource, MediastationClient.Mode downloadMode)
	{
		// The tag records the latest file requested for this view. The loader displays a result
		// only if the tag still matches, so a stale download never overwrites a newer request.
		imageView.setTag(fileName);
		queueImage(imageView, fileName, fallbackResource, downloadMode);
		imageView.setImageResource(fallbackResource);
	}

	private void queueImage(ImageView imageView, String url, int fallbackResource, MediastationClient.Mode downloadMode)
	{
		// This ImageView might have older ImageToLoad entries queued for it. We remove them from the queue.
		imagesQueue.Clean(imageView);
		synchronized (imagesQueue.imagesToLoad) {
			ImageToLoad p=new ImageToLoad(imageView, url, fallbackResource, downloadMode);
			imagesQueue.imagesToLoad.add(p);
			// Wakes the loader thread if it is waiting on the empty queue.
			imagesQueue.imagesToLoad.notifyAll();
		}
		// start the loader thread if it has not been started yet
		if(imageLoaderThread.getState()==Thread.State.NEW)
			imageLoaderThread.start();
	}

	private Bitmap getBitmap(ImageToLoad u)
	{
		Bitmap bitmap = null;
		try {
			MediastationClient client = new MediastationClient(context);
			InputStream is = client.getContent(u.url, u.downloadMode);
			bitmap = BitmapFactory.decodeStream(is);
			if (is != null) is.close();
			} catch (Throwable ex){
				ex.printStackTrace();
				return null;
			}
		return bitmap;
	}

	/** Classes **/

	private class ImageToLoad
	{
		public String url;
		public ImageView imageView;
		public MediastationClient.Mode downloadMode;
		public int fallbackResId;

		public ImageToLoad(ImageView i, String u, int fallbackResId, MediastationClient.Mode downloadMode) {
			url=u;
			imageView=i;
			this.downloadMode = downloadMode;
			this.fallbackResId = fallbackResId;
		}
	}

	class ImagesLoader extends Thread
	{
		@Override
		public void run() {
			try {
				// Runs until interrupted. An interrupt during wait ends the loop through
				// InterruptedException.
				do {
					// thread waits until there are images to load
					// Checked under the lock, so a request queued just before the wait still wakes it
					synchronized (imagesQueue.imagesToLoad) {
						if (imagesQueue.imagesToLoad.size() == 0) {
							imagesQueue.imagesToLoad.wait();
						}
					}
					if (imagesQueue.imagesToLoad.size() != 0) {
						ImageToLoad imageToLoad;
						synchronized (imagesQueue.imagesToLoad) {
							imageToLoad = imagesQueue.imagesToLoad.poll();
						}
						Bitmap bmp=getBitmap(imageToLoad);
						if(bmp == null) {
							bmp = BitmapFactory.decodeResource(imageToLoad.imageView.getResources(), imageToLoad.fallbackResId);
						}
						if(((String)imageToLoad.imageView.getTag()).equals(imageToLoad.url))
						{
							BitmapDisplayer bmpDisplayer=new BitmapDisplayer(bmp, imageToLoad.imageView);
							// The view's context must be an Activity to post the bitmap to the UI
							// thread.
							Activity a=(Activity)imageToLoad.imageView.getContext();
							a.runOnUiThread(bmpDisplayer);
						}
					}
				} while(!Thread.interrupted());
	        } catch (InterruptedException e) {}
		}
	}

	//Used to display bitmap in the UI thread
	class BitmapDisplayer implements Runnable {
		Bitmap bitmap;
		ImageView imageView;

		public BitmapDisplayer(Bitmap b, ImageView i) {
			bitmap=b;
			imageView=i;
		}

		@Override
		public void run() {
			// A null bitmap happens only when the fallback decode failed too.
			if(bitmap!=null)
				imageView.setImageBitmap(bitmap);
			else
				imageView.setImageResource(R.drawable.blank);
		}
	}

	public void stopThread() {
		imageLoaderThread.interrupt();
	}

	//stores list of images to download
	class ImageQueue {
		private LinkedList<ImageToLoad> imagesToLoad = new LinkedList<ImageToLoad>();
		
		public void Clean(ImageView view) { // remove all queued images for the same view
		    // The index advances only when nothing is removed, because a removal shifts the next
		    // entry into the same slot. The loader thread polls the same list, so both hold its lock.
		    synchronized (imagesToLoad) {
		        for (int index = 0; index < imagesToLoad.size();) {
		            if (imagesToLoad.get(index).imageView == view) {
		                imagesToLoad.remove(index);
		            } 
		            else ++index;
		        }
		    }
		}
	}
}
