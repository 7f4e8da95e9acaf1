/*
 * Draws the account part of the settings home: a clickable summary card with an avatar, a name, an
 * e-mail line and a storage badge. The avatar is decoded once per pair of sources, from the
 * session's local URI or its data URL. When neither gives a picture, it falls back to an initial
 * on a primary-colored circle. Every account field is read through a nullable AccountSession, so
 * without a session the card still shows a name, a prompt line and an initial.
 */
package com.calnovan.ledgerpro.ui

import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.calnovan.ledgerpro.model.AccountSession
import com.calnovan.ledgerpro.model.StorageMode

/** The settings home's top card: avatar, name, e-mail and storage badge; a tap opens the account page. */
@Composable
internal fun ProfileSummaryCardV2(
    accountSession: AccountSession?,
    displayName: String,
    storageMode: StorageMode,
    onOpenAccount: () -> Unit,
) {
    // A non-null nickname is used even when it is blank. displayName counts only when there is no
    // session or no nickname, and a blank displayName becomes the default name.
    val name = accountSession?.nickname ?: displayName.ifBlank { "波普用户" }
    AppCard(modifier = Modifier.clickable(onClick = onOpenAccount)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // The same name goes to the avatar, which uses it for the content description and for
            // the fallback initial.
            AccountAvatarV2(accountSession?.avatarDataUrl, accountSession?.avatarLocalUri, name, Modifier.size(56.dp))
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
                Text(
                    accountSession?.email ?: "登录云端账户，多设备同步账本",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            StorageBadgeV2(storageMode)
        }
    }
}

/** A small pill naming where the ledger is stored. */
@Composable
internal fun StorageBadgeV2(storageMode: StorageMode) {
    // Any storage mode other than CLOUD shows the local label.
    Text(
        if (storageMode == StorageMode.CLOUD) "云端存储" else "本地存储",
        style = MaterialTheme.typography.labelMedium,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f))
            .padding(horizontal = 12.dp, vertical = 6.dp),
    )
}

/** The account picture (local copy first, then the data URL), or the first letter of the name on a plain circle. */
@Composable
internal fun AccountAvatarV2(avatarDataUrl: String?, avatarLocalUri: String?, name: String, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // The block is keyed on both sources, so decoding runs again only when either one changes.
    // Each source sits in its own runCatching, so a missing file, a stream that fails to open or
    // bad Base64 falls through instead of throwing.
    val bitmap = remember(avatarDataUrl, avatarLocalUri) {
        runCatching {
            // BitmapFactory returns null for data it cannot decode. A null here falls through to
            // the data URL, the same as an exception does.
            avatarLocalUri?.let { uri -> context.contentResolver.openInputStream(Uri.parse(uri))?.use { BitmapFactory.decodeStream(it) } }
        }.getOrNull() ?: runCatching {
            avatarDataUrl?.let { dataUrl ->
                val bytes = Base64.decode(dataUrl.substringAfter(","), Base64.DEFAULT)
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }
        }.getOrNull()
    }
    Box(
        modifier = modifier.clip(CircleShape).background(MaterialTheme.colorScheme.primary),
        contentAlignment = Alignment.Center,
    ) {
        if (bitmap != null) {
            // Crop scales the picture to fill the clipped circle and cuts off what overflows, so
            // no gaps are left.
            Image(bitmap.asImageBitmap(), contentDescription = name, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            // The name is trimmed first so a leading space never becomes the initial. An empty
            // result shows the default character.
            Text(
                name.trim().take(1).ifEmpty { "波" },
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onPrimary,
            )
        }
    }
}
