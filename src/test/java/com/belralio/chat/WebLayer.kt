package com.belralio.chat

import android.content.Context
import android.content.pm.PackageInfo
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import com.getcapacitor.MessageHandler
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/** The host's WebView, which runs no JavaScript: it keeps every script and url that it is given. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @RealObject
    private lateinit var view: WebView

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(view to script)
        super.evaluateJavascript(script, callback)
    }

    @Implementation
    override fun loadUrl(url: String) {
        scripts.add(view to "loadUrl($url)")
        super.loadUrl(url)
    }

    /** Chromium sets the frame of its WebView; the host's WebView has no Chromium. */
    @Implementation
    fun setFrame(left: Int, top: Int, right: Int, bottom: Int) =
        reflector(ViewFrame::class.java, view).setFrame(left, top, right, bottom)

    @ForType(View::class)
    interface ViewFrame {
        @Direct
        fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean
    }

    companion object {
        val scripts = CopyOnWriteArrayList<Pair<WebView, String>>()
    }
}

/** The device's media scanner, which reports each file as scanned. */
@Implements(MediaScannerConnection::class)
class MediaScanner {
    companion object {
        @JvmStatic
        @Implementation
        fun scanFile(context: Context, paths: Array<String>, types: Array<String>?, done: MediaScannerConnection.OnScanCompletedListener?) {
            paths.forEach { done?.onScanCompleted(it, Uri.fromFile(File(it))) }
        }
    }
}

/** An HTTP server on 127.0.0.1: /file gives [bytes], /redirect answers 302 to /file by a relative path, all else 404. */
object Served {
    val bytes = ByteArray(20000) { (it % 251).toByte() }
    val requests = AtomicInteger()
    val url: String by lazy {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            requests.incrementAndGet()
            when (exchange.requestURI.path) {
                "/file" -> exchange.sendResponseHeaders(200, bytes.size.toLong()).also { exchange.responseBody.write(bytes) }
                "/redirect" -> exchange.responseHeaders.add("Location", "/file").also { exchange.sendResponseHeaders(302, -1) }
                else -> exchange.sendResponseHeaders(404, -1)
            }
            exchange.close()
        }
        server.start()
        "http://127.0.0.1:${server.address.port}"
    }
}

/**
 * Starts MainActivity with its bridge, then does the web layer's part:
 * Capacitor.Plugins.<plugin>.<method>(options) posted as native-bridge.js posts it, and the
 * responses and window events read from the scripts that the bridge evaluates.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class, MediaScanner::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class WebLayer {
    lateinit var main: ActivityController<MainActivity>
    lateinit var activity: MainActivity
    private var calls = 0

    /** Main looper runs so far: a page that sees a load answers after the next one. */
    val idles = AtomicInteger()

    @Before
    fun startMain() {
        RecordingWebView.scripts.clear()
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "124.0.6367.82"
        })
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = main.get()
    }

    fun file(name: String) = File(activity.cacheDir, name)

    fun post(plugin: String, method: String, options: String = "{}"): String {
        val id = "call${++calls}"
        val handler = shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler
        handler.postMessage("""{"type":"message","callbackId":"$id","pluginId":"$plugin","methodName":"$method","options":$options}""")
        return id
    }

    /** The call's response: {success: true, data} or {success: false, error: {message, code}} */
    fun response(id: String): JSONObject = waitFor { responses().firstOrNull { it.getString("callbackId") == id } }

    fun call(plugin: String, method: String, options: String = "{}") = response(post(plugin, method, options))

    fun data(plugin: String, method: String, options: String = "{}") = call(plugin, method, options).getJSONObject("data")

    fun error(plugin: String, method: String, options: String = "{}") = call(plugin, method, options).getJSONObject("error")

    fun responses() = scripts("window.Capacitor.fromNative(").map { JSONObject(it.removeSuffix(")")) }

    fun events(name: String) = scripts("window.Capacitor.triggerEvent(\"$name\", \"window\", ").map { JSONObject(it.removeSuffix(")")) }

    private fun scripts(prefix: String) =
        RecordingWebView.scripts.map { it.second }.filter { it.startsWith(prefix) }.map { it.removePrefix(prefix) }

    /** Lets the main looper run until [value] gives non-null, for at most [seconds]. */
    fun <T> waitFor(seconds: Int = 30, value: () -> T?): T {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            idles.incrementAndGet()
            value()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }
}
