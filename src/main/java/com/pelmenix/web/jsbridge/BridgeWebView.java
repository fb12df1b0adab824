package com.pelmenix.web.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * WebView whose pages call native handlers by name.
 * <p>
 * Page side: the bridge injects {@link #PAGE_SCRIPT} when a page finishes loading. It defines
 * {@code window.WebViewJavascriptBridge.callHandler(name, data, responseCallback)} and then fires
 * the document event {@code WebViewJavascriptBridgeReady}. The script keeps each callback under an
 * id and calls the native object ({@link #NATIVE_NAME}); the handler's answer arrives as
 * {@code window.__bridgeCallback(id, answer)}, the answer being a string (or null).
 */
public class BridgeWebView extends WebView {
    public static final String NATIVE_NAME = "WebViewJavascriptBridgeNative";

    /** data passes as a string as is, another value as its JSON text. */
    static final String PAGE_SCRIPT = "(function(){if(window.WebViewJavascriptBridge)return;"
            + "var callbacks={},next=0;"
            + "window.__bridgeCallback=function(id,answer){var f=callbacks[id];delete callbacks[id];if(f)f(answer);};"
            + "window.WebViewJavascriptBridge={callHandler:function(name,data,responseCallback){var id='';"
            + "if(typeof responseCallback=='function'){id='cb'+(++next);callbacks[id]=responseCallback;}"
            + NATIVE_NAME + ".callHandler(name,data==null?null:typeof data=='string'?data:JSON.stringify(data),id);}};"
            + "var e=document.createEvent('Events');e.initEvent('WebViewJavascriptBridgeReady',false,false);"
            + "e.bridge=window.WebViewJavascriptBridge;document.dispatchEvent(e);})();";

    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BridgeWebView(Context context) {
        this(context, null);
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addJavascriptInterface(new PageBridge(), NATIVE_NAME);
        // Pages stay in this view; each loaded page gets the bridge's script.
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                view.evaluateJavascript(PAGE_SCRIPT, null);
            }
        });
    }

    public void registerHandler(String name, BridgeHandler handler) {
        handlers.put(name, handler);
    }

    /**
     * Handlers may answer from any thread; the page is called on the main thread.
     */
    private void answerPage(final String callbackId, final String answer) {
        final String script = "window.__bridgeCallback(" + JSONObject.quote(callbackId) + ","
                + (answer == null ? "null" : JSONObject.quote(answer)) + ")";
        onMain(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript(script, null);
            }
        });
    }

    /** Runs at once on the main thread, else it is posted there. */
    private void onMain(Runnable run) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            run.run();
        } else {
            mainHandler.post(run);
        }
    }

    /**
     * The native object the page script calls. Its methods run on a WebView thread, so the
     * handler runs on the main thread. A name with no handler does nothing.
     */
    public class PageBridge {
        @JavascriptInterface
        public void callHandler(final String name, final String data, final String callbackId) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    BridgeHandler handler = handlers.get(name);
                    if (handler != null) {
                        handler.handler(data, new CallBackFunction() {
                            @Override
                            public void onCallBack(String answer) {
                                answerPage(callbackId, answer);
                            }
                        });
                    }
                }
            });
        }
    }
}
