/*
 * Gives each view model test a fresh in-memory Room database with repositories over it, a cleared
 * DataStore and two local HTTP servers. Main is swapped for a test dispatcher during each test.
 * setUpBase runs before any newViewModel call. tearDownBase then clears every view model store
 * created through newViewModel before it closes the database and the servers.
 */
package com.calnovan.ledgerpro.ui

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.calnovan.ledgerpro.data.local.AppDatabase
import com.calnovan.ledgerpro.data.repo.LedgerRepository
import com.calnovan.ledgerpro.data.repo.SettingsRepository
import com.calnovan.ledgerpro.data.repo.dataStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Before
import stubs.AccountServerStandIn
import stubs.AiServiceStandIn

/**
 * The view model as MainActivity builds it (factory over the real repositories), with an in-memory
 * Room database, the app's DataStore (cleared first) and the two stand-in servers.
 */
@OptIn(ExperimentalCoroutinesApi::class)
abstract class ViewModelTestBase {
    protected val context: Context = ApplicationProvider.getApplicationContext()
    protected lateinit var db: AppDatabase
    protected lateinit var ledger: LedgerRepository
    protected lateinit var settings: SettingsRepository
    protected lateinit var account: AccountServerStandIn
    protected lateinit var ai: AiServiceStandIn
    private val stores = mutableListOf<ViewModelStore>()

    @Before
    fun setUpBase() {
        // An unconfined test dispatcher starts viewModelScope work at once on the calling thread;
        // resetMain undoes this in tearDownBase.
        Dispatchers.setMain(UnconfinedTestDispatcher())
        account = AccountServerStandIn()
        // The AI server binds the port named in BuildConfig.AI_BASE_URL. The account server takes
        // a free port and reaches the app through settings below.
        ai = AiServiceStandIn.atBuildConfigPort()
        db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
        ledger = LedgerRepository(db.ledgerDao())
        settings = SettingsRepository(context)
        runBlocking {
            // The DataStore lives on the application context and outlives a test, so it is cleared
            // before the auth URL is written.
            context.dataStore.edit { it.clear() }
            settings.setAuthBaseUrl(account.baseUrl)
        }
    }

    @After
    fun tearDownBase() {
        // Clearing a store clears its view models and cancels their scopes, so no coroutine
        // touches the database after it closes.
        stores.forEach { it.clear() }
        db.close()
        account.shutdown()
        ai.shutdown()
        Dispatchers.resetMain()
    }

    protected fun newViewModel(): LedgerViewModel {
        // Each store is kept so tearDownBase can clear it; a fresh store also guarantees a new
        // view model instead of a cached one.
        val store = ViewModelStore().also { stores += it }
        val vm = ViewModelProvider(store, LedgerViewModelFactory(ledger, settings))[LedgerViewModel::class.java]
        // Returns only once the view model is ready and has picked up this test's account server
        // URL from settings.
        await { vm.appReady.value && vm.authBaseUrl.value == account.baseUrl }
        return vm
    }

    /**
     * Polls the condition every 20 ms on the calling thread. A condition that is already true
     * returns at once. Past the timeout, check throws IllegalStateException with the waited time.
     */
    protected fun await(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "condition not met in $timeoutMs ms" }
            Thread.sleep(20)
        }
    }
}
