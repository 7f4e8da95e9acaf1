/*
 * Hosts the app's Compose screen. It builds a LedgerViewModel from a database-backed ledger
 * repository and a settings repository, then passes the view model's theme mode and
 * asked-permission state into the themed content. A permission-request launcher is registered
 * first and handed down so the content can start the request. Whatever the user answers, the
 * result callback records that the question was asked.
 */
package com.calnovan.ledgerpro

import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.activity.ComponentActivity
import com.calnovan.ledgerpro.data.local.AppDatabase
import com.calnovan.ledgerpro.data.repo.LedgerRepository
import com.calnovan.ledgerpro.data.repo.SettingsRepository
import com.calnovan.ledgerpro.ui.LedgerViewModel
import com.calnovan.ledgerpro.ui.LedgerViewModelFactory
import com.calnovan.ledgerpro.ui.theme.LedgerTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private val viewModel: LedgerViewModel by viewModels {
        val db = AppDatabase.create(this)
        LedgerViewModelFactory(LedgerRepository(db.ledgerDao()), SettingsRepository(this))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // registerForActivityResult has to be called before the activity reaches STARTED, so the
        // launcher is created in onCreate and not inside composition.
        val permissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { _ ->
            // 不论用户是否授权，都直接记录询问过标志
            CoroutineScope(Dispatchers.IO).launch {
                viewModel.markPermissionAsked()
            }
        }

        setContent {
            val themeModePref by viewModel.themeMode.collectAsState()
            val hasAskedPermission by viewModel.askedPermission.collectAsState()

            LedgerTheme(themeModePref) {
                MainActivityContent(
                    hasAskedPermission = hasAskedPermission,
                    permissionLauncher = permissionLauncher,
                    viewModel = viewModel
                )
            }
        }
    }
}
