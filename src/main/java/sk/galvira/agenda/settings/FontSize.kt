package sk.galvira.agenda.settings

/** Widget text scale as a percentage. */
enum class FontSize(val percent: Int) {
    /**
     * SMALL and LARGE percents match FontSizePercent MIN and MAX.
     */
    SMALL(100),
    MEDIUM(150),
    LARGE(200),
}
