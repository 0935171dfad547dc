/*
 * Capacitor plugin named Payment that forwards pay and login requests from the web layer to the
 * WeChat SDK. Each call creates a fresh IWXAPI and sends one request. The JavaScript promise
 * resolves right after sending, not when WeChat returns a result.
 */
package com.belralio.chat

import android.util.Log
import com.getcapacitor.Bridge
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import unnamed.Logger

@CapacitorPlugin(name = "Payment")
class PaymentPlugin : Plugin() {
    companion object {
        /**
         * Set on each plugin load; reading it before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var bridge: Bridge
    }

    private var api: IWXAPI? = null
    private val TAG = "Payment"

    override fun load(){
        super.load()
        PaymentPlugin.bridge = getBridge()
    }

    @PluginMethod
    fun invokePayment(call: PluginCall) {
        Log.d(TAG, "start invoke payment")
        Logger.info("start invoke payment")
        api = WXAPIFactory.createWXAPI(context, "WECHAT_APP_ID")

        // Each field comes from the string option of the same lowercase name, and a missing option
        // leaves the field null.
        val params: PayReq = PayReq()
        params.appId = call.getString("appid")
        params.partnerId = call.getString("partnerid")
        params.prepayId = call.getString("prepayid")
        params.packageValue = call.getString("package")
        params.nonceStr = call.getString("noncestr")
        params.timeStamp = call.getString("timestamp")
        params.sign = call.getString("sign")

        api?.sendReq(params);

        call.resolve();
    }

    @PluginMethod
    fun invokeLogin(call: PluginCall) {
        Logger.info("invokeLogin")
        api = WXAPIFactory.createWXAPI(context, "WECHAT_APP_ID")
        val req: SendAuth.Req = SendAuth.Req()
        // Requests the user-info scope and tags the request with state "chat".
        req.scope = "snsapi_userinfo"
        req.state = "chat"

        api?.sendReq(req);

        call.resolve();
    }
}
