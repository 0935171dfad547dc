/*
 * Bundle of render settings; only autoSplitHeight stays reassignable after construction.
 */
package com.belralio.chat.render

data class Config(
    val baseWidth: Int,
    val url: String,
    val file: String?,
    val resolutionX: Int,
    val width: Int,
    val height: Int,
    val frames: List<Frame>,
    val devicePixelRatio: Double,
    val autoSplit:Boolean,
    var autoSplitHeight:Int,
)
