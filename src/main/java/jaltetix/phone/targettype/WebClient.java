/*
 * WebViewClient for WebFragment. It sends tel: links to the dialer instead of loading them. When a
 * page finishes, it hides the fragment's progress bar and may make the WebView transparent. It
 * reads progressBar, targetUrl, themeBackground and webView from the fragment, and initViews sets
 * these before the first load.
 */
package jaltetix.phone.targettype;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jaltetix.phone.gip.AppConfig;

final class WebClient extends WebViewClient {
    final WebFragment fragment;

    WebClient(WebFragment webFragment) {
        fragment = webFragment;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
        boolean handled;
        // Every tel: URL is reported as handled, even when no activity or dialer is available, so
        // the WebView never loads it. Any other URL returns false and loads normally.
        if (handled = url.startsWith("tel:")) {
            Intent intent = new Intent("android.intent.action.DIAL");
            intent.setData(Uri.parse(url));
            if (fragment.getActivity() != null && intent.resolveActivity(fragment.getActivity().getPackageManager()) != null) {
                fragment.startActivity(intent);
            }
        }
        return handled;
    }

    @Override
    public final void onPageFinished(WebView webView, String url) {
        fragment.progressBar.setVisibility(View.GONE);
        super.onPageFinished(webView, url);

        boolean isWsxd = false;
        // Transparency is considered only when the theme background is non-empty.
        if(fragment.themeBackground != null && fragment.themeBackground.length() > 0){

            //判別是否為自定義HTML 是(true) 否(false)
            String targetUrl = fragment.targetUrl;
            // Compares the prefixes up to and including "wsxd/", which is five characters, hence
            // +5. A target "a/b/wsxd/page" gives the prefix "a/b/wsxd/", which must equal the same
            // prefix of AppConfig.websiteCp, ignoring case. Because the test is indexOf > 0, a
            // "wsxd/" at the very start does not count.
            if(targetUrl.indexOf("wsxd/") > 0){
                String curWebsiteCpIndex =  targetUrl.substring(0, targetUrl.indexOf("wsxd/") + 5);
                if(AppConfig.websiteCp.indexOf("wsxd/") > 0
                        && curWebsiteCpIndex.equalsIgnoreCase( AppConfig.websiteCp.substring(0, AppConfig.websiteCp.indexOf("wsxd/") + 5)) ){
                    isWsxd = true;
                }

            }

            if(isWsxd == true) {
                // Zero alpha makes the WebView background fully transparent.
                fragment.webView.setBackgroundColor(Color.parseColor("#00000000"));
            }

        }
    }

    @Override
    public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        super.onReceivedError(webView, errorCode, description, failingUrl);
    }

    @Override
    public final void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        super.onReceivedSslError(webView, sslErrorHandler, sslError);
    }
}
