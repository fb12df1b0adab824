/*
 * Creates a new Flutter event channel on the app's fixed channel name each time registerWith is
 * called.
 */
package com.pelmenix.yqparking

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel

class CCIEventChannel {

    companion object {
        fun registerWith(messenger: BinaryMessenger): EventChannel {
            return EventChannel(messenger, "com.pelmenix.yqparking.eventchannel")
        }
    }
}
