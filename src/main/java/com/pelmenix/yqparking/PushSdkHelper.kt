/*
 * Registers the Umeng push SDK and stores selected incoming messages as Notice rows through
 * AppDatabase's notice DAO. preInit passes the app key, message secret and channel to PushAgent
 * and UMConfigure. init builds a Push with the same values and a custom MessageHandler. The
 * handler routes each message by the extra fields messageType and showType: some pairs are saved
 * with no payload, one with its status extra, and one as a JSON string of template fields. Each
 * Notice is built from the message id, the current time in milliseconds, messageType, showType and
 * that payload.
 */
package com.pelmenix.yqparking

import android.app.Notification
import android.content.Context
import com.pelmenix.push.MessageHandler
import com.pelmenix.push.Push
import com.pelmenix.yqparking.data.bean.Notice
import com.pelmenix.yqparking.data.dao.AppDatabase
import com.umeng.commonsdk.UMConfigure
import com.umeng.message.PushAgent
import com.umeng.message.entity.UMessage
import org.json.JSONObject

object PushSdkHelper {
    private const val APP_KEY = "YOUR_UMENG_APP_KEY"
    private const val MESSAGE_SECRET = "YOUR_UMENG_MESSAGE_SECRET"
    /**
     * The same channel label goes to UMConfigure.preInit and to the Push builder.
     */
    private const val CHANNEL = "yqparking"

    fun preInit(context: Context) {
        PushAgent.setup(context, APP_KEY, MESSAGE_SECRET)
        UMConfigure.preInit(context, APP_KEY, CHANNEL)
    }

    fun init(context: Context) {
        Push.Build(APP_KEY, MESSAGE_SECRET)
            .setChannel(CHANNEL)
            .setMessageHandler(object : MessageHandler() {
                // Saving does not change what is shown, because every path ends in
                // super.getNotification, so the base handler builds the returned notification.
                override fun getNotification(context: Context?, uMessage: UMessage?): Notification? {
                    // The second extra lookup runs only after the first comparison has shown that
                    // uMessage and its extra are non-null. The pair "2"/"1" saves the template
                    // fields, "1"/"100" saves a null payload, and any other pair saves nothing.
                    if (uMessage?.extra?.get("messageType") == "2" &&
                        uMessage.extra.get("showType") == "1"
                    ) {
                        //填入新需求模板数据。
                        saveSubApplicationTemplate1(uMessage)
                    } else if (uMessage?.extra?.get("messageType") == "1" &&
                        uMessage.extra.get("showType") == "100"
                    ) {
                        //填入公告模板数据，公告缓存到本地
                        AppDatabase.getNoticeDao().insertNotice(
                            Notice(
                                uMessage.msg_id,
                                System.currentTimeMillis(),
                                uMessage.extra.get("messageType"),
                                uMessage.extra.get("showType"),
                                null
                            )
                        )
                    }
                    return super.getNotification(context, uMessage)
                }

                // The base handler runs first, then the message is stored. The pair "1"/"100" gets
                // a null payload and "1"/"101" keeps the status extra as its payload; other pairs
                // are not stored.
                override fun dealWithCustomMessage(context: Context?, uMessage: UMessage?) {
                    super.dealWithCustomMessage(context, uMessage)
                    if (uMessage?.extra?.get("messageType") == "1" &&
                        uMessage.extra.get("showType") == "100"
                    ) {
                        AppDatabase.getNoticeDao().insertNotice(
                            Notice(
                                uMessage.msg_id,
                                System.currentTimeMillis(),
                                uMessage.extra.get("messageType"),
                                uMessage.extra.get("showType"),
                                null
                            )
                        )
                    } else if (uMessage?.extra?.get("messageType") == "1" &&
                        uMessage.extra.get("showType") == "101"
                    ) {
                        //保存消息携带的状态
                        AppDatabase.getNoticeDao().insertNotice(
                            Notice(
                                uMessage.msg_id,
                                System.currentTimeMillis(),
                                uMessage.extra.get("messageType"),
                                uMessage.extra.get("showType"),
                                uMessage.extra.get("status")
                            )
                        )
                    }
                }
            })
            .build(context)
    }

    /**
     * 保存新需求模板数据。
     */
    private fun saveSubApplicationTemplate1(uMessage: UMessage) {
        // Extras that are absent give null values in the map. The whole map is turned into one
        // JSON string that becomes the payload argument.
        val map: Map<String, String?> = hashMapOf(
            "title" to uMessage.extra["title"],
            "content" to uMessage.extra["content"],
            "gotoName" to uMessage.extra["gotoName"],
            "clientId" to uMessage.extra["clientId"],
            "appUrl" to uMessage.extra["appUrl"],
            "appPageUrl" to uMessage.extra["appPageUrl"]
        )
        AppDatabase.getNoticeDao().insertNotice(
            Notice(
                uMessage.msg_id,
                System.currentTimeMillis(),
                uMessage.extra.get("messageType"),
                uMessage.extra.get("showType"),
                JSONObject(map).toString()
            )
        )
    }

    /**
     * 保存领取成功模板数据。
     */
    private fun saveCouponTemplate(uMessage: UMessage) {
        // Source extras are renamed before saving: couponMoney becomes coupon, couponSource
        // becomes feature, couponLocation becomes site and couponMoneyUnit becomes unit, while
        // title keeps its name.
        val map: Map<String, String?> = hashMapOf(
            "title" to uMessage.extra["title"],
            //优惠卷
            "coupon" to uMessage.extra["couponMoney"],
            //特色口号：优惠卷专属特色口号，如：海量卷包，限时秒领
            "feature" to uMessage.extra["couponSource"],
            //停车场所名称：优惠卷专属
            "site" to uMessage.extra["couponLocation"],
            //特色数字单位：优惠卷专指显示，如，张或者卷
            "unit" to uMessage.extra["couponMoneyUnit"]
        )
        AppDatabase.getNoticeDao().insertNotice(
            Notice(
                uMessage.msg_id,
                System.currentTimeMillis(),
                uMessage.extra.get("messageType"),
                uMessage.extra.get("showType"),
                JSONObject(map).toString()
            )
        )
    }
}
