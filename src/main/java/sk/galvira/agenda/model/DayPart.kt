package sk.galvira.agenda.model

/** Kde v reťazci dní daná udalosť leží. */
enum class DayPart { SINGLE, FIRST, MIDDLE, LAST }
