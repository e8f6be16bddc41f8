/*
 * Runs when the user confirms deleting the record that a RecordFragment shows. It removes that
 * record's child view from the pager, deletes the matching database rows (same m_datetime and demo
 * flag), rebuilds the pager, and moves to a neighbouring page. When the deleted record was the
 * only one, the activity switches back to the TAB_DATA tab. Nothing happens unless the host has a
 * pagerCallback.
 */
package app.ui;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;

import com.velveria.tdlink.bp.TDLinkActivity;

import app.data2.BarcodeBuilder;
import app.data2.MedicalRecordDao;
import app.widget.TabPager;

import java.util.HashMap;

public final class DeleteConfirmListener implements DialogInterface.OnClickListener {
    public final RecordFragment host;

    public DeleteConfirmListener(RecordFragment hostFragment) {
        host = hostFragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        RecordFragment fragment = host;
        // Nothing is deleted without pagerCallback, and it must be a
        // RecordViewPagerFragment.PagerCallback.
        if (fragment.pagerCallback != null) {
            long selectedRecordTime = fragment.recordTime;
            RecordViewPagerFragment viewPagerFragment = ((RecordViewPagerFragment.PagerCallback) fragment.pagerCallback).outer;
            // The DEMO_MODE preference defaults to false and sets the isdemo column value used
            // below, so only rows from the current mode are deleted.
            boolean isDemoMode = android.support.v4.app.i_2.booleanPreference(viewPagerFragment.c(), "DEMO_MODE", Boolean.FALSE);
            // Two of the adapter's pages are not records, so, for example, a pageCount of 7 means
            // 5 records.
            int itemCount = viewPagerFragment.pagerAdapter.pageCount - 2;
            int currentPage = viewPagerFragment.viewPager.getCurrentItem();
            // Work out which of the pager's child views belongs to the deleted record
            int pageOffset = itemCount - currentPage;
            // With three or fewer records on page 1, the offset is fixed: 0 for a single record
            // and 1 otherwise.
            if (itemCount <= 3 && currentPage == 1) {
                if (itemCount != 1) {
                    pageOffset = 1;
                } else {
                    pageOffset = 0;
                }
            }
            // Offsets of 3 or more map to child 1. For example, 5 records on page 1 give an offset
            // of 4 and so index 1, while 5 records on page 3 give offset 2 and index 2.
            int viewIndex = pageOffset >= 3 ? 1 : pageOffset;
            viewPagerFragment.viewPager.removeViewAt(viewIndex);
            BarcodeBuilder recordDao = (MedicalRecordDao) viewPagerFragment.dataStore.source;

            HashMap<String, String> where = new HashMap<>();
            where.put("m_datetime", Long.toString(selectedRecordTime));
            where.put("isdemo", isDemoMode ? "1" : "0");

            StringBuilder whereClause = new StringBuilder();
            // buildWhereClause appends the condition text to whereClause and returns the matching
            // argument values for the delete call.
            String[] selectionArgs = BarcodeBuilder.buildWhereClause(where, whereClause);

            ((SQLiteDatabase) recordDao.handle).delete((String) recordDao.source, whereClause.toString(), selectionArgs);
            viewPagerFragment.setupPager();

            TabPager viewPager = viewPagerFragment.viewPager;

            // Steps back one page, for example from 3 to 2, but page 1 stays at 1.
            if (currentPage != 1) {
                viewPager.setCurrentItem(currentPage - 1);
            } else {
                viewPager.setCurrentItem(1);
            }

            // An item count of one means the deleted record was the last, so the data tab is
            // shown again (as no data).
            if (itemCount == 1) {
                ((TDLinkActivity) viewPagerFragment.c()).tabManager.switchToTab("TAB_DATA", false);
            }
        }
    }
}
