/*
 * Touch drives it. Both touch handlers feed checkStartDrag, which starts a drag once a move is
 * horizontal beyond the touch slop. The pager then follows the finger until release, when settleTo
 * selects the target page and animates scrollX there through the Scroller and computeScroll.
 * selectItem is the one place the current page changes, and it calls populate to keep the
 * neighbours made. Page p sits at x = p * width, so showing a page means setting scrollX to a
 * multiple of the width.
 */
package app.widget;

import android.content.Context;
import android.support.v4.app.q_2;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Horizontal pager over a q_2 adapter, one page per screen width. The current page and its two
 * neighbours are kept: their fragments are added into this view, the current first, then the one
 * on the left, then the one on the right. A swipe moves by one page; the listener hears when a
 * drag starts, when a page is selected and when the pages have settled.
 */
public class TabPager extends ViewGroup {
    public q_2 adapter;
    public int currentItem;
    public PageListener pageListener;
    public final ArrayList<Page> pages = new ArrayList<Page>();
    public final Scroller scroller;
    public final int touchSlop;
    /**
     * Pixels per second, compared with the tracker's x velocity on release.
     */
    public final int minFlingVelocity;
    public VelocityTracker velocityTracker;
    /**
     * Where the gesture began, to measure slop against. lastX is the previous x, so each move
     * scrolls by its own delta.
     */
    public float downX;
    public float downY;
    public float lastX;
    public boolean dragging;
    /**
     * True from settleTo until the scroll ends, so onScrollEnd fires once per settle.
     */
    public boolean settling;

    public TabPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    public final void setOnPageChangeListener(PageListener listener) {
        pageListener = listener;
    }

    /** The pages of an earlier adapter are removed, and the pager starts again at page 0. */
    public final void setAdapter(q_2 newAdapter) {
        // Old pages are destroyed through the old adapter before it is replaced; onPageSelected is
        // not called for the reset to 0.
        if (adapter != null) {
            for (Page page : pages) {
                adapter.destroyItem(this, page.position, page.object);
            }
        }
        pages.clear();
        adapter = newAdapter;
        currentItem = 0;
        scroller.abortAnimation();
        scrollTo(0, 0);
        populate();
    }

    public final q_2 getAdapter() {
        return adapter;
    }

    public final int getCurrentItem() {
        return currentItem;
    }

    /** Jumps to the page, and tells the listener when it is another one than before. */
    public final void setCurrentItem(int item) {
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }
        // There is no animation: selectItem populates, then the scroll jumps. endSettling reports
        // onScrollEnd only if this cut a settle short.
        selectItem(item);
        scrollTo(currentItem * getWidth(), 0);
        endSettling();
    }

    public final void selectItem(int item) {
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        // Out-of-range items are clamped: 5 with three pages becomes 2, and -1 becomes 0.
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        boolean changed = item != currentItem;
        currentItem = item;
        // Pages are made before the listener hears the change, so the new page already exists.
        populate();
        if (changed && pageListener != null) {
            pageListener.onPageSelected(item);
        }
    }

    /** Keeps the pages next to the current one and drops the others. */
    public final void populate() {
        if (adapter == null) {
            return;
        }
        // With 10 pages and current 3, pages 2 to 4 are kept; with no pages, last is -1 and
        // nothing is added.
        int first = Math.max(0, currentItem - 1);
        int last = Math.min(adapter.getCount() - 1, currentItem + 1);
        for (Iterator<Page> it = pages.iterator(); it.hasNext(); ) {
            Page page = it.next();
            if (page.position < first || page.position > last) {
                adapter.destroyItem(this, page.position, page.object);
                it.remove();
            }
        }
        // The current page is made first, then the loop adds its neighbours; addPage skips
        // positions already kept.
        if (currentItem <= last) {
            addPage(currentItem);
        }
        for (int position = first; position <= last; position++) {
            addPage(position);
        }
    }

    public final void addPage(int position) {
        for (Page page : pages) {
            if (page.position == position) {
                return;
            }
        }
        // The Page is listed before instantiateItem returns its object, and pageOf skips pages
        // with no object.
        Page page = new Page();
        page.position = position;
        pages.add(page);
        page.object = adapter.instantiateItem(this, position);
    }

    /**
     * Maps a child back to its position through the adapter; -1 marks a view that belongs to no
     * kept page, and onLayout skips it.
     */
    public final int pageOf(View child) {
        for (Page page : pages) {
            if (page.object != null && adapter.isViewFromObject(child, page.object)) {
                return page.position;
            }
        }
        return -1;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidthSpec, childHeightSpec);
        }
    }

    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int position = pageOf(child);
            if (position < 0) {
                continue;
            }
            // With width 1080, page 2 spans 2160 to 3240.
            child.layout(position * width, 0, (position + 1) * width, b - t);
        }
        // Snaps the current page into view after a size change, but not while a drag or a scroll
        // animation owns scrollX.
        if (!dragging && scroller.isFinished()) {
            scrollTo(currentItem * width, 0);
        }
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                checkStartDrag(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        // Velocity is tracked here too, so moves seen before the drag is intercepted count toward
        // the fling.
        trackVelocity(event);
        // True only once a horizontal drag starts, which takes the rest of the gesture from the
        // children.
        return dragging;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // With no pages, touches are not consumed.
        if (adapter == null || adapter.getCount() == 0) {
            return false;
        }
        trackVelocity(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = event.getY();
                // Consumed so the later events of this gesture come here.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    checkStartDrag(event);
                }
                if (dragging) {
                    int maxX = (adapter.getCount() - 1) * getWidth();
                    // Scrolls by the finger's travel, clamped to the pages: scrollX 1080, lastX
                    // 500 and x 450 give 1130.
                    float x = Math.max(0, Math.min(maxX, getScrollX() + lastX - event.getX()));
                    scrollTo((int) x, 0);
                    lastX = event.getX();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // Pixels per second; a negative x velocity is a finger moving left, which
                    // means the next page.
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocity = velocityTracker.getXVelocity();
                    int target;
                    if (Math.abs(velocity) > minFlingVelocity) {
                        target = velocity < 0 ? currentItem + 1 : currentItem - 1;
                    } else {
                        // A slow release picks the nearest page: scrollX 1700 in width 1080 rounds
                        // 1.57 to page 2.
                        target = Math.round((float) getScrollX() / getWidth());
                    }
                    // One swipe moves at most one page from the current one.
                    target = Math.max(currentItem - 1, Math.min(currentItem + 1, target));
                    settleTo(target);
                }
                endDrag();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // A cancelled drag returns to the current page.
                    settleTo(currentItem);
                }
                endDrag();
                return true;
        }
        return true;
    }

    public final void checkStartDrag(MotionEvent event) {
        float dx = Math.abs(event.getX() - downX);
        float dy = Math.abs(event.getY() - downY);
        if (dx > touchSlop && dx > dy) {
            dragging = true;
            lastX = event.getX();
            if (getParent() != null) {
                // Stops a parent, such as a vertical scroller, from taking the gesture once the
                // pager has it.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            if (pageListener != null) {
                pageListener.onScrollStart();
            }
        }
    }

    public final void trackVelocity(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
    }

    public final void endDrag() {
        dragging = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /** Selects the page at once and scrolls to it smoothly. */
    public final void settleTo(int item) {
        selectItem(item);
        int dx = currentItem * getWidth() - getScrollX();
        settling = true;
        // Already in place: the settle ends at once and onScrollEnd still fires.
        if (dx == 0) {
            endSettling();
            return;
        }
        scroller.startScroll(getScrollX(), 0, dx, 0, 250);
        postInvalidateOnAnimation();
    }

    public final void endSettling() {
        if (settling) {
            settling = false;
            if (pageListener != null) {
                pageListener.onScrollEnd();
            }
        }
    }

    @Override
    public final void computeScroll() {
        // Advances the scroll on each frame while the Scroller runs and asks for the next frame.
        if (!scroller.isFinished() && scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidateOnAnimation();
            return;
        }
        // The first frame after the Scroller finishes ends the settle.
        if (settling && scroller.isFinished()) {
            endSettling();
        }
    }

    /** A page the adapter has made: its fragment and its position. */
    public static final class Page {
        public Object object;
        public int position;
    }

    public interface PageListener {
        void onPageSelected(int position);

        void onScrollStart();

        void onScrollEnd();
    }
}
