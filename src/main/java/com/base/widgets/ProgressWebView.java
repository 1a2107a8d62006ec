/*
 * WebView with a thin horizontal ProgressBar overlaid at its top that moves with scrolling and
 * hides when a page reports 100 progress. The constructor adds the bar as a child and installs two
 * clients. One keeps links inside this view and asks the user about certificate errors. The other
 * drives the bar and supplies new windows. Settings turn on zoom with built-in controls, DOM
 * storage, plugins, and script-opened multiple windows, and load without cache. On API 21 and
 * later, mixed content is refused.
 */
package com.base.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

import android.app.AlertDialog;

import app.lock.util.StringHelper;

import com.metalwareplus.elock.R;

/**
 * 封装的WebView带进度条
 */
public class ProgressWebView extends WebView {
    /**进度显示条**/
    public ProgressBar progressBar;

    /**
     * Only the two-argument constructor used for XML inflation exists.
     */
    public ProgressWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 进度条
        //使用系统原生的加载图
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        //设置自定义的加载图片参数
        progressBar.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT, 10, 0, 0));

        // A custom drawable replaces the progress drawable of the system horizontal style. The bar
        // is 10 px tall, with AbsoluteLayout params at (0,0) that WebView uses to position the
        // child.
        Drawable drawable =  context.getResources().getDrawable(R.drawable.a_progress_bar_states);
        progressBar.setProgressDrawable(drawable);

        // As a WebView child, the bar is placed in content coordinates, so onScrollChanged must
        // move it to stay visible.
        addView(progressBar);

        // 设置web的客户端
        setWebViewClient(new SslWebViewClient());
        // 设置chrome客户端
        setWebChromeClient(new ProgressChromeClient());

        // 设置支持缩放
        getSettings().setSupportZoom(true);
        // 启用内置的缩放控制
        getSettings().setBuiltInZoomControls(true);
        // 不使用缓存
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        //设置支持多窗口
        getSettings().setSupportMultipleWindows(true);
        //设置可以打开窗口
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setPluginState(WebSettings.PluginState.ON);
        // setMixedContentMode is only called from API 21 on; older versions keep their default
        // handling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        // The bar is moved to the scroll offset to stay pinned to the visible top-left. For
        // example, after a 300 px scroll down its y becomes 300.
        AbsoluteLayout.LayoutParams lp= (AbsoluteLayout.LayoutParams) progressBar.getLayoutParams();
        lp.x=l;
        lp.y=t;
        progressBar.setLayoutParams(lp );
        super.onScrollChanged(l, t, oldl, oldt);
    }

    /**
     * 绑定监听器--WebViewClient，重写shouldOverrideUrlLoading，以便点击网页里面的链接还是在当前的webview里跳转，不跳到浏览器那边；
     */
    public class SslWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view,String url) {
            // 在当前webview中加载链接并返回true
            view.loadUrl(url);
            // Returning true marks the URL as handled by the app, so WebView does not hand it
            // elsewhere.
            return true;
        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            // Key events keep the default handling.
            return super.shouldOverrideKeyEvent(view, event);
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // The dialog is built with the outer view's context, which must be able to host a
            // window for show() to succeed.
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            String message;
            // Only the primary error selects the text; unlisted codes get the generic message.
            switch (error.getPrimaryError()) {
                case SslError.SSL_UNTRUSTED:
                    message = "The certificate authority is not trusted.";
                    break;
                case SslError.SSL_EXPIRED:
                    message = "The certificate has expired.";
                    break;
                case SslError.SSL_IDMISMATCH:
                    message = "The certificate Hostname mismatch.";
                    break;
                case SslError.SSL_NOTYETVALID:
                    message = "The certificate is not yet valid.";
                    break;
                case SslError.SSL_DATE_INVALID:
                    message = "The date of the certificate is invalid";
                    break;
                default:
                    message = "A generic error occurred";
                    break;
            }
            // The question is appended to whichever message was selected.
            message = StringHelper.concatTwo(message, " Do you want to continue anyway?");
            builder.setTitle("SSL Certificate Error");
            builder.setMessage(message);
            builder.setPositiveButton("continue", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The page load stays pending until a button is chosen: proceed continues it
                    // and cancel aborts it.
                    handler.proceed();
                }
            });
            builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });
            builder.create().show();
        }
    }

    public class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // At 100 the bar hides. Any lower value shows it again if hidden, so the next load
            // brings it back.
            if (newProgress == 100) {
                progressBar.setVisibility(GONE);
            } else {
                if (progressBar.getVisibility() == GONE) {
                    progressBar.setVisibility(VISIBLE);
                }
                progressBar.setProgress(newProgress);
            }
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public boolean onCreateWindow(final WebView view, boolean isDialog,
                boolean isUserGesture, Message resultMsg) {

            // Pop-up requests receive a new plain WebView through the transport in resultMsg. It
            // has none of this class's clients or settings and is not added to any layout here.
            // Returning true reports that a window was supplied.
            WebView newWebView = new WebView(view.getContext());
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();

            return true;
        }
    }
}
