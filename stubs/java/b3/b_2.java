// Stands in for the image loader's FuzzyKeyMemoryCache (Universal Image Loader 1.8.6, renamed b3.b_2
// by R8), which is RecordManager of kind 10: the memory cache in source, the key comparator in data.
package b3;

import app.data.RecordManager;

public final class b_2 extends RecordManager {
    public b_2(Object cache, Object keyComparator, int kind) {
        super(cache, keyComparator, kind);
    }
}
