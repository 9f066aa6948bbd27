/*
 * Maps 16-bit Bluetooth manufacturer identifiers to vendor names for display.
 */
package org.evvaza.evvaza.gap

object Companies {
    // Subset of Bluetooth SIG company identifiers (manufacturer data keys).
    private val ids = mapOf(
        0x0002 to "Intel",
        0x0006 to "Microsoft",
        0x000D to "Texas Instruments",
        0x000F to "Broadcom",
        0x001D to "Qualcomm",
        0x004C to "Apple",
        0x0059 to "Nordic Semiconductor",
        0x0075 to "Samsung",
        0x0087 to "Garmin",
        0x009E to "Bose",
        0x00E0 to "Google",
        0x012D to "Sony",
        0x0171 to "Amazon",
        0x027D to "Huawei",
        0x02E5 to "Espressif",
        0x038F to "Xiaomi",
        0x0499 to "Ruuvi Innovations"
    )

    /**
     * An identifier missing from the table, such as 0x0001, returns the generic label Company
     * rather than null.
     */
    fun name(id: Int): String = ids[id] ?: "Company"
}
