/*
 * Feeds AdParser hex advertising payloads and checks the structure types, the decoded lines and
 * the insights it derives. Each space-separated chunk of hex is one length-type-value record.
 */
package org.evvaza.evvaza.gap

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.hexBytes

class AdParserTest {
    private fun bytes(hex: String) = hexBytes(hex.replace(" ", ""))

    @Test
    fun decodesEachStructureAndItsFindings() {
        val parsed = AdParser.parse(bytes(
            "020106 0D09457676615461672D34463241 05030F1859FE 11079ECADC240EE5A9E093F3A3B50100406E " +
                "06162CFE0A0B0C 0D16AAFE10F401657676617A6107 " +
                "1AFF4C000215E2C56DB5DFFB48D2B060D0F5A71096E000010002C5",
        ))
        assertNull(parsed.malformedTail)
        // The two 0x16 entries show that a repeated AD type is kept as separate structures, in
        // payload order.
        assertEquals(listOf(0x01, 0x09, 0x03, 0x07, 0x16, 0x16, 0xFF), parsed.structures.map { it.type })
        val lines = parsed.structures.flatMap { it.decoded }
        listOf(
            "LE General Discoverable, BR/EDR Not Supported", "\"EvvaTag-4F2A\"", "Battery (0x180f)",
            "Nordic Secure DFU (0xfe59)", "Nordic UART Service", "Fast Pair model ID 0x0A0B0C (pairing mode)",
            "Eddystone-URL https://www.evvaza.com (tx -12 dBm)",
            "  iBeacon UUID=e2c56db5-dffb-48d2-b060-d0f5a71096e0 major=1 minor=2 measuredPower=-59 dBm",
        ).forEach { assertTrue(it, it in lines) }
        assertTrue(lines.any { it.startsWith("Apple (0x004C): 0215E2C5") })
        // The insights are compared as a whole list, so their order and count matter; the name
        // record yields only a NOTE.
        assertEquals(
            listOf(
                Severity.NOTE to "Name may contain an identifier", Severity.WARN to "Nordic Secure DFU (0xfe59) advertised",
                Severity.WARN to "Nordic UART Service advertised", Severity.INFO to "Google Fast Pair in pairing mode",
                Severity.INFO to "iBeacon",
            ),
            parsed.insights.map { it.severity to it.title },
        )
    }

    @Test
    fun keepsTheTailThatRunsPastTheEnd() {
        // The second record declares 5 bytes after its length byte, but only 3 remain (09 41 42).
        // It is therefore kept as the malformed tail rather than as a structure.
        val parsed = AdParser.parse(bytes("020106 05094142"))
        assertEquals(1, parsed.structures.size)
        assertEquals("05094142", parsed.malformedTail!!.hex())
        assertEquals(Severity.WARN to "Malformed advertisement", parsed.insights.single().let { it.severity to it.title })
    }

    @Test
    fun decodingRules() {
        // The records probe the rules in turn. They are Flags 00, a manufacturer record with one
        // byte, a connection interval range of 6 and 12 in 1.25 ms units (7.50 and 15.00 ms), an
        // Apple record whose inner length 5 overruns its single byte, and appearance C1 00 read
        // little-endian as 0x00C1.
        val lines = AdParser.parse(bytes("020100 02FF06 051206000C00 06FF4C00120501 0319C100")).structures.flatMap { it.decoded }
        assertTrue("No flags set (non-discoverable)" in lines)
        // With every flag bit clear, BR/EDR Not Supported is clear too, so the same Flags record
        // also yields the dual-mode line.
        assertTrue("Dual-mode: also reachable over Classic BR/EDR" in lines)
        assertTrue("Too short (1 bytes)" in lines)
        assertTrue("Preferred connection interval 7.50 - 15.00 ms" in lines)
        assertTrue("  Continuity 0x12: declared length 5 exceeds payload (truncated)" in lines)
        assertTrue("  (not Continuity TLV format)" in lines)
        assertTrue("Appearance 0x00C1: Watch (sub-category 1)" in lines)
        // A zero length byte ends parsing without a tail.
        assertNull(AdParser.parse(bytes("020106 00 FFFF")).malformedTail)
    }
}
