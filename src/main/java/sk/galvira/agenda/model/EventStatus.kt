/*
 * Status carried by each AgendaRow.Event, with exactly three possible values.
 */
package sk.galvira.agenda.model

enum class EventStatus { UPCOMING, CURRENT, ENDED }
