/*
 * Taps are routed by view id to the fragment's own helpers, a background export thread or the
 * fragment's uploadRecords store. Any id not matched reaches the last branch, which acts only
 * while the URL field has focus.
 */
package app.ui;

import android.text.TextUtils;
import android.view.View;

import com.velveria.tdlink.bp.R;

import app.meter.bluetooth.PairedMeterDialog;
import app.model.MeasureRecord;
import app.util.CsvExportThread;
import app.util.CsvShareHandler;
import format.ValueFormatter;

/**
 * The settings buttons: meter settings, import from a bonded meter, reset and demo data behind a
 * confirmation, CSV export and a reading typed by hand. A tap on a section title, the clear row or
 * the copyright line ends an edit of the URL field, as a tap outside it.
 */
public final class SettingClickListener implements View.OnClickListener {
    public final SettingFragment owner;

    public SettingClickListener(SettingFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        SettingFragment fragment = this.owner;
        int id = view.getId();
        if (id == R.id.btn_meter) {
            fragment.showMeterFragment();
        } else if (id == R.id.btn_import) {
            // A new dialog is made on each tap and kept in importDialog in place of any earlier
            // one.
            fragment.importDialog = new PairedMeterDialog(fragment.c());
            fragment.importDialog.show();
        } else if (id == R.id.btn_reset) {
            // Reset and demo share one confirmation helper, and the tapped view goes along with
            // the message.
            SettingFragment.showConfirmDialog(fragment, view, fragment.i(R.string.setting_reset_confirm));
        } else if (id == R.id.btn_demo) {
            SettingFragment.showConfirmDialog(fragment, view, fragment.i(R.string.setting_demo_confirm));
        } else if (id == R.id.btn_export) {
            // The progress dialog and the share handler get the same fragment manager, and the
            // dialog is shown before the export thread starts.
            android.support.v4.app.j_2 fragmentManager = fragment.c().p();
            new BaseLocaleFragment.ProcessDialogFragment().X(fragmentManager, "FRAGMENT_PROCESS_DIALOG");
            new CsvExportThread(fragment.c(), new CsvShareHandler(fragment.c(), fragmentManager)).start();
        } else if (id == R.id.btn_addbp) {
            String sys = fragment.sysEdit.getText().toString();
            String dia = fragment.diaEdit.getText().toString();
            String pulse = fragment.pulseEdit.getText().toString();
            // Any empty field stores nothing and leaves the typed values in place.
            if (TextUtils.isEmpty(sys) || TextUtils.isEmpty(dia) || TextUtils.isEmpty(pulse)) {
                return;
            }
            // A blood-pressure reading dated now, stored as the meter's readings are.
            MeasureRecord record = new MeasureRecord();
            record.type = 2;
            record.datetime = System.currentTimeMillis();
            // parseInt throws NumberFormatException for text that is not a whole int; only
            // emptiness is checked above.
            record.value1 = Integer.parseInt(sys);
            record.value2 = Integer.parseInt(dia);
            record.value3 = Integer.parseInt(pulse);
            // Morning is judged from the record's own timestamp and stored as 1 or 0.
            record.isMorning = ValueFormatter.isMorning(fragment.c(), record.datetime) ? 1 : 0;
            fragment.uploadRecords.insertRecord(record);
            // Fields are cleared only after the record is inserted.
            fragment.sysEdit.setText("");
            fragment.diaEdit.setText("");
            fragment.pulseEdit.setText("");
        } else if (fragment.urlButton.isFocused()) {
            fragment.imeBackListener.onImeBack(fragment.urlButton);
        }
    }
}
