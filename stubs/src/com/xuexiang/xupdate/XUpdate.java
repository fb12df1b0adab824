// Stand-in for XUpdate (small working replacement): global settings; newBuild(context)...update() checks through the
// app's IUpdateHttpService, parses with the app's IUpdateParser, prompts, downloads and hands the apk to the installer.
package com.xuexiang.xupdate;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.xuexiang.xupdate.entity.UpdateError;
import com.xuexiang.xupdate.listener.OnUpdateFailureListener;
import com.xuexiang.xupdate.proxy.IUpdateHttpService;

public class XUpdate {
    private static final XUpdate INSTANCE = new XUpdate();

    Application context;
    boolean debug;
    OnUpdateFailureListener failureListener;
    IUpdateHttpService httpService;

    public static XUpdate get() {
        return INSTANCE;
    }

    public static UpdateManager.Builder newBuild(Context context) {
        return new UpdateManager.Builder(context);
    }

    public XUpdate debug(boolean debug) {
        this.debug = debug;
        return this;
    }

    /** The app checks on any network (false); the stand-in does so either way. */
    public XUpdate isWifiOnly(boolean wifiOnly) {
        return this;
    }

    /** The app checks with GET (true); the stand-in always does. */
    public XUpdate isGet(boolean get) {
        return this;
    }

    /** The app prompts before each download (false); the stand-in always does. */
    public XUpdate isAutoMode(boolean autoMode) {
        return this;
    }

    public XUpdate setOnUpdateFailureListener(OnUpdateFailureListener listener) {
        this.failureListener = listener;
        return this;
    }

    /** Silent (root) install is not offered by the stand-in: it installs through the system installer. */
    public XUpdate supportSilentInstall(boolean silentInstall) {
        return this;
    }

    public XUpdate setIUpdateHttpService(IUpdateHttpService httpService) {
        this.httpService = httpService;
        return this;
    }

    public void init(Application application) {
        context = application;
        log("init");
    }

    static void log(String message) {
        if (INSTANCE.debug) {
            Log.d("XUpdate", message);
        }
    }

    static void onFailure(int code, String detail) {
        UpdateError error = new UpdateError(code, detail);
        log("failure " + error.getMessage());
        if (INSTANCE.failureListener != null) {
            INSTANCE.failureListener.onFailure(error);
        }
    }
}
