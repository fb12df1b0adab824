/*
 * Takes a payment result delivered as the intent's data URI, passes its errCode and errStr query
 * parameters to the listener of the UnifyPayPlugin instance, and then finishes at once, so it
 * never shows a screen.
 */
package com.pelmenix.yqparking.alipay

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.chinaums.pppay.unify.UnifyPayPlugin

class AliPayMiniProgramCallbackActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if(intent != null) {
            val uri = intent.data
            try {
                // Either value is null when the URI is null or lacks that parameter, and it is
                // passed on unchanged.
                val errCode = uri?.getQueryParameter("errCode")
                val errStr = uri?.getQueryParameter("errStr")
                UnifyPayPlugin.getInstance(this).listener.onResult(errCode, errStr)
            } catch (t: Exception) {
                // Any exception while reading or reporting falls back to code 9999 and the
                // plugin's message for that code.
                UnifyPayPlugin.getInstance(this).listener
                    .onResult("9999", UnifyPayPlugin.getUnifyErrMessage("9999"))
            }
        }  else  {
            UnifyPayPlugin.getInstance(this).listener
                .onResult("9999", UnifyPayPlugin.getUnifyErrMessage("9999"))
        }

        finish()
    }
}
