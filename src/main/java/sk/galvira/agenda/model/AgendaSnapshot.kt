/*
 * Bundles the computed agenda days with a nextBoundary value and a row total.
 */
package sk.galvira.agenda.model

data class AgendaSnapshot(
    val days: List<AgendaDay>,
    val nextBoundary: Long,
    val totalRows: Int,
)
