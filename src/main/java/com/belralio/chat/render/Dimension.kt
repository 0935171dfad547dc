/*
 * Pairs an integer width with an integer height as one immutable value.
 */
package com.belralio.chat.render

data class Dimension(val width: Int, val height: Int)
