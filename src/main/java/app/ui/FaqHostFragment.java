/*
 * Shows the FAQ content in a stack container: s inflates the fragment_stack layout, and r, after
 * the base call, builds a transaction that places a new FaqContentFragment in that container and
 * commits it.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velveria.tdlink.bp.R;

public final class FaqHostFragment extends BaseLocaleFragment {
	@Override
	public void r(Bundle args) {
		super.r(args);
		// Puts FaqContentFragment into the fragment_stack container under the tag
		// "FRAGMENT_FAQ_KNOWLEDGE".
		FaqContentFragment f = new FaqContentFragment();
		android.support.v4.app.j_2 fm = g();
		android.support.v4.app.b_2 ft = new android.support.v4.app.b_2(fm);
		ft.l(R.id.fragment_stack, f, "FRAGMENT_FAQ_KNOWLEDGE");
		ft.g = 4099;
		ft.g();
	}

	@Override
	public View s(LayoutInflater inflater, ViewGroup container) {
		// attachToRoot is false, so the returned view is not added to container here.
		return inflater.inflate(R.layout.fragment_stack, container, false);
	}
}
