/*
 * Reacts to the message posted by the export thread. It dismisses the processing dialog, saves the
 * file path under SEND_CSV_FILE, and adds a Uri for the file to the stream list of a
 * multi-attachment send intent with read permission. It then opens a chooser for that intent.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.f_2;
import android.support.v4.app.h_2;
import android.support.v4.app.j_2;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

/**
 * This handler is called to create an Email intent to send the measurement records to another
 * application.
 */
public final class CsvShareHandler extends Handler
{
  public final Context context;
  public final h_2 fragmentManager;
  /**
   * Set by the export thread before it posts; the handler stays idle until then.
   */
  public File file;

  public CsvShareHandler(f_2 context,
      j_2 fragmentManager)
  {
    this.context = context;
    this.fragmentManager = fragmentManager;
  }

  @Override
  public final void handleMessage(Message msg)
  {
    // The message code is not checked, so only the presence of a file decides whether the share
    // runs.
    if (file != null)
    {
      //Dismiss the "Processing" dialog.
      UiUtils.dismissDialogByTag(fragmentManager, "FRAGMENT_PROCESS_DIALOG");
      Intent email = new Intent(Intent.ACTION_SEND_MULTIPLE);
      email.setType("application/csv");
      ArrayList<Uri> uriList = new ArrayList<Uri>();
      email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
      String oldFile = file.getAbsolutePath();
      PreferenceStore.putPreference(context, "SEND_CSV_FILE", oldFile);
      try
      {
        context.getPackageName();
        // The authority is the package name plus ".fileprovider". If this throws, the exception is
        // swallowed, and the chooser still opens without the file or the read-permission flag.
        uriList.add(FileProvider.a(context, context.getPackageName() + ".fileprovider").b(file));
        email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      } catch (Exception e)
      {
        e.getMessage();
      }
      context.startActivity(Intent.createChooser(email, "Send email..."));

      //Remember the file so that it is deleted before the next export.
      PreferenceStore.putPreference(context, "SEND_CSV_FILE",
          file.getAbsolutePath());
    }
  }
}
