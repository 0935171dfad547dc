/*
 * Runs one FFmpeg command asynchronously and reports how it ended through the finish, error or
 * cancel callback. These callbacks are read only when the session completes, so they must be
 * registered before then. Each log line goes to the Android log, a Sentry breadcrumb and Logger,
 * and is also kept in a list the completion handler uses to report the tail of a failure.
 * Statistics become a percentage sent to the web view as an exportingProgress event, and abort
 * cancels the session kept by start.
 */
package com.belralio.chat.task

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegSession
import com.getcapacitor.Bridge

import io.sentry.Sentry

import org.json.JSONArray

import unnamed.Logger

class FFmpegTasker(
        var cmd: String,
        var videoLength: Int?,
        val totalFrames: Int?,
        var bridge: Bridge)
    : Tasker {
    /**
     * Null until start runs, so calling abort before start does nothing.
     */
    private var session: FFmpegSession? = null
    var TAG = "Ffmpeg task"

    override fun abort() {
        Log.i(TAG, "try to abort ffmpeg")
        session?.cancel()
    }

    override fun start() {
        // Shared by the log callback, which appends each message, and the failure path, which
        // appends the status message and reads the tail.
        val ffmpegOutput= mutableListOf<String>()
        session = FFmpegKit.executeAsync(cmd, { session ->
            val state = session.state
            val returnCode = session.returnCode
            val failStackTrace = session.failStackTrace
            val msg = "FFmpeg process exited with state $state and $returnCode $failStackTrace"
            if (returnCode.isValueSuccess) {
                Log.i(TAG, "Async command execution completed successfully.")
                onFinishCallback?.invoke(msg)
            } else if (returnCode.isValueCancel) {
                Log.i(TAG, "Async command execution cancelled by user.")
                onCancelCallback?.invoke(msg)
            } else {
                // The failure report runs on the main thread one second after completion, and only
                // there is the status message appended and the output tail read.
                Handler(Looper.getMainLooper()).postDelayed(
                        {
                            ffmpegOutput.add(msg)
                            val lastLines = JSONArray(ffmpegOutput.takeLast(8))
                            // A real error passes the last eight lines as a JSON array string,
                            // while any other non-success code passes only the status message.
                            if (returnCode.isValueError) {
                                Log.e(TAG, msg)
                                onErrorCallback?.invoke(lastLines.toString())
                            } else {
                                onErrorCallback?.invoke(msg)
                            }
                            Sentry.captureException(Exception(msg))
                            Logger.error(msg)
                        },
                        1000
                )
            }
        }, { log ->
            Log.i(TAG, log.toString())
            Sentry.addBreadcrumb(log.message, "ffmpeg")
            ffmpegOutput.add(log.message)
            Logger.info(log.message)
        }) { statistics ->
            Log.d(TAG, "progress frame: ${statistics.videoFrameNumber}, time: ${statistics.time}, totalTime: ${videoLength
                    ?: -1}, fps:${statistics.videoFps}, totalFrames:${totalFrames}")
            if (videoLength !== null) {
                val curTime = statistics.time * 100.0
                // This is the time-based percentage, statistics.time times 100 over videoLength,
                // capped at 100; for example, time 5000 with length 10000 gives 50.
                var progress = Math.min(curTime / videoLength!!.toDouble(), 100.0)
                if (totalFrames !== null) {
                    // When totalFrames is known, the frame count replaces the time estimate; for
                    // example, frame 120 of 240 gives 50.
                    progress = Math.min(statistics.videoFrameNumber * 100.0 / totalFrames, 100.0)
                }
                bridge.triggerJSEvent("exportingProgress", "window", "{'progress': '${progress}'}")
            }

        }
    }

    private var onFinishCallback: ((Any?) -> Unit)? = null
    private var onErrorCallback: ((Any?) -> Unit)? = null
    private var onCancelCallback: ((Any?) -> Unit)? = null

    override fun onFinish(callback: (Any?) -> Unit) {
        onFinishCallback = callback
    }

    override fun onError(callback: (Any?) -> Unit) {
        onErrorCallback = callback
    }

    override fun onCancel(callback: (Any?) -> Unit) {
        onCancelCallback = callback
    }
}
