/*
 * Stores agenda settings in two Preferences DataStores: calendar selection in one and every other
 * setting in the other. Reads go through calendarPrefs, which first moves a calendar selection
 * still held in the main store over to the calendar store. toSettings then merges both snapshots
 * into an AgendaSettings, taking a default AgendaSettings value for each key that is absent or
 * holds an unknown name. save writes the calendar store first and then the main store, clamping
 * numeric ranges, storing enums by constant name and storing null colours as 0.
 */
package sk.galvira.agenda.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import sk.galvira.agenda.locale.Locales


/**
 * File name of the DataStore that holds only the calendar selection, separate from the main
 * settings store.
 */
const val CALENDAR_STORE_NAME = "agenda_calendars"

/**
 * Each preferencesDataStore delegate keeps a single DataStore per name for the process, and both
 * stores are reached only through these extensions.
 */
internal val Context.settingsStore: DataStore<Preferences> by preferencesDataStore(name = "agenda_settings")

internal val Context.calendarStore: DataStore<Preferences> by preferencesDataStore(name = CALENDAR_STORE_NAME)

/** Color value meaning "automatic". */
private const val AUTO_COLOR = 0

/**
 * Both stores come from applicationContext, so the repository keeps no reference to the Context it
 * was given.
 */
class SettingsRepository(context: Context) {
    private val store = context.applicationContext.settingsStore
    private val calStore = context.applicationContext.calendarStore

    // Vybrané kalendáre: starší zápis v hlavnom store presunieme do calStore a staré kľúče zmažeme.
    private suspend fun calendarPrefs(): Preferences {
        // Once the calendar store has the configured flag, it is authoritative and no migration
        // runs.
        val cal = calStore.data.first()
        if (cal[CalKeys.CALENDARS_CONFIGURED] != null) return cal
        val main = store.data.first()
        // Without a legacy flag there is nothing to move, so the empty calendar snapshot is
        // returned and toSettings yields a null selection.
        val configured = main[Keys.CALENDARS_CONFIGURED] ?: return cal
        // The copy happens before the delete. If the second edit never runs, the next read finds
        // the flag here and stops, and save removes the old keys anyway.
        calStore.edit { c ->
            c[CalKeys.CALENDARS_CONFIGURED] = configured
            // Ids are copied only when present, so a flag without ids becomes an empty selection.
            main[Keys.CALENDAR_IDS]?.let { c[CalKeys.CALENDAR_IDS] = it }
        }
        store.edit { p ->
            p.remove(Keys.CALENDARS_CONFIGURED)
            p.remove(Keys.CALENDAR_IDS)
        }
        // Re-read so that the returned snapshot contains the values just written.
        return calStore.data.first()
    }

    /**
     * The main snapshot is taken before any migration removes its calendar keys, which is harmless
     * because toSettings never reads them from prefs.
     */
    suspend fun get(): AgendaSettings = toSettings(store.data.first(), calendarPrefs())

    /**
     * runBlocking holds the calling thread until the store reads and any migration writes finish.
     */
    fun getBlocking(): AgendaSettings = runBlocking { get() }

    suspend fun getWithLanguage(): AgendaSettings {
        val prefs = store.data.first()
        if (prefs[Keys.LANGUAGE] != null) return toSettings(prefs, calendarPrefs())
        // The first call without a stored language writes the device language, so later reads stay
        // fixed even if the device locale changes.
        val lang = Locales.deviceLanguage()
        store.edit { it[Keys.LANGUAGE] = lang.tag }
        // prefs predates the edit, so the new language is applied with copy instead of re-reading
        // the store.
        return toSettings(prefs, calendarPrefs()).copy(language = lang)
    }

    suspend fun setLanguage(language: Language) {
        store.edit { it[Keys.LANGUAGE] = language.tag }
    }

    suspend fun save(s: AgendaSettings) {
        // A null selection is saved as configured=false with no ids, which toSettings reads back
        // as null; an empty set is saved as configured=true and reads back as an empty set.
        calStore.edit { c ->
            val ids = s.selectedCalendarIds
            if (ids == null) { c.remove(CalKeys.CALENDAR_IDS); c[CalKeys.CALENDARS_CONFIGURED] = false }
            else { c[CalKeys.CALENDAR_IDS] = ids.map { it.toString() }.toSet(); c[CalKeys.CALENDARS_CONFIGURED] = true }
        }
        store.edit { p ->
            p.remove(Keys.CALENDAR_IDS)
            p.remove(Keys.CALENDARS_CONFIGURED)
            // Out-of-range day counts are clamped, so a value above MAX_DAYS is saved as MAX_DAYS.
            p[Keys.DAYS] = s.days.coerceIn(AgendaSettings.MIN_DAYS, AgendaSettings.MAX_DAYS)
            p[Keys.LANGUAGE] = s.language.tag
            p[Keys.EMPTY_DAYS] = s.emptyDays.name
            p[Keys.ROW_LAYOUT] = s.rowLayout.name
            p[Keys.FONT] = s.fontChoice.name
            // Clamped to 100..200 and snapped to steps of 5: 137 becomes (137+2)/5*5 = 135.
            p[Keys.FONT_SIZE_PERCENT] = FontSizePercent.clamp(s.fontSizePercent)
            p[Keys.THEME] = s.themeMode.name
            // Transparencies are percentages: -10 is saved as 0 and 150 as 100.
            p[Keys.WIDGET_ALPHA] = s.widgetTransparency.coerceIn(0, 100)
            p[Keys.ROW_ALPHA] = s.rowTransparency.coerceIn(0, 100)
            p[Keys.HIGHLIGHT_ON] = s.highlightEnabled
            // Automatic (null) is saved as 0, which color() maps back to null.
            p[Keys.HIGHLIGHT_COLOR] = s.highlightColor ?: AUTO_COLOR
            p[Keys.HIGHLIGHT_ALPHA] = s.highlightTransparency.coerceIn(0, 100)
            p[Keys.TEXT_COLOR] = s.textColor ?: AUTO_COLOR
            p[Keys.ROW_COLOR] = s.rowColor ?: AUTO_COLOR
            p[Keys.CURRENT_TEXT_COLOR] = s.currentTextColor ?: AUTO_COLOR
            p[Keys.ROW_PADDING] = s.rowPadding.name
            p[Keys.CURRENT_PADDING] = s.currentPadding.name
            p[Keys.ROW_CORNERS] = s.rowCorners.name
            p[Keys.CURRENT_CORNERS] = s.currentCorners.name
            p[Keys.WIDGET_CORNERS] = s.widgetCorners.name
            p[Keys.ROW_MARKER] = s.rowMarker.name
            p[Keys.EVENT_GAP] = s.eventGap.name
            p[Keys.GROUP_IN_CARD] = s.groupInCard
            p[Keys.CURRENT_MARKER] = s.currentMarker.name
            p[Keys.SHOW_SETTINGS_ICON] = s.showSettingsIcon
            p[Keys.NAME_DAYS_ON] = s.nameDaysEnabled
            // Countries are saved by constant name; names that match no entry are dropped on read.
            p[Keys.NAME_DAYS_COUNTRIES] = s.nameDaysCountries.map { it.name }.toSet()
        }
    }

    private fun toSettings(prefs: Preferences, cal: Preferences): AgendaSettings {
        val d = AgendaSettings()
        // A selection that is not configured is null. A configured one with no ids is an empty
        // set, and id strings that are not numbers are skipped.
        val configured = cal[CalKeys.CALENDARS_CONFIGURED] ?: false
        val selected = if (configured) cal[CalKeys.CALENDAR_IDS].orEmpty().mapNotNull { it.toLongOrNull() }.toSet()
        else null
        // A stored language tag that matches nothing falls back to the device language, which is
        // not written. fontSizePercent prefers the int key, then the older enum name mapped to its
        // percent ("LARGE" gives 200, an unknown name gives SMALL's 100), then the default.
        // groupInCard without its own key is true exactly when the stored event gap name is
        // "NONE".
        return AgendaSettings(
            selectedCalendarIds = selected,
            days = prefs[Keys.DAYS] ?: d.days,
            language = Language.fromTag(prefs[Keys.LANGUAGE]) ?: Locales.deviceLanguage(),
            emptyDays = enumOrDefault(prefs[Keys.EMPTY_DAYS], d.emptyDays),
            rowLayout = enumOrDefault(prefs[Keys.ROW_LAYOUT], d.rowLayout),
            fontChoice = enumOrDefault(prefs[Keys.FONT], d.fontChoice),
            fontSizePercent = FontSizePercent.clamp(
                prefs[Keys.FONT_SIZE_PERCENT]
                    ?: prefs[Keys.FONT_SIZE]?.let { enumOrDefault(it, FontSize.SMALL).percent }
                    ?: d.fontSizePercent,
            ),
            themeMode = enumOrDefault(prefs[Keys.THEME], d.themeMode),
            widgetTransparency = prefs[Keys.WIDGET_ALPHA] ?: d.widgetTransparency,
            rowTransparency = prefs[Keys.ROW_ALPHA] ?: d.rowTransparency,
            highlightEnabled = prefs[Keys.HIGHLIGHT_ON] ?: d.highlightEnabled,
            highlightColor = color(prefs[Keys.HIGHLIGHT_COLOR], d.highlightColor),
            highlightTransparency = prefs[Keys.HIGHLIGHT_ALPHA] ?: d.highlightTransparency,
            textColor = color(prefs[Keys.TEXT_COLOR], d.textColor),
            rowColor = color(prefs[Keys.ROW_COLOR], d.rowColor),
            currentTextColor = color(prefs[Keys.CURRENT_TEXT_COLOR], d.currentTextColor),
            rowPadding = enumOrDefault(prefs[Keys.ROW_PADDING], d.rowPadding),
            currentPadding = enumOrDefault(prefs[Keys.CURRENT_PADDING], d.currentPadding),
            rowCorners = enumOrDefault(prefs[Keys.ROW_CORNERS], d.rowCorners),
            currentCorners = enumOrDefault(prefs[Keys.CURRENT_CORNERS], d.currentCorners),
            widgetCorners = enumOrDefault(prefs[Keys.WIDGET_CORNERS], d.widgetCorners),
            rowMarker = enumOrDefault(prefs[Keys.ROW_MARKER], d.rowMarker),
            eventGap = enumOrDefault(prefs[Keys.EVENT_GAP], d.eventGap),
            groupInCard = prefs[Keys.GROUP_IN_CARD]
                ?: prefs[Keys.EVENT_GAP]?.let { it == "NONE" }
                ?: d.groupInCard,
            currentMarker = enumOrDefault(prefs[Keys.CURRENT_MARKER], d.currentMarker),
            showSettingsIcon = prefs[Keys.SHOW_SETTINGS_ICON] ?: d.showSettingsIcon,
            nameDaysEnabled = prefs[Keys.NAME_DAYS_ON] ?: d.nameDaysEnabled,
            nameDaysCountries = prefs[Keys.NAME_DAYS_COUNTRIES]
                ?.mapNotNull { n -> NameDayCountry.entries.firstOrNull { it.name == n } }
                ?.toSet()
                // Bez uloženého výberu sa krajina odvodí od jazyka.
                ?: setOf(defaultCountry(prefs[Keys.LANGUAGE])),
        )
    }

    /**
     * Only a stored CS tag selects CZ; any other or missing tag selects SK.
     */
    private fun defaultCountry(languageTag: String?): NameDayCountry =
        if (languageTag == Language.CS.tag) NameDayCountry.CZ
        else NameDayCountry.SK

    // Chýbajúca hodnota znamená predvolenú farbu, uložená 0 znamená bez farby (null).
    private fun color(stored: Int?, fallback: Int?): Int? =
        when {
            stored == null -> fallback
            stored == AUTO_COLOR -> null
            else -> stored
        }

    /**
     * Matching uses the exact, case-sensitive constant name: "DARK" gives ThemeMode.DARK, while
     * "dark" or a removed constant falls back to the default.
     */
    private inline fun <reified E : Enum<E>> enumOrDefault(name: String?, default: E): E =
        name?.let { n -> enumValues<E>().firstOrNull { it.name == n } } ?: default

    /**
     * These key names match the legacy ones in Keys but live in the calendar store file, so
     * migration copies values under identical names.
     */
    private object CalKeys {
        val CALENDAR_IDS = stringSetPreferencesKey("calendar_ids")
        val CALENDARS_CONFIGURED = booleanPreferencesKey("calendars_configured")
    }

    private object Keys {
        /**
         * Legacy location of the calendar keys, read only by calendarPrefs and removed on each
         * save.
         */
        val CALENDAR_IDS = stringSetPreferencesKey("calendar_ids")
        val CALENDARS_CONFIGURED = booleanPreferencesKey("calendars_configured")
        val DAYS = intPreferencesKey("days")
        val LANGUAGE = stringPreferencesKey("language")
        val EMPTY_DAYS = stringPreferencesKey("empty_days")
        val ROW_LAYOUT = stringPreferencesKey("row_layout")
        val FONT = stringPreferencesKey("font")
        /**
         * Older string-enum font size; save never writes it, and it is read only when no percent
         * is stored.
         */
        val FONT_SIZE = stringPreferencesKey("font_size_v2")
        val FONT_SIZE_PERCENT = intPreferencesKey("font_size_percent")
        val THEME = stringPreferencesKey("theme")
        val WIDGET_ALPHA = intPreferencesKey("widget_alpha")
        val ROW_ALPHA = intPreferencesKey("row_alpha")
        val HIGHLIGHT_ON = booleanPreferencesKey("highlight_on")
        val HIGHLIGHT_COLOR = intPreferencesKey("highlight_color")
        val HIGHLIGHT_ALPHA = intPreferencesKey("highlight_alpha")
        val TEXT_COLOR = intPreferencesKey("text_color")
        val ROW_COLOR = intPreferencesKey("row_color")
        val CURRENT_TEXT_COLOR = intPreferencesKey("current_text_color")
        val ROW_PADDING = stringPreferencesKey("row_padding")
        val CURRENT_PADDING = stringPreferencesKey("current_padding")
        val ROW_CORNERS = stringPreferencesKey("row_corners")
        val CURRENT_CORNERS = stringPreferencesKey("current_corners")
        val WIDGET_CORNERS = stringPreferencesKey("widget_corners")
        val ROW_MARKER = stringPreferencesKey("row_marker")
        val EVENT_GAP = stringPreferencesKey("event_gap")
        val GROUP_IN_CARD = booleanPreferencesKey("group_in_card")
        val CURRENT_MARKER = stringPreferencesKey("current_marker")
        val SHOW_SETTINGS_ICON = booleanPreferencesKey("show_settings_icon")
        val NAME_DAYS_ON = booleanPreferencesKey("name_days_on")
        val NAME_DAYS_COUNTRIES = stringSetPreferencesKey("name_days_countries")
    }
}
