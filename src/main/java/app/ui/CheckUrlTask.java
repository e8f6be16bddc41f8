/*
 * Checks in the background whether a manual PDF address answers with HTTP 200. It then loads
 * either that PDF or the English manual into the given WebView through the Google Docs viewer.
 */
package app.ui;

import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;

public final class CheckUrlTask extends AsyncTask<String, Void, Integer> {
	public final String url;
	public final WebView webView;

	public CheckUrlTask(String url, WebView webView) {
		this.url = url;
		this.webView = webView;
	}

	@Override
	public Integer doInBackground(String... urls) {
		int code;
		try {
			// Only the response code is read. Any exception, such as a bad address or no network,
			// is logged and becomes -1.
			HttpURLConnection con = (HttpURLConnection) new URL(urls[0]).openConnection();
			code = con.getResponseCode();
			con.disconnect();
		} catch (Exception e) {
			Log.e("Tutorial", "Loading webView error:", e);
			code = -1;
		}
		return Integer.valueOf(code);
	}

	@Override
	public void onPostExecute(Integer responseCode) {
		String filePath;
		// Any code other than 200, including that -1, falls back to the English manual instead of
		// the requested one.
		if (responseCode.intValue() != HttpURLConnection.HTTP_OK) {
			filePath = String.format("%s%s%s%s%s%s%s", new Object[]{"https://docs.google.com/viewer?embedded=true&url=", "http://www.manuals.example/app/faq/", "en", "/tutorial/android/", "app_usermanual_", "en", ".pdf"});
		} else {
			filePath = "https://docs.google.com/viewer?embedded=true&url=" + this.url;
		}
		this.webView.loadUrl(filePath);
	}
}
