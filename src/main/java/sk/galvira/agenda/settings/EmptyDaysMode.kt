package sk.galvira.agenda.settings

/** Which days are shown. */
enum class EmptyDaysMode {
    ONLY_WITH_EVENTS,
    /**
     * Today is shown even without events; other empty days stay hidden.
     */
    TODAY_ALWAYS,
    ALL_DAYS,
}
