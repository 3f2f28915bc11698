/*
 * Shows help content in a WebView. Inline HTML from the helpHtml extra is used when present and
 * non-empty; otherwise the helpLink extra, or the help_weblink string, is loaded as a URL. If
 * loading fails, a toast is shown and the page falls back to helpFile, which defaults to the
 * bundled help asset. The banner shows the helpTitle extra or "HELP", and the version label joins
 * the version name with the short environment string.
 */
package com.alterel.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.alterel.R;
import com.alterel.utility.Utility;

public class ActivityHelp extends FragmentActivity
{
    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        Intent intent = getIntent ();
        String helpLink = (intent.hasExtra ("helpLink")) ? intent.getStringExtra ("helpLink") : getString (R.string.help_weblink);
        // Declared final because the anonymous WebViewClient below reads it when an error occurs.
        final String helpFile = (intent.hasExtra ("helpFile")) ? intent.getStringExtra ("helpFile") : "file:///android_asset/help-android.html";
        String helpHtml = intent.getStringExtra ("helpHtml");
        setContentView (R.layout.activity_help);

        TextView version_string = (TextView) findViewById (R.id.version_string);
        version_string.setText (String.format ("%s%s", getResources ().getString (R.string.app_version_name), getResources ().getString (R.string.short_env)));
        TextView banner_title = (TextView) findViewById (R.id.banner_title);
        banner_title.setText (Utility.getTextOrDefault (intent.getStringExtra ("helpTitle"), "HELP"));

        final WebView web_view = (WebView) findViewById (R.id.webView);

        // Kept in a variable because inside the anonymous clients below this refers to the client,
        // not the activity.
        final Activity help = this;
        web_view.setWebChromeClient (new WebChromeClient ()
        {
            @Override
            public void onProgressChanged (WebView view, int progress)
            {
                help.setProgress (progress * 1000);
            }
        });
        web_view.setWebViewClient (new WebViewClient ()
        {
            @Override
            public void onReceivedError (WebView view, int errorCode, String description, String failingUrl)
            {
                Toast.makeText (help, "Error: " + description + "\n" + "Opening in offline mode.", Toast.LENGTH_LONG).show ();
                // Reloads the same view with the fallback page in place of the URL that failed.
                web_view.loadUrl (helpFile);
            }
        });
        // A null or empty helpHtml falls through to loading helpLink.
        if (helpHtml != null && !helpHtml.equals (""))
        {
            web_view.loadData (helpHtml, "text/html", "utf-8");
        } else
        {
            web_view.loadUrl (helpLink);
        }
    }
}
