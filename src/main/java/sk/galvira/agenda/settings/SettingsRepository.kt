package sk.galvira.agenda.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

const val CALENDAR_STORE_NAME = "agenda_calendars"

/**
 * Each name gets its own store file, so two delegates sharing one name would conflict.
 */
internal val Context.settingsStore: DataStore<Preferences> by preferencesDataStore(name = "agenda_settings")

internal val Context.calendarStore: DataStore<Preferences> by preferencesDataStore(name = CALENDAR_STORE_NAME)

/** Color value meaning "automatic". */
private const val AUTO_COLOR = 0
