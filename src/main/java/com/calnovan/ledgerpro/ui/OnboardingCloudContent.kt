/*
 * Shows the cloud-storage step of onboarding and runs the email-code login. OnboardingCloudContent
 * holds MutableState holders from its caller, so edits made here reach every other reader of those
 * holders. Its composable invoke draws the email, send-code and code inputs only while CLOUD is
 * selected. submitCloudLogin sets the shared loading flag and text around the view model login,
 * then reports the result by toast.
 */
package com.calnovan.ledgerpro.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.calnovan.ledgerpro.model.StorageMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class OnboardingCloudContent(
    private val storageChoice: MutableState<StorageMode>,
    private val emailInput: MutableState<String>,
    private val scope: CoroutineScope,
    private val viewModel: LedgerViewModel,
    private val lastSentEmail: MutableState<String>,
    private val context: Context,
    private val verifyCodeInput: MutableState<String>,
    private val onFinished: () -> Unit,
    private val loading: MutableState<Boolean>,
    private val loadingText: MutableState<String>
) {
    /**
     * The operator invoke lets an instance be called like a composable function, as content().
     */
    @Composable
    operator fun invoke() {
        if (storageChoice.value == StorageMode.CLOUD) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                WhiteOutlineInput(
                    placeholder = "输入云端邮箱",
                    value = emailInput.value,
                    onValueChange = { emailInput.value = it }
                )
                // The sent-to hint appears only once lastSentEmail is non-blank, and that state is
                // passed to sendVerificationCode below.
                if (lastSentEmail.value.isNotBlank()) {
                    Text(
                        text = "验证码已发送到：${lastSentEmail.value}",
                        style = MaterialTheme.typography.bodySmall,
                        color = Color.White.copy(alpha = 0.78f),
                        textAlign = TextAlign.Center
                    )
                }
                SecondaryStageButton(
                    text = "发送验证码",
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        scope.launch { sendVerificationCode(viewModel, loading, loadingText, emailInput, context, lastSentEmail) }
                    }
                )
                // OtpCodeFieldWhite decides when to call the trailing lambda, which submits the
                // email and code the states hold at that moment.
                OtpCodeFieldWhite(value = verifyCodeInput.value, onValueChange = { verifyCodeInput.value = it }) {
                    submitCloudLogin(scope, viewModel, context, loading, loadingText, emailInput, verifyCodeInput, onFinished)
                }
            }
        }
    }
}

/** 用邮箱和 6 位验证码登录并同步云端；成功后完成引导，失败时清空验证码。 */
internal fun submitCloudLogin(
    scope: CoroutineScope,
    viewModel: LedgerViewModel,
    context: Context,
    loading: MutableState<Boolean>,
    loadingText: MutableState<String>,
    emailInput: MutableState<String>,
    verifyCodeInput: MutableState<String>,
    onFinished: () -> Unit
) {
    scope.launch {
        loadingText.value = "正在登录并同步云端…"
        // The label is written before the flag, so any reader sees the new text as soon as loading
        // turns on.
        loading.value = true
        val result = viewModel.loginWithEmailCode(context, viewModel.authBaseUrl.value, emailInput.value, verifyCodeInput.value)
        // Loading is cleared before branching, so both the success and failure paths run with it
        // off.
        loading.value = false
        result.onSuccess {
            Toast.makeText(context, it, Toast.LENGTH_LONG).show()
            cloudLoginCompletion(viewModel, onFinished)
        }.onFailure {
            // A failed attempt empties the code field so the next entry starts fresh, while the
            // email is kept.
            verifyCodeInput.value = ""
            // An exception with no message falls back to a generic wrong-code text.
            Toast.makeText(context, it.message ?: "验证码错误", Toast.LENGTH_LONG).show()
        }
    }
}
