/*
 * Language tags; fromTag returns null for unmatched or null input.
 */
package sk.galvira.agenda.settings

enum class Language(val tag: String) {
    SK("sk"),
    CS("cs"),
    EN("en");

    companion object {
        fun fromTag(tag: String?): Language? = entries.find { it.tag == tag }
    }
}
