/*
 * Holds flags and handlers for a task whose work is driven elsewhere. abort and pause only set the
 * stopping and paused flags for that work to read, resume clears paused and calls resumeHandler,
 * and finish and throwError pass their argument to the registered finish or error handler, if
 * there is one.
 */
package com.belralio.chat.task

import unnamed.Logger

class SimpleTasker : Tasker {
    private var finishHandler: ((Any?) -> Unit)? = null
    var errorHandler: ((Any?) -> Unit)? = null
    var paused = false
    var stopping = false
    var resumeHandler: (() -> Unit)? = null

    fun throwError(e: Exception) {
        Logger.error(e)
        errorHandler?.invoke(e)
    }

    override fun abort() {
        stopping = true
    }

    override fun pause() {
        paused = true
    }

    override fun finish(callbackParam: Any?) {
        finishHandler?.invoke(callbackParam)
    }

    override fun resume() {
        paused = false
        resumeHandler?.invoke()
    }

    override fun onFinish(callback: (Any?) -> Unit) {
        finishHandler = callback
    }

    override fun onError(callback: (Any?) -> Unit) {
        errorHandler = callback
    }
}
