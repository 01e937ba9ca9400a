package sk.galvira.agenda.model

import java.time.LocalDate

/**
 * One row per day an instance covers; date is that day, and part marks its place.
 */
sealed class AgendaRow {

    data class Event(
        val instance: EventInstance,
        val date: LocalDate,
        val part: DayPart,
        val status: EventStatus,
    ) : AgendaRow() {
        /** Stredný deň viacdňovej udalosti sa berie ako celodenný. */
        val allDayLike: Boolean
            get() = instance.allDay || part == DayPart.MIDDLE
    }

    data object Empty : AgendaRow()

    /** Riadok s počtom skrytých udalostí. */
    data class Overflow(val hiddenCount: Int) : AgendaRow()
}
