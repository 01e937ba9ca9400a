/*
 * Row layout options; settings persist the chosen constant's name string.
 */
package sk.galvira.agenda.settings

enum class RowLayout {
    TIME_LEFT,
    TIME_BELOW,
}
