/*
 * Configuration screen for the agenda widget. It hosts a Compose ConfigScreen bound to
 * ConfigViewModel and routes the screen's callbacks to the calendar permission request, file
 * export and import, language change, app settings and save. The widget id comes from the
 * launching intent. A cancelled result is set at once and replaced by RESULT_OK only after save
 * stores settings and refreshes the widgets. The language is applied in attachBaseContext from
 * synchronously read settings, so a change takes effect only through recreate().
 */
package sk.galvira.agenda.ui

import android.Manifest
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import sk.galvira.agenda.R
import sk.galvira.agenda.data.CalendarObserver
import sk.galvira.agenda.locale.Locales
import sk.galvira.agenda.settings.Language
import sk.galvira.agenda.settings.SettingsRepository
import sk.galvira.agenda.settings.VisualPreset
import sk.galvira.agenda.widget.WidgetUpdater

class ConfigActivity : AppCompatActivity() {

    val vm: ConfigViewModel by viewModels()
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        vm.onPermissionResult(granted)
        // The calendar observer is registered only on a grant; a denial just updates the view
        // model.
        if (granted) CalendarObserver.register(this)   // dynamický observer po právach
    }

    // Export konfigurácie (vizuál + voliteľne feedy) do zvoleného súboru.
    val exportLauncher = registerForActivityResult(
        ActivityResultContracts.CreateDocument(VisualPreset.MIME),
    ) { uri: Uri? ->
        if (uri == null) return@registerForActivityResult
        // If the view model has nothing to export, the callback ends without any toast.
        val json = vm.exportVisual() ?: return@registerForActivityResult
        // Mode "wt" truncates an existing file. A null stream is turned into an exception by
        // error(), so it is reported as a failed export.
        val ok = runCatching {
            contentResolver.openOutputStream(uri, "wt")?.use { it.write(json.toByteArray()) }
                ?: error("no stream")
        }.isSuccess
        Toast.makeText(
            this,
            if (ok) R.string.export_done else R.string.export_failed,
            Toast.LENGTH_SHORT,
        ).show()
    }

    // Import konfigurácie (vizuál + voliteľne feedy) zo zvoleného JSON-u.
    val importLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri: Uri? ->
        if (uri == null) return@registerForActivityResult
        val json = runCatching {
            contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) }
        }.getOrNull()
        // overíme platnosť parsom a limitom veľkosti
        if (json == null || json.length >= 65536 || !vm.importVisual(json)) {
            Toast.makeText(this, R.string.import_failed, Toast.LENGTH_SHORT).show()
            return@registerForActivityResult
        }
        // po vizuáli sa importujú feedy; callback dostane počet pridaných
        vm.importFeeds(json) { added ->
            val message = if (added > 0) {
                // The added count fills the string's placeholder. With zero added feeds, for
                // example a file without feeds, the plain import message is shown.
                getString(R.string.import_done_feeds, added)
            } else {
                getString(R.string.import_done)
            }
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // Settings are read blocking here because the localized context must exist before onCreate
        // runs.
        val lang = SettingsRepository(newBase).getBlocking().language
        super.attachBaseContext(Locales.localized(newBase, lang))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        val extras = intent?.extras
        // A missing extra falls back to the same value the field starts with.
        appWidgetId = extras?.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            ?: AppWidgetManager.INVALID_APPWIDGET_ID

        // Default RESULT_CANCELED — pri zrušení systém pridanie widgetu zahodí.
        setResult(Activity.RESULT_CANCELED, resultIntent())
        // This also runs with INVALID_APPWIDGET_ID when the intent carries no id.
        vm.loadWidgetSize(appWidgetId)

        // The prompt is skipped when the activity is restored, for example after rotation or the
        // recreate() in changeLanguage.
        if (savedInstanceState == null) {
            if (!vm.hasPermission) {
                permissionLauncher.launch(Manifest.permission.READ_CALENDAR)
            }
        }

        setContent {
            AgendaTheme {
                // onExport stores withFeeds in the view model before opening the picker, so
                // exportVisual in the launcher callback sees that choice.
                ConfigScreen(
                    vm = vm,
                    onRequestPermission = {
                        permissionLauncher.launch(Manifest.permission.READ_CALENDAR)
                    },
                    onOpenAppSettings = ::openAppSettings,
                    onLanguageChanged = ::changeLanguage,
                    onExport = { withFeeds: Boolean ->
                        vm.exportFeeds = withFeeds
                        exportLauncher.launch(VisualPreset.DEFAULT_FILE_NAME)
                    },
                    onImport = {
                        importLauncher.launch(
                            arrayOf("application/json", "text/plain", "application/octet-stream"),
                        )
                    },
                    onSave = ::save,
                    onClose = { finish() },
                )
            }
        }
    }

    private fun resultIntent(): Intent =
        Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)

    fun save() {
        lifecycleScope.launch {
            // The refresh waits for the suspending save, so the widgets read the new settings.
            vm.save()
            WidgetUpdater.refreshAll(this@ConfigActivity, "settings saved")
            setResult(Activity.RESULT_OK, resultIntent())
            finish()
        }
    }

    /** Uloží jazyk a aktivitu znovu vytvorí, aby sa prejavil v attachBaseContext. */
    fun changeLanguage(language: Language) {
        lifecycleScope.launch {
            vm.setLanguage(language)
            // recreate() runs attachBaseContext again, which now reads the stored language.
            recreate()
        }
    }

    /** Systémové detaily appky — tam sa dá udeliť prístup ku kalendáru. */
    fun openAppSettings() {
        // The system settings page is where the user can grant calendar access after refusing the
        // in-app prompt.
        startActivity(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    override fun onResume() {
        super.onResume()
        // The permission is re-read on each resume, which picks up a grant made in system
        // settings.
        vm.refreshPermission()
    }

    companion object {
        const val EXTRA_FROM_WIDGET = "sk.galvira.agenda.FROM_WIDGET"
    }
}
