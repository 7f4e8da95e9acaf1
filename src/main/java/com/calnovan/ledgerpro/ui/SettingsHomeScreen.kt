/*
 * Composes the settings home as one lazy list of setting cards, plus four dialogs and a loading
 * overlay. Each view-model flow is collected into a State with lifecycle awareness, and that State
 * is handed straight to the cards. The dialog flags, the two input texts and the loading pair are
 * remembered here. The cards receive the flags that open their dialogs, and each dialog's confirm
 * button launches a suspend helper in the screen's scope with those same states. Export, import
 * and the update download all report through one loading flag and message, so they share one
 * overlay.
 */
package com.calnovan.ledgerpro.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch

/** The settings home (route "settings"): the setting cards in one list, with their dialogs and the backup launchers. */
@Composable
fun SettingsHomeScreen(viewModel: LedgerViewModel, nav: NavHostController, padding: PaddingValues) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // States, not values, are passed down, so each card reads .value itself and only the code that
    // reads it recomposes when a flow emits.
    val accountSession = viewModel.accountSession.collectAsStateWithLifecycle()
    val displayName = viewModel.displayName.collectAsStateWithLifecycle()
    val storageMode = viewModel.storageMode.collectAsStateWithLifecycle()
    val reminder = viewModel.reminder.collectAsStateWithLifecycle()
    val themeMode = viewModel.themeMode.collectAsStateWithLifecycle()
    val showHomeBalance = viewModel.showHomeBalance.collectAsStateWithLifecycle()
    val budget = viewModel.budgetOverview.collectAsStateWithLifecycle()
    val budgetAlertThreshold = viewModel.budgetAlertThreshold.collectAsStateWithLifecycle()
    val categories = viewModel.categories.collectAsStateWithLifecycle()
    val appUpdateInfo = viewModel.appUpdateInfo.collectAsStateWithLifecycle()

    val showBudgetDialog = remember { mutableStateOf(false) }
    val showBudgetAlertDialog = remember { mutableStateOf(false) }
    val showClearDialog = remember { mutableStateOf(false) }
    val showUpdateDialog = remember { mutableStateOf(false) }
    // The typed texts are held at screen level, above the dialogs, so they outlive the dialogs'
    // composition and reach the save helpers as MutableState.
    val totalBudgetInput = remember { mutableStateOf("") }
    val budgetAlertInput = remember { mutableStateOf("") }
    // One flag and one message are shared by export, import and the update download.
    // AppLoadingDialog at the end of the screen displays them.
    val loading = remember { mutableStateOf(false) }
    val loadingText = remember { mutableStateOf("") }

    // The lookup is remembered per context, so it runs once rather than on every recomposition.
    // versionName can be null, which is why the next line uses orEmpty.
    val packageInfo = remember(context) { context.packageManager.getPackageInfo(context.packageName, 0) }
    val currentVersionName = packageInfo.versionName.orEmpty()
    val currentVersionCode = packageInfo.longVersionCode.toInt()

    // A cancelled picker gives null, and nothing runs.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) scope.launch { runExport(viewModel, context, uri, loading, loadingText) }
    }
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { runImport(viewModel, context, uri, loading, loadingText) }
    }

    // The item order here is the order on screen: profile, appearance, budget, categories, local
    // data, clear data, about, update check.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = screenContentPadding(padding),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { SettingsProfileItem(nav, accountSession, displayName, storageMode) }
        item { SettingsHomeAppearanceItem(scope, viewModel, context, reminder, themeMode, showHomeBalance)(this) }
        item { SettingsHomeBudgetItem(budget, showBudgetDialog, budgetAlertThreshold, showBudgetAlertDialog)(this) }
        item { SettingsCategoriesItem(nav, categories) }
        item { LocalDataItem(exportLauncher, importLauncher) }
        // ClearDataItem and AboutCardItem return objects whose invoke draws the card; with makes
        // the object the receiver for that call.
        item { with(ClearDataItem(accountSession, showClearDialog)) { invoke() } }
        item { with(AboutCardItem(nav)) { invoke() } }
        item {
            UpdateCheckItem(
                currentVersionName = currentVersionName,
                scope = scope,
                viewModel = viewModel,
                currentVersionCode = currentVersionCode,
                context = context,
                appUpdateInfo = appUpdateInfo,
                loading = loading,
                loadingText = loadingText,
                showUpdateDialog = showUpdateDialog,
            )
        }
    }

    // Confirm does not clear the flag here; it passes the flag to saveTotalBudget along with the
    // input. Cancel and taps outside the dialog just clear the flag.
    if (showBudgetDialog.value) {
        AlertDialog(
            onDismissRequest = { showBudgetDialog.value = false },
            title = { Text("设置本月总预算") },
            text = { SettingsTextField("预算金额", totalBudgetInput.value) { totalBudgetInput.value = it } },
            confirmButton = {
                TextButton(onClick = { scope.launch { saveTotalBudget(viewModel, context, totalBudgetInput, showBudgetDialog) } }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { showBudgetDialog.value = false }) { Text("取消") } },
        )
    }

    // This dialog has the same shape as the budget dialog, with its own input text and its own
    // flag.
    if (showBudgetAlertDialog.value) {
        AlertDialog(
            onDismissRequest = { showBudgetAlertDialog.value = false },
            title = { Text("设置预算提醒") },
            text = { SettingsTextField("提醒阈值金额", budgetAlertInput.value) { budgetAlertInput.value = it } },
            confirmButton = {
                TextButton(onClick = { scope.launch { saveBudgetAlertThreshold(viewModel, context, budgetAlertInput, showBudgetAlertDialog) } }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { showBudgetAlertDialog.value = false }) { Text("取消") } },
        )
    }

    // The body comes from ClearDataDialogText inside a Column, since that function takes a column
    // scope.
    if (showClearDialog.value) {
        AlertDialog(
            onDismissRequest = { showClearDialog.value = false },
            title = { Text("清除本地内容？") },
            text = { Column { ClearDataDialogText.invoke(this) } },
            confirmButton = {
                TextButton(onClick = { scope.launch { clearLocalContentAndNotify(viewModel, context, showClearDialog) } }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { showClearDialog.value = false }) { Text("取消") } },
        )
    }

    // The value is copied to a local val because a State's value cannot be smart-cast. The dialog
    // needs both the flag and non-null info, so a set flag with no info shows nothing.
    val updateInfo = appUpdateInfo.value
    if (showUpdateDialog.value && updateInfo != null) {
        // The body lists the latest version first and then each note on its own line; for example,
        // notes A and B give three lines.
        AlertDialog(
            onDismissRequest = { showUpdateDialog.value = false },
            title = { Text("发现新版本") },
            text = { Text((listOf("最新版本 ${updateInfo.latestVersionName}") + updateInfo.notes).joinToString("\n")) },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch { downloadUpdateAndNotify(viewModel, context, updateInfo, loading, loadingText, showUpdateDialog) }
                }) { Text("立即更新") }
            },
            dismissButton = { TextButton(onClick = { showUpdateDialog.value = false }) { Text("取消") } },
        )
    }

    // The overlay is placed last, after the list and the dialogs. It shows whenever loading is
    // true, whichever helper set the flag.
    AppLoadingDialog(visible = loading.value, message = loadingText.value)
}

/** The settings home's entry to the about page. */
@Composable
internal fun AboutSummaryCard(onClick: () -> Unit) {
    // onClick is passed through unchanged, and the card adds only the fixed texts.
    SettingsSummaryCard(
        title = "关于",
        subtitle = "致谢与支持、使用引导和隐私说明。",
        actionText = "查看关于",
        onClick = onClick,
    )
}
