package org.evvaza.evvaza.ble

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AuditReportTest {
    @Test
    fun rendersEachOutcome() {
        val results = listOf(
            CharAudit("svc-a", "c1", "Device Name", 0x02).apply { readStatus = 0; readValue = "Tag".toByteArray() },
            CharAudit("svc-a", "c2", "Serial", 0x02).apply { readStatus = 0x0F; readValue = "secret".toByteArray() },
            CharAudit("svc-b", "c3", "Level", 0x12).apply { subscribeStatus = 0x05 },
            CharAudit("svc-b", "c4", "Control", 0x08).apply { writeStatus = 0x03 },
            CharAudit("svc-a", "c5", "Blob", 0x0A).apply { readStatus = 0; readValue = byteArrayOf(0, 1); writeStatus = 0 },
        )
        val options = AuditOptions(echoWrite = true, writeProbe = WriteProbe.COMMIT, probePayload = byteArrayOf(0x7F))
        val text = AuditReport("Tag", "C0:11:22:33:44:55", 0, 2_500, false, true, 247, options, results).toText()
        listOf(
            "(2.5s)", "Bonded : NO (unauthenticated)", "WARNING: bond state changed", "MTU    : 247",
            "Tests  : read=true subscribe=true write=echo+commit(7F)", "Summary: 2/5 characteristics usable without pairing",
            "  [!] c1  Device Name\n      props=READ  read=OPEN  sub=--  write=--\n      value -> 546167  \"Tag\"\n",
            "  [ ] c2  Serial\n      props=READ  read=ENC  sub=--  write=--\n      read  -> INSUFFICIENT_ENCRYPTION (0x0F)\n  [!] c5",
            "      value -> 0001\n", "sub   -> INSUFFICIENT_AUTHENTICATION (0x05)", "props=WRITE  read=--  sub=--  write=DENY",
            "write -> WRITE_NOT_PERMITTED (0x03)",
        ).forEach { assertTrue(it, text.contains(it)) }
        // A refused read's bytes are never printed, and services keep their first-seen order.
        assertFalse(text.contains("736563726574"))
        assertTrue(text.indexOf("Service svc-a") < text.indexOf("Service svc-b"))
        assertEquals("off", AuditOptions().writeSummary())
    }

    @Test
    fun mapsStatusesAndNames() {
        assertEquals(
            listOf(GattStatus.Access.OPEN, GattStatus.Access.DENY, GattStatus.Access.AUTH, GattStatus.Access.AUTHZ,
                GattStatus.Access.KEY, GattStatus.Access.ENC, GattStatus.Access.ERR, GattStatus.Access.ERR),
            listOf(0x00, 0x02, 0x05, 0x08, 0x0C, 0x0F, 0x85, 0x99).map(GattStatus::access),
        )
        assertEquals("UNKNOWN (0x99)", GattStatus.name(0x99))
        assertEquals("READ|NOTIFY", GattProps.describe(0x12))
        assertEquals("180f", BleUuids.short16("0000180F-0000-1000-8000-00805F9B34FB"))
        assertNull(BleUuids.short16("6e400001-b5a3-f393-e0a9-e50e24dcca9e"))
        assertEquals("00001234-0000-1000-8000-00805f9b34fb", BleUuids.label(BleUuids.from16(0x1234)))
        assertNull(BleUuids.riskNote(BleUuids.from16(0x180F)))
        assertNull(byteArrayOf(0x41, 0x0A).printableOrNull())
    }
}
