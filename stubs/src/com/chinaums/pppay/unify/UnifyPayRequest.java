// Stand-in for the chinaums unified pay SDK's UnifyPayRequest: the channel ("01" WeChat, "04" Alipay
// mini program) and the server's pay data.
package com.chinaums.pppay.unify;

public class UnifyPayRequest {
    public String payChannel;
    public String payData;
}
