// Stands in for the image loader's BaseImageDownloader (Universal Image Loader 1.8.6, renamed g2.a_2
// by R8): streams for http(s), file, content, assets:// and drawable:// URIs, handed on to the
// library's class.
package g2;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

public final class a_2 extends BaseImageDownloader {
    public a_2(Context context) {
        super(context);
    }
}
