/*
 * Compares the device's android.os.Build strings with a list of brand names, and lists those
 * strings for display. isDeviceMatch reads each chosen DeviceField through getDeviceFieldValue,
 * lowercases it, and returns true at the first field that contains any trimmed, lowercased target
 * as a substring. getAllDeviceInfo and printDeviceInfo read Build directly, including fields that
 * DeviceField lacks. The object keeps no state, so each call reads Build again.
 */
package unnamed

import android.os.Build

object DeviceDetector {
    /**
     * 设备信息检查字段定义
     */
    enum class DeviceField {
        MANUFACTURER,  // 制造商
        BRAND,         // 品牌
        MODEL,         // 型号
        DEVICE,        // 设备
        PRODUCT,       // 产品
        HARDWARE,      // 硬件
        BOARD;         // 主板

        companion object {
            /**
             * 默认检查字段的集合（不含硬件和主板信息）
             */
            val ALL: Set<DeviceField> = setOf(
                MANUFACTURER,
                BRAND,
                MODEL,
                DEVICE,
                PRODUCT
            )

            /**
             * 常用字段组合：制造商、品牌、型号
             */
            val BASIC: Set<DeviceField> = setOf(
                MANUFACTURER,
                BRAND,
                MODEL
            )
        }
    }

    /**
     * 判断当前设备是否匹配任意指定品牌
     *
     * @param targetBrands 目标品牌数组
     * @param checkFields 指定需要检查的字段集合，默认为ALL；传入空集合则返回false
     * @return 是否匹配任意指定品牌
     */
    fun isDeviceMatch(
        targetBrands: Array<String>,
        checkFields: Set<DeviceField> = DeviceField.ALL
    ): Boolean {
        if (checkFields.isEmpty()) {
            return false
        }

        // 预处理目标品牌：转换为小写并去除前后空格
        val processedBrands = targetBrands
            .map { it.lowercase().trim() }

        // 遍历所有指定需要检查的字段
        for (field in checkFields) {
            // Targets were already lowercased and trimmed, so the test ignores case. For example,
            // BRAND "HUAWEI" and target " Huawei " become "huawei" and "huawei". Because the test
            // is a substring test, the target "mi" also matches MODEL "Redmi Note".
            val value = getDeviceFieldValue(field).lowercase()
            // 检查当前字段是否匹配任一目标品牌
            if (processedBrands.any { value.contains(it) }) {
                // Stops at the first hit. Which field hits first can depend on set order, but the
                // Boolean result cannot.
                return true
            }
        }

        return false
    }

    /**
     * 获取当前设备指定字段的值
     *
     * @param field 指定检查的字段
     * @return 字段的值，为空时返回空字符串
     */
    private fun getDeviceFieldValue(field: DeviceField): String {
        // Any null from Build becomes "", so isDeviceMatch always gets a non-null string to
        // lowercase.
        return when (field) {
            DeviceField.MANUFACTURER -> Build.MANUFACTURER
            DeviceField.BRAND -> Build.BRAND
            DeviceField.MODEL -> Build.MODEL
            DeviceField.DEVICE -> Build.DEVICE
            DeviceField.PRODUCT -> Build.PRODUCT
            DeviceField.HARDWARE -> Build.HARDWARE
            DeviceField.BOARD -> Build.BOARD
        } ?: ""
    }

    /**
     * 获取所有设备信息字典
     *
     * @return 包含所有设备信息的Map
     */
    fun getAllDeviceInfo(): Map<String, String> {
        // Adds display, fingerprint and id, which DeviceField has no entries for. mapOf keeps this
        // insertion order.
        return mapOf(
            "manufacturer" to (Build.MANUFACTURER ?: ""),
            "brand" to (Build.BRAND ?: ""),
            "model" to (Build.MODEL ?: ""),
            "device" to (Build.DEVICE ?: ""),
            "product" to (Build.PRODUCT ?: ""),
            "hardware" to (Build.HARDWARE ?: ""),
            "board" to (Build.BOARD ?: ""),
            "display" to (Build.DISPLAY ?: ""),
            "fingerprint" to (Build.FINGERPRINT ?: ""),
            "id" to (Build.ID ?: "")
        )
    }

    /**
     * 将所有设备信息拼接为字符串，每行一项
     *
     * @param tag 日志标签
     * @return 设备信息字符串
     */
    fun printDeviceInfo(tag: String = "DeviceInfo"): String {
        // Gives one "key: value" line per entry, starting with manufacturer, with no trailing
        // newline. The string is only returned, never logged.
        return getAllDeviceInfo().entries.joinToString("\n") { (key, value) -> "$key: $value" }
    }
}
