package sk.galvira.agenda.settings

/** The colour-marker on an event row — a bar, a dot, or none at all. */
enum class ColorMarker {
    /**
     * BAR is the default currentMarker, while rows default to DOT.
     */
    BAR,
    DOT,
    NONE,
}
