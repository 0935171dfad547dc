// Stand-in for AppUpdater, whose served version lacks the members that SystemPlugin calls: only
// those members, written from that caller. start() downloads the url over HTTP into the app's
// storage on a background thread, reporting to the listener, with a progress notification and the
// system's installer as the flags ask.
package com.king.app.updater

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import com.king.app.updater.listener.SimpleDownloadListener
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class AppUpdater private constructor(private val builder: Builder) {

    class Builder(val context: Context) {
        internal var url: String? = null
        internal var showNotification = false
        internal var showPercentage = false
        internal var installApk = false
        internal var listener: SimpleDownloadListener? = null
        internal var versionCode: Int? = null

        fun setUrl(url: String) = apply { this.url = url }
        fun setShowNotification(show: Boolean) = apply { showNotification = show }
        fun setShowPercentage(show: Boolean) = apply { showPercentage = show }
        fun setInstallApk(install: Boolean) = apply { installApk = install }
        fun setDownloadListener(listener: SimpleDownloadListener) = apply { this.listener = listener }
        fun setVersionCode(versionCode: Int) = apply { this.versionCode = versionCode }
        fun build() = AppUpdater(this)
    }

    private val context = builder.context.applicationContext ?: builder.context
    private val notifications = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun start() {
        val url = builder.url ?: throw IllegalStateException("url is required")
        if (builder.showNotification && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notifications.createNotificationChannel(
                NotificationChannel(CHANNEL, "App update", NotificationManager.IMPORTANCE_LOW)
            )
        }
        // The download runs on a plain thread started here, whereas AppUpdater runs it in its own
        // download service.
        Thread {
            val listener = builder.listener
            try {
                listener?.onStart(url)
                var shown = -1
                val file = download(url) { progress, total ->
                    val percent = if (total > 0) (progress * 100 / total).toInt() else 0
                    if (percent != shown) notify(percent, total > 0)
                    shown = percent
                    listener?.onProgress(progress, total)
                }
                notifications.cancel(NOTIFICATION_ID)
                listener?.onSuccess(file)
                if (builder.installApk) install(file)
            } catch (e: Exception) {
                notifications.cancel(NOTIFICATION_ID)
                listener?.onError(e)
            }
        }.start()
    }

    private fun download(url: String, onProgress: (Long, Long) -> Unit): File {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP ${connection.responseCode} for $url")
            }
            val name = url.substringAfterLast('/').substringBefore('?').ifEmpty { "update.apk" }
            val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.filesDir
            val file = File(dir, builder.versionCode?.let { "$it-$name" } ?: name)
            val total = connection.contentLengthLong
            var progress = 0L
            connection.inputStream.use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        output.write(buffer, 0, read)
                        progress += read
                        onProgress(progress, total)
                    }
                }
            }
            return file
        } finally {
            connection.disconnect()
        }
    }

    private fun notify(percent: Int, sizeKnown: Boolean) {
        if (!builder.showNotification) return
        @Suppress("DEPRECATION")
        val notification = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(context, CHANNEL)
        } else {
            Notification.Builder(context)
        })
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("Downloading update")
            .setContentText(if (builder.showPercentage) "$percent%" else null)
            .setProgress(100, percent, !sizeKnown)
            .setOnlyAlertOnce(true)
            .build()
        notifications.notify(NOTIFICATION_ID, notification)
    }

    private fun install(file: File) {
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    private companion object {
        const val NOTIFICATION_ID = 0x4150
        const val CHANNEL = "app_update"
    }
}
