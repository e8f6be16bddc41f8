// Stands in for the image loader's BaseImageDecoder (Universal Image Loader 1.8.6, renamed e2.a_2 by
// R8, which dropped its constant "logging off" argument): decodes an image to the target size,
// handed on to the library's class.
package e2;

import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;

public final class a_2 extends BaseImageDecoder {
    public a_2() {
        super(false);
    }
}
