// Stand-in for XUpdate's OnUpdateFailureListener: told why a check, download or install did not happen.
package com.xuexiang.xupdate.listener;

import com.xuexiang.xupdate.entity.UpdateError;

public interface OnUpdateFailureListener {
    void onFailure(UpdateError error);
}
