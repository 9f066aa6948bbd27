/*
 * Lists the address categories a scanned advertiser can fall into. Each one carries a display
 * label, a flag for whether it allows tracking, and a plain-language explanation that the analysis
 * findings show.
 */
package org.evvaza.evvaza.gap

enum class AddressKind(
    val label: String,
    val trackable: Boolean,
    val explain: String,
) {
    PUBLIC(
        "Public", true,
        "Fixed, manufacturer-assigned address. Never changes, so the device can be tracked over time.",
    ),
    RANDOM_STATIC(
        "Random static", true,
        "Random but fixed until power cycle or reset. Trackable for as long as it stays the same.",
    ),
    RPA(
        "Resolvable private (RPA)", false,
        "Rotates periodically; only bonded peers can resolve it. This is the privacy-preserving option.",
    ),
    NRPA(
        "Non-resolvable private", false,
        "Random and rotating, not resolvable by anyone. Typical for non-connectable beacons.",
    ),
    /**
     * UNKNOWN is not trackable, so observationInsights raises no tracking finding for it.
     */
    UNKNOWN("Unknown", false, "Address type not reported by this Android version."),
}
