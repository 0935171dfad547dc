// Stand-in for AppUpdater's download listener (see ../AppUpdater.kt): the callbacks that
// SystemPlugin overrides, each doing nothing until overridden.
package com.king.app.updater.listener

import java.io.File

open class SimpleDownloadListener {
    open fun onStart(url: String) {}

    open fun onProgress(progress: Long, total: Long) {}

    open fun onSuccess(file: File) {}

    open fun onError(cause: Throwable) {}

    open fun onCancel() {}
}
