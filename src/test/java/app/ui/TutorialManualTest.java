package app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.f_2;

import host.ManualsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J26: the manual asks the manuals host for the device language's PDF and falls back to English. */
@RunWith(RobolectricTestRunner.class)
public class TutorialManualTest {
    private static final String VIEWER = "https://docs.google.com/viewer?embedded=true&url=http://www.manuals.example/app/faq/";
    private ManualsServer manuals;

    @Before
    public void startManualsHost() throws Exception {
        manuals = new ManualsServer("en", "fr");
        manuals.useAsProxy();
    }

    @After
    public void stopManualsHost() {
        manuals.stop();
    }

    @Test
    @Config(qualifiers = "fr")
    public void languageWithAManualGetsItsOwn() throws Exception {
        assertEquals(VIEWER + "fr/tutorial/android/app_usermanual_fr.pdf", loadedManual());
    }

    @Test
    @Config(qualifiers = "de")
    public void languageWithoutAManualGetsTheEnglishOne() throws Exception {
        assertEquals(VIEWER + "en/tutorial/android/app_usermanual_en.pdf", loadedManual());
    }

    private static String loadedManual() throws InterruptedException {
        f_2 activity = Robolectric.buildActivity(f_2.class).setup().get();
        TutorialPdfFragment tutorial = new TutorialPdfFragment();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, tutorial, "FRAGMENT_FAQ_TUTORIAL").commitNow();
        for (int i = 0; i < 100 && shadowOf(tutorial.webView).getLastLoadedUrl() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(tutorial.webView).getLastLoadedUrl();
    }
}
