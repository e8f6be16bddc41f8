// Stands in for the image loader's fuzzy-key comparator (Universal Image Loader 1.8.6,
// MemoryCacheUtil.createFuzzyKeyComparator, renamed c2.d_2 by R8): memory cache keys "uri_WxH" of
// the same URI count as equal. Handed on to the library's comparator.
package c2;

import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;

import java.util.Comparator;

public final class d_2 implements Comparator<String> {
    public final Comparator<String> a = MemoryCacheUtil.createFuzzyKeyComparator();

    @Override
    public int compare(String key1, String key2) {
        return this.a.compare(key1, key2);
    }
}
