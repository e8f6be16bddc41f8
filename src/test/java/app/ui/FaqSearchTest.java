package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.f_2;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J25: the FAQ search keeps the matching questions and medicines, whatever their case, and collapses groups left empty. */
@RunWith(RobolectricTestRunner.class)
public class FaqSearchTest {
    private FaqFragment2 faq;

    @Before
    public void openFaqStack() {
        f_2 activity = Robolectric.buildActivity(f_2.class).setup().get();
        FaqFragment3 stack = new FaqFragment3();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, stack, "FRAGMENT_FAQ_STACK").commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        faq = (FaqFragment2) stack.getChildFragmentManager().findFragmentByTag("FRAGMENT_FAQ_KNOWLEDGE");
    }

    @Test
    public void searchKeepsMatchingQuestionsAndCollapsesEmptyGroups() {
        faq.searchEditText.setText("DEVICE: Question 2");

        FaqFragment2.DiseaseAdapter adapter = faq.diseaseAdapter;
        assertEquals(Boolean.TRUE, adapter.groupStates.get("Device"));
        assertEquals(Arrays.asList(false, true), Arrays.asList(adapter.expandedStates.get("Device")));
        assertEquals(Boolean.FALSE, adapter.groupStates.get("Measuring"));
        assertEquals(Boolean.FALSE, adapter.groupStates.get("Other"));
        assertTrue(faq.expandableList.isGroupExpanded(1));
        assertFalse(faq.expandableList.isGroupExpanded(0));
        assertFalse(faq.expandableList.isGroupExpanded(4));
    }

    @Test
    public void searchKeepsMatchingMedicines() {
        faq.medicineButton.performClick();
        faq.searchEditText.setText("genericb");

        assertEquals(Arrays.asList(false, true, false), faq.medicationAdapter.checkedStates);
    }
}
