/*
 * Starts the Capacitor web app after registering three native plugins. Before the bridge loads, it
 * may build a modified copy of the bundled config, as it does on devices matched as "honor". That
 * copy is written to internal storage and loaded from there. It then installs CrossWebViewClient.
 */
package com.belralio.chat

import android.os.Bundle
import com.getcapacitor.BridgeActivity
import com.getcapacitor.CapConfig
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import org.json.JSONObject
import unnamed.DeviceDetector
import unnamed.Logger

class MainActivity : BridgeActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // 注册插件，必须在super.onCreate()之前调用
        registerPlugin(VideoMakerPlugin::class.java)
        registerPlugin(SystemPlugin::class.java)
        registerPlugin(PaymentPlugin::class.java)

        Logger.initialize(this, "N")
        super.onCreate(savedInstanceState)
    }

    /**
     * Copies assets/capacitor.config.json and replaces server.url and server.errorPath with any
     * same-named flat dotted keys in extConfig. It writes the result to filesDir and returns that
     * directory for CapConfig.loadFromFile. getJSONObject throws JSONException if the bundled
     * config has no server object.
     */
    private fun loadManualConfig(extConfig: JSONObject): String {
        var configString = ""
        val inputStream = assets.open("capacitor.config.json")
        InputStreamReader(inputStream, "utf-8")
            .buffered()
            .use { reader -> configString = reader.readText() }
        // 保存到内部空间
        var extServer = extConfig.has("server.url")
        var configJson = JSONObject(configString)
        if (extServer) {
            val data = configJson.getJSONObject("server")
            data.put("url", extConfig.get("server.url"))
        }
        extServer = extConfig.has("server.errorPath")
        if (extServer) {
            val data = configJson.getJSONObject("server")
            data.put("errorPath", extConfig.get("server.errorPath"))
        }
        Logger.info("load config $configJson")

        val localFile = File(filesDir, "capacitor.config.json")
        FileOutputStream(localFile).use { it.write(configJson.toString().toByteArray()) }
        return filesDir.absolutePath
    }

    override fun load() {
        val extConfig = JSONObject()
        val deviceMatcher = DeviceDetector.isDeviceMatch(arrayOf("honor"))
        if (deviceMatcher) {
            Logger.info("set config honor")
            extConfig.put("server.errorPath", "")
        }

        // With no overrides, the bundled config is kept and no file is written.
        if (extConfig.keys().hasNext()) {
            Logger.info("load config");
            val saveFileDir = loadManualConfig(extConfig)
            config = CapConfig.loadFromFile(this, saveFileDir)
        }

        // config must be set before super.load(), which creates the bridge, and the WebView client
        // can only be replaced after it.
        super.load()
        bridge.webViewClient = CrossWebViewClient(bridge)
    }
}
