// Stand-in for FFmpegKit's session (see FFmpegKit.kt): one run of the ffmpeg program.
package com.arthenica.ffmpegkit

import java.io.InputStreamReader

fun interface FFmpegSessionCompleteCallback {
    fun apply(session: FFmpegSession)
}

fun interface LogCallback {
    fun apply(log: Log)
}

fun interface StatisticsCallback {
    fun apply(statistics: Statistics)
}

/**
 * Holds only the message; FFmpegKit's Log also carries a session id and a level.
 */
class Log(val message: String) {
    override fun toString() = message
}

/** time is in milliseconds. */
class Statistics(val videoFrameNumber: Int, val videoFps: Float, val time: Double)

class ReturnCode(val value: Int) {
    val isValueSuccess get() = value == SUCCESS
    val isValueCancel get() = value == CANCEL
    val isValueError get() = !isValueSuccess && !isValueCancel

    override fun toString() = value.toString()

    companion object {
        const val SUCCESS = 0
        const val CANCEL = 255
    }
}

enum class SessionState { CREATED, RUNNING, FAILED, COMPLETED }

class FFmpegSession(val arguments: List<String>) {
    @Volatile
    var state = SessionState.CREATED
        private set
    lateinit var returnCode: ReturnCode
        private set
    var failStackTrace: String? = null
        private set

    @Volatile
    private var process: Process? = null
    @Volatile
    private var cancelled = false

    fun cancel() {
        cancelled = true
        process?.destroy()
    }

    internal fun run(complete: FFmpegSessionCompleteCallback, log: LogCallback, statistics: StatisticsCallback) {
        state = SessionState.RUNNING
        try {
            // Unlike FFmpegKit, which runs its bundled ffmpeg library inside the app's process,
            // this stub starts the host's ffmpeg program as a child process and takes statistics
            // by parsing its printed progress lines.
            val started = ProcessBuilder(listOf("ffmpeg", "-nostdin") + arguments).redirectErrorStream(true).start()
            process = started
            if (cancelled) started.destroy()
            // ffmpeg ends its progress lines with \r, its other lines with \n
            val line = StringBuilder()
            InputStreamReader(started.inputStream).use { reader ->
                while (true) {
                    val c = reader.read()
                    if (c == -1 || c == '\n'.code || c == '\r'.code) {
                        if (line.isNotBlank()) report(line.toString(), log, statistics)
                        line.clear()
                        if (c == -1) break
                    } else {
                        line.append(c.toChar())
                    }
                }
            }
            val exitCode = started.waitFor()
            returnCode = ReturnCode(if (cancelled) ReturnCode.CANCEL else exitCode)
            state = SessionState.COMPLETED
        } catch (e: Exception) {
            failStackTrace = e.stackTraceToString()
            returnCode = ReturnCode(if (cancelled) ReturnCode.CANCEL else 1)
            state = SessionState.FAILED
        }
        complete.apply(this)
    }

    private fun report(line: String, log: LogCallback, statistics: StatisticsCallback) {
        log.apply(Log(line))
        val frame = FRAME.find(line) ?: return
        val time = TIME.find(line)?.destructured?.let { (h, m, s) ->
            (h.toLong() * 3600 + m.toLong() * 60) * 1000 + s.toDouble() * 1000
        } ?: 0.0
        val fps = FPS.find(line)?.groupValues?.get(1)?.toFloat() ?: 0f
        statistics.apply(Statistics(frame.groupValues[1].toInt(), fps, time))
    }

    private companion object {
        val FRAME = Regex("""frame=\s*(\d+)""")
        val FPS = Regex("""fps=\s*([\d.]+)""")
        val TIME = Regex("""time=\s*(\d+):(\d+):([\d.]+)""")
    }
}
