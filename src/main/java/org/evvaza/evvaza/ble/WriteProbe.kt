package org.evvaza.evvaza.ble

/** Whether the audit writes [AuditOptions.probePayload] to each writable characteristic. */
enum class WriteProbe { OFF, COMMIT }
