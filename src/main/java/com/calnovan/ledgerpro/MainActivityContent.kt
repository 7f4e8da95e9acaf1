package com.calnovan.ledgerpro

import android.Manifest
import android.os.Build
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.calnovan.ledgerpro.ui.LedgerApp
import com.calnovan.ledgerpro.ui.LedgerViewModel

/**
 * Asks for the notification permission once (Android 13 and later, only while it has not been
 * asked yet), then shows the app. The request waits for appReady and for the stored "asked" flag,
 * which is null until DataStore has answered.
 */
@Composable
fun MainActivityContent(
    hasAskedPermission: Boolean?,
    permissionLauncher: ActivityResultLauncher<String>,
    viewModel: LedgerViewModel,
) {
    val appReady by viewModel.appReady.collectAsStateWithLifecycle()
    LaunchedEffect(appReady, hasAskedPermission) {
        if (appReady && hasAskedPermission == false && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
    LedgerApp(viewModel)
}
