package org.evvaza.evvaza.gap

/** The advertising address and what it tells us. */
data class AddressInfo(
    val kind: AddressKind,
    val certain: Boolean,
    /** Extra context, e.g. why we could not tell or the spec-aware caveat. */
    val note: String?,
)
