/*
 * A dialog fragment that shows a web page passed in as a URL. newInstance stores the URL in the
 * arguments under "URL". s() inflates faq_dialog and keeps the WebView. A() sizes that view,
 * enables JavaScript, routes links through InAppWebViewClient and loads the page. s() has to run
 * before A(), because webView is null until then.
 */
package app.ui;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.velveria.tdlink.bp.R;

import java.util.HashMap;

import app.util.UiUtils;

public final class WebFaqDialogFragment extends ThemedDialogFragment {
    public WebView webView;

    public WebFaqDialogFragment() {
        super(1);
    }

    public static WebFaqDialogFragment newInstance(String url) {
        WebFaqDialogFragment fragment = new WebFaqDialogFragment();
        Bundle args = new Bundle();
        args.putString("URL", url);
        fragment.O(args);
        return fragment;
    }

    @Override
    public final void A() {
        super.A();
        // The side margins are 24 dp and the top and bottom margins are 96 dp, each converted to
        // pixels for this context.
        float marginLeft = UiUtils.toPixels(24, TypedValue.COMPLEX_UNIT_DIP, c());
        float marginRight = UiUtils.toPixels(24, TypedValue.COMPLEX_UNIT_DIP, c());
        float marginTop = UiUtils.toPixels(96, TypedValue.COMPLEX_UNIT_DIP, c());
        float marginBottom = UiUtils.toPixels(96, TypedValue.COMPLEX_UNIT_DIP, c());
        HashMap<String, Integer> screenSize = UiUtils.getScreenSize(c());
        // For example, on a 1920 px screen at a density of 3, each 96 dp margin is 288 px, so the
        // height is 1920 − 576 = 1344.
        int height = Math.round(screenSize.get("SCREEN_HEIGHT") - marginTop - marginBottom);
        int width = Math.round(screenSize.get("SCREEN_WIDTH") - marginLeft - marginRight);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) webView.getLayoutParams();
        // The view may not have layout params yet. In that case new ones are created; otherwise
        // the existing ones are resized in place.
        if (params == null) {
            params = new FrameLayout.LayoutParams(width, height);
        } else {
            params.width = width;
            params.height = height;
        }
        webView.setLayoutParams(params);
        // The "URL" key matches the one newInstance writes.
        String url = g.getString("URL");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new InAppWebViewClient());
        webView.loadUrl(url);
    }

    @Override
    public final View s(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.faq_dialog, container, false);
        webView = (WebView) rootView.findViewById(R.id.wv_faq_content);
        return rootView;
    }
}
