/*
 * Keeps route path constants as compile-time strings, with BIZ_WEB as the only entry.
 */
package com.pelmenix.core

object RouteConstant {
    const val BIZ_WEB = "/biz_web/WebActivity"
}
