/*
 * Shows a web page whose address comes in the "url" intent extra, under a blank title and with a
 * back button that closes the screen. The device back key steps back through the page history
 * first and only leaves the activity when there is no history.
 */
package com.drasalin.elock.activity.external;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.base.widgets.ProgressWebView;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.metalwareplus.elock.R;

public class Activity_RegistrationProtocol extends MyBaseActivity {

    public ProgressWebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.init(this, R.layout.activity_web_view);
    }

    @Override
    public void bindEvents() {
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity_RegistrationProtocol.this.finish();
            }
        });
    }

    @Override
    public void initView() {
        TextView textView = (TextView) findViewById(R.id.textActionbarTitle);
        textView.setText("");
        textView.setTextSize(16);

        this.webView = (ProgressWebView) findViewById(R.id.baseweb_webview);
    }

    @Override
    public void loadData() {

    }

    @Override
    public void initData() {
        // Enables JavaScript, zoom and windows opened by script. Cache mode 1 loads from the cache
        // when an entry exists and falls back to the network.
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setSupportZoom(true);
        this.webView.getSettings().setBuiltInZoomControls(true);
        this.webView.getSettings().setCacheMode(1);
        this.webView.getSettings().setSupportMultipleWindows(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        try {
            // Deletes the WebView database files each time the screen opens. Any exception is only
            // printed, so the page still loads.
            this.deleteDatabase("webview.db");
            this.deleteDatabase("webviewCache.db");
        } catch (Exception e) {
            e.printStackTrace();
        }

        String url = this.getIntent().getStringExtra("url");
        // Without a url extra, the view stays empty.
        if (url != null) {
            this.webView.loadUrl(url);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 4 is the back key.
        if (keyCode == 4 && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
