package app.clipboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.Log;

/**
 * Copy and paste magic. Works around bugs in the Clipboard API.
 */
public final class ClipboardUtil {

    public static final int DEFAULT_FLAG = 0;

    /**
     * Places the specified text in the clipboard.
     */
    public static void copyToClipboard(CharSequence text, Context context) {
        // Null text is ignored without touching the clipboard.
        if (null == text) {
            return;
        }

        try {
            // "clipboard" is the value of Context.CLIPBOARD_SERVICE.
            final ClipboardManager clipboard = (ClipboardManager) context.getSystemService("clipboard");
            final ClipData clip = ClipData.newPlainText(null, text);
            clipboard.setPrimaryClip(clip);
        } catch (final NullPointerException | IllegalStateException e) {
            Log.w("ClipboardUtil", "Clipboard bug", e);
        }
    }
}
