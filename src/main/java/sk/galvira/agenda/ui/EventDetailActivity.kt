package sk.galvira.agenda.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import sk.galvira.agenda.feeds.Feed
import sk.galvira.agenda.locale.Locales
import sk.galvira.agenda.settings.Language
import sk.galvira.agenda.settings.SettingsRepository

/**
 * Detail of a single occurrence.
 */
class EventDetailActivity : AppCompatActivity() {

    private var language: Language = Language.EN

    override fun attachBaseContext(newBase: Context) {
        // Settings are read synchronously because the locale must be known before
        // super.attachBaseContext wraps the context; the same language is then passed to the
        // Compose screen.
        language = SettingsRepository(newBase).getBlocking().language
        super.attachBaseContext(Locales.localized(newBase, language))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Missing extras fall back to calendar id 0, an empty uid and begin 0 instead of failing.
        val calendarId = intent.getLongExtra(EXTRA_CALENDAR_ID, 0L)
        val uid = intent.getStringExtra(EXTRA_UID).orEmpty()
        val begin = intent.getLongExtra(EXTRA_BEGIN, 0L)

        setContent {
            AgendaTheme {
                EventDetailScreen(
                    feedId = Feed.feedId(calendarId),
                    uid = uid,
                    occurrenceBegin = begin,
                    language = language,
                    onClose = { finish() },
                )
            }
        }
    }

    companion object {
        private const val EXTRA_CALENDAR_ID = "calendarId"
        private const val EXTRA_UID = "uid"
        private const val EXTRA_BEGIN = "begin"
        private const val EXTRA_END = "end"

        /**
         * The extra keys are private, so launch intents should be built here to match what
         * onCreate reads.
         */
        fun intent(
            context: Context,
            calendarId: Long,
            uid: String,
            begin: Long,
            end: Long,
        ): Intent = Intent(context, EventDetailActivity::class.java)
            .putExtra(EXTRA_CALENDAR_ID, calendarId)
            .putExtra(EXTRA_UID, uid)
            .putExtra(EXTRA_BEGIN, begin)
            .putExtra(EXTRA_END, end)
    }
}
