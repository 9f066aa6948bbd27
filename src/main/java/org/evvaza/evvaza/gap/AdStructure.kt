/*
 * One parsed AD structure: type code and name, payload bytes, decoded text lines.
 */
package org.evvaza.evvaza.gap

data class AdStructure(
    val type: Int,
    val typeName: String,
    val data: ByteArray,
    val decoded: List<String>,
)
