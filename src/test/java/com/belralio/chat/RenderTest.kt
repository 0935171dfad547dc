/*
 * Drives the native path that turns a web page into PNG files. generateImage and takeFrameShots
 * open a separate WebView carrying a RenderBridge interface, load the page url, then evaluate
 * exporterHook scripts. That WebView runs no JavaScript, so the page helper plays the page on a
 * background thread: it reads scripts as RecordingWebView records them and answers through
 * RenderBridge's ready or error. Tests then check the saved images, the response, the
 * exportingProgress events, and that the render WebView is destroyed once the task ends, fails or
 * is stopped.
 */
package com.belralio.chat

import android.graphics.BitmapFactory
import android.util.Base64
import android.webkit.WebView
import com.belralio.chat.render.WebViewJSInterface
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RenderTest : WebLayer() {
    /**
     * Read by the page thread on each pass and cleared after each test, so a thread left from one
     * test stops looping.
     */
    @Volatile
    private var pageOpen = true

    @After
    fun closePage() {
        pageOpen = false
    }

    /**
     * The render WebView is the first recorded one exposing RenderBridge, since the bridge's own
     * WebView has none.
     */
    private fun renderView() = RecordingWebView.scripts.firstOrNull { renderBridge(it.first) != null }?.first

    private fun renderBridge(view: WebView) = shadowOf(view).getJavascriptInterface("RenderBridge") as WebViewJSInterface?

    /**
     * The render page, on its own thread: it answers the page load and each exporterHook call
     * through RenderBridge with its size, or with an error for the method [failing].
     */
    private fun page(size: String = """{"width":100,"height":60}""", failing: String? = null) = thread(isDaemon = true) {
        var handled = 0
        while (pageOpen) {
            // Scripts are taken strictly in recorded order by index; when none is new, the thread
            // sleeps 5 ms and looks again.
            val (view, script) = RecordingWebView.scripts.getOrNull(handled) ?: continue.also { Thread.sleep(5) }
            handled++
            val renderBridge = renderBridge(view) ?: continue
            val key = when {
                // A load is answered under the key page only after idles has moved past its value
                // here, that is, after the test's main looper has run at least once more.
                script.startsWith("loadUrl(") -> "page".also { val seen = idles.get(); while (idles.get() <= seen) Thread.sleep(5) }
                script.startsWith("javascript:exporterHook.") -> script.substringAfter("exporterHook.").substringBefore("(")
                else -> continue
            }
            // Every awaited key gets the same size unless it equals failing, so page fails the
            // load, and render or loadWork fails that hook.
            if (key == failing) renderBridge.error(key, "page broke") else renderBridge.ready(key, size)
        }
    }

    /**
     * Both resolutionX over baseWidth and devicePixelRatio come to 2 here, so a page that reports
     * 100 by 60 is expected back as 200 by 120.
     */
    private fun generateImage(config: String = """"autoSplit":false""", evaluates: String = """[{"method":"render","data":{"a":1}}]""") =
        post("VideoMaker", "generateImage", """{"config":{"url":"https://127.0.0.1/render","resolutionX":200,"devicePixelRatio":2,"baseWidth":100,$config},"evaluates":$evaluates}""")

    private fun height(name: String) = BitmapFactory.decodeFile(file(name).path).let { assertEquals(200, it.width); it.height }

    @Test
    fun generateImageSavesThePageAtItsReportedSize() {
        page()
        val result = response(generateImage(""""file":"${file("shot.png").toURI()}"""")).getJSONObject("data")
        assertEquals(200 to 120, result.getInt("width") to result.getInt("height"))
        assertEquals(120, height("shot.png"))
        // The data of each evaluate is passed as the argument of the exporterHook method it names.
        assertTrue(RecordingWebView.scripts.any { it.second == """javascript:exporterHook.render({"a":1})""" })
        assertTrue(shadowOf(renderView()).wasDestroyCalled())
    }

    @Test
    fun generateImageSplitsPastAutoSplitHeight() {
        page()
        val config = """"file":"${file("long.png").toURI()}","autoSplit":true,"autoSplitHeight":50"""
        val result = response(generateImage(config)).getJSONObject("data").getJSONArray("result")
        // An image 120 high split at 50 gives two full parts and a remainder of 20, each saved
        // with -index added before the extension.
        assertEquals(listOf(50, 50, 20), (0..2).map { height("long-$it.png") })
        val last = result.getJSONObject(2)
        // part counts from zero, so the last of three parts is 2.
        assertEquals(listOf(3, 2, 3, 20), listOf(result.length(), last.getInt("part"), last.getInt("total"), last.getInt("height")))
        assertEquals(file("long-2.png").toURI().toString(), last.getString("file"))
    }

    @Test
    fun generateImageSavesANativeCapture() {
        page()
        val capture = """{"type":"native","method":"capture","data":{"file":"${file("cap.png").toURI()}","total":1}}"""
        val result = response(generateImage(evaluates = """[{"method":"render","data":{}},$capture]""")).getJSONObject("data")
        assertEquals(120, result.getInt("height"))
        assertEquals(120, height("cap.png"))
        // With total 1, the single capture sends 100 as its one progress event.
        assertEquals(100.0, events("exportingProgress").single().getDouble("progress"), 0.0)
    }

    @Test
    fun generateImageRejectsAPageError() {
        page(failing = "render")
        // The rejection message is the exception's string form: its class name followed by the
        // page's text.
        assertEquals("java.lang.Exception: page broke", response(generateImage()).getJSONObject("error").getString("message"))
    }

    @Test
    fun generateImageRejectsAMissingConfigAndAFailedPageLoad() {
        assertFalse(call("VideoMaker", "generateImage").getBoolean("success"))
        page(failing = "page")
        assertEquals("java.lang.Exception: page broke", response(generateImage()).getJSONObject("error").getString("message"))
        assertTrue(shadowOf(renderView()).wasDestroyCalled())
    }

    @Test
    fun generateImageStoppedBeforeAnEvaluateEndsSilently() {
        // No page thread runs yet, so the task is still waiting on its load when stopTasks is
        // called; no response and no exporterHook script may follow.
        val id = generateImage(""""file":"${file("stopped.png").toURI()}"""")
        val view = waitFor { renderView() }
        call("VideoMaker", "stopTasks")
        page()
        waitFor { shadowOf(view).wasDestroyCalled().takeIf { it } }
        assertNull(responses().firstOrNull { it.getString("callbackId") == id })
        assertFalse(RecordingWebView.scripts.any { it.second.startsWith("javascript:exporterHook.") })
    }

    @Test
    fun renderBridgeGivesUrlAndPathContentAsBase64() {
        generateImage()
        val renderBridge = renderBridge(waitFor { renderView() })!!
        val local = file("local.bin").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        var fromUrl = ""
        var fromPath = ""
        thread {
            fromUrl = renderBridge.url2base64("${Served.url}/file")
            fromPath = renderBridge.path2base64(local.path)
        }.join()
        assertEquals(Base64.encodeToString(Served.bytes, Base64.DEFAULT), fromUrl)
        assertEquals(Base64.encodeToString(byteArrayOf(1, 2, 3), Base64.DEFAULT), fromPath)
    }

    private fun takeFrameShots(frames: Int) = post("VideoMaker", "takeFrameShots", """{"config":{"url":"https://127.0.0.1/work","width":100,"height":80,
        "frames":[${(0 until frames).joinToString { """{"selector":"s$it","offset":$it,"file":"${file("frame$it.png").toURI()}","delay":0}""" }}]},"work":{"id":7}}""")

    @Test
    fun takeFrameShotsSavesEachFrame() {
        page()
        assertTrue(response(takeFrameShots(2)).getBoolean("success"))
        val hooks = RecordingWebView.scripts.map { it.second }.filter { it.startsWith("javascript:exporterHook.") }
        // loadWork with the work object comes first, then one gotoCursorOffset per frame, so index
        // 2 belongs to the second frame.
        assertEquals("""javascript:exporterHook.loadWork({"id":7})""", hooks[0])
        assertTrue(hooks[2].startsWith("""javascript:exporterHook.gotoCursorOffset({"selector":"s1","offset":1,"""))
        assertEquals(listOf(80, 80), (0..1).map { BitmapFactory.decodeFile(file("frame$it.png").path).height })
        // There is one progress event per frame, its index over the frame count times 100: 0 and
        // 50 for two frames.
        assertEquals(listOf(0.0, 50.0), events("exportingProgress").map { it.getDouble("progress") })
    }

    @Test
    fun takeFrameShotsPausesWithTheAppAndGoesOnWhenResumed() {
        page()
        val id = takeFrameShots(3)
        waitFor { file("frame0.png").exists().takeIf { it } }
        main.pause()
        // Runs the main looper twenty more times while paused, and the third frame must still be
        // missing.
        repeat(20) { waitFor<Boolean> { true } }
        assertFalse(file("frame2.png").exists())
        main.resume()
        assertFalse(file("frame2.png").exists())
        assertTrue(response(id).getBoolean("success"))
        assertTrue((0..2).all { file("frame$it.png").length() > 0 })
    }

    @Test
    fun takeFrameShotsStoppedRemovesItsWebView() {
        page()
        val id = takeFrameShots(10)
        waitFor { file("frame0.png").exists().takeIf { it } }
        call("VideoMaker", "stopTasks")
        waitFor { shadowOf(renderView()).wasDestroyCalled().takeIf { it } }
        // Stopped after the first frame, the last of ten frames is never written and the call
        // never answers.
        assertFalse(file("frame9.png").exists())
        assertNull(responses().firstOrNull { it.getString("callbackId") == id })
    }

    @Test
    fun takeFrameShotsRejectsAPageErrorAndRemovesItsWebView() {
        page(failing = "loadWork")
        assertEquals("java.lang.Exception: page broke", response(takeFrameShots(1)).getJSONObject("error").getString("message"))
        assertTrue(shadowOf(renderView()).wasDestroyCalled())
    }
}
