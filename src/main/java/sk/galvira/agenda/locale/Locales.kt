/*
 * Turns a chosen Language into a Locale built from its tag, and into a Context whose resources and
 * formatting follow that locale, by working on a copy of the caller's configuration.
 */
package sk.galvira.agenda.locale

import android.content.Context
import android.content.res.Configuration

import java.util.Locale

import sk.galvira.agenda.settings.Language

/** Per-app language. */
object Locales {

    fun locale(language: Language): Locale = Locale.forLanguageTag(language.tag)

    /** Context with overridden configuration for resources/formatting. */
    fun localized(context: Context, language: Language): Context {
        val cfg = Configuration(context.resources.configuration)
        cfg.setLocale(locale(language))
        return context.createConfigurationContext(cfg)
    }

    /**
     * Any device language other than Slovak or Czech falls back to EN.
     */
    fun deviceLanguage(): Language = when (Locale.getDefault().language) {
        "sk" -> Language.SK
        "cs" -> Language.CS
        else -> Language.EN
    }
}
