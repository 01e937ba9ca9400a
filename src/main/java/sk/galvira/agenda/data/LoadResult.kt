package sk.galvira.agenda.data

import sk.galvira.agenda.model.AgendaSnapshot

/**
 * What a single widget load produced: a built snapshot, or a reason to show a
 * configuration message instead of an agenda.
 */
sealed class LoadResult {
    /**
     * Only this case carries data. The other two are singletons.
     */
    data class Data(val snapshot: AgendaSnapshot) : LoadResult()
    data object NoPermission : LoadResult()
    data object NoCalendarsSelected : LoadResult()
}
