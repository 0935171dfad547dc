/*
 * Exposes native Android functions to the Capacitor web layer as the "System" plugin: app update
 * download, version info, opening and locating files, media scanning, copying into DCIM, directory
 * creation, Sentry error tracking and log forwarding. showUpdate hands off to startAppUpdate,
 * whose download listener reports each stage through emitUpdateEvent as an "appUpdate" window
 * event, so update progress never flows back through the original call. The file methods share one
 * step: the incoming path goes through encodeURI, then java.net.URI, then File, so callers pass a
 * file: URI string. scanFile and saveFile2Gallery resolve only from the media scanner's callback.
 * setUserInfo sets the user on the Sentry SDK that initMobileTracker configures.
 */
package com.belralio.chat

import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import androidx.core.content.FileProvider
import com.belralio.chat.utils.encodeURI
import com.belralio.chat.utils.forceCreateFile
import com.belralio.chat.utils.getRealPathFromUriQ
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.king.app.updater.AppUpdater
import com.king.app.updater.listener.SimpleDownloadListener
import io.sentry.Attachment
import io.sentry.Sentry
import io.sentry.SentryLevel
import io.sentry.SentryOptions
import io.sentry.android.core.SentryAndroid
import io.sentry.protocol.User
import unnamed.Logger
import java.io.File
import java.net.URI

@CapacitorPlugin(name = "System")
class SystemPlugin : Plugin() {
    @PluginMethod
    fun showUpdate(call: PluginCall) {
        Logger.info("showUpdate")
        val url = call.getString("url")
        if (url == null) {
            call.reject("url is required")
            return
        }
        // getInt yields null when the argument is absent, and a null here skips setVersionCode in
        // the builder chain below.
        val versionCode = call.getInt("versionCode")

        // 使用 AppUpdater 开始更新
        startAppUpdate(url, versionCode)

        // Resolves as soon as the download is started, so result true means only that the update
        // began; its outcome arrives later as appUpdate events.
        val ret = JSObject()
        ret.put("result", true)
        call.resolve(ret)
    }

    /**
     * Only the non-null arguments become payload fields, so an error event carries just state and
     * message, and a cancel event carries only state.
     */
    private fun emitUpdateEvent(
        state: String,
        progress: Double? = null,
        filePath: String? = null,
        message: String? = null
    ) {
        val payload = JSObject()
        payload.put("state", state)
        if (progress != null) {
            payload.put("progress", progress)
        }
        if (filePath != null) {
            payload.put("filePath", filePath)
        }
        if (message != null) {
            payload.put("message", message)
        }
        
        // The JS event is dispatched from the UI thread, whatever thread the download listener
        // calls back on.
        activity.runOnUiThread {
            bridge.triggerWindowJSEvent("appUpdate", payload.toString())
        }
    }

    private fun startAppUpdate(url: String, versionCode: Int?) {
        // 使用 AppUpdater 开始更新
        val updater = AppUpdater.Builder(context)
            .setUrl(url)
            .setShowNotification(true)  // 显示系统通知
            .setShowPercentage(true)    // 显示百分比
            .setInstallApk(true)        // 自动安装
            .setDownloadListener(object : SimpleDownloadListener() {
                override fun onStart(url: String) {
                    emitUpdateEvent("start", 0.0)
                }

                override fun onProgress(progress: Long, total: Long) {
                    // For example, progress 512 of total 2048 gives 25.0. An unknown or zero total
                    // reports 0.0 instead of dividing by zero. Multiplying by 100.0 first makes
                    // the arithmetic Double, so large byte counts do not overflow a Long.
                    val progressPercent = if (total > 0) {
                        (progress * 100.0) / total
                    } else {
                        0.0
                    }
                    emitUpdateEvent("progress", progressPercent)
                }

                override fun onSuccess(file: File) {
                    val filePath = file.absolutePath
                    emitUpdateEvent("success", 100.0, filePath)
                }

                override fun onError(cause: Throwable) {
                    // Some throwables carry no message, so the fallback toString at least sends
                    // the exception class to the web layer.
                    val errorMessage = cause.message ?: cause.toString()
                    emitUpdateEvent("error", null, null, errorMessage)
                }

                override fun onCancel() {
                    emitUpdateEvent("cancel")
                }
            })
            .let {
                // let keeps the fluent chain intact while making setVersionCode conditional.
                if (versionCode != null) {
                    it.setVersionCode(versionCode)
                } else {
                    it
                }
            }
            .build()

        updater.start()
    }

    @PluginMethod
    fun getAppVersion(call: PluginCall) {
        // env is the Gradle build type, such as debug or release.
        val ret = JSObject()
        ret.put("name", BuildConfig.VERSION_NAME)
        ret.put("code", BuildConfig.VERSION_CODE)
        ret.put("env", BuildConfig.BUILD_TYPE)
        call.resolve(ret)
        Logger.info("getAppVersion", BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)
    }

    @PluginMethod
    fun openFile(call: PluginCall) {
        Logger.info("openFile")
        val filePath = call.getString("file")
        val fileType = call.getString("type")

        try {
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            // The viewer reads the file through the app's FileProvider (res/xml/file_paths.xml).
            val file = File(URI(encodeURI(filePath)))
            // getUriForFile throws IllegalArgumentException when the file lies outside the
            // provider's configured paths, and that also ends in reject.
            intent.setDataAndType(FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file), fileType)
            // Without this grant, the receiving viewer could not read the content URI handed to
            // it.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // If no installed app handles the MIME type, startActivity throws
            // ActivityNotFoundException and the call is rejected.
            context.startActivity(intent)
            call.resolve()
        } catch (e: Exception) {
            call.reject(e.toString())
            Logger.error(e)
        }
    }

    @PluginMethod
    fun getFilePathFromContentUri(call: PluginCall) {
        Logger.info("getFilePathFromContentUri " + call.getString("uri"))
        val uriString = call.getString("uri")
        val filePath = getRealPathFromUriQ(context, Uri.parse(uriString))
        // A path that cannot be resolved from the content URI rejects the call instead of
        // resolving with an empty file field.
        if (filePath == null) {
            call.reject("无法获取文件")
            return
        }
        val ret = JSObject()
        ret.put("file", filePath)
        call.resolve(ret)
    }

    @PluginMethod
    fun initMobileTracker(call: PluginCall) {
        SentryAndroid.init(context) { options ->
            options.dsn =
                "https://examplePublicKey@o0.ingest.sentry.io/0"
            // Add a callback that will be used before the event is sent to Sentry.
            // With this callback, you can modify the event or, when returning null, also discard the event.
            options.beforeSend = SentryOptions.BeforeSendCallback { event, hint ->
                for (item in Logger.getLogFiles()) {
                    hint.addAttachment(Attachment(item.absolutePath))
                }

                // Every event gets all current log files attached. DEBUG-level events are dropped,
                // and all other levels are sent.
                if (SentryLevel.DEBUG == event.level) {
                    null
                } else {
                    event
                }
            }
            // Sessions that hit an error are always recorded for replay, while only one in ten
            // other sessions is sampled.
            options.experimental.sessionReplay.errorSampleRate = 1.0
            options.experimental.sessionReplay.sessionSampleRate = 0.1
        }
        // Resolves right after init returns, without confirming that anything has been sent.
        call.resolve()
        Logger.info("initMobileTracker done")
    }

    @PluginMethod
    fun checkFileExists(call: PluginCall) {
        try {
            Logger.info("开始检查文件是否存在", call.getString("path") ?: "")
            // Any failure, including a malformed or missing path, is reported as result false
            // rather than as a rejection.
            val file = File(URI(encodeURI(call.getString("path"))))
            val ret = JSObject()
            ret.put("result", file.exists())
            call.resolve(ret)
        } catch (e: Exception) {
            val ret = JSObject()
            ret.put("result", false)
            call.resolve(ret)
            Logger.error("checkFileExists", e)
        }
    }

    @PluginMethod
    fun setUserInfo(call: PluginCall) {
        val user = User()
        // The id comes from "_id" and the username from "name"; either one is left null when
        // absent.
        user.id = call.getString("_id")
        user.username = call.getString("name")
        Sentry.setUser(user)
        call.resolve()
        Logger.info("setUserInfo " + user.id + " " + user.username)
    }

    @PluginMethod
    fun scanFile(call: PluginCall) {
        try {
            val path = encodeURI(call.getString("path"))
            val file = File(URI(path))
            Logger.info("scanFile: $path")
            MediaScannerConnection.scanFile(
                context,
                arrayOf(file.absolutePath),
                null
            ) { filePath, uri ->
                Logger.info("扫描文件")
                // The call stays pending until the media scanner finishes, so the JS promise
                // settles only after the file is indexed.
                call.resolve()
            }
        } catch (e: Exception) {
            Sentry.addBreadcrumb("scanFile")
            Sentry.captureException(e)
            call.reject(e.toString())
            Logger.error(e)
        }
    }

    @PluginMethod
    fun saveFile2Gallery(call: PluginCall) {
        try {
            Logger.info("saveFile2Gallery")
            val path = encodeURI(call.getString("path"))
            val modifyTime = call.getLong("modifyTime")
            val file = File(URI(path))
            // The file is copied to DCIM/<folderName>/<original file name>, for example
            // DCIM/Camera/photo.jpg when no folderName is given.
            val folderName = call.getString("folderName") ?: "Camera"
            if (path != null) {
                Logger.info(path, folderName)
            }
            val cameraFile = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                folderName
            )
            // mkdir creates only the last directory level, and its return value is not checked.
            if (!cameraFile.exists()) {
                cameraFile.mkdir()
            }
            val targetFile = File(cameraFile, file.name)
            val ret = JSObject()
            // overwrite = true replaces any file of the same name already in the target folder.
            val copiedFile = file.copyTo(targetFile, true)
            // Copying gives the new file a fresh timestamp, so the caller's modifyTime, in epoch
            // milliseconds, is applied afterwards to keep the original date.
            if (modifyTime != null) {
                targetFile.setLastModified(modifyTime)
            }
            // ret is filled and resolved inside the scanner callback, so filePath is returned only
            // after the gallery has indexed the copy.
            MediaScannerConnection.scanFile(
                context,
                arrayOf(copiedFile.absolutePath),
                null
            ) { filePath, uri ->
                ret.put("filePath", copiedFile.absolutePath)
                Logger.info(
                    "复制文件到相册文件夹",
                    copiedFile.absolutePath,
                    targetFile.lastModified()
                )
                call.resolve(ret)
            }
        } catch (e: Exception) {
            Sentry.addBreadcrumb("saveFile2Gallery")
            Sentry.captureException(e)
            call.reject(e.toString())
            Logger.error(e)
        }
    }

    @PluginMethod
    fun getBaseUrl(call: PluginCall) {
        Logger.info("getBaseUrl")
        // Reads the server URL from the Capacitor configuration that the bridge loaded.
        val baseUrl = bridge.config.serverUrl
        val ret = JSObject()
        ret.put("baseUrl", baseUrl)
        call.resolve(ret)
    }

    @PluginMethod
    fun mkdirIfNotExists(call: PluginCall) {
        try {
            val path = encodeURI(call.getString("path"))
            Logger.info("mkdirIfNotExists", path)
            // The call resolves with the encoded path, not the raw string the caller sent.
            forceCreateFile(path)
            val ret = JSObject()
            ret.put("path", path)
            call.resolve(ret)
        } catch (e: Exception) {
            Sentry.addBreadcrumb("mkdirIfNotExists")
            Sentry.captureException(e)
            call.reject(e.toString())
            Logger.error(e)
        }
    }

    @PluginMethod
    fun nlog(call: PluginCall) {
        // Missing arguments fall back to an empty message list, type "Info" and label "Render".
        val messages: JSArray = call.getArray("messages") ?: JSArray()
        val type: String = call.getString("type") ?: "Info"
        val label = call.getString("label") ?: "Render"
        // The JSArray is copied index by index into a Kotlin Array<String> for Logger.nativeLog.
        Logger.nativeLog(
            Array(messages.length()) { index ->
                messages.getString(index)
            }, type, label
        )
        call.resolve()
    }
}
