/*
 * Slice dimensions; omitting part and total yields a single-part set, 1 of 1.
 */
package com.belralio.chat.render

data class ImageSlice(val width:Int,val height:Int,val file:String = "",val part:Int = 1,val total:Int = 1)
