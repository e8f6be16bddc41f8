/*
 * Exports every stored blood-pressure record to a CSV file in the app's external documents folder
 * and passes the file to a CsvShareHandler. When run, it first deletes the file saved under
 * SEND_CSV_FILE by the previous share. It then builds the header labels and one quoted line per
 * record, and writes them as UTF-8 with a leading byte order mark. Only if the write succeeds does
 * it store the file in the handler and post a message to it.
 */
package app.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.support.v4.app.f_2;
import android.text.format.DateFormat;

import app.data.RecordManager;
import flags.FeatureFlags;
import format.ValueFormatter;
import app.model.BpRecord;

import com.velveria.tdlink.bp.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

/**
 * This thread runs to export all measurement records to a CSV file.
 */
public final class CsvExportThread extends Thread
{
  public final Context context;
  /**
   * Receives the finished file in its file field, so the field must be set before the message is
   * sent.
   */
  public final CsvShareHandler handler;

  public CsvExportThread(f_2 context, CsvShareHandler handler)
  {
    this.context = context;
    this.handler = handler;
  }

  @Override
  public final void run()
  {
    File outFile = null;
    //Was a CSV file created before?
    String oldFile = String.valueOf(PreferenceStore.getPreference(context,
        "SEND_CSV_FILE", ""));
    // An empty default means no earlier export exists, so there is nothing to delete.
    if (oldFile.length() > 0)
    {
      File file = new File(oldFile);
      if (file.exists())
      {
        file.delete();
      }
    }

    //The output file name.
    File path =
        context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
    if (!path.exists())
    {
      path.mkdirs();
    }
    // The name is fixed, so each export overwrites the previous one in the same folder.
    outFile = new File(path, "MbH BP_measurement.csv");
    if (outFile.exists())
    {
      outFile.delete();
    }
    //ArrayList to store header value.
    ArrayList<String> head =
        buildHeaderLabels(context);
    //ArrayList to store data value.
    ArrayList<String> items = buildRecordLines(context);
    //Create a CSV file and write header and data; the writer is closed on every path.
    try (BufferedWriter buffer =
          new BufferedWriter(new OutputStreamWriter(
              new FileOutputStream(outFile), "UTF8")))
    {
      // The byte order mark lets spreadsheet readers detect UTF-8, so translated labels and units
      // display correctly.
      buffer.write("\ufeff");
      for (int i = 0; i < head.size(); i++)
      {
        String suffix = "";
        // A comma goes only between labels, so seven labels give six commas and no trailing one.
        if (i != head.size() - 1)
        {
          suffix = ",";
        }
        buffer.write(head.get(i) + suffix);
      }
      buffer.newLine();
      for (String item : items)
      {
        buffer.write(item);
        buffer.newLine();
      }
      buffer.flush();
    } catch (IOException e)
    {
      e.printStackTrace();
      // Clearing the file stops the handler from being notified, so a failed or partial file is
      // never shared.
      outFile = null;
    }
    if (outFile != null)
    {
      // The handler ignores messages while its file is null, so this assignment has to come before
      // sendEmptyMessage.
      handler.file = outFile;
      handler.sendEmptyMessage(-1);
    }
  }
  
  /**
   * Seven labels in the same order as the seven quoted fields built per record: date, time,
   * systolic, diastolic, pulse, average and the rhythm note.
   */
  public static ArrayList<String> buildHeaderLabels(Context context)
  {
    ArrayList<String> head = new ArrayList<String>();
    head.add(context.getResources().getString(R.string.setting_date));
    head.add(context.getResources().getString(R.string.setting_time));
    head.add(context.getResources().getString(R.string.data_sys_pre));
    head.add(context.getResources().getString(R.string.data_dia_pre));
    head.add(context.getResources().getString(R.string.analysis_pulse));
    head.add(context.getResources().getString(R.string.analysis_avg));
    head.add(context.getResources().getString(R.string.analysis_irb));

    return head;
  }

  public static ArrayList<String> buildRecordLines(Context context)
  {
    ArrayList<String> result = new ArrayList<String>();
    SQLiteDatabase database = DatabaseHelper.getInstance(context).
        getWritableDatabase();
    // The stored preference is turned to text and parsed, so any value other than "true" reads as
    // false.
    boolean demoOn = Boolean.valueOf(PreferenceStore.getPreference(context,
        "DEMO_MODE", false).toString());
    RecordManager manager = RecordManager.getInstance(database, demoOn);
    ArrayList<BpRecord> records = manager.getRecords(demoOn);
    for (BpRecord r : records)
    {
      int unit = ValueFormatter.getPressureUnit(context);
      String unitText = context.getResources().
          getString(FeatureFlags.matches(ValueFormatter.getPressureUnit(context), 1) ?
            R.string.setting_mmhg : R.string.setting_kpa);
      double sbp = r.systolic;
      double dbp = r.diastolic;
      // Pulse is held as a double, so a pulse of 72 is written as "72.0" followed by the bpm
      // label.
      double pul = r.pulse;
      String dateTime = DateUtils.formatDate(context,
          context.getResources().getConfiguration().locale, r.date, false);
      dateTime += "\",\"" + DateFormat.getTimeFormat(context).format(r.date);

      String ihb = "";
      // An IHB flag or any AF state takes precedence. With afState 0 this gives the IHB label, and
      // otherwise the AF label. Only then are resultType and pulse consulted.
      if (r.ihbState == 1 || r.afState != 0)
      {
        if (r.afState == 0)
        {
          ihb = context.getString(R.string.analysis_irb);
        } else
        {
          ihb = context.getString(R.string.setting_af);
        }
      } else
      {
        if (r.resultType == 1)
        {
          ihb = "";
        } else if (r.resultType == 5)
        {
          ihb = context.getString(R.string.setting_af);
        } else
        {
          // Example: resultType 0, pulse 120 gives the high label; pulse 45 gives the low label;
          // pulse 80 falls through to the IHB label.
          if (r.pulse >= 110.0)
          {
            ihb = context.getString(R.string.setting_hi);
          } else if (r.pulse <= 50.0)
          {
            ihb = context.getString(R.string.setting_lo);
          } else
          {
            ihb = context.getString(R.string.analysis_irb);
          }
        }
      }
      String item = "\"" + dateTime + "\",\"" +
          ValueFormatter.formatPressure(sbp, unit) + " " + unitText +
          "\",\"" + ValueFormatter.formatPressure(dbp, unit) + " " +
          unitText + "\",\"" + String.valueOf(pul) + " " +
          context.getString(R.string.setting_bpm) + "\",\"" + 
          (r.average ? context.getString(R.string.analysis_avg) : "") +
          "\",\"" + ihb + "\"";
      result.add(item);
    }
    return result;
  }
}
