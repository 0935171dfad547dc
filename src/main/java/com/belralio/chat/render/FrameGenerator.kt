/*
 * Renders a web page in an offscreen WebView attached straight to the activity's window manager,
 * and saves what it draws as PNG files. genCapture produces one tall capture, optionally split
 * into slices, and genFrameImages produces one viewport-sized image per frame. Both run on the
 * main thread in the same order: setupWebView creates the view, resizeWebView attaches or resizes
 * it, loadUrl starts the page, and waitPageReady suspends until the page reports ready through the
 * RenderBridge interface. runJsMethod then drives each page step and suspends until the answer for
 * that method name arrives. Images are drawn on the main thread, written in Dispatchers.IO, and
 * destroyWebView detaches the view when a run ends or fails.
 */
package com.belralio.chat.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Rect
import android.util.Log
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import com.belralio.chat.MainActivity
import com.belralio.chat.task.SimpleTasker
import com.belralio.chat.task.Tasker
import com.belralio.chat.utils.forceCreateFile
import com.getcapacitor.Bridge
import com.getcapacitor.PluginCall
import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import unnamed.Logger

class FrameGenerator(val activity: MainActivity, val bridge: Bridge) {
    /**
     * Set by setupWebView at the start of each run, so every other method that touches it must run
     * after that call; a later run replaces it with a new WebView.
     */
    private lateinit var wb: WebView
    private lateinit var webViewJSInterface: WebViewJSInterface

    // 单张截图（webview 窗口）的最大高度
    private val maxHeight = 16000

    // 配置 webview
    private fun setupWebView() {
        Logger.info("setupWebView")
        // Must run before any WebView is created so that draw() renders the whole document, not
        // only the visible part; the capture code relies on this when it translates the canvas to
        // a scroll offset.
        WebView.enableSlowWholeDocumentDraw()

        wb = WebView(activity)
        wb.settings.cacheMode = WebSettings.LOAD_DEFAULT
        wb.settings.domStorageEnabled = true
        wb.isVerticalScrollBarEnabled = false

        wb.setBackgroundColor(Color.TRANSPARENT)

        wb.settings.javaScriptEnabled = true
        webViewJSInterface = WebViewJSInterface(activity)
        // The ready and error callbacks registered on this object are what waitPageReady and
        // runJsMethod wait for.
        wb.addJavascriptInterface(
            webViewJSInterface,
            "RenderBridge"
        )

        wb.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                Log.d("RenderView", consoleMessage.message())
                Logger.info("RenderView", consoleMessage.message())
                // Returning true marks the message as handled after it is copied to logcat and the
                // app logger.
                return true
            }
        }
    }

    // 移除掉安卓的 webview
    private fun destroyWebView() {
        Logger.info("destroyWebView")
        // Nothing to remove when setup failed before the first WebView was made. A null
        // windowToken means the view was never added through resizeWebView.
        if (!::wb.isInitialized) return
        if (wb.windowToken != null) {
            activity.windowManager.removeView(wb)
        }
        // wb stays initialized after destroy, so setupWebView must create a new instance before
        // the next run.
        wb.destroy()
    }

    /**
     * 截取 webview 中的图片，并按照给定的最大高度自动拆分成多张
     */
    private suspend fun saveScrollableShot(
        path: String,
        contentHeight: Int,
        autoSplit: Boolean = false,
        splitHeight: Int = this.maxHeight
    ): ArrayList<ImageSlice> {

        val slices = ArrayList<ImageSlice>()
        Logger.info("saveScrollableShot", "w:${wb.width} h:$contentHeight")

        // 不是自动拆分时，就直接等同于只拆分成一份
        val splitCount = if (autoSplit) ((contentHeight - 1) / splitHeight + 1) else 1
        // splitCount is the ceiling of contentHeight / splitHeight: 35000 with 16000 gives 34999 /
        // 16000 + 1 = 3. All slice bitmaps are held here until the last one is drawn, and only
        // then written out.
        val bmps = ArrayList<Pair<Bitmap, Int>>()

        var top = 0
        for (i in 0 until splitCount) {
            // 拆分图不是最后一张时，裁切高度就是 splitHeight
            val cutHeight = if (splitCount > 1) (if (i < splitCount - 1) splitHeight else contentHeight - i * splitHeight) else contentHeight
            // Every slice but the last is splitHeight tall and the last takes the rest, so 35000
            // gives 16000, 16000 and 3000. A contentHeight of 0 gives a zero-height bitmap, which
            // createBitmap rejects, so callers must pass a positive height.
            val toBmp = Bitmap.createBitmap(wb.width, cutHeight, Bitmap.Config.ARGB_8888)

            // topStart is the slice's start in page coordinates; top - topStart is where the next
            // piece lands inside the slice bitmap.
            val topStart = top
            val bottom = top + cutHeight
            while (top < bottom) {
                // scrollY 是需要滚动到的顶部的位置
                var scrollY = top

                // 当前还需要截取的高度
                var partHeight = bottom - scrollY
                // When less than a viewport is left, the scroll is pulled back to bottom -
                // wb.height so only the lower partHeight rows are used. Example with a 1920
                // viewport and a 3000 slice from 32000: the first pass copies 32000..33920 whole,
                // and the second has partHeight 1080, scrolls to 33080 and takes viewport rows
                // 840..1920. At top 0 there is nothing above, so the whole viewport is copied and
                // the slice bitmap clips it.
                if (partHeight < wb.height && top != 0) {
                    // 当前带截取的部分不足一张图片高度，那么就往前延申，直到延申到画布被铺满的距离
                    scrollY -= wb.height - partHeight
                }
                wb.scrollTo(
                    0,
                    scrollY
                )

                // 等待 webview 的滚动生效
                delay(200)
                // 先画到临时 bitmap，再用 canvas.drawBitmap 拼到目标图上
                var bmp = Bitmap.createBitmap(wb.width, wb.height, Bitmap.Config.ARGB_8888)
                // Shifting the canvas up by scrollY puts the page row at scrollY on the temporary
                // bitmap's first row.
                var canvas = Canvas(bmp)
                canvas.translate(
                    0f,
                    -scrollY.toFloat()
                )

                // webview 截取
                wb.draw(canvas)

                // 当前高度不足一张图片高度时，截取最后能画满画布的那一部分，就可以避免重复
                val rect = if (scrollY != top) Rect(
                    0,
                    wb.height - partHeight,
                    wb.width,
                    wb.height
                ) else Rect(0, 0, wb.width, wb.height);
                // 将当前的这部分画到画布上
                var canvasToBmp = Canvas(toBmp)
                // The source is the lower partHeight rows when the scroll was pulled back,
                // otherwise the whole viewport. The destination has the same height at top -
                // topStart, so pieces join without overlap.
                canvasToBmp.drawBitmap(
                    bmp,
                    rect,
                    Rect(
                        0,
                        top - topStart,
                        wb.width,
                        top - topStart + rect.height()
                    ),
                    null
                )

                // 释放临时 bitmap
                bmp.recycle()

                // 向下推进已截取的高度
                top += min(
                    wb.height,
                    partHeight
                )
            }
            // top now equals bottom, so the next slice starts exactly where this one ended.
            bmps.add(Pair(toBmp, i))
        }
        // Each bitmap is recycled right after it is compressed, so the slices cannot be drawn
        // again after this block.
        withContext(Dispatchers.IO) {
            bmps.forEach {
                val bmp = it.first
                val index = it.second
                // With more than one slice, the index goes before the extension, so out.png
                // becomes out-0.png, out-1.png and so on.
                val saveFile = if (splitCount > 1) path.replace("""\.([\w\d]+)$""".toRegex(), "-$index.$1") else path
                val imgFile = forceCreateFile(saveFile)
                FileOutputStream(imgFile).use { fos ->
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, fos)
                }
                slices.add(ImageSlice(wb.width, bmp.height, saveFile, index, splitCount))
                bmp.recycle()
            }
        }
        return slices
    }

    /**
     * 保存当前 webview 的图片到本地
     */
    private suspend fun saveWebShot(path: String, delayTime: Long? = null) {
        Logger.info("saveWebShot $path ${wb.contentHeight} ${wb.height}")
        // Only the current viewport is captured, with no scrolling. The bitmap is created before
        // the optional delay but drawn after it.
        val toBmp = Bitmap.createBitmap(wb.width, wb.height, Bitmap.Config.ARGB_8888)
        val canvasToBmp = Canvas(toBmp)
        if (delayTime != null) {
            delay(delayTime)
        }
        wb.draw(canvasToBmp)
        withContext(Dispatchers.IO) {
            // The block resumes as soon as the write finishes, so this only moves the compress and
            // write off the main thread.
            suspendCoroutine<Boolean> { callback ->
                Logger.info("save file $path")
                val imgFile = forceCreateFile(path)
                val bmpStream = ByteArrayOutputStream()
                toBmp.compress(Bitmap.CompressFormat.PNG, 100, bmpStream)
                val byteArray = bmpStream.toByteArray()
                FileOutputStream(imgFile).use { fos ->
                    fos.write(byteArray)
                }
                callback.resume(true)
            }
        }
    }

    private fun resizeWebView(width: Int, height: Int) {
        Logger.info("resizeWebView $width $height")
        // The window height is capped at maxHeight, so taller content is captured by scrolling in
        // saveScrollableShot. A null windowToken means the view is not yet attached, so the first
        // call adds it and later calls only change its layout.
        val layoutParams = WindowManager.LayoutParams(
            width,
            if (height > maxHeight) maxHeight else height,
            WindowManager.LayoutParams.TYPE_APPLICATION_MEDIA,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )

        val wm = activity.windowManager
        if (wb.windowToken == null) {
            // 第一次加载，append
            wm.addView(wb, layoutParams)
        } else {
            // 否则就 update
            wm.updateViewLayout(wb, layoutParams)
        }
    }


    /**
     * tasker 用于管理整个任务的状态，如果被要求强制结束，那么 tasker.stopping 就会为 true
     * 用于判断是不是要提前结束掉异步任务
     */
    fun genCapture(call: PluginCall, done: (List<ImageSlice>, Exception?) -> Unit): Tasker {
        // 用于追踪当前异步任务的执行情况
        val tasker = SimpleTasker()
        // The coroutine runs on the main thread because the WebView is created and driven here.
        // The returned tasker lets the caller request a stop.
        GlobalScope.launch(Dispatchers.Main) {
            // 用于返回的图像信息
            val slices = ArrayList<ImageSlice>()
            // Slices saved before a failure are still passed to done together with the exception.
            try {
                // 配置文件
                val config = Gson().fromJson(call.getObject("config").toString(), Config::class.java)
                // A zero split height falls back to maxHeight, so the split arithmetic in
                // saveScrollableShot never divides by zero.
                if (config.autoSplitHeight == 0) {
                    config.autoSplitHeight = maxHeight
                }
                // 需要执行的脚本，回调模式，只有当页面加载完成时才会继续下一条执行
                val evaluates = call.getArray("evaluates")

                // 保存的文件地址
                var saveTo: String? = config.file
                // 页面链接
                val url = config.url
                // 当前的分辨率需求
                val devicePixelRatio = config.devicePixelRatio
                // 基准的屏幕大小
                val baseWidth = config.baseWidth
                // 网页宽度
                val webWidth = (config.resolutionX / devicePixelRatio).roundToInt()
                // webWidth is the page width in CSS pixels: resolutionX 1080 at devicePixelRatio
                // 2.0 gives 540, and with baseWidth 375 the script below sets --render-scale to
                // 1.44.
                Logger.info("render url $url")
                setupWebView()
                // The first window is 1920 tall; a web action that reports a different page size
                // resizes it.
                this@FrameGenerator.resizeWebView(config.resolutionX, 1920)

                wb.loadUrl(url)

                // 创建完成时回调接口
                this@FrameGenerator.waitPageReady()
                // 处理好适配之类的初始化逻辑
                wb.evaluateJavascript(
                    "javascript:document.body.style.setProperty('--render-scale', ${webWidth * 1.0 / baseWidth});document.body.style.overflow = 'hidden';"
                ) {

                }
                // 当前的窗口大小，初始0，0
                var windowSize = Dimension(0, 0)
                // 截取的大小，初始0，0
                var captureSize = Dimension(0, 0)
                Logger.info("execute onReady callback")
                // Actions run strictly in order, each one waiting for the previous to finish. A
                // stop request becomes a "cancelled" exception that reaches done with the slices
                // saved so far.
                for (action in evaluates.toList<Any>()) {
                    action as JSONObject
                    if (tasker.stopping) {
                        throw Exception("cancelled")
                    }
                    // An action without a type is treated as a web action.
                    val type = if (action.has("type")) action.getString("type") else "web"
                    val method = action.getString("method")
                    val data = action.getJSONObject("data")
                    Logger.info("window size $windowSize")
                    if (type == "native") {
                        when (method) {
                            "capture" -> {
                                // 当前并不需要加载 web页面，只需要分割图片
                                val file = data.getString("file")
                                val total = data.getInt("total")
                                // A native capture saves the current captureSize height as one
                                // unsplit image, so a web action must set captureSize first,
                                // because the starting height of 0 fails. Progress is slices saved
                                // against total: 3 of 12 gives 25.0.
                                val newSlices = saveScrollableShot(file, captureSize.height)
                                slices.addAll(newSlices)
                                bridge.triggerJSEvent("exportingProgress", "window", "{'progress': '${slices.size * 100.0 / total}'}")
                            }
                        }
                    } else {
                        // The page reports its size in CSS pixels, and multiplying by
                        // devicePixelRatio gives the capture height: 3000 at 2.0 gives 6000. The
                        // window is resized only when that size changes, followed by a one-second
                        // wait before the next action.
                        windowSize = this@FrameGenerator.runJsMethod(method, data)
                        // 当前的高度
                        val newCaptureHeight = (windowSize.height * config.devicePixelRatio).roundToInt()

                        if (captureSize.width != config.resolutionX ||
                            captureSize.height != newCaptureHeight
                        ) {
                            captureSize = Dimension(config.resolutionX, newCaptureHeight)
                            this@FrameGenerator.resizeWebView(config.resolutionX, newCaptureHeight)
                            delay(1_000)
                        }
                    }
                }
                // The final capture, split when config.autoSplit is set, runs only when the config
                // names a file.
                if (saveTo != null) {
                    val newSlices = this@FrameGenerator.saveScrollableShot(saveTo, captureSize.height, config.autoSplit, config.autoSplitHeight)
                    slices.addAll(newSlices)
                }

                this@FrameGenerator.destroyWebView()
                done(slices, null)
            } catch (e: Exception) {
                // 执行出现异常，通知前采
                this@FrameGenerator.destroyWebView()
                done(slices, e)
            }
            // The tasker is marked finished after done, whether the run succeeded or failed.
            tasker.finish(null)
        }
        return tasker
    }

    // 阻塞等待页面加载完毕
    private suspend fun waitPageReady() {
        Logger.info("waitPageReady")
        // The ready value is discarded. This only waits until the "page" callback fires, or until
        // its error callback resumes with an exception.
        suspendCoroutine<Dimension?> { callback ->
            webViewJSInterface.onReady(
                {
                    // 全局确保執行完畢
                    callback.resume(it as Dimension)
                }, "page"
            )
            webViewJSInterface.onError({
                callback.resumeWithException(Exception(it as String))
            }, "page")
        }
    }

    // 直接调用 js 导出的方法
    private suspend fun runJsMethod(method: String, data: Any) = suspendCoroutine<Dimension> { callback ->
        Logger.info("runMethod $method")
        // Callbacks are registered under the method name before the script runs, and the call
        // suspends until one of them fires, returning the Dimension the page reports.
        webViewJSInterface.onReady(
            {
                callback.resume(it as Dimension)
            }, method
        )
        webViewJSInterface.onError(
            {
                callback.resumeWithException(Exception(it as String))
            }, method
        )
        // data is inserted through its toString, so a JSONObject or a Gson JSON string becomes an
        // object literal in the call.
        wb.evaluateJavascript("javascript:exporterHook.$method($data)") {
        }
    }

    /**
     * 逐条开始渲染
     */
    fun genFrameImages(call: PluginCall, done: (Tasker) -> Unit): Tasker {
        Logger.info("开始逐条渲染")
        val tasker = SimpleTasker()
        // Unlike genCapture, the view keeps the configured width and height for the whole run, and
        // each frame is one viewport capture. Completion goes through done(tasker) and errors go
        // through tasker.throwError.
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val work = call.getObject("work")
                // 配置文件
                val config = Gson().fromJson(call.getObject("config").toString(), Config::class.java)
                // 每一帧截图，保存一张图片
                val frames = config.frames

                setupWebView()
                this@FrameGenerator.resizeWebView(config.width, config.height)

                wb.loadUrl(config.url)
                // 创建完成时回调接口
                this@FrameGenerator.waitPageReady()
                Logger.info("start evaluateJavascript loadWork")
                // A missing "work" throws here. The catch block then reports it through throwError.
                this@FrameGenerator.runJsMethod("loadWork", work!!)
                // 逐条处理
                var index = 0
                // index is the next frame to capture. The initial preSelector of "" marks that no
                // frame with a selector has been captured yet.
                Logger.info("handleGenFrames start")
                // 当前的帧信息
                var current: Frame? = null
                // 上一帧的 selector（用于判断和上一帧是否一致）
                var preSelector: String? = ""
                // 内部函数，用于逐帧截全屏
                suspend fun screenshotNext() {
                    // 下一帧
                    if (tasker.stopping) {
                        // 本次任务强制结束
                        this@FrameGenerator.destroyWebView()
                        // A stop request removes the view and returns without calling done or
                        // throwError.
                        return
                    }
                    // On pause, index steps back one so the last captured frame is taken again
                    // after resume: with frames 0 to 4 done, index 5 becomes 4 and frame 4 is
                    // rewritten. This coroutine then ends, and the resume handler carries on.
                    if (tasker.paused) {
                        // 暂停状态，回退一帧，恢复后重新截取
                        index = if (index == 0) 0 else index - 1
                        tasker.resumeHandler = {
                            // The resume handler is a plain callback, so the remaining frames run
                            // in a new coroutine on the main thread, failing as they do here.
                            GlobalScope.launch(Dispatchers.Main) {
                                try {
                                    screenshotNext()
                                } catch (e: Exception) {
                                    this@FrameGenerator.destroyWebView()
                                    tasker.throwError(e)
                                }
                            }
                        }
                        return
                    }
                    // Once every frame is captured, the view is removed and done receives the
                    // tasker.
                    if (index >= frames.size) {
                        // 轮询结束
                        this@FrameGenerator.destroyWebView()
                        done(tasker)
                        return
                    }
                    // 获取当前的帧信息
                    current = frames[index]
                    Logger.info("start evaluateJavascript gotoCursorOffset ${current}")
                    // 前端执行下一帧
                    val currentString = Gson().toJson(current)
                    this@FrameGenerator.runJsMethod("gotoCursorOffset", currentString)

                    // Progress is sent before index advances, so with 4 frames it reads 0, 25, 50
                    // and 75; no 100 event is sent here.
                    bridge.triggerJSEvent("exportingProgress", "window", "{'progress': '${index * 100.0 / frames.size}'}")

                    // 需要下帧
                    index++
                    val file = current!!.file

                    // The 100 ms wait before drawing applies only when the frame has a selector
                    // that is either the first one seen or different from the previous one. Frames
                    // with a null selector get no wait and leave preSelector unchanged.
                    var delayTime: Long? = null
                    if (current?.selector != null) {
                        if (preSelector != "") {
                            // selector 不一致，则需要等页面元素渲染完毕
                            if (preSelector != current?.selector) {
                                delayTime = 100L
                            }
                        } else {
                            // 第一次实例化
                            delayTime = 100L
                        }
                    }
                    this@FrameGenerator.saveWebShot(file, delayTime)
                    if (current?.selector != null) {
                        preSelector = current!!.selector
                    }
                    // 递归处理下一帧
                    screenshotNext()
                }
                // Each frame calls screenshotNext again, so frames run one after another in this
                // coroutine until the end, a stop or a pause.
                screenshotNext()
            } catch (e: Exception) {
                // 执行出现异常，通知前采
                // 成功后就会自动销毁引用，不需要最后有个 done 了
                this@FrameGenerator.destroyWebView()
                // Failures from setup, page loading or any frame before a pause end here: the view
                // is removed and the error goes to the tasker.
                tasker.throwError(e)
            }
        }
        return tasker
    }
}
