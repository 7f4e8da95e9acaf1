/*
 * Keeps the app's settings in one Preferences DataStore, exposing each setting as a Flow mapped
 * from the store's data and as suspend setters that each run one atomic edit. Flags are stored as
 * Int 0/1, the budget threshold as a String and enums by name, and defaults are applied on read so
 * a missing key does not reach callers as null. The auth, display-name and avatar keys are shared
 * between the session, profile and backup paths, so a write through one path changes what the
 * others read. Backup reads every setting from one snapshot taken with first(), and restore writes
 * them all back in a single edit.
 */
package com.calnovan.ledgerpro.data.repo

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.calnovan.ledgerpro.BuildConfig
import com.calnovan.ledgerpro.model.AccountSession
import com.calnovan.ledgerpro.model.AiInsightCachePayload
import com.calnovan.ledgerpro.model.BackupSettings
import com.calnovan.ledgerpro.model.StorageMode
import com.calnovan.ledgerpro.model.ThemeMode
import com.calnovan.ledgerpro.util.ImageSyncCodec
import com.calnovan.ledgerpro.util.dateText
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json
import java.util.UUID

/** The app's one settings store (one instance per process, as the delegate requires). */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "ledger_settings")

/** Backups, snapshots and caches; unknown keys from newer versions are skipped. */
internal val json = Json { ignoreUnknownKeys = true }

/**
 * Holds no state of its own; every value lives in the shared Context.dataStore, so separate
 * instances built from the same Context read and write the same store.
 */
class SettingsRepository(internal val context: Context) {
    /**
     * The key name strings are the persisted identifiers, so renaming one orphans the value
     * already stored under it. For Int flag keys, readers treat 1 as true and any other value as
     * false.
     */
    internal object Keys {
        val theme = stringPreferencesKey("theme")
        val onboardingCompleted = intPreferencesKey("onboarding_completed")
        val reminderHour = intPreferencesKey("reminder_hour")
        val reminderMinute = intPreferencesKey("reminder_minute")
        val reminderEnabled = intPreferencesKey("reminder_enabled")
        val askedPermission = intPreferencesKey("asked_notification_permission")
        val lastOpenAt = longPreferencesKey("last_open_at")
        val budgetAlertThreshold = stringPreferencesKey("budget_alert_threshold")
        val budgetAlertMonth = stringPreferencesKey("budget_alert_month")
        val aiInsightCache = stringPreferencesKey("ai_insight_cache")
        val dailyMotto = stringPreferencesKey("daily_motto")
        val dailyMottoDate = stringPreferencesKey("daily_motto_date")
        val splashCompleted = intPreferencesKey("splash_completed")
        val showHomeBalance = intPreferencesKey("show_home_balance")
        val authBaseUrl = stringPreferencesKey("auth_base_url")
        val authToken = stringPreferencesKey("auth_token")
        val authUserId = stringPreferencesKey("auth_user_id")
        val authEmail = stringPreferencesKey("auth_email")
        val authNickname = stringPreferencesKey("auth_nickname")
        val authAvatarDataUrl = stringPreferencesKey("auth_avatar_data_url")
        val authAvatarLocalUri = stringPreferencesKey("auth_avatar_local_uri")
        val storageMode = stringPreferencesKey("storage_mode")
        val autoSyncEnabled = intPreferencesKey("auto_sync_enabled")
        val displayName = stringPreferencesKey("display_name")
        val installId = stringPreferencesKey("install_id")
        val lastActivatedVersionCode = intPreferencesKey("last_activated_version_code")
    }

    /**
     * An unknown stored name falls back to SYSTEM instead of throwing, because valueOf runs inside
     * runCatching; a missing key also resolves to SYSTEM.
     */
    val themeFlow: Flow<ThemeMode> = context.dataStore.data.map { prefs ->
        val role = prefs[Keys.theme] ?: ThemeMode.SYSTEM.name
        runCatching { ThemeMode.valueOf(role) }.getOrDefault(ThemeMode.SYSTEM)
    }

    /**
     * A fresh install reads as disabled at 21:00. Hour and minute come back exactly as setReminder
     * stored them, with no range check.
     */
    val reminderFlow: Flow<Pair<Boolean, Pair<Int, Int>>> =
        context.dataStore.data.map { prefs ->
            val enabled = (prefs[Keys.reminderEnabled] ?: 0) == 1
            val hour = prefs[Keys.reminderHour] ?: 21
            val minute = prefs[Keys.reminderMinute] ?: 0
            enabled to (hour to minute)
        }

    val askedPermissionFlow: Flow<Boolean> =
        context.dataStore.data.map { prefs -> (prefs[Keys.askedPermission] ?: 0) == 1 }

    /**
     * The threshold is kept as text, so a missing or unparsable value reads as 0.0.
     */
    val budgetAlertThresholdFlow: Flow<Double> =
        context.dataStore.data.map { prefs ->
            prefs[Keys.budgetAlertThreshold]?.toDoubleOrNull() ?: 0.0
        }

    val budgetAlertMonthFlow: Flow<String> =
        context.dataStore.data.map { prefs -> prefs[Keys.budgetAlertMonth] ?: "" }

    val splashCompletedFlow: Flow<Boolean> =
        context.dataStore.data.map { prefs -> (prefs[Keys.splashCompleted] ?: 0) == 1 }

    val onboardingCompletedFlow: Flow<Boolean> =
        context.dataStore.data.map { prefs -> (prefs[Keys.onboardingCompleted] ?: 0) == 1 }

    /**
     * Unlike the other flags this one defaults to 1, so the balance is shown until it is turned
     * off.
     */
    val showHomeBalanceFlow: Flow<Boolean> =
        context.dataStore.data.map { prefs -> (prefs[Keys.showHomeBalance] ?: 1) == 1 }

    /**
     * The nickname is used only when the display-name key is absent; a stored empty string (see
     * setDisplayName) is returned as is, because ?: falls through only on null.
     */
    val displayNameFlow: Flow<String> =
        context.dataStore.data.map { prefs ->
            prefs[Keys.displayName] ?: prefs[Keys.authNickname].orEmpty()
        }

    val storageModeFlow: Flow<StorageMode> =
        context.dataStore.data.map { prefs ->
            prefs[Keys.storageMode].toStorageMode()
        }

    val autoSyncEnabledFlow: Flow<Boolean> =
        context.dataStore.data.map { prefs -> (prefs[Keys.autoSyncEnabled] ?: 0) == 1 }

    val authBaseUrlFlow: Flow<String> =
        context.dataStore.data.map { prefs ->
            prefs[Keys.authBaseUrl].orEmpty().ifBlank { BuildConfig.DEFAULT_AUTH_BASE_URL }
        }

    /**
     * Emits null unless both the token and the user id are non-blank. When a session exists, a
     * blank nickname becomes the fixed default name, and blank avatar fields become null.
     */
    val accountSessionFlow: Flow<AccountSession?> =
        context.dataStore.data.map { prefs ->
            val token = prefs[Keys.authToken].orEmpty()
            val userId = prefs[Keys.authUserId].orEmpty()
            if (token.isBlank() || userId.isBlank()) {
                null
            } else {
                AccountSession(
                    accessToken = token,
                    userId = userId,
                    baseUrl = prefs[Keys.authBaseUrl].orEmpty().ifBlank { BuildConfig.DEFAULT_AUTH_BASE_URL },
                    email = prefs[Keys.authEmail].orEmpty(),
                    nickname = prefs[Keys.authNickname].orEmpty().ifBlank { "波普用户" },
                    avatarDataUrl = prefs[Keys.authAvatarDataUrl].orEmpty().ifBlank { null },
                    avatarLocalUri = prefs[Keys.authAvatarLocalUri].orEmpty().ifBlank { null },
                )
            }
        }

    suspend fun setTheme(mode: ThemeMode) {
        context.dataStore.edit { prefs -> prefs[Keys.theme] = mode.name }
    }

    suspend fun markOnboardingCompleted() {
        context.dataStore.edit { it[Keys.onboardingCompleted] = 1 }
    }

    suspend fun resetOnboardingCompleted() {
        context.dataStore.edit { it[Keys.onboardingCompleted] = 0 }
    }

    suspend fun setReminder(enabled: Boolean, hour: Int, minute: Int) {
        context.dataStore.edit { prefs ->
            prefs[Keys.reminderEnabled] = if (enabled) 1 else 0
            prefs[Keys.reminderHour] = hour
            prefs[Keys.reminderMinute] = minute
        }
    }

    suspend fun markPermissionAsked() {
        context.dataStore.edit { it[Keys.askedPermission] = 1 }
    }

    suspend fun touchOpenTime() {
        context.dataStore.edit { it[Keys.lastOpenAt] = System.currentTimeMillis() }
    }

    suspend fun setBudgetAlertThreshold(value: Double) {
        context.dataStore.edit { prefs -> prefs[Keys.budgetAlertThreshold] = value.toString() }
    }

    suspend fun markBudgetAlertMonth(monthKey: String) {
        context.dataStore.edit { prefs -> prefs[Keys.budgetAlertMonth] = monthKey }
    }

    /**
     * A missing, blank or undecodable cache all give null, because decode errors are swallowed. A
     * payload from an older schema then acts as a cache miss, while extra fields are tolerated by
     * ignoreUnknownKeys.
     */
    suspend fun getAiInsightCache(): AiInsightCachePayload? {
        val raw = context.dataStore.data.first()[Keys.aiInsightCache].orEmpty()
        if (raw.isBlank()) return null
        return runCatching { json.decodeFromString(AiInsightCachePayload.serializer(), raw) }.getOrNull()
    }

    suspend fun saveAiInsightCache(payload: AiInsightCachePayload) {
        context.dataStore.edit { prefs ->
            prefs[Keys.aiInsightCache] = json.encodeToString(AiInsightCachePayload.serializer(), payload)
        }
    }

    suspend fun clearAiInsightCache() {
        context.dataStore.edit { prefs ->
            prefs.remove(Keys.aiInsightCache)
        }
    }

    /**
     * Returns (motto, date) only when both parts are non-blank. Both are written in one edit, so
     * they cannot come from different saves.
     */
    suspend fun getDailyMotto(): Pair<String, String>? {
        val prefs = context.dataStore.data.first()
        val motto = prefs[Keys.dailyMotto].orEmpty()
        val date = prefs[Keys.dailyMottoDate].orEmpty()
        return if (motto.isBlank() || date.isBlank()) null else motto to date
    }

    /**
     * The default date is computed from the current time at each call, not once.
     */
    suspend fun saveDailyMotto(text: String, date: String = dateText(System.currentTimeMillis())) {
        context.dataStore.edit { prefs ->
            prefs[Keys.dailyMotto] = text
            prefs[Keys.dailyMottoDate] = date
        }
    }

    suspend fun markSplashCompleted() {
        context.dataStore.edit { it[Keys.splashCompleted] = 1 }
    }

    suspend fun resetSplashCompleted() {
        context.dataStore.edit { it[Keys.splashCompleted] = 0 }
    }

    suspend fun setShowHomeBalance(enabled: Boolean) {
        context.dataStore.edit { it[Keys.showHomeBalance] = if (enabled) 1 else 0 }
    }

    suspend fun setAuthBaseUrl(url: String) {
        // The URL is trimmed, and a blank value is replaced by the build default, so the key never
        // holds blank text.
        context.dataStore.edit { it[Keys.authBaseUrl] = url.trim().ifBlank { BuildConfig.DEFAULT_AUTH_BASE_URL } }
    }

    /**
     * When the session carries a data URL, it is written to an app file named after the user id,
     * and that result becomes the local avatar. When there is no data URL, or the write returns
     * null, session.avatarLocalUri is used instead. The file is written before the DataStore edit
     * starts.
     */
    suspend fun saveAccountSession(session: AccountSession) {
        val localAvatarPath = session.avatarDataUrl
            ?.let { ImageSyncCodec.writeDataUrlToAppFile(context, it, "account-avatar-${session.userId}") }
            ?: session.avatarLocalUri
        // The fuller edit also stores the session's storage mode and auto sync.
        context.dataStore.edit { prefs -> prefs.saveAccountSessionPrefs(session, localAvatarPath) }
    }

    /**
     * Removing the token and user id makes accountSessionFlow emit null. authBaseUrl is left in
     * place, and the mode is forced to LOCAL with auto sync off in the same edit.
     */
    suspend fun clearAccountSession() {
        context.dataStore.edit { prefs ->
            prefs.remove(Keys.authToken)
            prefs.remove(Keys.authUserId)
            prefs.remove(Keys.authEmail)
            prefs.remove(Keys.authNickname)
            prefs.remove(Keys.authAvatarDataUrl)
            prefs.remove(Keys.authAvatarLocalUri)
            prefs[Keys.storageMode] = StorageMode.LOCAL.name
            prefs[Keys.autoSyncEnabled] = 0
        }
    }

    /**
     * A whitespace-only name is stored as "" and leaves authNickname untouched. For example,
     * setDisplayName("  ") makes displayNameFlow emit "" while the session nickname is unchanged.
     */
    suspend fun setDisplayName(name: String) {
        context.dataStore.edit { prefs ->
            val nextName = name.trim()
            prefs[Keys.displayName] = nextName
            if (nextName.isNotBlank()) {
                prefs[Keys.authNickname] = nextName
            }
        }
    }

    /**
     * The first call generates a random UUID and persists it; later calls return the stored value
     * without writing.
     */
    suspend fun getOrCreateInstallId(): String {
        val existing = context.dataStore.data.first()[Keys.installId].orEmpty()
        if (existing.isNotBlank()) return existing
        val next = UUID.randomUUID().toString()
        context.dataStore.edit { it[Keys.installId] = next }
        return next
    }

    /**
     * Returns 0 when no version has been marked yet.
     */
    suspend fun getLastActivatedVersionCode(): Int {
        return context.dataStore.data.first()[Keys.lastActivatedVersionCode] ?: 0
    }

    suspend fun markActivatedVersionCode(versionCode: Int) {
        context.dataStore.edit { it[Keys.lastActivatedVersionCode] = versionCode }
    }

    suspend fun setStorageMode(mode: StorageMode) {
        context.dataStore.edit { it[Keys.storageMode] = mode.name }
    }

    suspend fun setAutoSyncEnabled(enabled: Boolean) {
        context.dataStore.edit { it[Keys.autoSyncEnabled] = if (enabled) 1 else 0 }
    }

    /**
     * Every setting comes from one snapshot, with the same defaults the flows use. The theme and
     * storage mode are exported as raw strings; only a blank or missing storage mode is replaced
     * with the LOCAL name.
     */
    suspend fun getSettingsBackup(): BackupSettings {
        val prefs = context.dataStore.data.first()
        return BackupSettings(
            themeMode = prefs[Keys.theme] ?: ThemeMode.SYSTEM.name,
            reminderEnabled = (prefs[Keys.reminderEnabled] ?: 0) == 1,
            reminderHour = prefs[Keys.reminderHour] ?: 21,
            reminderMinute = prefs[Keys.reminderMinute] ?: 0,
            budgetAlertThreshold = prefs[Keys.budgetAlertThreshold]?.toDoubleOrNull() ?: 0.0,
            // Blank display name falls back to the account nickname, then to the default user name
            displayName = prefs[Keys.displayName].orEmpty()
                .ifBlank { prefs[Keys.authNickname].orEmpty().ifBlank { "波普用户" } },
            avatarDataUrl = prefs[Keys.authAvatarDataUrl].orEmpty().takeIf { it.isNotBlank() },
            showHomeBalance = (prefs[Keys.showHomeBalance] ?: 1) == 1,
            storageMode = (prefs[Keys.storageMode] ?: StorageMode.LOCAL.name).ifBlank { StorageMode.LOCAL.name },
            autoSyncEnabled = (prefs[Keys.autoSyncEnabled] ?: 0) == 1,
        )
    }

    /**
     * Everything is applied in a single edit. A blank backup name becomes the default name and
     * also overwrites authNickname. The theme string is stored unvalidated, so an unknown value
     * later reads as SYSTEM through themeFlow.
     */
    suspend fun applySettingsBackup(settings: BackupSettings) {
        context.dataStore.edit { prefs ->
            prefs[Keys.theme] = settings.themeMode
            prefs[Keys.reminderEnabled] = if (settings.reminderEnabled) 1 else 0
            prefs[Keys.reminderHour] = settings.reminderHour
            prefs[Keys.reminderMinute] = settings.reminderMinute
            prefs[Keys.budgetAlertThreshold] = settings.budgetAlertThreshold.toString()
            val restoredName = settings.displayName
                .ifBlank { "波普用户" }
            prefs[Keys.displayName] = restoredName
            prefs[Keys.authNickname] = restoredName
            // The backup's avatarDataUrl is expected to hold a data URL; it is written to a fixed app
            // file inside the edit, and if that yields null the raw value is kept as the local
            // path instead.
            val restoredAvatarPath = settings.avatarDataUrl
                ?.let { ImageSyncCodec.writeDataUrlToAppFile(context, it, "profile-avatar-restore") }
                ?: settings.avatarDataUrl
            // The raw data URL is kept alongside the restored path, so a later getSettingsBackup
            // exports the avatar again.
            prefs[Keys.authAvatarDataUrl] = settings.avatarDataUrl.orEmpty()
            prefs[Keys.authAvatarLocalUri] = restoredAvatarPath.orEmpty()
            prefs[Keys.showHomeBalance] = if (settings.showHomeBalance) 1 else 0
            // Goes through toStorageMode, so an unknown or blank name from the backup is stored as
            // LOCAL.
            prefs[Keys.storageMode] = settings.storageMode.toStorageMode().name
            prefs[Keys.autoSyncEnabled] = if (settings.autoSyncEnabled) 1 else 0
        }
    }
}

/**
 * Null, blank and unknown names all map to LOCAL. For example, "" and a misspelled constant both
 * give LOCAL, while an exact constant name gives that constant.
 */
private fun String?.toStorageMode(): StorageMode {
    return this
        ?.takeIf { it.isNotBlank() }
        ?.let { raw -> runCatching { StorageMode.valueOf(raw) }.getOrNull() }
        ?: StorageMode.LOCAL
}
