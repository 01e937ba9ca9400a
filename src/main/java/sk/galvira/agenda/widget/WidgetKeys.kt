package sk.galvira.agenda.widget

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey

/**
 * DataStore preference keys; renaming a key string orphans values already stored under the old
 * name.
 */
object WidgetKeys {
    val TOKEN: Preferences.Key<Long> = longPreferencesKey("token")

    /** Whether a refresh for this widget is running. */
    val REFRESHING: Preferences.Key<Boolean> = booleanPreferencesKey("refreshing")

    /** Generation value stored for this widget. */
    val GENERATION: Preferences.Key<Long> = longPreferencesKey("generation")
}
