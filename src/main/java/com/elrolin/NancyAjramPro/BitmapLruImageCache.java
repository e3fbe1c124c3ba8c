/*
 * Keeps decoded bitmaps in memory by URL for Volley's ImageLoader, evicting the least recently
 * used once their total bytes pass the limit.
 */
package com.elrolin.NancyAjramPro;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Volley's image memory cache: an LRU of bitmaps sized by their bytes.
 */
public class BitmapLruImageCache extends LruCache<String,Bitmap> implements ImageLoader.ImageCache {

	public BitmapLruImageCache(int maxBytes){
		super(maxBytes);
	}

	/**
	 * Each entry is sized by its byte count, so maxBytes is a byte budget; a 16×8 bitmap at 4
	 * bytes per pixel counts as 512.
	 */
	@Override
	protected int sizeOf(String key,Bitmap value){
		return value.getByteCount();
	}

	@Override
	public Bitmap getBitmap(String url){
		return get(url);
	}

	@Override
	public void putBitmap(String url,Bitmap bitmap){
		put(url,bitmap);
	}
}
