/*
 * Immutable value pairing a Severity level with title and detail text.
 */
package org.evvaza.evvaza.gap

data class Insight(val severity: Severity, val title: String, val detail: String)
