package app.ui;

import android.content.DialogInterface;

import com.velveria.tdlink.bp.R;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {
   public final SettingFragment owner;
   public final int action;
   public final Object tabTag;

   public ConfirmClickListener(SettingFragment owner, int action, Object tabTag) {
      this.owner = owner;
      this.action = action;
      this.tabTag = tabTag;
   }

   /**
    * Saves, then snapshots, then navigates back with the yes label; navigatingAway is cleared only
    * after leaveSetting returns. The button index is ignored.
    */
   @Override
   public final void onClick(DialogInterface dialog, int which) {
      SettingFragment.saveSettings(this.owner);
      this.owner.snapshotSettings();
      this.owner.leaveSetting(this.action, R.string.common_yes, this.tabTag);
      this.owner.navigatingAway = false;
   }
}
