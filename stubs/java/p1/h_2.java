// Stands in for the image loader's UnlimitedDiscCache (Universal Image Loader 1.8.6, renamed p1.h_2
// by R8): the disc cache without limits, all of it in BarcodeBuilder's cache-directory role
// (constructor, and cacheFile for a URI's file).
package p1;

import java.io.File;

import app.data2.BarcodeBuilder;
import util.ValueFormatter;

public final class h_2 extends BarcodeBuilder {
    public h_2(File cacheDir, ValueFormatter fileNameGenerator) {
        super(cacheDir, fileNameGenerator);
    }
}
