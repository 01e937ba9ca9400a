/*
 * Describes one calendar by its id, names, account, color and visibility flag.
 */
package sk.galvira.agenda.model

data class CalendarInfo(
    val id: Long,
    val displayName: String,
    val accountName: String,
    val accountType: String,
    val color: Int,
    val visible: Boolean,
)
