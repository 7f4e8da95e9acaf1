/*
 * Renders one onboarding stage at a time, using state that the caller owns. Each OnboardingPage
 * value maps to an IntroStage with its own animation resource, title, body, optional content and
 * footer. The class keeps only references to State objects, so the child sections built here read
 * and write the same values. A change made in one section, such as the reminder time, budget
 * switch or storage choice, recomposes the body text picked in this class. Page changes happen
 * inside the child buttons through the shared page state, and onFinished is handed to the cloud
 * content and to both completion calls in the storage footer.
 */
package com.calnovan.ledgerpro.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calnovan.ledgerpro.R
import com.calnovan.ledgerpro.model.StorageMode
import kotlinx.coroutines.launch

/**
 * Every value arrives as a constructor parameter rather than being remembered here. The values
 * therefore live as long as the caller keeps them.
 */
private class OnboardingPageContent(
    private val page: androidx.compose.runtime.MutableState<OnboardingPage>,
    private val reminderEnabled: androidx.compose.runtime.MutableState<Boolean>,
    private val reminderHour: androidx.compose.runtime.MutableIntState,
    private val reminderMinute: androidx.compose.runtime.MutableIntState,
    private val context: android.content.Context,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val viewModel: LedgerViewModel,
    private val budgetEnabled: androidx.compose.runtime.MutableState<Boolean>,
    private val budgetInput: androidx.compose.runtime.MutableState<String>,
    private val storageChoice: androidx.compose.runtime.MutableState<StorageMode>,
    private val emailInput: androidx.compose.runtime.MutableState<String>,
    private val lastSentEmail: androidx.compose.runtime.MutableState<String>,
    private val verifyCodeInput: androidx.compose.runtime.MutableState<String>,
    private val onFinished: () -> Unit,
    private val loading: androidx.compose.runtime.MutableState<Boolean>,
    private val loadingText: androidx.compose.runtime.MutableState<String>,
    private val accountSession: androidx.compose.runtime.State<com.calnovan.ledgerpro.model.AccountSession?>
) {
	@Composable
	operator fun invoke(animatedVisibilityScope: AnimatedContentScope, current: OnboardingPage) {
        // Body strings and footer rows are recomputed on every recomposition from the current
        // state values, not cached per page.
        when (current) {
            OnboardingPage.WELCOME -> IntroStage(
                rawRes = R.raw.quick_add_again,
                once = true,
                title = "你好！欢迎使用波普记账",
                body = "用几个步骤来完成你的偏好设置吧！",
                footer = {
                    StartSetupButton(page).Content()
                }
            )

            // The time shows in the body only while reminders are on, and %02d pads both parts.
            // For example, hour 7 and minute 5 produce 07:05. ReminderEnabledSection gets the same
            // hour and minute states, so a new pick there updates this sentence.
            OnboardingPage.NOTIFICATION -> IntroStage(
                rawRes = R.raw.onboarding_notify,
                once = true,
                title = "偏好设置",
                body = if (reminderEnabled.value) {
                    "每天 ${String.format("%02d:%02d", reminderHour.intValue, reminderMinute.intValue)} 提醒你记一笔。"
                } else {
                    "是否需要每天通知你记账？"
                },
                content = {
                    ReminderEnabledSection(reminderEnabled, context, reminderHour, reminderMinute).Content()
                },
                footer = {
                    OnboardingReminderButtons(reminderEnabled, scope, viewModel, reminderHour, reminderMinute, context, page)
                }
            )

            // The body switches from asking whether to enable a budget to asking for the month's
            // total once budgetEnabled turns true. OnboardingBudgetInput and the button row
            // receive that same state.
            OnboardingPage.BUDGET -> IntroStage(
                rawRes = R.raw.onboarding_budget,
                once = true,
                title = "预算设置",
                body = if (budgetEnabled.value) {
                    "输入你本月希望控制的总预算。"
                } else {
                    "是否启用预算设置？"
                },
                content = {
                    OnboardingBudgetInput(budgetInput, budgetEnabled)
                },
                footer = {
                    SetupFlowStageButtonsBottomRow(budgetEnabled, page, scope, budgetInput, viewModel, context)
                }
            )

            // This stage passes once = false, while the other three stages pass true.
            OnboardingPage.STORAGE -> IntroStage(
                rawRes = R.raw.onboarding_cloud,
                once = false,
                title = "存储方式",
                body = if (storageChoice.value == StorageMode.CLOUD) {
                    "选择云端记账后，你的账本会和当前邮箱绑定。"
                } else {
                    "你更喜欢私密的本地记账，还是安心的云端记账？"
                },
                content = {
                    OnboardingCloudContent(
                        storageChoice,
                        emailInput,
                        scope,
                        viewModel,
                        lastSentEmail,
                        context,
                        verifyCodeInput,
                        onFinished,
                        loading,
                        loadingText,
                    )()
                },
                footer = {
                    if (storageChoice.value == StorageMode.CLOUD && accountSession.value == null) {
                        // While cloud is chosen but accountSession is still null, the primary
                        // button is disabled. The footer then offers no way forward until a
                        // session appears or the user switches back to local.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            SecondaryStageButton("本地记账", Modifier.weight(1f)) {
                                // This press only flips the choice to local and does not finish
                                // onboarding. Once the else row is shown, a second press on the
                                // local button launches completeLocalOnboarding.
                                storageChoice.value = StorageMode.LOCAL
                            }
                            PrimaryStageButton(
                                text = "等待登录",
                                modifier = Modifier.weight(1f),
                                enabled = false
                            ) {}
                        }
                    } else {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            SecondaryStageButton("本地记账", Modifier.weight(1f)) {
                                // The call is launched on the passed scope, so the click handler
                                // returns at once.
                                scope.launch {
                                    completeLocalOnboarding(viewModel, onFinished)
                                }
                            }
                            // The label follows the choice: with cloud chosen, which in this
                            // branch means a session exists, it leads into the app; otherwise it
                            // offers cloud.
                            PrimaryStageButton(
                                text = if (storageChoice.value == StorageMode.CLOUD) "进入开屏" else "云端记账",
                                modifier = Modifier.weight(1f)
                            ) {
                                // Tracing from local: the first press sets CLOUD. With no session,
                                // recomposition swaps in the waiting row. With a session, the
                                // label changes, and the next press launches cloudLoginCompletion.
                                if (storageChoice.value == StorageMode.CLOUD && accountSession.value != null) {
                                    scope.launch {
                                        cloudLoginCompletion(viewModel, onFinished)
                                    }
                                } else {
                                    storageChoice.value = StorageMode.CLOUD
                                }
                            }
                        }
                    }
                }
            )
        }
    }
}
