/*
 * Shows one web page, named by the WEBVIEW_URL extra, under a toolbar titled by WEBVIEW_TITLE,
 * with a loading dialog until the page finishes. Links with non-web schemes are handed to other
 * apps. Leaving by back or by the toolbar home button returns RESULT_OK with the launching intent,
 * which ActivityVerify treats as the agreement being accepted. The app's Application object is
 * bound in onStart and unbound in onStop, once per visible period.
 */
package com.dalsabex.hydetext;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

/**
 * Webview activity to show EULA
 */
public class ActivityWebview extends ActionBarActivity {

    private static final String TAG = "ActivityWebview";

    Context mContext;
    /**
     * The application context cast to this package's Application; the cast throws if the app runs
     * under another Application class.
     */
    protected Application mApplication;

    WebView webview;
    ProgressDialog progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);

        mApplication = (Application)getApplicationContext();
        mContext = this;

        InitWebView();
    }

    @Override
    protected void onStart() {
        super.onStart();

        mApplication.bind();
    }

    @Override
    protected void onStop() {
        super.onStop();

        mApplication.unbind();
    }

    private void InitWebView() {
        Toolbar actionBarToolBar = (Toolbar) findViewById(R.id.tb_webview);
        setSupportActionBar(actionBarToolBar);

        String title = getIntent().getStringExtra("WEBVIEW_TITLE");
        String url = getIntent().getStringExtra("WEBVIEW_URL");

        // A missing title shows "TEST"; a missing URL leaves the WebView empty and shows no
        // loading dialog.
        title = title == null ? "TEST" : title;
        actionBarToolBar.setTitle(title);

        if(url != null) {
            webview = (WebView) findViewById(R.id.webview);
            WebSettings webSettings = webview.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

            // Shown before loading starts and dismissed in onPageFinished.
            progressBar = ProgressDialog.show(this, null, getResources().getString(R.string.progress_loading));

            webview.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView viewWeb, String urlWeb) {
                    boolean bStartHttp = false;
                    // Schemes other than http and https (for example mailto: or tel:) go to
                    // another app, and returning true stops the WebView; with no app for the
                    // scheme the tap does nothing. Web links return false and load in place.
                    if (!urlWeb.startsWith("http:") && !urlWeb.startsWith("https:")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlWeb));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        bStartHttp = true;
                    }
                    return bStartHttp;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    Log.d(TAG, "Finished loading URL: " + url);
                    // The isShowing check lets later page loads, such as followed links, finish
                    // without dismissing the dialog a second time.
                    if (progressBar.isShowing()) {
                        progressBar.dismiss();
                    }
                }

                // Load errors are logged and shown as a short toast; nothing else changes.
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    Log.e(TAG, "Error: " + description);
                    Toast.makeText(mContext, "Failed : " + description, Toast.LENGTH_SHORT).show();
                }
            });
            webview.loadUrl(url);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Sets RESULT_OK before finishing, which the caller reads as the agreement having been
            // seen.
            setResult(RESULT_OK, getIntent());
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back also returns RESULT_OK instead of the platform's default cancel result.
        setResult(RESULT_OK, getIntent());
        finish();
    }
}
