package com.pelmenix.push

import com.umeng.message.UmengMessageHandler

/**
 * The handler Push hands to the push service: override getNotification for notification messages
 * and dealWithCustomMessage for custom ones.
 */
open class MessageHandler : UmengMessageHandler()
