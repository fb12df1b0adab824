// Stand-in for the chinaums unified pay SDK's UnifyPayPlugin: billing stand-in. No wallet app takes
// the request on this host, so every request is answered unpaid: the user-cancel code 1000 reaches
// the listener after the request (posted to the main looper, since callers register the listener
// after sending).
package com.chinaums.pppay.unify;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UnifyPayPlugin {
    private static UnifyPayPlugin instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private UnifyPayListener listener;

    public static synchronized UnifyPayPlugin getInstance(Context context) {
        if (instance == null) {
            instance = new UnifyPayPlugin();
        }
        return instance;
    }

    public static String getUnifyErrMessage(String code) {
        switch (code) {
            case "0000": return "支付成功";
            case "1000": return "用户取消支付";
            default: return "支付失败";
        }
    }

    public void sendPayRequest(UnifyPayRequest request) {
        handler.post(() -> {
            if (listener != null) {
                listener.onResult("1000", getUnifyErrMessage("1000"));
            }
        });
    }

    public void setListener(UnifyPayListener listener) {
        this.listener = listener;
    }

    public UnifyPayListener getListener() {
        return listener;
    }
}
