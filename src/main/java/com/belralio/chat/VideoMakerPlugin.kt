/*
 * A Capacitor plugin, exposed to the web layer as "VideoMaker", that does media work for it:
 * permission checks, clearing folders under the app cache directory, FFmpeg commands, page
 * captures and frame shots through a FrameGenerator, writing base64 data and image slices to
 * files, and HTTP downloads. Long-running work is wrapped in Tasker objects kept in taskList,
 * which the activity lifecycle pauses and resumes and stopTasks aborts. The handlers' callbacks
 * settle the PluginCall and drop finished tasks from the list. load must run before generateImage,
 * because that method dereferences frameGenerator with !!.
 */
package com.belralio.chat

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.util.Base64
import android.webkit.WebView
import com.belralio.chat.render.FrameGenerator
import com.belralio.chat.render.ImageSlice
import com.belralio.chat.task.FFmpegTasker
import com.belralio.chat.task.Tasker
import com.belralio.chat.utils.cutImageByHeight
import com.belralio.chat.utils.encodeURI
import com.belralio.chat.utils.forceCreateFile
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import io.sentry.Sentry
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.reflect.full.declaredMemberProperties
import unnamed.Logger

/**
 * Declares three permission aliases: "storage" covers the legacy external storage permissions and
 * "storage13" the media permissions. mapAliasByVersion picks between them, so callers can pass
 * "storage" on any Android version.
 */
@CapacitorPlugin(
    name = "VideoMaker",
    permissions = [
        Permission(
            strings = [Manifest.permission.RECORD_AUDIO],
            alias = "record"
        ),
        Permission(
            strings = [
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
            ],
            alias = "storage"
        ),
        Permission(
            strings = [
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.READ_MEDIA_VIDEO
            ],
            alias = "storage13"
        )
    ]
)
class VideoMakerPlugin : Plugin() {
    /**
     * Reference to the Capacitor webview, looked up in load.
     */
    private var wb: WebView? = null
    /**
     * Filled lazily by clearDirs from the plugin context and reused after that.
     */
    private var cachedContext: Context? = null
    /**
     * Created at most once in load and shared by the capture handlers.
     */
    private var frameGenerator: FrameGenerator? = null
    /**
     * Tasks that are running or paused. It is changed both by handlers and by task callbacks, and
     * stopTasks empties it.
     */
    public val taskList = mutableListOf<Tasker>()

     override fun load() {
        super.load()
        // Finds the bridge's webview by its resource id. The !! on the next line throws if the
        // view is absent.
        wb = this.activity.findViewById(com.getcapacitor.android.R.id.webview)
        // Lets audio and video in the page start from script without a user tap.
        wb!!.settings.mediaPlaybackRequiresUserGesture = false
        // The guard means that calling load again keeps the existing generator and the tasks it
        // owns.
        if(frameGenerator == null) {
            frameGenerator = FrameGenerator(this.activity as MainActivity, bridge)
        }
    }

    override fun handleOnResume() {
        super.handleOnResume()
        // A resumed task can finish and leave taskList while this runs, so a copy is iterated.
        taskList.toList().forEach{
            it.resume()
        }
    }

    override fun handleOnPause() {
        super.handleOnPause()
        taskList.forEach{
            it.pause()
        }
    }

    /**
     * Only "storage" is remapped: below API 33 (TIRAMISU) it stays "storage", and from 33 on it
     * becomes "storage13". Any other alias, such as "record", passes through unchanged.
     */
    private fun mapAliasByVersion(alias: String): String {
        if (alias == "storage") {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                return alias
            }
            return "${alias}13"
        }
        return alias
    }

    @PluginMethod
    override fun checkPermissions(call: PluginCall) {
        // The alias is required, and a missing one throws before any permission work.
        val alias = call.getString("alias")!!
        val targetAlias = mapAliasByVersion(alias)

        if (getPermissionState(targetAlias) != PermissionState.GRANTED) {
            Logger.info("无应用权限，发起申请")
            // The call is held and later handed to the method named by this string, so it must
            // match permissionCallback exactly.
            requestPermissionForAlias(targetAlias, call, "permissionCallback")
        } else {
            val ret = JSObject()
            ret.put("result", true)
            call.resolve(ret)
        }
        // Memory class logging runs after both branches, even after the call has been resolved. It
        // is diagnostic only.
        val activityManager = this.activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryClassMB = activityManager.memoryClass
        val largeMemoryClassMB = activityManager.largeMemoryClass
        Logger.info("Memory Class: $memoryClassMB MB")
        Logger.info("Large Memory Class: $largeMemoryClassMB MB")
    }

    /**
     * A denial resolves with result false instead of rejecting, so JS callers must check the
     * result field.
     */
    @PermissionCallback
    private fun permissionCallback(call: PluginCall) {
        val alias = call.getString("alias")!!
        val targetAlias = mapAliasByVersion(alias)
        if (getPermissionState(targetAlias) == PermissionState.GRANTED) {
            val ret = JSObject()
            ret.put("result", true)
            Logger.info("获取应用权限成功")
            call.resolve(ret)
        } else {
            val ret = JSObject()
            ret.put("result", false)
            Logger.warn("获取应用权限失败")
            call.resolve(ret)
        }
    }

    /**
     * Deletes depth-first, children before their directory, because File.delete fails on a
     * non-empty directory. A null from listFiles is skipped, and failed deletes are ignored
     * silently.
     */
    fun deleteRecursive(fileOrDirectory: File) {
        if (fileOrDirectory.isDirectory) {
            fileOrDirectory.listFiles()?.forEach { child -> deleteRecursive(child) }
        }
        fileOrDirectory.delete()
    }

    private fun clearDirs(folders: List<String>) {
        Logger.info("开始清除缓存 folders=$folders")
        if (cachedContext == null) {
            this.cachedContext = context
        }
        // Returns silently without a context. Folder names resolve relative to cacheDir, and
        // folders that don't exist are skipped.
        val cacheRoot = cachedContext?.cacheDir ?: return
        folders.forEach { folderName ->
            val cacheFolder = File(cacheRoot, folderName)
            if (cacheFolder.exists()) {
                deleteRecursive(cacheFolder)
                Logger.info("cleared cache dir: $folderName")
            }
        }
    }

    //清除文件夹
    @PluginMethod
    fun clearCacheFolder(call: PluginCall) {
        // A missing "folders" argument gives an empty list, so only tmp is cleared.
        val folders = call.getArray("folders")?.toList<String>() ?: listOf()
        // tmp is always cleared without being listed twice. For example, ["a"] becomes
        // ["a","tmp"], while ["tmp"] stays as it is.
        clearDirs(if (!folders.contains("tmp")) folders + "tmp" else folders)
        val ret = JSObject()
        ret.put("result", true)
        Logger.info("清除缓存成功")
        call.resolve(ret)
    }

    //准备工作：清除 tmp 缓存
    @PluginMethod
    fun prepare(call: PluginCall) {
        clearDirs(listOf("tmp"))
        val ret = JSObject()
        ret.put("result", true)
        Logger.info("清除缓存的文件")
        call.resolve(ret)
    }

    @PluginMethod
    fun getHardwareSupportInfo(call: PluginCall) {
        Logger.info("获取硬件加速支持")
        // Resolves with no data.
        call.resolve()
    }

    @PluginMethod
    fun execFFmpeg(call: PluginCall) {
        // cmd is required, and a missing one throws before any task is created.
        Logger.info("cmd:${call.getString("cmd")!!}")
        val length: Int? = call.getInt("length")
        val cmd: String = call.getString("cmd")!!
        val totalFrames: Int? = call.getInt("totalFrames")

        val tasker = FFmpegTasker(cmd, length, totalFrames, bridge)
        // The task is listed before it starts so that pause, resume and stopTasks can reach it.
        taskList.add(tasker)

        tasker.start()
        val ret = JSObject()

        tasker.onError {
            Logger.error("执行ffmpeg命令发生错误：", it ?: "错误信息为空")
            call.reject(it as String, "FfmpegError")
            taskList.remove(tasker)
        }
        tasker.onFinish {
            // onFinish and onCancel share ret. Both resolve, with "ok" or "cancel", so JS does not
            // see cancellation as an error.
            ret.put("result", "ok")
            call.resolve(ret)
            taskList.remove(tasker)
            Logger.info("execFFmpeg", "ok")
        }
        tasker.onCancel {
            ret.put("result", "cancel")
            call.resolve(ret)
            taskList.remove(tasker)
            Logger.info("execFFmpeg", "cancel")
        }
    }

    @PluginMethod
    fun saveBase64AsFile(call: PluginCall) {
        try {
            Logger.info("saveBase64AsFile", "path:${call.getString("path")}")
            // The path is URI-encoded and the file is created through forceCreateFile before any
            // data is decoded.
            val file = forceCreateFile(encodeURI(call.getString("path")))
            val base64String = call.getString("base64")
            // Malformed base64 throws IllegalArgumentException, which the catch below turns into a
            // rejection.
            val base64EncodedData: ByteArray = Base64.decode(base64String, Base64.DEFAULT)
            // 将字节数组写入文件
            FileOutputStream(file).use { fos ->
                fos.write(base64EncodedData)
            } // 写完后关闭输出流
            call.resolve()
        } catch (e: Exception) {
            // 文件写操作失败
            e.printStackTrace()
            call.reject(e.toString())

            Sentry.addBreadcrumb("saveBase64AsFile")
            Sentry.captureException(e)
            Logger.error(e)
        }
    }

    @PluginMethod
    fun stopTasks(call: PluginCall) {
        Logger.info("try to stop tasks")
        // Every task is aborted, then the list is cleared so it ends empty whether or not aborted
        // tasks remove themselves.
        taskList.forEach {
            it.abort()
        }
        taskList.clear()

        call.resolve()
    }

    @PluginMethod
    fun generateImage(call: PluginCall) {
        Logger.info("start generateImage")
        val tasker =
            frameGenerator!!.genCapture(call) { resultLists: List<ImageSlice>, e: Exception? ->
                Logger.info("genCapture Result Length " + resultLists.size)
                // A single slice resolves with only its width and height at the top level. Several
                // slices resolve as a "result" array holding every declared ImageSlice property,
                // read by reflection, so adding a property to ImageSlice adds a key.
                if (resultLists.isNotEmpty()) {
                    val jsResultLists = JSObject()
                    if (resultLists.size == 1) {
                        val res = resultLists[0]
                        jsResultLists.put("width", res.width)
                        jsResultLists.put("height", res.height)
                        Logger.info("generateImage done ${res.width} ${res.height}")
                    } else {
                        val rl = JSArray()
                        resultLists.forEach {
                            val ret = JSObject()
                            ImageSlice::class.declaredMemberProperties.forEach { p ->
                                ret.put(p.name, p.get(it))
                            }
                            rl.put(ret)
                        }
                        jsResultLists.put("result", rl)
                    }
                    call.resolve(jsResultLists)
                }
                // A cancellation is recognised when the message equals "cancelled" in any case, or
                // when "cancelled" appears in the exception text. It is only logged, without a
                // resolve or a reject. Any other error is reported and rejected.
                if (e != null) {
                    if (e.message.equals("cancelled", ignoreCase = true) || e.toString().lowercase()
                            .contains("cancelled")
                    ) {
                        Logger.info("generateImage cancelled by caller")
                        return@genCapture
                    }
                    Sentry.addBreadcrumb("generateImage")
                    Sentry.captureException(e)
                    call.reject(e.toString())
                    Logger.error(e)
                }
            }

        // On finish the task removes itself from the list. It is added only after its callbacks
        // are registered.
        tasker.onFinish {
            taskList.remove(tasker)
        }
        taskList.add(tasker)
    }

    @PluginMethod
    fun takeFrameShots(call: PluginCall) {
        Logger.info("takeFrameShots")
        // With a null frameGenerator, genFrameImages is never called, the tasker is null and
        // nothing is added to taskList.
        val tasker = frameGenerator?.genFrameImages(call) {
            Logger.info("takeFrameShots done")
            call.resolve()
            // The callback's own argument is what gets removed from taskList.
            taskList.remove(it)
        }
        tasker?.onError {
            Sentry.addBreadcrumb("saveBase64AsFile")
            Sentry.captureException(it as Throwable)
            call.reject(it.toString())
            Logger.error(it)
        }
        if (tasker != null) {
            taskList.add(tasker)
        }
    }

    @PluginMethod
    fun splitImageByHeight(call: PluginCall) {
        try {
            val file = encodeURI(call.getString("file"))
            // A null segmentHeight rejects. A null file is still passed to encodeURI.
            val segmentHeight = call.getInt("segmentHeight")
            if (segmentHeight != null) {
                // The segments returned by cutImageByHeight are sent back as a JSArray under
                // "result".
                val resultArray = cutImageByHeight(context, file, segmentHeight)
                val ret = JSObject()
                ret.put("result", JSArray(resultArray))
                call.resolve(ret)
            } else {
                call.reject("file & segmentHeight should not be null!")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            call.reject(e.toString())
            Sentry.addBreadcrumb("saveBase64AsFile")
            Sentry.captureException(e)
            Logger.error(e)
        }
    }

    @PluginMethod
    fun saveFile(call: PluginCall) {
        try {
            val urlStr = call.getString("url")
            val file = call.getString("file")
            // A missing option object falls back to an empty one, so progress defaults to false.
            val option = call.getObject("option") ?: JSObject()
            val progress = option.optBoolean("progress", false)

            if (urlStr == null || file == null) {
                call.reject("url and file parameters are required")
                return
            }

            Logger.info("saveFile", "url: $urlStr, file: $file, progress: $progress")
            val fileObj = forceCreateFile(encodeURI(file))

            // A non-empty file counts as cached and resolves at once. A zero-length file,
            // including one just made by forceCreateFile, is downloaded again.
            if (fileObj.exists() && fileObj.length() > 0) {
                Logger.info("file exists using cache")
                call.resolve()
                return
            }

            // The download runs on a new thread because Android forbids network I/O on the main
            // thread. A failed download deletes the partial file so the cache check won't accept
            // it later.
            Thread {
                try {
                    downloadFile(urlStr, fileObj, progress, call)
                } catch (e: Exception) {
                    e.printStackTrace()
                    Logger.error("saveFile error", e)
                    call.reject("Download failed: ${e.message}")
                    Sentry.addBreadcrumb("saveFile")
                    Sentry.captureException(e)

                    if (fileObj.exists()) {
                        fileObj.delete()
                    }
                }
            }.start()

        } catch (e: Exception) {
            e.printStackTrace()
            call.reject("saveFile error: ${e.message}")
            Sentry.addBreadcrumb("saveFile")
            Sentry.captureException(e)
            Logger.error(e)
        }
    }

    /**
     * Follows redirects by hand, then streams the body to the file and can send progress events to
     * the page.
     */
    private fun downloadFile(urlStr: String, file: File, progress: Boolean, call: PluginCall) {
        val url = URL(urlStr)
        var connection: HttpURLConnection? = null
        var currentUrl = url
        var redirectCount = 0
        val maxRedirects = 5

        try {
            while (true) {
                connection = currentUrl.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 30000
                connection.readTimeout = 30000
                // Redirects are followed manually so each hop is logged and capped. This also
                // covers http-to-https hops, which HttpURLConnection does not follow on its own.
                connection.instanceFollowRedirects = false

                // Reading responseCode sends the request.
                val responseCode = connection.responseCode
                Logger.info("saveFile", "Response code: $responseCode for URL: $currentUrl")

                when (responseCode) {
                    HttpURLConnection.HTTP_OK -> {
                        // 成功下载
                        break
                    }
                    // Only 301, 302 and 303 are followed. Other codes, 307 and 308 included, reach
                    // the else branch and reject.
                    HttpURLConnection.HTTP_MOVED_PERM,
                    HttpURLConnection.HTTP_MOVED_TEMP,
                    HttpURLConnection.HTTP_SEE_OTHER -> {
                        // 处理重定向
                        val location = connection.getHeaderField("Location")
                        connection.disconnect()

                        // Five hops are allowed: redirectCount goes from 0 to 4 on the followed
                        // hops, and a sixth redirect response finds 5 and rejects.
                        if (location != null && redirectCount < maxRedirects) {
                            currentUrl = URL(currentUrl, location)
                            redirectCount++
                            Logger.info("saveFile", "$responseCode redirect to: $location")
                            continue
                        } else {
                            // These early returns reject without throwing, so saveFile's thread
                            // does not delete the file. The zero-length file stays and is not
                            // treated as cached.
                            call.reject("Too many redirects or invalid redirect location")
                            return
                        }
                    }
                    else -> {
                        connection.disconnect()
                        call.reject("Download failed with response code: $responseCode")
                        return
                    }
                }
            }

            // 循环只在 200 响应时退出
            val okConnection = connection!!

            // 下载文件内容
            val inputStream = okConnection.inputStream
            // FileOutputStream truncates any existing content.
            val outputStream = FileOutputStream(file)
            // This is -1 when the server sends no length, and then no progress events are sent.
            val contentLength = okConnection.contentLengthLong

            Logger.info("saveFile", "Content length: $contentLength")

            var totalBytesRead = 0L
            val buffer = ByteArray(8192) // 8KB buffer
            var bytesRead: Int

            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                outputStream.write(buffer, 0, bytesRead)
                totalBytesRead += bytesRead

                if (progress && contentLength > 0) {
                    // For example, 4096 of 16384 bytes gives 25.0. The event detail is JSON
                    // carrying the unrounded double, {"progress": 25.0}, while the log shows 25.
                    val progressPercent = (totalBytesRead * 100.0 / contentLength)
                    Logger.info("saveFile", "Progress: ${progressPercent.toInt()}%")
                    val detail = "{\"progress\": ${progressPercent}}"
                    bridge.triggerWindowJSEvent("downloadProgress", detail)
                }
            }

            // The streams are closed only on this success path.
            inputStream.close()
            outputStream.close()
            okConnection.disconnect()

            Logger.info("saveFile", "Download completed successfully")
            call.resolve()
        } catch (e: Exception) {
            // Disconnects and rethrows, so the thread in saveFile rejects the call and deletes the
            // file.
            connection?.disconnect()
            throw e
        }
    }
}
