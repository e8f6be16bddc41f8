/*
 * Wheel indexes below the size of telehealthSites pick a listed site, and any higher index is the
 * custom entry. With three sites, 0 to 2 store a site and 3 opens the field for a URL.
 */
package app.ui;

import android.view.View;
import android.widget.TabHost;

import com.velveria.tdlink.bp.widget.actionsheet.TeleHealthWheelButton;

import app.model.Attachment;
import app.util.UiUtils;

/**
 * A site picked from the wheel becomes the telehealth target and the field shows its name. The
 * custom entry makes the field editable for a typed URL, which the IME-back handler then takes.
 */
public final class TeleHealthResultListener implements TeleHealthWheelButton.OnResultListener {
    public final SettingFragment owner;

    public TeleHealthResultListener(SettingFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onResult(TeleHealthWheelButton button, int index) {
        if (button == null || index == -1) {
            return;
        }
        if (index < this.owner.telehealthSites.size()) {
            Attachment site = this.owner.telehealthSites.get(index);
            this.owner.currentSettings.put("TELEHEALTH_URL", site.value);
            this.owner.currentSettings.put("TELEHEALTH_SITE_NAME", site.key);
            // Marks the target as a listed site, which the custom path below reads to decide
            // whether to clear the field.
            this.owner.currentSettings.put("IS_CUSTOM_TELEHEALTH_URL", "0");
            button.setText(site.key);
            // Auto-upload can be switched once a listed site is set.
            this.owner.autoUploadSwitch.setEnabled(true);
            return;
        }
        // The mirror of the IME-back handler: the tab bar is hidden, the field takes the focus and
        // the keyboard opens. A site name shown so far is cleared; a custom URL stays to be edited.
        TabHost tabHost = this.owner.activity.tabHost;
        // The activity may have no tab host, so the tab bar is hidden only when one is present.
        if (tabHost != null) {
            tabHost.getTabWidget().setVisibility(View.GONE);
        }
        if (!"1".equals(this.owner.currentSettings.get("IS_CUSTOM_TELEHEALTH_URL"))) {
            button.setText("");
        }
        // The field is made focusable here so that requestFocus can take effect.
        button.setFocusable(true);
        button.setFocusableInTouchMode(true);
        button.requestFocus();
        UiUtils.toggleKeyboard(this.owner.c(), button, View.VISIBLE);
    }
}
