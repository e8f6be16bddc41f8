/*
 * Handles the No button of a SettingFragment dialog: it snapshots the settings, leaves with the
 * stored action and tab tag under common_no, then clears navigatingAway.
 */
package app.ui;

import android.content.DialogInterface;

import com.velveria.tdlink.bp.R;

public final class DialogNoClickListener implements DialogInterface.OnClickListener {
	public final SettingFragment owner;
	public final int action;
	public final Object tabTag;
	
	public DialogNoClickListener(SettingFragment owner, int action, Object tabTag) {
		this.owner = owner;
		this.action = action;
		this.tabTag = tabTag;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.snapshotSettings();
		owner.leaveSetting(action, R.string.common_no, tabTag);
		owner.navigatingAway = false;
	}
}
