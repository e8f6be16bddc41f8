package app.ui;

import android.os.Bundle;
import android.support.v4.app.b_2;
import android.support.v4.app.j_2;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velveria.tdlink.bp.R;

/**
 * Adds AnalysisFragment to the fragment_stack container when r runs without saved state; a
 * recreated host keeps the one its manager restores. The tag lets it be looked up later.
 */
public final class AnalysisHostFragment extends BaseRecordFragment {

    @Override
    public final void r(Bundle savedInstanceState) {
        super.r(savedInstanceState);
        if (savedInstanceState != null) return;

        AnalysisFragment fragment = new AnalysisFragment();
        j_2 manager = g();

        b_2 transaction = new b_2(manager);
        transaction.l(R.id.fragment_stack, fragment, "FRAGMENT_ANALYSIS");
        // fade transition
        transaction.g = 4099;
        transaction.g();
    }

    @Override
    public final View s(LayoutInflater inflater, ViewGroup container){
        return inflater.inflate(R.layout.fragment_stack, container, false);
    }
}
