package sk.galvira.agenda.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import sk.galvira.agenda.diag.CalendarDiag

/** Spustí CalendarDiag a výsledok uloží do stavu. */
suspend fun reportCalendars(context: Context, report: MutableState<String>) {
    // Set only after report returns; if it throws, the previous value stays.
    report.value = CalendarDiag.report(context)
}
