/*
 * Pages through all records of the current mode, with one empty padding page at each end.
 * setupPager sizes the adapter to the record count plus two and opens on a saved RECORD_RECORD_POS
 * or on the last record page. If a latest import or measurement time is stored, A then queries the
 * blood pressure rows and moves to the page whose record matches that time and those values. B
 * keeps the page when its share flag is set and clears the stored time unless an import happened.
 * The page listener steers away from the padding pages.
 */
package app.ui;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velveria.tdlink.bp.R;
import com.velveria.tdlink.bp.view.MyViewPager;

import i2.ActionCallback;
import app.data.RecordManager;
import app.data2.BarcodeBuilder;
import app.data2.MedicalRecordDao;
import app.model.BpRecord;
import app.util.DatabaseHelper;
import app.util.PreferenceStore;
import app.widget.TabPager;

import java.util.ArrayList;

public final class RecordViewPagerFragment extends BaseRecordFragment {
	public MyViewPager viewPager;
	public RecordPagerAdapter pagerAdapter;

	@Override
	public void A() {
		super.A();

		setupPager();

		// These four preferences describe the latest imported or measured reading. A stored time
		// of 0 means there is none, and the search is skipped.
		long lastedImportOrMeasureDatetime = ((Long) PreferenceStore.getPreference(c().getApplicationContext(), "LASTED_IMPORT_OR_MEASURE_DATETIME", Long.valueOf(0L))).longValue();
		int lastedImportOrMeasureSYS = ((Integer) PreferenceStore.getPreference(c().getApplicationContext(), "LASTED_IMPORT_OR_MEASURE_SYS", Integer.valueOf(0))).intValue();
		int lastedImportOrMeasureDIA = ((Integer) PreferenceStore.getPreference(c().getApplicationContext(), "LASTED_IMPORT_OR_MEASURE_DIA", Integer.valueOf(0))).intValue();
		int lastedImportOrMeasurePULSE = ((Integer) PreferenceStore.getPreference(c().getApplicationContext(), "LASTED_IMPORT_OR_MEASURE_PLUSE", Integer.valueOf(0))).intValue();

		if (lastedImportOrMeasureDatetime != 0L) {

			boolean demoMode = android.support.v4.app.i_2.booleanPreference(c(), "DEMO_MODE", false);
			SQLiteDatabase database = DatabaseHelper.getInstance(c()).getWritableDatabase();
			RecordManager recordManager = RecordManager.getInstance(database, demoMode);

			int pageCount = pagerAdapter.pageCount;

			// blood pressure records of the current mode, oldest first
			String mType = String.valueOf(2);
			BarcodeBuilder dao = (MedicalRecordDao) recordManager.source;
			ArrayList<String> queryArgs = new ArrayList<>();
			String columns = BarcodeBuilder.join(MedicalRecordDao.getMedicalRecordColumns());
			StringBuilder builder = new StringBuilder();
			builder.append(" SELECT " + columns);
			builder.append(" FROM medical_record WHERE 1 = 1 ");
			if (!TextUtils.isEmpty(mType)) {
				builder.append(" AND m_type = ? ");
				queryArgs.add(mType);
			}
			if (!TextUtils.isEmpty(mType) && mType.equals(String.valueOf(1))) {
				builder.append(" AND value_4 != 3 ");
			}
			// isdemo is bound to 1 or 0, so only records of the current mode are matched, ordered
			// by m_datetime ascending.
			builder.append(" AND isdemo = ? ");
			queryArgs.add(demoMode ? "1" : "0");
			builder.append(!TextUtils.isEmpty("m_datetime") ? " ORDER BY m_datetime ASC " : " ORDER BY _id ASC ");
			ArrayList<app.model.MeasureRecord> bpRecordList = MedicalRecordDao.readRecords(dao.query(queryArgs, builder.toString()));

			// Indexes 0 to pageCount - 1 are tried. A match at i selects page i + 1 because page 0
			// is padding, and an index that throws is skipped.
			if (bpRecordList.size() > 0)
				for (int i = 0; i < pageCount; i++) {
					try {

						BpRecord bpRecord = RecordManager.convertRecord(i, bpRecordList);
						long tmpDatetime = bpRecord.date.getTime();
						// Values are cast to int before comparing, so a sys of 120.7 matches a
						// stored 120.
						int tmpSys = (int) bpRecord.sys;
						int tmpDia = (int) bpRecord.dia;
						int tmpPulse = (int) bpRecord.pulse;

						if ((tmpDatetime != lastedImportOrMeasureDatetime) || (tmpSys != lastedImportOrMeasureSYS) || (tmpDia != lastedImportOrMeasureDIA) || (tmpPulse != lastedImportOrMeasurePULSE))
							continue;
						viewPager.setCurrentItem(i + 1);
						break;

					} catch (Exception e) {
						e.getMessage();
					}

				}
		}
	}

	@Override
	public void B() {
		F = true;

		// Flags are keyed by page, for example RECORD_SHARE_BTN_CLICKED3 for page 3. The second
		// flag is read through toString, so any stored type parses as a boolean.
		boolean useShare = android.support.v4.app.i_2.booleanPreference(c(), "RECORD_SHARE_BTN_CLICKED" + String.valueOf(getCurrentPosition()), Boolean.valueOf(false));
		boolean useTactileSymbolDialog = Boolean.valueOf(PreferenceStore.getPreference(c(), "RECORD_SHARE_BTN_CLICKED_SYMBOL_DIALOG" + String.valueOf(getCurrentPosition()), Boolean.valueOf(false)).toString()).booleanValue();

		if ((useShare) || (useTactileSymbolDialog)) {
			// setupPager reopens this page on the next setup and then resets the key.
			PreferenceStore.putPreference(c(), "RECORD_RECORD_POS", this.getCurrentPosition());
		}
		// Unless LASTED_IMPORT_HAPPENED is 1, the stored time is reset to 0, so the next A does
		// not search again.
		if (((Integer) PreferenceStore.getPreference(c(), "LASTED_IMPORT_HAPPENED", Integer.valueOf(0))).intValue() != 1)
			PreferenceStore.putPreference(c(), "LASTED_IMPORT_OR_MEASURE_DATETIME", Long.valueOf(0L));
	}

	@Override
	public View s(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.record_view_pager, container, false);

		viewPager = ((MyViewPager) view.findViewById(R.id.record_view_pager));
		viewPager.setOnPageChangeListener(pageChangeListener);
		return view;
	}

	public int getCurrentPosition() {

		// With 2 or fewer pages there is no record page, so -1 is returned.
		if ((pagerAdapter != null) && (pagerAdapter.pageCount > 2))
			return this.viewPager.getCurrentItem();

		return -1;
	}

	public void setupPager() {
		// Two padding pages are added. For example, 5 records give 7 pages, with records on pages
		// 1 to 5 and a default start of 7 - 2 = 5, the last record page.
		int count = this.dataStore.countRecords(android.support.v4.app.i_2.booleanPreference(c(), "DEMO_MODE", false)) + 2;
		pagerAdapter = new RecordPagerAdapter(g(), count);
		viewPager.setAdapter(pagerAdapter);
		int pos = pagerAdapter.pageCount - 2;
		// A saved position is used once: after it is read, the key is overwritten with the
		// default. A later setup therefore opens on the last record page unless B saves again.
		if (c().getSharedPreferences("com.velveria.tdlink.bp_preferences", 0).contains("RECORD_RECORD_POS")) {
			pos = Integer.valueOf(PreferenceStore.getPreference(c(), "RECORD_RECORD_POS", Integer.valueOf(pagerAdapter.pageCount - 2)).toString()).intValue();
			PreferenceStore.putPreference(c(), "RECORD_RECORD_POS", Integer.valueOf(pagerAdapter.pageCount - 2));
		}
		viewPager.setCurrentItem(pos);
	}

	// ----------------------------------------------------------------

	public final class RecordPagerAdapter extends android.support.v4.app.q_2 {
		public final int pageCount;

		public RecordPagerAdapter(android.support.v4.app.j_2 fm, int pageCount) {
			super(fm);
			this.pageCount = pageCount;
		}

		@Override
		public int getCount() {
			return pageCount;
		}

		// Pages 1 to pageCount-2 show the records, oldest first; the two ends stay empty.
		@Override
		public android.support.v4.app.e_2 getItem(int position) {
			if (position == 0 || position == pageCount - 1) {
				return new PlaceholderFragment();
			}
			RecordFragment fragment = new RecordFragment();
			Bundle args = new Bundle();
			// RECORD_TOTAL_COUNT excludes the two padding pages.
			args.putInt("RECORD_POSITION", position);
			args.putInt("RECORD_TOTAL_COUNT", pageCount - 2);
			fragment.O(args);
			// Every record page gets the same pagerCallback.
			fragment.pagerCallback = pagerCallback;
			return fragment;
		}
	}

	/** The record pages' way back to this pager, for deleting. */
	public final class PagerCallback implements ActionCallback {
		public final RecordViewPagerFragment outer = RecordViewPagerFragment.this;
	}

	public final ActionCallback pagerCallback = new PagerCallback();

	public final TabPager.PageListener pageChangeListener = new TabPager.PageListener() {
		// the first and last pages are padding, so selecting one moves back to its neighbour
		public void onPageSelected(int position) {

			RecordPagerAdapter adapter = (RecordPagerAdapter) RecordViewPagerFragment.this.viewPager.getAdapter();
			int size = adapter.pageCount;

			// Nothing is redirected with 2 or fewer pages. With 7 pages, landing on 0 moves to 1
			// and landing on 6 moves to 5.
			if (size > 2) {
				if (position == 0) {
					RecordViewPagerFragment.this.viewPager.setCurrentItem(position + 1);
				} else if (position == --size) {
					RecordViewPagerFragment.this.viewPager.setCurrentItem(position - 1);
				}
			}
		}

		public void onScrollEnd() {
			RecordPagerAdapter adapter = (RecordPagerAdapter) RecordViewPagerFragment.this.viewPager.getAdapter();
			int size = adapter.pageCount;
		}

		public void onScrollStart() {}
	};
}
