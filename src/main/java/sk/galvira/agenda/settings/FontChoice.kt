package sk.galvira.agenda.settings

/**
 * A font family choice.
 *
 * @property family font family name, or null to keep the system font
 */
enum class FontChoice(val family: String?) {
    /**
     * A null family applies no typeface override, so the system font stays.
     */
    SYSTEM(null),
    CONDENSED("sans-serif-condensed"),
    MONOSPACE("monospace"),
    SOURCE_SANS("source-sans-pro"),
    CURSIVE("cursive"),
}
