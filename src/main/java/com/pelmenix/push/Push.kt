/*
 * Initialises the Umeng SDK and push agent and manages device aliases. Build collects the app key,
 * the secret, an optional channel and an optional message handler. build(context) calls
 * UMConfigure.init, sets the handler on the agent if one was given, and registers the device,
 * logging the token or the error. addAlias and removeAlias forward to the push agent for the
 * context.
 */
package com.pelmenix.push

import android.content.Context
import com.pelmenix.core.utils.Logger
import com.umeng.commonsdk.UMConfigure
import com.umeng.message.PushAgent
import com.umeng.message.api.UPushAliasCallback
import com.umeng.message.api.UPushRegisterCallback

/**
 * Umeng push set-up and aliases.
 */
object Push {
    private const val TAG = "Push"

    /**
     * Collects the keys, channel and handler; build initialises Umeng and registers this device.
     */
    class Build(private val appKey: String, private val secret: String) {
        private var channel: String? = null
        private var messageHandler: MessageHandler? = null

        fun setChannel(channel: String): Build {
            this.channel = channel
            return this
        }

        fun setMessageHandler(messageHandler: MessageHandler): Build {
            this.messageHandler = messageHandler
            return this
        }

        fun build(context: Context) {
            UMConfigure.init(context, appKey, channel, UMConfigure.DEVICE_TYPE_PHONE, secret)
            val pushAgent = PushAgent.getInstance(context)
            // Without a handler, the agent's handler is left as it is.
            messageHandler?.let { pushAgent.messageHandler = it }
            // The outcome arrives through this callback and is only logged; build returns without
            // it.
            pushAgent.register(object : UPushRegisterCallback {
                override fun onSuccess(deviceToken: String) {
                    Logger.i(TAG, "register success, deviceToken: $deviceToken")
                }

                override fun onFailure(errCode: String, errDesc: String) {
                    Logger.e(TAG, "register failure: $errCode $errDesc")
                }
            })
        }
    }

    fun addAlias(context: Context, alias: String, type: String, callback: UPushAliasCallback) {
        PushAgent.getInstance(context).addAlias(alias, type, callback)
    }

    fun removeAlias(context: Context, alias: String, type: String, callback: UPushAliasCallback) {
        PushAgent.getInstance(context).deleteAlias(alias, type, callback)
    }
}
