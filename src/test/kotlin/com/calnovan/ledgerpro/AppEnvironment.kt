package com.calnovan.ledgerpro

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.calnovan.ledgerpro.data.repo.SettingsRepository
import com.calnovan.ledgerpro.data.repo.dataStore
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import stubs.AccountServerStandIn
import stubs.AiServiceStandIn

/**
 * What has to be in place before MainActivity starts (use it as the outer rule around the compose
 * rule): the two stand-in servers, a cleared settings store pointing at the account stand-in and,
 * for [onboarded], the flags of a device that has finished onboarding and splash. [accountServer]
 * makes the account stand-in (e.g. one that announces another latest version).
 */
class AppEnvironment(
    private val onboarded: Boolean = true,
    private val accountServer: () -> AccountServerStandIn = { AccountServerStandIn() },
) : ExternalResource() {
    lateinit var account: AccountServerStandIn
    lateinit var ai: AiServiceStandIn
    val context: Context get() = ApplicationProvider.getApplicationContext()
    val settings: SettingsRepository get() = SettingsRepository(context)

    override fun before() {
        account = accountServer()
        ai = AiServiceStandIn.atBuildConfigPort()
        runBlocking {
            context.dataStore.edit { it.clear() }
            settings.setAuthBaseUrl(account.baseUrl)
            if (onboarded) {
                settings.markOnboardingCompleted()
                settings.markSplashCompleted()
                settings.markPermissionAsked()
            }
        }
    }

    override fun after() {
        // Runs what the finished test left queued on the main looper before Robolectric drops the
        // queue: a dropped callback of Compose's AndroidUiDispatcher.Main (one per JVM) leaves it
        // stuck, and paged lists (LazyPagingItems) stay empty in every later test.
        shadowOf(Looper.getMainLooper()).idle()
        account.shutdown()
        ai.shutdown()
    }
}

/** Waits until a node with this text (or containing it) is in the tree. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) {
    waitUntil(timeoutMs) { onAllNodes(hasText(text, substring = substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
}
