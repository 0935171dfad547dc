/*
 * Pairs a method name string with an untyped data payload.
 */
package com.belralio.chat.render

data class Evaluate(
    val method:String,
    val data:Any,
)
