// Stand-in for Umeng push's UPushAliasCallback (see PushAgent).
package com.umeng.message.api;

public interface UPushAliasCallback {
    void onMessage(boolean isSuccess, String message);
}
