/*
 * Gives every subclassed activity a shared image loader from the library's singleton.
 */
package com.ap4.mm.CustomGallery;

import android.app.Activity;

import com.nostra13.universalimageloader.core.ImageLoader;

public abstract class BaseActivity extends Activity {
		protected ImageLoader imageLoader = ImageLoader.getInstance();
}
