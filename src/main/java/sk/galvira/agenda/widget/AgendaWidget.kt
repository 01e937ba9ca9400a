package sk.galvira.agenda.widget

import android.content.Context
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.datastore.preferences.core.Preferences
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.currentState
import androidx.glance.layout.Box
import androidx.glance.layout.fillMaxSize
import androidx.glance.state.PreferencesGlanceStateDefinition
import sk.galvira.agenda.diag.DiagLog

/**
 * The Glance widget that renders the agenda.
 */
class AgendaWidget : GlanceAppWidget() {

    // Exact: the layout is composed for the widget's actual size.
    override val sizeMode: SizeMode = SizeMode.Exact

    // Declared state definition: Preferences-backed widget state.
    override val stateDefinition = PreferencesGlanceStateDefinition

    override fun onCompositionError(
        context: Context,
        glanceId: GlanceId,
        appWidgetId: Int,
        throwable: Throwable,
    ) {
        // Record the error, then keep the default behavior.
        DiagLog.log(context, "glance error w$appWidgetId", throwable)
        super.onCompositionError(context, glanceId, appWidgetId, throwable)
    }

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // The framework's real id; 0 if it can't be resolved.
        val appWidgetId = runCatching {
            // Failure falls back to 0, so unresolved widgets all share 0 in logs and liveSessions.
            GlanceAppWidgetManager(context).getAppWidgetId(id)
        }.getOrDefault(0)

        // Read the stored token and bump the stored generation before the
        // session starts, then load the initial model.
        val state = getAppWidgetState(context, PreferencesGlanceStateDefinition, id)
        val initialToken = state[WidgetKeys.TOKEN] ?: 0L
        // Each new session starts one generation past the stored value. A stored 4 gives 5.
        val initialGeneration = (state[WidgetKeys.GENERATION] ?: 0L) + 1L
        updateAppWidgetState(context, id) { it[WidgetKeys.GENERATION] = initialGeneration }
        // Loaded before composing so the first frame already has data.
        val initialModel = WidgetLoader.load(context)

        DiagLog.log(context, "session start w$appWidgetId")
        DiagLog.liveSessions.add(appWidgetId)
        try {
            provideSession(context, id, initialModel, initialToken, initialGeneration, appWidgetId)
        } finally {
            // provideSession returns Nothing, so it only exits by exception or cancellation;
            // finally still removes the live entry.
            DiagLog.liveSessions.remove(appWidgetId)
            DiagLog.log(context, "session end w$appWidgetId")
        }
    }

    private suspend fun provideSession(
        context: Context,
        id: GlanceId,
        initialModel: WidgetModel,
        initialToken: Long,
        initialGeneration: Long,
        appWidgetId: Int,
    ): Nothing {
        provideContent {
            val prefs = currentState<Preferences>()
            val token = prefs[WidgetKeys.TOKEN] ?: 0L
            val refreshingFlag = prefs[WidgetKeys.REFRESHING] ?: false

            val modelState = remember { mutableStateOf(initialModel) }
            val generationState = remember { mutableStateOf(initialGeneration) }

            // Reload only when the token differs from the one the session
            // started with; each reload bumps and stores the generation.
            LaunchedEffect(token) {
                // The initial model was already loaded for this token, so the first run of the
                // effect skips a duplicate load.
                if (token == initialToken) return@LaunchedEffect
                modelState.value = WidgetLoader.load(context)
                // The stored generation is kept equal to the local one after each reload.
                generationState.value += 1
                updateAppWidgetState(context, id) {
                    it[WidgetKeys.GENERATION] = generationState.value
                }
                DiagLog.log(context, "redrawn w$appWidgetId g${generationState.value}")
            }

            // Odd generation/refresh parity wraps the content in a full-size
            // Box, so every change switches the composed structure.
            val flipped = (generationState.value + if (refreshingFlag) 1L else 0L) % 2L == 1L
            // Parity of generation plus the refresh flag decides the wrapper. Generation 3 while
            // not refreshing gives 3, odd, so it is wrapped; generation 4 while refreshing gives
            // 5, also wrapped. Each reload or refresh toggle flips it.
            if (flipped) {
                Box(modifier = GlanceModifier.fillMaxSize()) {
                    AgendaContent(context, modelState.value, refreshingFlag, appWidgetId)
                }
            } else {
                AgendaContent(context, modelState.value, refreshingFlag, appWidgetId)
            }
        }
    }
}
