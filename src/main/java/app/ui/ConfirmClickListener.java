package app.ui;

import android.content.DialogInterface;

import com.velveria.tdlink.bp.R;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {
   public final SettingFragment owner;
   public final int position;
   public final Object payload;

   public ConfirmClickListener(SettingFragment owner, int position, Object payload) {
      this.owner = owner;
      this.position = position;
      this.payload = payload;
   }

   /**
    * Saves, then snapshots, then navigates back with the yes label; navigatingAway is cleared only
    * after leaveSetting returns. The button index is ignored.
    */
   @Override
   public final void onClick(DialogInterface dialog, int which) {
      SettingFragment.saveSettings(this.owner);
      this.owner.snapshotSettings();
      this.owner.leaveSetting(this.position, R.string.common_yes, this.payload);
      this.owner.navigatingAway = false;
   }
}
