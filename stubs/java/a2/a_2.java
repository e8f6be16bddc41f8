// Stands in for the image loader's LruMemoryCache (Universal Image Loader 1.8.6, renamed a2.a_2 by
// R8): bitmaps up to maxSize bytes, the least recently used dropped first. Handed on to the
// library's class, seen through the app's memory cache type.
package a2;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;

import app.cache2.BitmapCache;

public final class a_2 extends LruMemoryCache implements BitmapCache<String, Bitmap> {
    public a_2(int maxSize) {
        super(maxSize);
    }
}
