/*
 * Shows the primary start button, which moves onboarding to the notification page.
 */
package com.calnovan.ledgerpro.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** 进入提醒设置页 */
internal class StartSetupButton(private val page: MutableState<OnboardingPage>) {
    /** 主按钮：开始设置 */
    @Composable
    fun Content() {
        // This is remembered per page holder, so recompositions reuse one click lambda.
        val setPage = remember(page) { { page.value = OnboardingPage.NOTIFICATION } }
        PrimaryStageButton("开始设置", onClick = setPage)
    }
}
