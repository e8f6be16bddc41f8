/*
 * Checks the FAQ tab's Manual button. It pushes a manual fragment onto the FAQ child stack, and
 * that fragment's WebView loads a viewer URL for the PDF in the device language. English is loaded
 * when the language has no manual or the manuals host is down, and nothing is loaded, with a
 * connection prompt shown, when offline. Before each test a ManualsServer offering "en" and "fr"
 * is started and used as the proxy, and each test's @Config qualifiers set the locale. Tests open
 * the manual through helpers and poll the WebView's last loaded URL.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.FragmentManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.velveria.tdlink.bp.R;
import com.velveria.tdlink.bp.TDLinkActivity;

import host.AppHost;
import host.ManualsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * J26: the FAQ page's Manual button puts the PDF manual on the FAQ stack; it asks the manuals host
 * for the device language's PDF and falls back to English; Back returns to the questions.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialManualTest {
    /**
     * The expected URLs are this prefix followed by a language folder and that language's PDF
     * name.
     */
    private static final String VIEWER = "https://docs.google.com/viewer?embedded=true&url=http://www.manuals.example/app/faq/";
    private static final String ENGLISH = VIEWER + "en/tutorial/android/app_usermanual_en.pdf";
    private ManualsServer manuals;
    private TDLinkActivity activity;

    @Before
    public void startManualsHost() throws Exception {
        AppHost.newProcess();
        // The first-run help has been seen.
        SettingFragment.helpDialogState = 3;
        manuals = new ManualsServer("en", "fr");
        // Routes the app's lookups to this server, which has manuals only for "en" and "fr".
        manuals.useAsProxy();
    }

    @After
    public void stopManualsHost() {
        manuals.stop();
    }

    @Test
    @Config(qualifiers = "fr")
    public void languageWithAManualGetsItsOwn() throws Exception {
        assertEquals(VIEWER + "fr/tutorial/android/app_usermanual_fr.pdf", loadedManual(openManual()));

        // Back leaves the manual for the questions.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Back pops the manual off the FAQ stack and shows the questions again.
        assertSame(null, faqStack().findFragmentByTag("FRAGMENT_FAQ_TUTORIAL"));
        assertEquals(true, faqStack().findFragmentByTag("FRAGMENT_FAQ_KNOWLEDGE").isVisible());
    }

    @Test
    @Config(qualifiers = "de")
    public void languageWithoutAManualGetsTheEnglishOne() throws Exception {
        assertEquals(ENGLISH, loadedManual(openManual()));
    }

    @Test
    @Config(qualifiers = "de")
    public void withoutTheManualsHostTheEnglishOneLoadsAndOfflineAsksForAConnection() throws Exception {
        // With the host stopped, the app gets no answer about languages, and the result must still
        // be the English manual.
        manuals.server.stop(0);
        assertEquals(ENGLISH, loadedManual(openManual()));

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what the app treats as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        TutorialPdfFragment tutorial = tapManual();
        // Offline, the WebView never loads a URL; a connection prompt is shown instead.
        assertEquals(null, shadowOf(tutorial.webView).getLastLoadedUrl());
        BaseLocaleFragment.NoInternetDialogFragment prompt =
                (BaseLocaleFragment.NoInternetDialogFragment) tutorial.getChildFragmentManager().findFragmentByTag("FRAGMENT_ALERT_DIALOG");
        assertNotNull(prompt);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.common_connect_internet_first),
                shadowOf((android.app.AlertDialog) prompt.getDialog()).getMessage().toString());
    }

    private FragmentManager faqStack() {
        // The FAQ pages live in the child fragment manager of the FAQ stack fragment, which exists
        // only after the FAQ tab has been opened.
        return activity.getFragmentManager().findFragmentByTag("FRAGMENT_FAQ_STACK").getChildFragmentManager();
    }

    /** Taps the Manual button of the FAQ page. */
    private TutorialPdfFragment tapManual() {
        faqStack().findFragmentByTag("FRAGMENT_FAQ_KNOWLEDGE").getView().findViewById(R.id.btn_tutorial).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (TutorialPdfFragment) faqStack().findFragmentByTag("FRAGMENT_FAQ_TUTORIAL");
    }

    /** Launches the app, taps the FAQ tab, then the Manual button. */
    private TutorialPdfFragment openManual() {
        activity = AppHost.<TDLinkActivity>launch().get();
        // Child 3 of the tab widget is the FAQ tab.
        activity.tabHost.getTabWidget().getChildAt(3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return tapManual();
    }

    private static String loadedManual(TutorialPdfFragment tutorial) throws InterruptedException {
        // Polls up to 250 times at 20 ms (about 5 seconds). If nothing loads it returns null,
        // which fails the caller's comparison.
        for (int i = 0; i < 250 && shadowOf(tutorial.webView).getLastLoadedUrl() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(tutorial.webView).getLastLoadedUrl();
    }
}
