package sk.galvira.agenda.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import sk.galvira.agenda.diag.CalendarDiag

/** Spustí CalendarDiag a výsledok uloží do stavu. */
suspend fun reportCalendars(context: Context, calendars: MutableState<String>) {
    val result = CalendarDiag.report(context)
    // Set only after report returns; if it throws, the previous value stays.
    calendars.value = result
}
