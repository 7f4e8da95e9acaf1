/*
 * Builds the email sign-in part of the account settings column: an email field, a one-time code
 * field, an optional hint and two buttons. All input lives in MutableState holders owned by the
 * caller, so the text typed here is the same text the suspend helpers read when they run. Each
 * action is launched on the supplied coroutine scope, not run inside composition. Sending a code
 * goes through sendVerificationCode, and signing in goes through loginAndSync.
 */
package com.calnovan.ledgerpro.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.AccountSettingsEmailSection(
    emailInput: MutableState<String>,
    verifyCodeInput: MutableState<String>,
    scope: CoroutineScope,
    viewModel: LedgerViewModel,
    context: Context,
    loading: MutableState<Boolean>,
    loadingText: MutableState<String>,
    lastSentEmail: MutableState<String>,
) {
    SectionTitle("邮箱验证码登录", "登录成功后会自动完成一次云端同步。")
    SettingsTextField("邮箱地址", emailInput.value, { emailInput.value = it })
    OtpCodeField(
        verifyCodeInput.value,
        onValueChange = { verifyCodeInput.value = it },
        // Signs in straight from the code field.
        onComplete = {
            scope.launch {
                // This is the same loginAndSync call the login button makes, so completing the
                // code and tapping the button take one identical path with the same holders.
                loginAndSync(viewModel, context, loading, loadingText, emailInput, verifyCodeInput)
            }
        },
    )
    // The hint shows only once lastSentEmail holds non-blank text, and sendVerificationCode is the
    // only call here that is handed that holder.
    if (lastSentEmail.value.isNotBlank()) {
        Text(
            "最近一次验证码已发送到：${lastSentEmail.value}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Both buttons take weight(1f), so they split the row's width evenly on either side of the
        // 10dp gap.
        SecondaryButton("发送验证码", Modifier.weight(1f), onClick = {
            scope.launch {
                // The holders are passed in rather than their values, so the helper can set
                // loading, loadingText and lastSentEmail after it suspends.
                sendVerificationCode(viewModel, loading, loadingText, emailInput, context, lastSentEmail)
            }
        })
        PrimaryButton("立即登录", Modifier.weight(1f), onClick = {
            scope.launch {
                loginAndSync(viewModel, context, loading, loadingText, emailInput, verifyCodeInput)
            }
        })
    }
}
