// Stand-in for Umeng push's PushAgent (the served push SDK lacks setup): a plain push service on this
// host. setup keeps the app key and secret; register answers a device token once an app key is set;
// aliases are kept per type (add/delete answer success); the message handler set here is the one a
// delivered message is handed to (getMessageHandler().handleMessage).
package com.umeng.message;

import android.content.Context;

import com.umeng.message.api.UPushAliasCallback;
import com.umeng.message.api.UPushRegisterCallback;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PushAgent {
    private static PushAgent instance;
    private static String appKey;
    private static String messageSecret;

    /** Aliases by type. */
    private final Map<String, Set<String>> aliases = new HashMap<>();
    private final String deviceToken = UUID.randomUUID().toString().replace("-", "");
    private UmengMessageHandler messageHandler = new UmengMessageHandler();

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    public static void setup(Context context, String appKey, String messageSecret) {
        PushAgent.appKey = appKey;
        PushAgent.messageSecret = messageSecret;
    }

    public void register(UPushRegisterCallback callback) {
        if (appKey == null || appKey.isEmpty() || messageSecret == null) {
            callback.onFailure("-1", "appkey or message secret not set");
        } else {
            callback.onSuccess(deviceToken);
        }
    }

    public void setMessageHandler(UmengMessageHandler handler) {
        messageHandler = handler;
    }

    public UmengMessageHandler getMessageHandler() {
        return messageHandler;
    }

    public synchronized void addAlias(String alias, String type, UPushAliasCallback callback) {
        Set<String> set = aliases.get(type);
        if (set == null) {
            set = new LinkedHashSet<>();
            aliases.put(type, set);
        }
        set.add(alias);
        callback.onMessage(true, "");
    }

    public synchronized void deleteAlias(String alias, String type, UPushAliasCallback callback) {
        Set<String> set = aliases.get(type);
        if (set != null) {
            set.remove(alias);
        }
        callback.onMessage(true, "");
    }
}
