/*
 * Handles the WeChat SDK callback for sign-in. onCreate builds an IWXAPI with the app id held by
 * WXPayEntryActivity and passes the launching intent to handleIntent, which calls back onReq or
 * onResp on this activity. onResp turns an auth response's error code into a message and sends the
 * code and message to the web layer as the app_login_request event through PaymentPlugin.bridge.
 * The activity then closes itself.
 */
package com.belralio.chat.wxapi

import android.app.Activity
import android.os.Bundle
import android.util.Log
import com.belralio.chat.PaymentPlugin
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import io.sentry.Sentry

class WXEntryActivity : Activity(), IWXAPIEventHandler {
    private val TAG = "WXEntryActivity"
    /**
     * Assigned in onCreate before handleIntent runs, so the callbacks always see it set.
     */
    private var api: IWXAPI? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Sentry.addBreadcrumb("WXEntryActivity onCreate")

        api = WXAPIFactory.createWXAPI(this, WXPayEntryActivity.WX_APP_ID)
        api?.handleIntent(intent, this)
        Sentry.addBreadcrumb("WXEntryActivity onCreate finished")
    }

    /**
     * Requests coming from WeChat are ignored, and the screen stays open.
     */
    override fun onReq(baseReq: BaseReq) {
    }

    override fun onResp(baseResp: BaseResp?) {
        Sentry.addBreadcrumb("WXEntryActivity onResp")
        // Stays empty on success, so the event then carries msg ''.
        var result = ""
        // COMMAND_SENDAUTH is the auth response, the only type for which the cast to SendAuth.Resp
        // below holds.
        if (baseResp != null && baseResp.type == ConstantsAPI.COMMAND_SENDAUTH) {
            val resp = baseResp as SendAuth.Resp

            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                // The auth code itself is a credential, so it is not logged
                Log.d("TAG_WECHAT_CODE", "code received")
                Sentry.addBreadcrumb("WXEntryActivity onResp ok")
            } else if (resp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED) {
                result = "用户取消微信授权登录"
                Log.e("ERROR", "用户取消微信授权登录");
            } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                result = "用户拒绝微信授权登录";
                Log.e("ERROR", "用户拒绝微信授权登录");
            } else {
                result = "微信授权登录失败";
                Log.e("ERROR", "微信授权登录失败");
                // Only unlisted error codes reach Sentry as an exception; the two cancel cases are
                // only logged.
                Sentry.captureException(Exception("WX Login Error, code:" + resp.code))
            }

            // Fires for every auth response, success or failure; if bridge is null, no event is
            // sent and nothing reports it.
            PaymentPlugin.bridge?.triggerJSEvent("app_login_request", "window", "{'code': '${resp.code}', 'msg': '$result'}")

        }
        // Every response, auth or not, closes this screen.
        finish()
    }
}
