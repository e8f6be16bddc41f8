/*
 * Shows a help overlay whose layout resource id is read from g under HELP_DRAWABLE_ID and styled
 * with Theme_HelpDialog in r. A tap anywhere on its help_root layout closes it through T(false).
 * In B, a set helpCallback links it to the settings flow, where the shared
 * SettingFragment.helpDialogState decides whether the meter search starts.
 */
package app.ui;

import android.os.Bundle;
import android.support.v4.app.d_2;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.meter.MeterSettingsFragment;
import com.velveria.tdlink.bp.R;
import com.velveria.tdlink.bp.TDLinkActivity;

public final class HelpDialogFragment extends d_2 {
    /**
     * When null, B skips the meter step entirely.
     */
    public HelpCallback helpCallback;

    public final View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            HelpDialogFragment.this.T(false);
        }
    };

    @Override
    public final void A() {
        super.A();
    }

    @Override
    public final void B() {
        super.B();

        // helpCallback must be a SettingFragment. The step runs only when helpDialogState is 2
        // and the meter fragment has an activity. It moves helpDialogState to 3, so it runs once, and
        // starts a search when nothing is paired.
        HelpCallback call = this.helpCallback;
        if (call != null) {
            // The cast throws ClassCastException for any other HelpCallback implementation.
            MeterSettingsFragment meterFragment = ((SettingFragment) call).meterDialogFragment;
            TDLinkActivity activity = (TDLinkActivity) meterFragment.c();
            if (activity != null && SettingFragment.helpDialogState == 2) {
                SettingFragment.helpDialogState = 3;
                if (meterFragment.pairedCount == 0)
                    meterFragment.searchButton.performClick();
            }
        }
    }

    @Override
    public final void r(Bundle savedInstanceState) {
        super.r(savedInstanceState);
        W(R.style.Theme_HelpDialog);
    }

    @Override
    public final View s(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(g.getInt("HELP_DRAWABLE_ID"), container, false);
        // The inflated layout must contain a RelativeLayout with id help_root, or this cast or the
        // listener call fails.
        RelativeLayout root = (RelativeLayout) view.findViewById(R.id.help_root);
        root.setOnClickListener(closeClickListener);
        return view;
    }

    /**
     * Declares no methods; the code here only casts it to SettingFragment.
     */
    public interface HelpCallback {
    }
}
