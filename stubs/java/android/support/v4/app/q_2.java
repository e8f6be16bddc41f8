// Stand-in for the support library's FragmentStatePagerAdapter (renamed q_2 by R8): a pager
// adapter whose pages are fragments, added into the pager view through the given fragment manager
// when a page is needed and removed when it is not.
package android.support.v4.app;

import android.view.View;
import android.view.ViewGroup;

public abstract class q_2 {
    public final j_2 manager;

    public q_2(j_2 manager) {
        this.manager = manager;
    }

    /** Number of pages. */
    public abstract int getCount();

    /** A new fragment for the page at position. */
    public abstract e_2 getItem(int position);

    /** Adds the page's fragment into container now, so its view is there on return. */
    public Object instantiateItem(ViewGroup container, int position) {
        e_2 fragment = getItem(position);
        manager.fm.beginTransaction().add(container.getId(), fragment).commitNowAllowingStateLoss();
        return fragment;
    }

    /** Removes the page's fragment, and with it its view. */
    public void destroyItem(ViewGroup container, int position, Object object) {
        // No state is saved for the page, so a page brought back gets a fresh fragment from
        // getItem, unlike the support adapter.
        manager.fm.beginTransaction().remove((e_2) object).commitNowAllowingStateLoss();
    }

    public boolean isViewFromObject(View view, Object object) {
        return ((e_2) object).getView() == view;
    }
}
