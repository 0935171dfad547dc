/*
 * Bridges page JavaScript to Kotlin: Kotlin registers callbacks under an action key via onReady
 * and onError, and the page later calls ready or error with that key to fire them. Registration
 * must come first, or the lookup finds nothing and the call is dropped. The base64 helpers return
 * a URL's GET response or a local file's bytes as Base64 text.
 */
package com.belralio.chat.render

import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import com.belralio.chat.MainActivity
import com.google.gson.Gson
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import unnamed.Logger

class WebViewJSInterface(private val activity: MainActivity) {
    /**
     * Success handlers sit under the bare key and error handlers under key plus "OnError", so one
     * map serves both.
     */
    private var handlerMap:HashMap<String,(data:Any)->Unit> = HashMap()

    @JavascriptInterface
    fun ready(actionKey:String,size:String){
        Logger.info("WebViewReady")
        Log.d("WBJSCall","loaded ${actionKey} ${size}")
        val fn = handlerMap[actionKey]
        // The size argument arrives as JSON text and is parsed into Dimension before the handler
        // receives it.
        val dimension = Gson().fromJson(size,Dimension::class.java)
        fn?.let { it(dimension) }

    }
    @JavascriptInterface
    fun error(actionKey:String,error:String){
        Logger.info("WBJSCall cause error: $error")
        val fn = handlerMap[actionKey+"OnError"]
        fn?.let { it(error) }
    }

    public fun onReady(fn:(data:Any)->Unit,actionKey: String){
        handlerMap[actionKey] = fn
    }

    public fun onError(fn:(data:Any)->Unit,actionKey: String){
        handlerMap[actionKey+"OnError"] = fn
    }

    @JavascriptInterface
    fun url2base64(url: String): String {
        Logger.info("url2base64")
        val connection = URL(url).openConnection() as HttpURLConnection // 使用HttpURLConnection进行HTTP请求
        connection.requestMethod = "GET"
        val inputStream = connection.inputStream // 获取服务器返回的输入流
        val buffer = inputStream.use { it.readBytes() } // 使用readBytes()实现读取，读完关闭

        return Base64.encodeToString(buffer, Base64.DEFAULT) // 使用Base64编码将buffer编码为Base64字符串并返回
    }
    @JavascriptInterface
    fun path2base64( filePath: String): String {
        Logger.info("path2base64",filePath)
        val file = File(filePath)
        val buffer = ByteArray(file.length().toInt())
        FileInputStream(file).use { it.read(buffer) }
        return Base64.encodeToString(buffer, Base64.DEFAULT)
    }
}
