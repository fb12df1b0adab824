/*
 * Adds the single biz_web route to a caller-supplied map, so its path resolves to WebActivity as
 * an activity route.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.pelmenix.yqparking.webcontainer.WebActivity;

import java.util.Map;

public class ARouter$$Group$$biz_web implements IRouteGroup {
  @Override
  public void loadInto(Map<String, RouteMeta> atlas) {
    // The map key keeps its capitals, while the path stored in the metadata is lowercase.
    atlas.put("/biz_web/WebActivity", RouteMeta.build(RouteType.ACTIVITY, WebActivity.class, "/biz_web/webactivity", "biz_web", null, -1, Integer.MIN_VALUE));
  }
}
