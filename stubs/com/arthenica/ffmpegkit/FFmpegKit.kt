// Stand-in for FFmpegKit, which no registry here serves: only the members that
// task/FFmpegTasker calls, written from that caller. It runs the command with the `ffmpeg` program
// of Debian's package ffmpeg on a background thread.
package com.arthenica.ffmpegkit

object FFmpegKit {
    fun executeAsync(
        command: String,
        completeCallback: FFmpegSessionCompleteCallback,
        logCallback: LogCallback,
        statisticsCallback: StatisticsCallback
    ): FFmpegSession {
        val session = FFmpegSession(splitArguments(command))
        Thread { session.run(completeCallback, logCallback, statisticsCallback) }.start()
        return session
    }

    /** Splits on whitespace; a part in double or single quotes stays one argument, without its quotes. */
    fun splitArguments(command: String): List<String> {
        val arguments = mutableListOf<String>()
        val current = StringBuilder()
        var quote: Char? = null
        var inArgument = false
        for (c in command) {
            when {
                quote != null -> if (c == quote) quote = null else current.append(c)
                c == '"' || c == '\'' -> { quote = c; inArgument = true }
                c.isWhitespace() -> if (inArgument) {
                    arguments.add(current.toString())
                    current.clear()
                    inArgument = false
                }
                else -> { current.append(c); inArgument = true }
            }
        }
        if (inArgument) arguments.add(current.toString())
        return arguments
    }
}
