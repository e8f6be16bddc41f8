package app.ui;

import android.content.DialogInterface;

import com.velveria.tdlink.bp.R;

public final class DialogNoClickListener implements DialogInterface.OnClickListener {
	public final SettingFragment owner;
	public final int requestCode;
	public final Object screenId;
	
	public DialogNoClickListener(SettingFragment owner, int requestCode, Object screenId) {
		this.owner = owner;
		this.requestCode = requestCode;
		this.screenId = screenId;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The settings snapshot is taken before navigating back. The showing flag is cleared last
		// so a new confirmation can be raised.
		owner.snapshotSettings();
		owner.leaveSetting(requestCode, R.string.common_no, screenId);
		owner.navigatingAway = false;
	}
}
