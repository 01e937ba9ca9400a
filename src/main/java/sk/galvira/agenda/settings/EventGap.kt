package sk.galvira.agenda.settings

/** Vertical gap between events, in dp. */
enum class EventGap(val dp: Float) {
    NORMAL(4f),
    /**
     * THIN is a fractional dp value, which is why dp is a Float.
     */
    THIN(0.75f),
    NONE(0f),
}
