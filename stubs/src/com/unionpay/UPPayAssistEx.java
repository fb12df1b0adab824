// Stand-in for the UnionPay (云闪付) SDK's UPPayAssistEx: billing stand-in. It pays nothing. startPay
// hands the order to the UnionPay app for a result under request code 10, as the SDK does; that app
// is not on this host, so no answer comes back unless one is delivered (as the app would: extra
// "pay_result" = success/fail/cancel) to the caller's onActivityResult. The order stays unpaid.
package com.unionpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class UPPayAssistEx {
    private static final int REQUEST_CODE = 10;

    public static int startPay(Context context, String spId, String sysProvider, String orderInfo, String mode) {
        Intent intent = new Intent()
                .setPackage("com.unionpay")
                .putExtra("SpId", spId)
                .putExtra("SysProvide", sysProvider)
                .putExtra("paydata", orderInfo)
                .putExtra("ex_mode", mode);
        ((Activity) context).startActivityForResult(intent, REQUEST_CODE);
        return 0;
    }

    public static void releaseMemory() {
        // the stand-in holds nothing between payments
    }
}
