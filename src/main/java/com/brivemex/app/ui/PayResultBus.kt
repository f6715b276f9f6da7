package com.brivemex.app.ui

/**
 * 微信支付结果总线。
 */
object PayResultBus {
    /** 最近一次微信支付是否成功；null 表示暂无结果 */
    var lastWechatSuccess: Boolean? = null
}
