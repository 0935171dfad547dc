/*
 * Runs the app's screens in Robolectric: the consent screen, the policy screen and the main
 * screen's bridge setup. Screens are built through setup, and what they open is read from the
 * queue of started intents. Consent chosen once is seen by every later EntryActivity in the same
 * test.
 */
package com.belralio.chat

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.text.Spanned
import android.text.style.URLSpan
import android.view.MotionEvent
import android.webkit.WebView
import android.widget.TextView
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowBuild

class ScreensTest : WebLayer() {
    private fun <T : Activity> start(type: Class<T>, intent: Intent? = null) = Robolectric.buildActivity(type, intent).setup().get()

    /**
     * Gives null when the activity started nothing, which the disagree test relies on.
     */
    private fun startedAfter(activity: Activity) = shadowOf(activity).nextStartedActivity

    @Test
    fun agreeStoresConsentAndOpensMain_thenConsentGoesStraightOn() {
        val entry = start(EntryActivity::class.java)
        entry.findViewById<TextView>(R.id.buttonAgree).performClick()
        assertEquals(MainActivity::class.java.name, startedAfter(entry).component!!.className)
        assertTrue(entry.isFinishing)

        val again = start(EntryActivity::class.java)
        assertEquals(MainActivity::class.java.name, startedAfter(again).component!!.className)
        assertTrue(again.isFinishing)
    }

    @Test
    fun disagreeClosesTheAppAndStoresNothing() {
        val entry = start(EntryActivity::class.java)
        entry.findViewById<TextView>(R.id.buttonDisagree).performClick()
        assertTrue(entry.isFinishing)
        assertNull(startedAfter(entry))
        // With nothing stored, a fresh consent screen again opens nothing on its own.
        assertNull(startedAfter(start(EntryActivity::class.java)))
    }

    @Test
    fun tapOnLinkOpensPolicyWithItsUrl() {
        val entry = start(EntryActivity::class.java)
        val details = entry.findViewById<TextView>(R.id.textViewPrivacyPolicyDetails)
        val text = details.text as Spanned
        val link = text.getSpans(0, text.length, URLSpan::class.java).single()
        // Aims one character and one pixel inside the link, halfway down its line, so the touch
        // lands on the span rather than on its edge.
        val offset = text.getSpanStart(link) + 1
        val line = details.layout.getLineForOffset(offset)
        val x = details.totalPaddingLeft + details.layout.getPrimaryHorizontal(offset) + 1
        val y = details.totalPaddingTop + (details.layout.getLineTop(line) + details.layout.getLineBottom(line)) / 2f
        val time = SystemClock.uptimeMillis()
        // A lone ACTION_UP at that point is enough for the link to be followed.
        details.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0))

        val policy = startedAfter(entry)
        assertEquals(PolicyActivity::class.java.name, policy.component!!.className)
        // The policy screen receives the tapped link's own url as its url extra.
        assertEquals(link.url, policy.getStringExtra("url"))
    }

    @Test
    fun policyLoadsItsUrlAndUpClosesIt_noUrlLeavesItBlank() {
        val url = "file:///android_asset/privacy.html"
        val policy = start(PolicyActivity::class.java, Intent().putExtra("url", url))
        assertEquals(url, shadowOf(policy.findViewById<WebView>(R.id.policy_webview)).lastLoadedUrl)
        // The home item is handled, returning true, and closes the screen.
        assertTrue(policy.onOptionsItemSelected(RoboMenuItem(android.R.id.home)))
        assertTrue(policy.isFinishing)

        val blank = start(PolicyActivity::class.java)
        // Without a url extra, the WebView loads nothing.
        assertNull(shadowOf(blank.findViewById<WebView>(R.id.policy_webview)).lastLoadedUrl)
    }

    @Test
    fun mainBuildsTheBridgeWithThePlugins() {
        val bridge = activity.bridge
        listOf("VideoMaker", "System", "Payment").forEach { assertEquals(it, bridge.getPlugin(it).id) }
        assertTrue(bridge.webViewClient is CrossWebViewClient)
        // On the default test device, no copy of capacitor.config.json is written to filesDir.
        assertFalse(File(activity.filesDir, "capacitor.config.json").exists())
    }

    @Test
    fun onAnHonorDeviceTheConfigIsCopiedWithAnEmptyErrorPath() {
        // Setting this manufacturer before MainActivity is built makes it write a copy of the
        // config with server.errorPath emptied, and the bridge then uses that empty value.
        ShadowBuild.setManufacturer("HONOR")
        val main = start(MainActivity::class.java)
        val copy = JSONObject(File(main.filesDir, "capacitor.config.json").readText())
        assertEquals("", copy.getJSONObject("server").getString("errorPath"))
        assertEquals("", main.bridge.config.errorPath)
    }
}
