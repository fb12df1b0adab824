/*
 * Handles messages for a PayController on the thread of its handler. Depending on the message
 * code, it reports an error, handles a timeout, or passes on a result bundle.
 */
package com.unionpay.message;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.unionpay.UPSEInfoResp;
import com.unionpay.utils.LogUtil;

final class MessageHandler2 implements Handler.Callback
{

    final PayController host;

    MessageHandler2(PayController paytaskcontroller)
    {
        host = paytaskcontroller;
    }

    // what: 1 = error, 4 = timeout, 4000 = result bundle
    @Override
    public final boolean handleMessage(Message message)
    {
        int what = message.what;
        if(what == 1)
        {
            // Cancels the pending timeout message so that an error is not followed by a second
            // timeout report.
            host.handler.removeMessages(4);
            LogUtil.log("uppay", "msg error");
            host.notifyError(message.arg1, (String)message.obj);
        } else
        if(what == 4)
        {
            LogUtil.log("uppay", "timeout");
            host.notifyError(message.arg1, UPSEInfoResp.ERROR_TIMEOUT);
            host.handleTimeout();
        } else
        if(what == 4000)
        {
            // The result has arrived, so the pending timeout is cancelled before the bundle is
            // passed on.
            host.handler.removeMessages(4);
            Bundle bundle = (Bundle)message.obj;
            host.handleResponse(bundle);
        }
        // Returning false lets the Handler's own handleMessage run as well.
        return false;
    }
}
