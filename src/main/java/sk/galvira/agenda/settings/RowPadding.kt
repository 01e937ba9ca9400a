package sk.galvira.agenda.settings

/**
 * Internal padding inside each event row.
 *
 * @property vertical top/bottom padding, in dp
 * @property horizontal start/end padding, in dp
 */
enum class RowPadding(val vertical: Int, val horizontal: Int) {
    /**
     * Entries run from tightest to loosest, and both paddings grow each step.
     */
    COMPACT(3, 6),
    NORMAL(6, 8),
    AIRY(10, 12),
    SPACIOUS(14, 16),
}
