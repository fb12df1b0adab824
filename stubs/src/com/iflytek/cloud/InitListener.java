// Stand-in for iFlytek's InitListener: told the init code of a recognizer (0 = ready).
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
