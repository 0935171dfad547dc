/*
 * Selector, offset, file and delay; offset and delay accept any Number subtype.
 */
package com.belralio.chat.render

data class Frame(
    val selector:String,
    val offset:Number,
    val file:String,
    val delay:Number,

    )
