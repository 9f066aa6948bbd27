/*
 * Groups a parse's AdStructure list, Insight list and optional trailing bytes.
 */
package org.evvaza.evvaza.gap

data class AdParseResult(
    val structures: List<AdStructure>,
    val insights: List<Insight>,
    val malformedTail: ByteArray?,
)
