package com.belralio.chat

import org.junit.Assert.assertEquals
import org.junit.Test

class SystemPluginTest : WebLayer() {
    @Test
    fun getAppVersion() {
        val data = call("System", "getAppVersion").getJSONObject("data")
        assertEquals("4.4.1", data.getString("name"))
        assertEquals("151", data.getString("code"))
    }
}
