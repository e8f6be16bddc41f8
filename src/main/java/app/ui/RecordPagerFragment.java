/*
 * On r, hands a new RecordViewPagerFragment, the fragment_stack id and the tag
 * FRAGMENT_RECORD_VIEW_PAGER to a b_2 built on g(), then calls its g(). s inflates the layout that
 * holds that id.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velveria.tdlink.bp.R;

public final class RecordPagerFragment extends BaseRecordFragment {
	@Override
	public void r(Bundle savedInstanceState) {
		super.r(savedInstanceState);
		RecordViewPagerFragment fragment = new RecordViewPagerFragment();
		android.support.v4.app.j_2 fm = g();
		android.support.v4.app.b_2 ft = new android.support.v4.app.b_2(fm);
		ft.l(R.id.fragment_stack, fragment, "FRAGMENT_RECORD_VIEW_PAGER");
		ft.g = 4099;
		ft.g();
	}

	@Override
	public View s(LayoutInflater inflater, ViewGroup container) {
		// attachToRoot is false, so the returned view is not yet added to container.
		return inflater.inflate(R.layout.fragment_stack, container, false);
	}
}
