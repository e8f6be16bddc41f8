/*
 * Opens the FAQ tab before each test and types into its search field. It then reads the filter
 * state FaqContentFragment keeps: a match flag per question group in groupStates, question
 * visibility per group in visibleStates, and a flag per medicine in checkedStates. Assertions
 * follow setText with no looper idle, so the filtering runs within the text change, and the list's
 * group expansion follows the flags.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velveria.tdlink.bp.TDLinkActivity;

import host.AppHost;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J25: from the FAQ tab, the search keeps the matching questions and medicines, whatever their case, and collapses groups left empty. */
@RunWith(RobolectricTestRunner.class)
public class FaqSearchTest {
    private FaqContentFragment faq;

    /** Launches the app and taps the FAQ tab. */
    @Before
    public void openFaqTab() {
        AppHost.newProcess();
        // The first-run help has been seen.
        SettingFragment.helpDialogState = 3;
        TDLinkActivity activity = AppHost.<TDLinkActivity>launch().get();
        // Tab 3 is FAQ. The content fragment is a child of the FAQ stack fragment, so it is found
        // through the stack's child fragment manager.
        activity.tabHost.getTabWidget().getChildAt(3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        FaqHostFragment stack = (FaqHostFragment) activity.getFragmentManager().findFragmentByTag("FRAGMENT_FAQ_STACK");
        faq = (FaqContentFragment) stack.getChildFragmentManager().findFragmentByTag("FRAGMENT_FAQ_KNOWLEDGE");
    }

    @Test
    public void searchKeepsMatchingQuestionsAndCollapsesEmptyGroups() {
        // Upper case still matches: only the second Device question stays visible, and groups with
        // no match are flagged false.
        faq.searchEditText.setText("DEVICE: Question 2");

        FaqContentFragment.DiseaseAdapter adapter = faq.diseaseAdapter;
        assertEquals(Boolean.TRUE, adapter.groupStates.get("Device"));
        assertEquals(Arrays.asList(false, true), Arrays.asList(adapter.visibleStates.get("Device")));
        assertEquals(Boolean.FALSE, adapter.groupStates.get("Measuring"));
        assertEquals(Boolean.FALSE, adapter.groupStates.get("Other"));
        // Device is group 1 in the list and the only one expanded.
        assertTrue(faq.expandableList.isGroupExpanded(1));
        assertFalse(faq.expandableList.isGroupExpanded(0));
        assertFalse(faq.expandableList.isGroupExpanded(4));

        // No match closes every group; an empty field brings back the opening state.
        faq.searchEditText.setText("no such question");
        assertEquals(Boolean.FALSE, adapter.groupStates.get("Device"));
        assertFalse(faq.expandableList.isGroupExpanded(1));
        faq.searchEditText.setText("");
        // The empty field shows every Device question again, collapses group 1 and expands group
        // 4, as on opening.
        assertEquals(Arrays.asList(true, true), Arrays.asList(adapter.visibleStates.get("Device")));
        assertFalse(faq.expandableList.isGroupExpanded(1));
        assertTrue(faq.expandableList.isGroupExpanded(4));
    }

    @Test
    public void searchKeepsMatchingMedicines() {
        faq.medicineButton.performClick();
        // In the medicine panel the lower-case query keeps only the second of three medicines.
        faq.searchEditText.setText("genericb");

        assertEquals(Arrays.asList(false, true, false), faq.medicationAdapter.checkedStates);
    }
}
