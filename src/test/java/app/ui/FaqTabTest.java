/*
 * Launches the app on the FAQ tab for each test and drives its question list, medicine list and
 * tab buttons. Each check reads the page a tap opens in the WebFaqDialogFragment on top of the
 * content fragment. openFaqTab and openedPage idle the main looper, so fragment transactions have
 * run before the fragments are looked up.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.velveria.tdlink.bp.R;
import com.velveria.tdlink.bp.TDLinkActivity;

import host.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J23/J24: the FAQ tab's question and medicine lists, their images, and the pages they open. */
@RunWith(RobolectricTestRunner.class)
public class FaqTabTest {
    private TDLinkActivity activity;

    @Before
    public void setUp() {
        AppHost.newProcess();
        // The first-run help has been seen.
        SettingFragment.helpDialogState = 3;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches the app and taps the FAQ tab. */
    private FaqContentFragment openFaqTab() {
        activity = AppHost.<TDLinkActivity>launch().get();
        activity.tabHost.getTabWidget().getChildAt(3).performClick();
        idle();
        FaqHostFragment stack = (FaqHostFragment) activity.getFragmentManager().findFragmentByTag("FRAGMENT_FAQ_STACK");
        return (FaqContentFragment) stack.getChildFragmentManager().findFragmentByTag("FRAGMENT_FAQ_KNOWLEDGE");
    }

    /** The page the FAQ dialog on top shows. */
    private static String openedPage(FaqContentFragment faq) {
        idle();
        // Looked up in the content fragment's own child fragment manager. It must exist and be
        // showing, and the result is its web view's last loaded URL.
        WebFaqDialogFragment page = (WebFaqDialogFragment) faq.getChildFragmentManager().findFragmentByTag("FRAGMENT_FAQ_DIALOG");
        assertNotNull(page);
        assertTrue(page.getDialog().isShowing());
        return shadowOf(page.webView).getLastLoadedUrl();
    }

    @Test
    public void questionOpensItsPage() {
        FaqContentFragment faq = openFaqTab();
        // Tap the first group, then its second question.
        faq.expandableList.performItemClick(faq.expandableList.getChildAt(0), 0, 0);
        idle();
        View question = faq.expandableList.getChildAt(2);
        faq.expandableList.performItemClick(question, 2, faq.expandableList.getItemIdAtPosition(2));
        assertEquals("file:///android_asset/FAQ/Knowledge/en/m002.html", openedPage(faq));
    }

    @Test
    public void medicinesShowTheirImagesAndOpenTheirPages() throws Exception {
        FaqContentFragment faq = openFaqTab();
        // Away to another tab and back: the image loader stopped on the way out loads again.
        activity.tabHost.getTabWidget().getChildAt(4).performClick();
        idle();
        activity.tabHost.getTabWidget().getChildAt(3).performClick();
        idle();
        FaqHostFragment stack = (FaqHostFragment) activity.getFragmentManager().findFragmentByTag("FRAGMENT_FAQ_STACK");
        faq = (FaqContentFragment) stack.getChildFragmentManager().findFragmentByTag("FRAGMENT_FAQ_KNOWLEDGE");
        faq.medicineButton.performClick();
        idle();
        assertEquals(View.INVISIBLE, faq.knowledgePanel.getVisibility());
        assertEquals(View.VISIBLE, faq.medicinePanel.getVisibility());
        // The rows on screen (the header, then the first medicines) get their images.
        Bitmap[] images = new Bitmap[2];
        // Images arrive off the main thread. It polls up to 250 times at 20 ms, about five
        // seconds, idling each round, until rows 1 and 2 hold a BitmapDrawable.
        for (int i = 0; i < 250 && (images[0] == null || images[1] == null); i++) {
            Thread.sleep(20);
            idle();
            for (int row = 1; row <= 2; row++) {
                ImageView image = faq.listView.getChildAt(row).findViewById(R.id.img_medication);
                if (image.getDrawable() instanceof BitmapDrawable) {
                    images[row - 1] = ((BitmapDrawable) image.getDrawable()).getBitmap();
                }
            }
        }
        for (Bitmap image : images) {
            assertNotNull(image);
            assertTrue(image.getWidth() > 0);
        }
        // Position 0 is the header, so position 2 is the second medicine, whose page is h002.
        faq.listView.performItemClick(faq.listView.getChildAt(2), 2, 2);
        assertEquals("file:///android_asset/FAQ/Medicine/en/h002.html", openedPage(faq));
    }

    @Test
    public void aTabClickedBeforeTheSearchFieldIsSetIsSelected() {
        // Built directly and never attached, so only knowledgePanel is set and the search field
        // stays unset. The listener must still set the tag and show the panel.
        FaqFragment faq = new FaqFragment();
        faq.knowledgePanel = new android.widget.RelativeLayout(RuntimeEnvironment.getApplication());
        android.widget.ImageButton knowledge = new android.widget.ImageButton(RuntimeEnvironment.getApplication());
        knowledge.setId(R.id.ib_knowledge);
        // A bare button carrying the ib_knowledge id is enough for the listener to treat it as the
        // knowledge tab.
        faq.buttonClickListener.onClick(knowledge);
        assertEquals("FRAGMENT_FAQ_DIABETES_101", faq.fragmentTag);
        assertEquals(View.VISIBLE, faq.knowledgePanel.getVisibility());
    }
}
