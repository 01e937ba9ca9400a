package sk.galvira.agenda

import android.util.Log
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import sk.galvira.agenda.stubs.Host

/** WorkManager's statics outlive a test in one sandbox: give each test its own synchronous instance. */
fun initTestWorkManager() = WorkManagerTestInitHelper.initializeTestWorkManager(
    Host.app, Configuration.Builder().setMinimumLoggingLevel(Log.INFO).setExecutor(SynchronousExecutor()).build(),
)
