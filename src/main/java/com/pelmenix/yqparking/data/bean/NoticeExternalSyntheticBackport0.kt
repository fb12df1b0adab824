/*
 * Declares an empty class with no members or behaviour.
 */
package com.pelmenix.yqparking.data.bean

class NoticeExternalSyntheticBackport0
