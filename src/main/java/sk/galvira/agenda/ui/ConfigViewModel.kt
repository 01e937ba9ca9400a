package sk.galvira.agenda.ui

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sk.galvira.agenda.data.AgendaLoader
import sk.galvira.agenda.data.CalendarRepository
import sk.galvira.agenda.data.LoadResult
import sk.galvira.agenda.data.SampleData
import sk.galvira.agenda.feeds.Feed
import sk.galvira.agenda.feeds.FeedRepository
import sk.galvira.agenda.logic.AgendaMath
import sk.galvira.agenda.model.CalendarInfo
import sk.galvira.agenda.model.EventInstance
import sk.galvira.agenda.namedays.NameDayFormatter
import sk.galvira.agenda.namedays.NameDayList
import sk.galvira.agenda.namedays.NameDayRepository
import sk.galvira.agenda.settings.AgendaSettings
import sk.galvira.agenda.settings.Language
import sk.galvira.agenda.settings.NameDayCountry
import sk.galvira.agenda.settings.SettingsRepository
import sk.galvira.agenda.settings.VisualPreset
import sk.galvira.agenda.widget.AgendaWidgetReceiver
import sk.galvira.agenda.widget.WidgetModel
import sk.galvira.agenda.widget.WidgetModelBuilder
import sk.galvira.agenda.widget.WidgetUpdater

class ConfigViewModel(app: Application) : AndroidViewModel(app) {

    private val settingsRepo = SettingsRepository(app)
    private val calendarRepo = CalendarRepository(app)
    private val nameDayRepo = NameDayRepository(app)

    /** Loaded name-day data for every configurable country. */
    var nameDayLists: Map<NameDayCountry, NameDayList> by mutableStateOf(emptyMap())
        private set

    /** Working copy of the settings backing the whole screen. */
    var draft: AgendaSettings? by mutableStateOf(null)
        private set

    var calendars: List<CalendarInfo> by mutableStateOf(emptyList())
        private set

    var hasPermission by mutableStateOf(calendarRepo.hasPermission())
        private set

    var permissionDenied by mutableStateOf(false)
        private set

    var calendarsLoaded by mutableStateOf(false)
        private set

    /**
     * The placed widget's size in dp (min width, max height), or null when it
     * can't be determined.
     */
    var widgetSizeDp: Pair<Int, Int>? by mutableStateOf(null)
        private set

    /** One-shot: read the widget's allotted size so the preview can auto-fit. */
    fun loadWidgetSize(appWidgetId: Int) {
        val app = getApplication<Application>()
        val manager = AppWidgetManager.getInstance(app)
        // Use the given id if it belongs to this provider, else fall back to the first placed widget.
        val provider = ComponentName(app, AgendaWidgetReceiver::class.java)
        val ids = manager.getAppWidgetIds(provider)
        val target = if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            // An id from another provider is ignored in favour of the first placed widget.
            appWidgetId.takeIf { it in ids } ?: ids.firstOrNull()
        } else {
            ids.firstOrNull()
        }
        val options = target?.let { manager.getAppWidgetOptions(it) }
        val w = options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0) ?: 0
        val h = options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0) ?: 0
        // A missing widget, missing options or an unset size all read as 0. Any zero gives null,
        // so the preview does not auto-fit.
        widgetSizeDp = if (w > 0 && h > 0) w to h else null
    }

    private var instances: List<EventInstance> by mutableStateOf(emptyList())

    /** Feeds, event instances from the shown ones, and feed-sync status. */
    var feeds: List<Feed> by mutableStateOf(emptyList())
        private set
    var feedInstances: List<EventInstance> by mutableStateOf(emptyList())
        private set
    var feedsBusy by mutableStateOf(false)
        private set

    /** Also bundle feed subscriptions in visual-preset exports. Off by default. */
    var exportFeeds = false

    init {
        viewModelScope.launch {
            // The draft must be set before reloadCalendarData runs, because the default calendar
            // selection is only applied when a draft exists.
            draft = settingsRepo.getWithLanguage()
            reloadCalendarData()
        }
        viewModelScope.launch { loadNameDayLists() }
        viewModelScope.launch {
            // The stored feeds are shown before the sync, so the list appears without waiting for
            // the network. The second reload picks up whatever the sync fetched.
            reloadFeeds()
            // Top up any feed whose background fetch was missed.
            if (FeedRepository.syncAll(getApplication(), force = false, reason = "settings")) {
                // Widgets are refreshed only when syncAll reports a change.
                onFeedsChanged()
            }
            reloadFeeds()
        }
    }

    private suspend fun reloadFeeds() {
        val app = getApplication<Application>()
        val zone = ZoneId.systemDefault()
        val (list, fromFeeds) = withContext(Dispatchers.IO) {
            val feeds = FeedRepository.feeds(app)
            val today = AgendaMath.localDate(System.currentTimeMillis(), zone)
            val instances = FeedRepository.instances(
                app,
                AgendaMath.queryWindow(today, AgendaSettings.MAX_DAYS, zone),
                feeds,
            )
            feeds to instances
        }
        feeds = list
        feedInstances = fromFeeds
    }

    private fun onFeedsChanged() {
        WidgetUpdater.refreshAllAsync(getApplication(), "feeds changed")
    }

    suspend fun addFeed(url: String, name: String, color: Int): FeedRepository.AddResult {
        feedsBusy = true
        try {
            val result = FeedRepository.add(getApplication(), url, name, color)
            if (result is FeedRepository.AddResult.Added) {
                // Nothing is reloaded or refreshed unless the feed was actually added.
                reloadFeeds()
                onFeedsChanged()
            }
            return result
        } finally {
            // The busy flag is cleared even when add throws.
            feedsBusy = false
        }
    }

    fun removeFeed(id: Long) = viewModelScope.launch {
        FeedRepository.remove(getApplication(), id)
        reloadFeeds()
        onFeedsChanged()
    }

    fun setFeedShown(id: Long, shown: Boolean) = viewModelScope.launch {
        FeedRepository.update(getApplication(), id) { it.copy(enabled = shown) }
        reloadFeeds()
        onFeedsChanged()
    }

    /** Rename a feed and/or change its color, like editing a calendar. */
    fun editFeed(id: Long, name: String, color: Int) = viewModelScope.launch {
        FeedRepository.update(getApplication(), id) { feed ->
            feed.copy(name = name.trim().ifEmpty { feed.name }, color = color)
        }
        reloadFeeds()
        onFeedsChanged()
    }

    /** Refresh all feeds right now. */
    fun syncFeedsNow() = viewModelScope.launch {
        feedsBusy = true
        try {
            if (FeedRepository.syncAll(getApplication(), force = true, reason = "settings button")) {
                onFeedsChanged()
            }
            reloadFeeds()
        } finally {
            feedsBusy = false
        }
    }

    /**
     * Adopt feeds bundled in a visual preset, then sync them. Reports how many
     * were added.
     */
    fun importFeeds(json: String, onDone: (added: Int) -> Unit) {
        val incoming = VisualPreset.feeds(json)
        // With nothing to import, onDone runs synchronously with 0 and no coroutine is launched.
        if (incoming.isEmpty()) {
            onDone(0)
            return
        }
        viewModelScope.launch {
            val added = FeedRepository.addImported(getApplication(), incoming)
            reloadFeeds()
            // The count is reported before the sync, so the caller is not held up by the network
            // fetch.
            onDone(added)
            if (added > 0) {
                feedsBusy = true
                try {
                    // The sync result is ignored here. New feeds were added, so the widgets are
                    // refreshed either way.
                    FeedRepository.syncAll(getApplication(), force = false, reason = "import")
                    reloadFeeds()
                    onFeedsChanged()
                } finally {
                    feedsBusy = false
                }
            }
        }
    }

    private suspend fun loadNameDayLists() {
        nameDayLists = withContext(Dispatchers.IO) {
            // This gives one entry for every NameDayCountry, whether it is enabled or not.
            NameDayCountry.entries.associateWith { nameDayRepo.current(it) }
        }
    }

    fun toggleNameDayCountry(country: NameDayCountry, checked: Boolean) = update {
        it.copy(
            nameDaysCountries = if (checked) it.nameDaysCountries + country
            else it.nameDaysCountries - country,
        )
    }

    fun refreshPermission() {
        val granted = calendarRepo.hasPermission()
        // Nothing happens when the permission is unchanged. Data reloads only when it becomes
        // granted.
        if (granted != hasPermission) {
            hasPermission = granted
            if (granted) viewModelScope.launch { reloadCalendarData() }
        }
    }

    fun onPermissionResult(granted: Boolean) {
        hasPermission = granted
        // The denied flag comes only from an explicit request result, not from refreshPermission.
        permissionDenied = !granted
        if (granted) viewModelScope.launch { reloadCalendarData() }
    }

    private suspend fun reloadCalendarData() {
        // Without permission nothing loads and calendarsLoaded stays false.
        if (!calendarRepo.hasPermission()) return
        val zone = ZoneId.systemDefault()
        val now = System.currentTimeMillis()
        val (cals, inst) = withContext(Dispatchers.IO) {
            val loadedCalendars = calendarRepo.loadCalendars()
            val today = AgendaMath.localDate(now, zone)
            // This uses the same MAX_DAYS argument as reloadFeeds, so calendar and feed instances
            // cover the same span in the preview.
            val window = AgendaMath.queryWindow(today, AgendaSettings.MAX_DAYS, zone)
            loadedCalendars to calendarRepo.loadInstances(loadedCalendars.map { it.id }.toSet(), window)
        }
        calendars = cals
        instances = inst
        calendarsLoaded = true
        // Fresh install: default every visible calendar on. Once selection exists
        // (possibly empty after the user deselected all) we never overwrite it.
        val current = draft ?: return
        if (current.selectedCalendarIds == null) {
            draft = current.copy(selectedCalendarIds = calendars.filter { it.visible }.map { it.id }.toSet())
        }
    }

    fun update(transform: (AgendaSettings) -> AgendaSettings) {
        // This does nothing while the draft is still null, before the settings have loaded.
        draft = draft?.let(transform)
    }

    fun toggleCalendar(id: Long, checked: Boolean) = update {
        // With no saved selection yet, this starts from the visible calendars, the same default
        // reloadCalendarData applies. Toggling one calendar then keeps the others on instead of
        // leaving only that one.
        val current = it.selectedCalendarIds ?: calendars.filter { c -> c.visible }.map { c -> c.id }.toSet()
        it.copy(
            selectedCalendarIds = if (checked) current + id else current - id,
        )
    }

    /** Saves the language right away and mirrors it into the draft. */
    suspend fun setLanguage(language: Language) {
        // The language is persisted immediately. Other draft changes wait for save().
        settingsRepo.setLanguage(language)
        draft = draft?.copy(language = language)
    }

    /**
     * Exports the visual settings ([VisualPreset]) as a shareable JSON preset,
     * with the feeds included when [exportFeeds] is on.
     */
    fun exportVisual(): String? = draft?.let { VisualPreset.toJson(it, if (exportFeeds) feeds else emptyList()) }

    /**
     * Imports a visual preset, merging its appearance into the current draft. Returns true if applied.
     */
    fun importVisual(json: String): Boolean {
        val current = draft ?: return false
        // The draft is left untouched when the preset can't be applied.
        draft = VisualPreset.apply(json, current) ?: return false
        return true
    }

    suspend fun save() {
        // This does nothing before the settings have loaded.
        draft?.let { settingsRepo.save(it) }
    }

    /** Live preview: builds the model from loaded data and the given (unsaved) settings. */
    fun previewModel(localizedContext: Context, settings: AgendaSettings): WidgetModel {
        // Zone and now are captured once, so the name days, the agenda and the model all use the
        // same instant.
        val zone = ZoneId.systemDefault()
        val now = System.currentTimeMillis()
        // Name-day entries for the previewed days, from the loaded name-day dataset.
        val nameDays = if (settings.nameDaysEnabled) {
            NameDayFormatter.format(
                nameDayLists,
                settings.nameDaysCountries,
                AgendaLoader.visibleDates(settings, now, zone),
            )
        } else {
            emptyMap()
        }
        // Feed events join the same merge/bucketing path as calendar events;
        // hidden feeds stay out of the preview.
        val shownFeedCalendarIds = feeds.filter { it.enabled }.map { it.calendarId }.toSet()
        val shownFeedInstances = feedInstances.filter { it.calendarId in shownFeedCalendarIds }
        val result = if (hasPermission) {
            // A null selection means the visible calendars, matching the fresh-install default.
            val selected = settings.selectedCalendarIds ?: calendars.filter { it.visible }.map { it.id }.toSet()
            // NoCalendarsSelected is returned only when no calendars are selected and no feed is
            // shown either.
            if (selected.isEmpty() && shownFeedCalendarIds.isEmpty()) {
                LoadResult.NoCalendarsSelected
            } else {
                LoadResult.Data(
                    AgendaLoader.build(
                        instances.filter { it.calendarId in selected } + shownFeedInstances,
                        settings, now, zone, nameDays.keys,
                    ),
                )
            }
        } else {
            // Without calendar permission the preview uses sample events, but the shown feed
            // events are still merged in.
            LoadResult.Data(
                AgendaLoader.build(
                    SampleData.instances(localizedContext, now, zone) + shownFeedInstances,
                    settings, now, zone, nameDays.keys,
                ),
            )
        }
        return WidgetModelBuilder.build(localizedContext, settings, result, now, zone, nameDays)
    }
}
