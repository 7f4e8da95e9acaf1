/*
 * Checks the DataStore-backed settings. Each setter is followed by reading the first value of its
 * flow. The tests also cover the defaults of an empty store, a restored theme name that is not a
 * valid mode, and an install id that is kept across instances. The last test saves and clears an
 * account session, which also switches the storage mode and auto sync.
 */
package com.calnovan.ledgerpro.data.repo

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.calnovan.ledgerpro.model.AccountSession
import com.calnovan.ledgerpro.model.BackupSettings
import com.calnovan.ledgerpro.model.StorageMode
import com.calnovan.ledgerpro.model.ThemeMode
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The store is one instance per class loader and outlives each test, so every test sets what it reads. */
@RunWith(RobolectricTestRunner::class)
class SettingsRepositoryTest {
    private lateinit var context: Context
    private lateinit var settings: SettingsRepository

    @Before
    fun setUp() {
        context = ApplicationProvider.getApplicationContext()
        settings = SettingsRepository(context)
    }

    @Test
    fun anEmptyStoreGivesTheDefaults() = runTest {
        // Clears every key, so each flow falls back to its default.
        context.dataStore.edit { it.clear() }

        assertEquals(ThemeMode.SYSTEM, settings.themeFlow.first())
        // The reminder reads as enabled paired with (hour to minute); the default is off at 21:00.
        assertEquals(false to (21 to 0), settings.reminderFlow.first())
        assertTrue(settings.showHomeBalanceFlow.first())
        assertEquals(StorageMode.LOCAL, settings.storageModeFlow.first())
    }

    @Test
    fun themeReminderAndThresholdRoundTrip() = runTest {
        settings.setTheme(ThemeMode.DARK)
        assertEquals(ThemeMode.DARK, settings.themeFlow.first())
        settings.setTheme(ThemeMode.LIGHT)
        assertEquals(ThemeMode.LIGHT, settings.themeFlow.first())

        settings.setReminder(true, 7, 45)
        assertEquals(true to (7 to 45), settings.reminderFlow.first())

        settings.setBudgetAlertThreshold(0.85)
        // The comparison is exact, so the stored threshold comes back unchanged.
        assertEquals(0.85, settings.budgetAlertThresholdFlow.first(), 0.0)
    }

    @Test
    fun aRestoredThemeThatIsNoModeReadsAsSystem() = runTest {
        // A theme name that matches no ThemeMode restores without error and reads as SYSTEM.
        settings.applySettingsBackup(BackupSettings(themeMode = "SEPIA"))

        assertEquals(ThemeMode.SYSTEM, settings.themeFlow.first())
    }

    @Test
    fun installIdIsCreatedOnceAndKept() = runTest {
        val id = settings.getOrCreateInstallId()

        assertTrue(id.isNotBlank())
        assertEquals(id, settings.getOrCreateInstallId())
        // A new repository on the same context returns the same id, so the id is stored and not
        // only held in the instance.
        assertEquals(id, SettingsRepository(context).getOrCreateInstallId())
    }

    @Test
    fun savedSessionIsEmittedUntilCleared() = runTest {
        val session = AccountSession(
            userId = "u-1", email = "ann@example.com", accessToken = "tok-1", baseUrl = "https://auth.example.com",
            nickname = "Ann", storageMode = StorageMode.CLOUD, autoSyncEnabled = true
        )
        // Saving the session also switches storage to CLOUD and turns on auto sync, taken from the
        // session's own fields.
        settings.saveAccountSession(session)

        val saved = settings.accountSessionFlow.first()!!
        assertEquals(
            listOf("tok-1", "u-1", "ann@example.com", "https://auth.example.com", "Ann"),
            listOf(saved.accessToken, saved.userId, saved.email, saved.baseUrl, saved.nickname)
        )
        assertEquals(StorageMode.CLOUD, settings.storageModeFlow.first())
        assertTrue(settings.autoSyncEnabledFlow.first())

        // Clearing the session returns storage to LOCAL and turns auto sync off, as well as
        // removing the session.
        settings.clearAccountSession()
        assertNull(settings.accountSessionFlow.first())
        assertEquals(StorageMode.LOCAL, settings.storageModeFlow.first())
        assertFalse(settings.autoSyncEnabledFlow.first())
    }
}
