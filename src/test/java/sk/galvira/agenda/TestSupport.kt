/*
 * Provides test helpers. initTestWorkManager resets state that would otherwise leak between tests
 * through statics, and localSsl builds a TLS context on first use that both presents and trusts a
 * freshly generated certificate.
 */
package sk.galvira.agenda

import android.util.Log
import java.io.File
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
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
    // Reflection on a private field: setting _instance to null makes the factory be created anew
    // on next use.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
    // runBlocking waits until the defaults are written, so the test starts from them.
    runBlocking { SettingsRepository(Host.app).save(AgendaSettings()) }
}

/** A self-signed certificate for 127.0.0.1, made by the running JDK's keytool: local https servers and clients trust it. */
val localSsl: SSLContext by lazy {
    val pass = "secret".toCharArray()
    // The empty temp file is deleted at once so keytool creates the keystore itself instead of
    // reading an empty file; deleteOnExit then removes the file keytool writes.
    val file = File.createTempFile("agenda", ".p12").apply { delete(); deleteOnExit() }
    val p = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "local", "-keyalg", "EC",
        "-groupname", "secp256r1", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2",
        "-storetype", "PKCS12", "-keystore", file.path, "-storepass", "secret", "-keypass", "secret",
    ).redirectErrorStream(true).start()
    // The output is drained before waitFor so a full pipe cannot stall keytool, and it is kept for
    // the failure message.
    val out = p.inputStream.bufferedReader().readText()
    check(p.waitFor() == 0) { "keytool: $out" }
    val keys = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, pass) } }
    // A separate trust store that holds only the generated certificate.
    val trust = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("local", keys.getCertificate("local")) }
    val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pass) }
    val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trust) }
    // A null SecureRandom lets the JDK use its default.
    SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, tmf.trustManagers, null) }
}
