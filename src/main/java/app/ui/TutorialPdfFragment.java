/*
 * Shows the user manual PDF in a WebView through the Google Docs viewer, or a no-internet dialog
 * when offline is set. The English manual loads directly. Any other language first goes through
 * CheckUrlTask, which falls back to English if that language's PDF does not answer with HTTP 200.
 * B dismisses the dialog by its tag.
 */
package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.velveria.tdlink.bp.R;

import app.util.UiUtils;

public final class TutorialPdfFragment extends BaseLocaleFragment {
	public WebView webView;

	@Override
	public void A() {
		super.A();

		if (offline) {
			BaseLocaleFragment.NoInternetDialogFragment fragment = new BaseLocaleFragment.NoInternetDialogFragment();
			fragment.X(g(), "FRAGMENT_ALERT_DIALOG");
		} else {
			String lang = locale.getLanguage();
			// Any _#Hans or _#Hant script suffix is stripped, so the language code alone forms
			// both path segments.
			lang = lang.replace("_#Hans", "");
			lang = lang.replace("_#Hant", "");

			WebSettings webSettings = this.webView.getSettings();
			webSettings.setJavaScriptEnabled(true);

			StringBuilder builder = new StringBuilder(String.format("%s%s%s%s%s%s", "http://www.manuals.example/app/faq/", lang, "/tutorial/android/", "app_usermanual_", lang, ".pdf"));

			if (!lang.equals("en")) {
				String url = builder.toString();

				if ((url == null) || (url.equals("")))
					return;
				new CheckUrlTask(url, webView).execute(url);
			} else {
				builder.insert(0, "https://docs.google.com/viewer?embedded=true&url=");
				this.webView.loadUrl(builder.toString());
			}
		}
	}

	@Override
	public void B() {
		F = true;
		UiUtils.dismissDialogByTag(g(), "FRAGMENT_ALERT_DIALOG");
	}

	@Override
	public View s(LayoutInflater inflater, ViewGroup viewGroup) {
		View view = inflater.inflate(R.layout.faq_tutorial_pdf, viewGroup, false);

		webView = ((WebView) view.findViewById(R.id.wv_faq_content));
		return view;
	}
}
