/*
 * Paints a WebView's content onto this view's canvas whenever it draws, by calling WebView's
 * protected onDraw through reflection. Nothing is drawn until setWebView gets a non-null view.
 */
package com.lanviza.screenshot;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import java.lang.reflect.Method;

public class WebViewCopier extends View {

    private WebView webView;

    public WebViewCopier(Context context) {
        super(context);
    }

    void setWebView(WebView webView) {
        this.webView = webView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Errors, OutOfMemoryError included, are swallowed, leaving the canvas as it was.
        try {
            if (webView != null) {
                // draws the web view's content onto this view's canvas through its protected onDraw
                Method onDrawMethod = WebView.class.getDeclaredMethod("onDraw", Canvas.class);
                onDrawMethod.setAccessible(true);
                onDrawMethod.invoke(webView, canvas);
            }
        } catch (OutOfMemoryError e) {

        } catch (Exception e) {

        }
    }
}
