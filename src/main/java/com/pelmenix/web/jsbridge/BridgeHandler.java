package com.pelmenix.web.jsbridge;

/**
 * A native function a page calls by name: data is the string the page sent, and the answer goes
 * back through function.
 */
public interface BridgeHandler {
    void handler(String data, CallBackFunction function);
}
