/*
 * Declares a string-keyed bitmap store; put and get take String keys, while keys and remove use
 * the type parameter K.
 */
package app.cache2;

import android.graphics.Bitmap;

import java.util.Collection;

public interface BitmapCache<K,V> {
    public boolean put(String key, Bitmap value);
    public Object get(String key);
    public Collection<K> keys();
    public void clear();
    public void remove(K key);
}
