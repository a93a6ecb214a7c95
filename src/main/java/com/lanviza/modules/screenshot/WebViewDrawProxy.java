package com.lanviza.modules.screenshot;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import java.lang.reflect.Method;

/**
 * A view that draws the given WebView into its own canvas by calling the
 * WebView's onDraw through reflection.
 */
public class WebViewDrawProxy extends View {
    private WebView webView;

    public WebViewDrawProxy(Context context) {
        super(context);
    }

    /**
     * The WebView is held by a strong reference until it is replaced.
     */
    void setWebView(WebView instance) {
        webView = instance;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Any draw failure, out-of-memory included, leaves the canvas as it is; getDeclaredMethod
        // looks only at the runtime class, so a subclass without its own onDraw throws and nothing
        // is drawn.
        try {
            if (webView != null) {
                // find the instance method
                Method drawMethod = webView.getClass().getDeclaredMethod("onDraw", Canvas.class);
                drawMethod.setAccessible(true);
                drawMethod.invoke(webView, canvas);
            }
        } catch (OutOfMemoryError e) {
            // suppresses OOM
        } catch (Exception e) {
            // suppresses all exceptions anyway
        }
    }
}
