package com.pelmenix.web.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * WebView whose pages call native handlers by name.
 * <p>
 * Page side: {@code window.WebViewJavascriptBridge.callHandler(name, data, callbackId)}; the
 * handler's answer arrives as {@code window.__bridgeCallback(callbackId, answer)}, the answer
 * being a string (or null).
 */
public class BridgeWebView extends WebView {
    public static final String BRIDGE_NAME = "WebViewJavascriptBridge";

    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BridgeWebView(Context context) {
        this(context, null);
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addJavascriptInterface(new PageBridge(), BRIDGE_NAME);
    }

    public void registerHandler(String name, BridgeHandler handler) {
        handlers.put(name, handler);
    }

    /**
     * Runs the handler registered under name with data, as a page's call does, and hands its
     * answer to callback. Runs at once on the main thread, else it is posted there. A name with
     * no handler does nothing.
     */
    public void callHandlerFromPage(final String name, final String data, final CallBackFunction callback) {
        Runnable call = new Runnable() {
            @Override
            public void run() {
                BridgeHandler handler = handlers.get(name);
                if (handler != null) {
                    handler.handler(data, callback);
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            call.run();
        } else {
            mainHandler.post(call);
        }
    }

    /**
     * Handlers may answer from any thread; the page is called on the main thread.
     */
    private void answerPage(final String callbackId, final String answer) {
        final String script = "window.__bridgeCallback(" + JSONObject.quote(callbackId) + ","
                + (answer == null ? "null" : JSONObject.quote(answer)) + ")";
        Runnable deliver = new Runnable() {
            @Override
            public void run() {
                evaluateJavascript(script, null);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver.run();
        } else {
            mainHandler.post(deliver);
        }
    }

    /**
     * The object pages see as window.WebViewJavascriptBridge. Its methods run on a WebView
     * thread, so the handler is moved to the main thread.
     */
    public class PageBridge {
        @JavascriptInterface
        public void callHandler(String name, String data, final String callbackId) {
            callHandlerFromPage(name, data, new CallBackFunction() {
                @Override
                public void onCallBack(String answer) {
                    answerPage(callbackId, answer);
                }
            });
        }
    }
}
