// Stands in for the image loader's ImageSizeUtils (Universal Image Loader 1.8.6, renamed h2.a_2 by
// R8): the private getImageViewFieldValue, which the library's public classes don't offer.
package h2;

import android.widget.ImageView;

import java.lang.reflect.Field;

import util.ValueFormatter;

public final class a_2 {

    // The ImageView int field of that name (mMaxWidth, mMaxHeight); 0 when it is unset
    // (Integer.MAX_VALUE) or can't be read.
    public static int a(Object imageView, String fieldName) {
        int value = 0;
        try {
            Field field = ImageView.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            int fieldValue = (Integer) field.get(imageView);
            if (fieldValue > 0 && fieldValue < Integer.MAX_VALUE) {
                value = fieldValue;
            }
        } catch (Exception e) {
            ValueFormatter.e0(6, e, e.toString());
        }
        return value;
    }
}
