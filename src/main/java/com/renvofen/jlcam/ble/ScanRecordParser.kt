package com.renvofen.jlcam.ble

import java.util.Locale

/**
 * Reads a BLE advertisement (the scan record) as its AD structures: length, type, data.
 */
object ScanRecordParser {
    private val typeNames = mapOf(
        0x01 to "Flags",
        0x02 to "Incomplete List of 16-bit Service Class UUIDs",
        0x03 to "Complete List of 16-bit Service Class UUIDs",
        0x06 to "Incomplete List of 128-bit Service Class UUIDs",
        0x07 to "Complete List of 128-bit Service Class UUIDs",
        0x08 to "Shortened Local Name",
        0x09 to "Complete Local Name",
        0x0A to "Tx Power Level",
        0xFF to "Manufacturer Specific Data"
    )

    /**
     * One "<type name>&&<value>" entry per AD structure. Service UUIDs are written in their usual
     * lower-case form, names as text, everything else as hex.
     */
    fun getAdvertisements(scanRecord: ByteArray?): List<String> {
        val entries = mutableListOf<String>()
        if (scanRecord == null) return entries
        var i = 0
        while (i < scanRecord.size) {
            val length = scanRecord[i].toInt() and 0xFF
            // A zero length ends the significant part; the rest of the record is padding.
            if (length == 0 || i + length >= scanRecord.size) break
            val type = scanRecord[i + 1].toInt() and 0xFF
            val data = scanRecord.copyOfRange(i + 2, i + 1 + length)
            val name = typeNames[type] ?: String.format(Locale.US, "Type 0x%02X", type)
            val value = when (type) {
                0x02, 0x03 -> data.toList().chunked(2).joinToString(",") { uuid16(it) }
                0x06, 0x07 -> data.toList().chunked(16).joinToString(",") { uuid128(it) }
                0x08, 0x09 -> String(data)
                else -> data.joinToString("") { String.format(Locale.US, "%02x", it) }
            }
            entries.add("$name&&$value")
            i += length + 1
        }
        return entries
    }

    /** Little-endian on air; the text form starts with the most significant byte. */
    private fun uuid128(bytes: List<Byte>): String {
        val hex = bytes.reversed().joinToString("") { String.format(Locale.US, "%02x", it) }
        return "${hex.substring(0, 8)}-${hex.substring(8, 12)}-${hex.substring(12, 16)}-${hex.substring(16, 20)}-${hex.substring(20)}"
    }

    private fun uuid16(bytes: List<Byte>): String =
        bytes.reversed().joinToString("") { String.format(Locale.US, "%02x", it) }
}
