/*
 * Lays out the about page as a lazy list of seven spaced items, most of them delegated to small
 * objects whose invoke draws one card. The helpers below draw the app's info card with its
 * installed version, a credit row and a large label card. AboutSupportCards and the item objects
 * reuse these helpers, so a change here shows everywhere they are called.
 */
package com.calnovan.ledgerpro.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

/** Route "settings/about": app info, credits, privacy note and the "重新查看" guide card. */
@Composable
fun AboutSupportScreen(viewModel: LedgerViewModel, nav: NavHostController, padding: PaddingValues) {
    // Remembered so it outlives recompositions and is cancelled when the screen leaves
    // composition; only the last item receives it.
    val scope = rememberCoroutineScope()
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = screenContentPadding(padding),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // AboutSupportBackItem and AboutSupportAppCardItem are instances, so invoke runs with the
        // new instance as its receiver inside with.
        item { with(AboutSupportBackItem(nav)) { invoke() } }
        item { AboutSupportInfoItem.invoke(this) }
        item { AboutSupportCloudItem.invoke(this) }
        item { AboutSupportLordiconItem.invoke(this) }
        // hugeIconsCard needs a ColumnScope receiver, which a bare lazy item lacks, so a Column
        // supplies one.
        item { Column { AboutSupportCards.hugeIconsCard(this) } }
        item { AboutSupportPrivacyItem.invoke(this) }
        item { with(AboutSupportAppCardItem(scope, viewModel, nav)) { invoke() } }
    }
}

/** The app's own card: the thanks banner, the app name and the installed version. */
@Composable
internal fun AppInfoVisualCard() {
    val context = LocalContext.current
    // Keyed on context, so the package lookup runs once per context instead of on every
    // recomposition; a failed lookup or a null versionName shows as "-".
    val versionName = remember(context) {
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull()
    }
    AppCard {
        // The banner is called with the card's ColumnScope, so it stacks above the name and
        // version with the card's 12dp spacing.
        AboutSupportCards.thanksBanner(this)
        Text("波普记账", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
        Text(
            "版本 ${versionName ?: "-"}",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/** A credit line: a placeholder mark for the named asset, then the label. */
@Composable
internal fun AboutIconRow(assetName: String, label: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // The mark is a 40dp box with 12dp rounded corners, tinted primary at 16% alpha.
        Box(
            Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.16f))
        )
        Text(label, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface)
    }
}

/** A card holding only a large logo; the named asset is shown as a placeholder shape with its label. */
@Composable
internal fun LargeLogoOnlyCard(assetName: String, label: String) {
    AppCard {
        Box(
            Modifier
                .fillMaxWidth()
                .height(96.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center,
        ) {
            Text(label, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
        }
    }
}
