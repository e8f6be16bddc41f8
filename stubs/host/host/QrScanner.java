// Stands in for the QR scanner app that the meter screen's scan button calls with the intent
// com.google.zxing.client.android.SCAN.TDLink_BP (extras SCAN_MODE "QR_CODE_MODE", MAX_ZOOM).
// Under Robolectric it takes the scan request the activity started last and answers it as the
// scanner does: it decodes the QR image it is given with ZXing core and returns RESULT_OK with an
// intent of the same action carrying the text as SCAN_RESULT (and SCAN_RESULT_FORMAT "QR_CODE"),
// or RESULT_CANCELED when there is no image or no QR code in it (the user backed out).
package host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

public final class QrScanner {
    public static final String ACTION = "com.google.zxing.client.android.SCAN.TDLink_BP";

    private QrScanner() {
    }

    /**
     * Answers the activity's pending scan request with what the image holds; null stands for the
     * user leaving the scanner without a code. Returns the result code sent.
     */
    public static int answer(Activity activity, Bitmap image) {
        ShadowActivity shadow = Shadows.shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        if (request == null || !ACTION.equals(request.intent.getAction())) {
            throw new IllegalStateException("no scan request pending");
        }
        String text = image == null ? null : decode(image);
        if (text == null) {
            shadow.receiveResult(request.intent, Activity.RESULT_CANCELED, null);
            return Activity.RESULT_CANCELED;
        }
        Intent reply = new Intent(request.intent.getAction());
        reply.putExtra("SCAN_RESULT", text);
        reply.putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
        shadow.receiveResult(request.intent, Activity.RESULT_OK, reply);
        return Activity.RESULT_OK;
    }

    /** The text of the QR code in the image, or null when none is found. */
    public static String decode(Bitmap image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(width, height, pixels))), null).getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
