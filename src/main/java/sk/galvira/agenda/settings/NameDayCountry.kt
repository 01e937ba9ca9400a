package sk.galvira.agenda.settings

/**
 * Which country's name-day list to use.
 *
 * @property code language code of the list
 */
enum class NameDayCountry(val code: String) {
    SK("sk"),
    /**
     * The Czech list uses the language code "cs", not "cz".
     */
    CZ("cs"),
}
