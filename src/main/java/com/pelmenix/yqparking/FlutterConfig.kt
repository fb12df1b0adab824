/*
 * Empty object declaration with no members.
 */
package com.pelmenix.yqparking

object FlutterConfig
