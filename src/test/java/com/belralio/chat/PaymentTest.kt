/*
 * Checks the WeChat sign-in and payment paths without the WeChat app. The Payment plugin's two
 * calls are counted as requests in the SDK's log. The login and pay result screens are built by
 * Robolectric and given SDK response objects directly. Each result must close its screen and reach
 * the page as a window event, app_login_request for sign-in and app_pay_state for payment, read
 * back from the scripts the bridge evaluates.
 */
package com.belralio.chat

import com.belralio.chat.wxapi.WXEntryActivity
import com.belralio.chat.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** WeChat, which signs in and pays, is not here: a test gives the result screens WeChat's response. */
class PaymentTest : WebLayer() {
    /**
     * Counts the sendReq lines the SDK logs under its own tag, so each request handed to it adds
     * one, and the count runs across the whole test.
     */
    private fun sdkRequests() = ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").count { it.msg.startsWith("sendReq") }

    @Test
    fun invokePaymentAndInvokeLoginHandTheirRequestsToTheSdk() {
        val pay = """{"appid":"wx1","partnerid":"p1","prepayid":"pp1","package":"Sign=WXPay","noncestr":"n","timestamp":"1","sign":"s"}"""
        // The count is cumulative: one after the payment, two after the login.
        assertTrue(call("Payment", "invokePayment", pay).getBoolean("success"))
        assertEquals(1, sdkRequests())
        assertTrue(call("Payment", "invokeLogin").getBoolean("success"))
        assertEquals(2, sdkRequests())
    }

    private fun login(errCode: Int): WXEntryActivity {
        val screen = Robolectric.buildActivity(WXEntryActivity::class.java).setup().get()
        screen.onResp(SendAuth.Resp().apply { this.errCode = errCode; code = "c1" })
        return screen
    }

    @Test
    fun loginResultReachesThePageAndCloses() {
        assertTrue(login(0).isFinishing)
        val event = waitFor { events("app_login_request").firstOrNull() }
        // On success the page gets the code with an empty msg, while the cancel case below expects
        // a non-empty msg.
        assertEquals("c1" to "", event.getString("code") to event.getString("msg"))
    }

    @Test
    fun cancelledLoginGivesAMessage() {
        assertTrue(login(-2).isFinishing)
        assertTrue(waitFor { events("app_login_request").firstOrNull() }.getString("msg").isNotEmpty())
    }

    private fun pay(errCode: Int) = Robolectric.buildActivity(WXPayEntryActivity::class.java).setup().get().apply {
        onResp(PayResp().apply { this.errCode = errCode })
    }

    @Test
    fun payResultsReachThePageWithAToastAndClose() {
        assertTrue(pay(0).isFinishing)
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast())
        assertTrue(pay(-2).isFinishing)
        assertEquals("用户取消-2", ShadowToast.getTextOfLatestToast())
        // Events arrive through the main looper, so this waits until both are recorded before
        // checking that their codes keep call order, 0 then -2.
        waitFor { events("app_pay_state").takeIf { it.size == 2 } }
        assertEquals(listOf("0", "-2"), events("app_pay_state").map { it.getString("code") })
    }

    @Test
    fun otherResponsesLeaveThePayScreenOpen() {
        val screen = Robolectric.buildActivity(WXPayEntryActivity::class.java).setup().get()
        // A sign-in response is not a payment response, so the pay screen stays open.
        screen.onResp(SendAuth.Resp())
        assertFalse(screen.isFinishing)
    }
}
