/*
 * Theme choice persisted by constant name; unknown stored names use defaults.
 */
package sk.galvira.agenda.settings

enum class ThemeMode { LIGHT, DARK }
