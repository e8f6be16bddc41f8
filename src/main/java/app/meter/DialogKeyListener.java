/*
 * Turns a Back key event on the dialog into a tap on the fragment's back button, calling
 * backClickListener with backButton and consuming the event.
 */
package app.meter;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class DialogKeyListener implements DialogInterface.OnKeyListener
{
    public final MeterSettingsFragment fragment;

    public DialogKeyListener(MeterSettingsFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
    {
        // ACTION_DOWN is passed through, so one press runs the handler once, on release, instead
        // of on both events.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_DOWN)
        {
            fragment.backClickListener.onClick(fragment.backButton);
            return true;
        }
        return false;
    }
}
