package com.belralio.chat.task

/**
 * Every method has an empty default body, so an implementation overrides only what it supports and
 * calls to the rest do nothing.
 */
interface Tasker {
    /**
     * 开始执行
     */
    fun start() {}

    /**
     * 停止任务
     */
    fun abort() {}

    /**
     * 暂停任务
     */
    fun pause() {}

    /**
     * 结束当前任务
     */
    fun finish(param: Any?) {}

    /**
     * 恢复暂停的任务
     */
    fun resume() {}

    /**
     * 监听当前任务完成
     */
    fun onFinish(callback: (Any?) -> Unit) {}

    /**
     * 监听当前任务出现错误
     */
    fun onError(callback: (Any?) -> Unit) {}

    fun onCancel(callback: (Any?) -> Unit) {}
}
