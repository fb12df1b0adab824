package com.pelmenix.web.jsbridge;

/**
 * Carries a handler's answer back to whoever called the handler (the page, or native code).
 */
public interface CallBackFunction {
    void onCallBack(String data);
}
