/*
 * Checks AdvAnalysis in four parts. These are address classification, the interval estimate from
 * nanosecond timestamps, the behaviour insights drawn from an AdvSnapshot, and the plain-text
 * report.
 */
package org.evvaza.evvaza.gap

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AdvAnalysisTest {
    /**
     * Every snapshot has 42 packets over 1,000 to 1,261,000 ms, reported as 1260 s. Its RSSI runs
     * -70..-50 with an average of -60 and its interval is 30 ms. It has two payload variants and
     * the raw bytes 02 01 06 05 09.
     */
    private fun snapshot(mac: String, kind: AddressKind, certain: Boolean = true) = AdvSnapshot(
        mac, null, 1_000, 1_000 + 21 * 60_000L, 42, listOf(-70, -60, -50, -60), 30.0, byteArrayOf(2, 1, 6, 5, 9), 2,
        true, true, 1, 0, null, null, null, AddressInfo(kind, certain, null),
    )

    @Test
    fun classifiesAddresses() {
        // Address type 0 means public whatever the bits. With type 1, the top two bits of the
        // first byte pick the kind: C0 (11) static, 5D (01) resolvable, 3A (00) non-resolvable and
        // 80 (10) reserved.
        assertEquals(AddressInfo(AddressKind.PUBLIC, true, null), AdvAnalysis.classifyAddress("C0:11:22:33:44:55", 0))
        assertEquals(AddressKind.RANDOM_STATIC, AdvAnalysis.classifyAddress("C0:11:22:33:44:55", 1).kind)
        assertEquals(AddressKind.RPA, AdvAnalysis.classifyAddress("5D:11:22:33:44:55", 1).kind)
        assertEquals(AddressKind.NRPA, AdvAnalysis.classifyAddress("3A:11:22:33:44:55", 1).kind)
        val reserved = AdvAnalysis.classifyAddress("80:11:22:33:44:55", 1)
        assertEquals(AddressKind.UNKNOWN, reserved.kind)
        assertTrue(reserved.note!!.contains("spec violation"))
        // A null type means the kind is guessed from the same bits and marked not certain.
        val guessed = AdvAnalysis.classifyAddress("C0:11:22:33:44:55", null)
        assertEquals(AddressKind.RANDOM_STATIC to false, guessed.kind to guessed.certain)
        assertTrue(AdvAnalysis.classifyAddress("80:11:22:33:44:55", null).note!!.endsWith("suggest a public address."))
    }

    @Test
    fun estimatesTheIntervalFromTheLowerQuartileOfGaps() {
        assertNull(AdvAnalysis.estimateIntervalMs(listOf(0L, 100, 200, 300, 400).map { it * 1_000_000 }))
        // The 2 ms gap is dropped; gaps 100, 100, 100, 100, 200, 300 leave index 1.
        assertEquals(100.0, AdvAnalysis.estimateIntervalMs(listOf(0L, 100, 102, 202, 302, 402, 602, 902).map { it * 1_000_000 })!!, 0.001)
    }

    @Test
    fun observesBehaviour() {
        assertEquals(
            listOf("Private address not rotating", "Payload changes over time", "Fast advertiser (~30 ms)", "Connectable but unnamed"),
            AdvAnalysis.observationInsights(snapshot("5D:11:22:33:44:55", AddressKind.RPA)).map { it.title },
        )
        val static = AdvAnalysis.observationInsights(snapshot("C0:11:22:33:44:55", AddressKind.RANDOM_STATIC, certain = false)).first()
        // An unconfirmed random static address still gives a trackability finding, at NOTE
        // severity and marked unconfirmed.
        assertEquals(Severity.NOTE to "Trackable address (Random static) - unconfirmed", static.severity to static.title)
    }

    @Test
    fun reportHoldsObservationsFindingsAndStructures() {
        val s = snapshot("5D:11:22:33:44:55", AddressKind.RPA)
        // 02 01 06 parses as Flags. 05 09 then claims 5 bytes with only one left, so the report
        // also carries the malformed tail 0509.
        val report = AdvAnalysis.report(s, AdParser.parse(byteArrayOf(2, 1, 6, 5, 9)))
        listOf(
            "Device  : Unknown (5D:11:22:33:44:55)", "Observed: 42 packets over 1260s", "Interval: ~30 ms",
            "RSSI    : now -60 dBm, min -70, max -50, avg -60", "PDU     : legacy, connectable, PHY LE 1M/none",
            "Raw     : 0201060509", "  [WARN] Private address not rotating: ", "  0x01 Flags (1 bytes)",
            "      LE General Discoverable, BR/EDR Not Supported", "  [WARN] Malformed advertisement", "  MALFORMED tail: 0509",
        ).forEach { assertTrue(it, report.contains(it)) }
        assertTrue(report.indexOf("Private address not rotating") < report.indexOf("Malformed advertisement"))
    }
}
