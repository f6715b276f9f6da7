/*
 * Starts a WeChat payment from a map of order parameters. It records the app id, registers it with
 * an API object built on UIHolder.context, copies the parameters into a PayReq and sends it. Only
 * whether sending succeeded is logged; the payment outcome is not reported here.
 */
package com.brivemex.app.ui

import android.util.Log
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信支付调起。
 */
object PaymentManager {
    private const val TAG = "PaymentManager"

    /**
     * Written on each call that carries an appid and readable across threads; stays empty until
     * the first such call.
     */
    @Volatile
    var wechatAppId: String = ""
        private set

    /** 调起微信支付。appId 取自参数中的 appid，缺失时不做任何事。 */
    fun payWechat(params: Map<String, String>) {
        // A map without "appid" returns before any state changes.
        val appId = params["appid"] ?: return
        wechatAppId = appId
        val api = WXAPIFactory.createWXAPI(UIHolder.context, appId, true)
        api.registerApp(appId)
        val req = PayReq().apply {
            this.appId = appId
            partnerId = params["partnerid"]
            prepayId = params["prepayid"]
            packageValue = params["packageValue"]
            nonceStr = params["noncestr"]
            timeStamp = params["timestamp"]
            sign = params["sign"]
        }
        val ok = api.sendReq(req)
        Log.i(TAG, "wechat sendReq=$ok")
    }

}
