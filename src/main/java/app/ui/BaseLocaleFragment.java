/*
 * Keeps per-screen settings that A() refreshes on each call: the configuration's locale, a
 * language code, and whether the device is offline. It also holds two nested dialog fragments: an
 * alert asking the user to connect to the internet first, and a progress dialog built from the
 * process_dialog layout.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.velveria.tdlink.bp.R;

import java.util.Locale;

import format.ValueFormatter;

public class BaseLocaleFragment extends android.support.v4.app.e_2 {
    public String languageCode;
    public Locale locale;
    /**
     * True when ValueFormatter.isOnline reports no connection; it is only as current as the last
     * A() call.
     */
    public boolean offline;

    @Override
    public void A() {
        F = true;
        Configuration configuration = h().getConfiguration();
        locale = configuration.locale;
        // The language code always comes from Locale.US, whatever the configuration's locale is.
        languageCode = Locale.US.getLanguage();
        offline = !ValueFormatter.isOnline(c());
    }

    /**
     * Confirmation alert with a single OK button, styled with AppThemeSystem.
     */
    public static final class NoInternetDialogFragment extends android.support.v4.app.d_2 {
        @Override
        public final Dialog U(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(c(), R.style.AppThemeSystem);
            builder.setTitle(R.string.common_confirm)
                    .setMessage(R.string.common_connect_internet_first)
                    .setPositiveButton(R.string.common_ok, new DismissClickListener());

            return builder.create();
        }

        /**
         * The body is empty because an AlertDialog button click closes the dialog on its own; no
         * other action is taken.
         */
        public static final class DismissClickListener implements DialogInterface.OnClickListener {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
            }
        }
    }

    /**
     * Passes 1 to the ThemedDialogFragment constructor, like WebFaqDialogFragment does.
     */
    public static final class ProcessDialogFragment extends ThemedDialogFragment {
        public ProcessDialogFragment() {
            super(1);
        }

        @Override
        public final void r(Bundle savedInstanceState) {
            super.r(savedInstanceState);
            V(false);
        }

        @Override
        public final View s(LayoutInflater inflater, ViewGroup container) {
            View v = inflater.inflate(R.layout.process_dialog, container, false);
            ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
            // Determinate mode is set, yet the same progress drawable is also given for
            // indeterminate mode, so the bar looks the same in either mode.
            progressBar.setIndeterminate(false);
            progressBar.setProgressDrawable(h().getDrawable(R.anim.progress));
            progressBar.setIndeterminateDrawable(h().getDrawable(R.anim.progress));
            progressBar.setMinimumHeight(20);
            return v;
        }
    }
}
