package sk.galvira.agenda

import android.util.Log
import androidx.lifecycle.ViewModelProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import sk.galvira.agenda.settings.AgendaSettings
import sk.galvira.agenda.settings.SettingsRepository
import sk.galvira.agenda.stubs.Host

/**
 * Statics outlive a test in one Robolectric sandbox: give each test its own synchronous WorkManager,
 * view models bound to this test's Application, and the default settings.
 */
fun initTestWorkManager() {
    WorkManagerTestInitHelper.initializeTestWorkManager(
        Host.app, Configuration.Builder().setMinimumLoggingLevel(Log.INFO).setExecutor(SynchronousExecutor()).build(),
    )
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
    runBlocking { SettingsRepository(Host.app).save(AgendaSettings()) }
}
