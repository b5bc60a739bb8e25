/*
 * Callback interface that is given the target view, the loaded drawable and a Bundle of extras,
 * and returns a boolean.
 */
package com.welvotec.mediastation.android.medialib;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;

public interface OnImageLoadedListener {
	boolean onImageLoaded(ImageView imageView, Drawable drawable, Bundle extras);
}
