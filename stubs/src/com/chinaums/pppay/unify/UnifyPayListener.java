// Stand-in for the chinaums unified pay SDK's result listener (see UnifyPayPlugin).
package com.chinaums.pppay.unify;

public interface UnifyPayListener {
    void onResult(String resultCode, String resultInfo);
}
