/*
 * Shared names for preference files and keys, plus WeChat constants.
 */
package com.pelmenix.yqparking

object CommonConfig {
    /**
     * App reads the access token from this preference file and the userInfo key.
     */
    const val FLUTTER_SHARED_PREFERENCE_XML = "FlutterSharedPreferences"
    const val FLUTTER_KEY_USERINFO = "flutter.userInfo"
    const val FLUTTER_KEY_USERINFO_FACE = "flutter.userInfoFace"

    const val YQ_SHARED_PREFERENCE_XML = "yqpark"
    const val YQ_KEY_NOTIFICATION = "key_notification_sure"

    const val YQ_KEY_LOCATION_DENIED = "key_location_denied"

    const val WX_MINI_PROGRAM_APP_ID = "YOUR_WX_MINI_PROGRAM_APP_ID"
    const val WX_H5_PAY_REFERER = "https://pay.example"
}
