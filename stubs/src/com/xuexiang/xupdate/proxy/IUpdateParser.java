// Stand-in for XUpdate's IUpdateParser: turns the version check's answer into an UpdateEntity.
package com.xuexiang.xupdate.proxy;

import com.xuexiang.xupdate.entity.UpdateEntity;
import com.xuexiang.xupdate.listener.IUpdateParseCallback;

public interface IUpdateParser {
    UpdateEntity parseJson(String json) throws Exception;

    void parseJson(String json, IUpdateParseCallback callback) throws Exception;

    /** The app's parser is synchronous (false), so the stand-in always calls the one-argument parseJson. */
    boolean isAsyncParser();
}
