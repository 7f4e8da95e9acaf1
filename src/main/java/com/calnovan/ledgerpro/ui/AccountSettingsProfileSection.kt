/*
 * Shows the signed-in profile as a centred column of avatar, name and email, read from the current
 * AccountSession state, with a storage badge underneath. When there is no session, the caller's
 * displayName fills in for the nickname.
 */
package com.calnovan.ledgerpro.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.calnovan.ledgerpro.model.AccountSession
import com.calnovan.ledgerpro.model.StorageMode

@Composable
internal fun ColumnScope.AccountSettingsProfileSection(
    accountSession: State<AccountSession?>,
    displayName: String,
) {
    Column(
        Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The avatar gets the same fallback name as the title below, so the two agree whether the
        // session is null or only its nickname is.
        AccountAvatarV2(accountSession.value?.avatarDataUrl, accountSession.value?.avatarLocalUri, accountSession.value?.nickname ?: displayName, Modifier.padding(top = 4.dp).size(92.dp))
        Text(accountSession.value?.nickname ?: displayName, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
        // orEmpty turns a missing session or email into an empty line instead of the text "null".
        Text(accountSession.value?.email.orEmpty(), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        // The badge is fixed to CLOUD and does not follow the session state.
        StorageBadgeV2(StorageMode.CLOUD)
    }
}
