/*
 * Three severity levels an Insight carries: INFO, NOTE and WARN.
 */
package org.evvaza.evvaza.gap

enum class Severity { INFO, NOTE, WARN }
