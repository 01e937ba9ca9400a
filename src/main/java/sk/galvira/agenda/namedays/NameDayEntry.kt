package sk.galvira.agenda.namedays

/** One line in a day section: an optional country-code prefix and the formatted names. */
data class NameDayEntry(val countryCode: String?, val names: String)
