package sk.galvira.agenda.settings

/**
 * How rounded calendar views are.
 *
 * @property radius widget background corner radius, in dp
 * @property widgetRadius app-widget card corner radius, in dp
 */
enum class CornerStyle(val radius: Int, val widgetRadius: Int) {
    /**
     * App-widget radii exceed view radii at every level except SQUARE.
     */
    SQUARE(0, 0),
    SOFT(5, 8),
    ROUND(10, 16),
    PILL(18, 28),
}
