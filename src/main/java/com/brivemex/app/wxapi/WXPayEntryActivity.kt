/*
 * Receives the WeChat SDK's callback intent, records on PayResultBus whether a pay response
 * succeeded, and finishes at once. The Account tab reads the flag on its next resume.
 */
package com.brivemex.app.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.brivemex.app.ui.PayResultBus
import com.brivemex.app.ui.PaymentManager
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/** WeChat hands the pay result to this activity; it is put on PayResultBus for the Account tab. */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    private lateinit var api: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses the app id held by PaymentManager, which must already be set by the pay request.
        api = WXAPIFactory.createWXAPI(this, PaymentManager.wechatAppId)
        if (!api.handleIntent(intent, this)) finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes the stored intent the new one before it is handled.
        setIntent(intent)
        if (!api.handleIntent(intent, this)) finish()
    }

    override fun onReq(req: BaseReq?) {}

    override fun onResp(resp: BaseResp?) {
        if (resp?.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // ERR_OK gives true and any other code false. Other response types, or a null
            // response, leave the flag untouched.
            PayResultBus.lastWechatSuccess = resp.errCode == BaseResp.ErrCode.ERR_OK
        }
        finish()
    }
}
