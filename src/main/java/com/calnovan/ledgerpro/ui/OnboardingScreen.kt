/*
 * Runs the first-launch setup as four pages in a fixed order: welcome, daily reminder, monthly
 * budget and storage mode. The current page and every draft value live in saveable state inside
 * OnboardingScreen, and the Next/Back buttons move between pages by assigning the page. The
 * reminder and budget pages hand their state holders to helper steps that save the choice and
 * advance the page. The storage page ends either at once in local mode, or after an emailed code
 * and a login in cloud mode; both paths mark onboarding complete before calling onFinished. The
 * rest of the file holds the shared stage pieces used by every page: the full-screen colored
 * background with a loading dialog, the animation-title-body layout, the translucent card, the
 * white inputs and the footer buttons.
 */
package com.calnovan.ledgerpro.ui

import android.app.TimePickerDialog
import android.widget.Toast
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.Crossfade
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.animateLottieCompositionAsState
import com.airbnb.lottie.compose.rememberLottieComposition
import com.calnovan.ledgerpro.R
import com.calnovan.ledgerpro.model.StorageMode
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Hosts the whole onboarding flow and calls onFinished only after the view model has recorded
 * completion, on either the local or the cloud path. A busy flag and its message are shared by
 * every network call on the storage page, and they drive one loading dialog over the whole stage.
 */
@Composable
fun OnboardingScreen(viewModel: LedgerViewModel, padding: PaddingValues, onFinished: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Collected with lifecycle awareness, so it stops updating while the screen is stopped; here
    // it only changes the hint under the code field.
    val session by viewModel.accountSession.collectAsStateWithLifecycle()
    // Kept as the MutableState holder, not only as a delegated var, because the reminder and
    // budget helpers receive the holder and can set the next page themselves.
    val pageState = rememberSaveable { mutableStateOf(OnboardingPage.WELCOME) }
    var page by pageState
    var enableReminder by rememberSaveable { mutableStateOf(false) }
    // The reminder defaults to 21:00 until the picker changes it; hour and minute are saved
    // separately as ints so they survive recreation.
    val reminderHourState = rememberSaveable { mutableIntStateOf(21) }
    var reminderHour by reminderHourState
    val reminderMinuteState = rememberSaveable { mutableIntStateOf(0) }
    var reminderMinute by reminderMinuteState
    var budgetEnabled by rememberSaveable { mutableStateOf(false) }
    // The holder is passed to saveBudgetAndContinue, so it reads the same text the input field
    // writes.
    val budgetTextState = rememberSaveable { mutableStateOf("") }
    var budgetText by budgetTextState
    // Local storage is preselected, so a user who presses the final button without choosing
    // finishes without any email step.
    var storageSelecting by rememberSaveable { mutableStateOf(StorageMode.LOCAL) }
    var emailDraft by rememberSaveable { mutableStateOf("") }
    var codeDraft by rememberSaveable { mutableStateOf("") }
    // Holds the trimmed address the last code was sent to, and is empty when no code is pending
    // for the current address. It decides both the final button's label and whether that button
    // sends a code or verifies it.
    var sentEmail by rememberSaveable { mutableStateOf("") }
    // Uses plain remember rather than rememberSaveable, so after recreation the dialog starts
    // hidden instead of waiting on a coroutine that no longer exists.
    var loading by remember { mutableStateOf(false) }
    var loadingText by remember { mutableStateOf("正在努力加载…") }

    // Local shortcut that captures this screen's viewModel and onFinished; the order ensures the
    // caller leaves the screen only after the completion call has returned.
    suspend fun completeOnboarding() {
        viewModel.markOnboardingCompleted()
        onFinished()
    }

    // Shared by the automatic submit on the sixth digit and by the final button in cloud mode. It
    // launches its own coroutine, so callers return at once, and the loading flag covers only the
    // login call itself.
    fun submitCloudLogin() {
        scope.launch {
            loading = true
            loadingText = "正在登录并同步云端…"
            // The base URL is read at the moment of the call, not captured when the screen first
            // composed.
            val result = viewModel.loginWithEmailCode(context, viewModel.authBaseUrl.value, emailDraft, codeDraft)
            loading = false
            // The success value becomes the toast text, and onboarding then finishes in a separate
            // coroutine launched from the same scope.
            result.onSuccess {
                Toast.makeText(context, it, Toast.LENGTH_LONG).show()
                scope.launch {
                    completeOnboarding()
                }
            }.onFailure {
                // A rejected code is cleared so the user types a fresh one; because the field then
                // holds fewer than six digits, the next full entry triggers a new attempt.
                codeDraft = ""
                Toast.makeText(context, it.message ?: "验证码错误", Toast.LENGTH_LONG).show()
            }
        }
    }

    // Every page renders inside the same colored stage, so the loading dialog stays up across page
    // changes.
    FullscreenBlueStage(padding = padding, loading = loading, loadingText = loadingText) {
        // The incoming page slides in from a third of the width on the right while the outgoing
        // one slides a fifth of the width to the left, each with a fade. Going Back uses the same
        // directions as going forward.
        AnimatedContent(
            targetState = page,
            transitionSpec = {
                slideInHorizontally(animationSpec = tween(320)) { it / 3 } + fadeIn(animationSpec = tween(260)) togetherWith
                    slideOutHorizontally(animationSpec = tween(280)) { -it / 5 } + fadeOut(animationSpec = tween(220))
            },
            label = "onboarding"
        ) { currentPage ->
            when (currentPage) {
                // The welcome animation plays once and stops, unlike the later pages, which loop.
                OnboardingPage.WELCOME -> IntroStage(
                    rawRes = R.raw.welcome,
                    once = true,
                    title = "本地账本 + 可选飞书云同步",
                    body = "不注册、不登录，所有记账数据默认保存在本地。想多备份一层时，再选择云同步。",
                    footer = {
                        PrimaryStageButton(
                            text = "下一步",
                            modifier = Modifier.fillMaxWidth(),
                            onClick = { page = OnboardingPage.NOTIFICATION }
                        )
                    }
                )

                OnboardingPage.NOTIFICATION -> {
                    // Recomputed only when the hour or minute changes; for example, 9 and 5 give
                    // "09:05", and the default 21 and 0 give "21:00".
                    val reminderTimeLabel = remember(reminderHour, reminderMinute) {
                        "%02d:%02d".format(Locale.CHINA, reminderHour, reminderMinute)
                    }
                    // Keyed on the current time so the dialog reopens at the last chosen value;
                    // the final true makes the picker use 24-hour mode.
                    val reminderPicker = remember(context, reminderHour, reminderMinute) {
                        TimePickerDialog(
                            context,
                            { _, hour, minute ->
                                reminderHour = hour
                                reminderMinute = minute
                                // Picking a time also turns the reminder on, so choosing a time is
                                // enough without touching the switch.
                                enableReminder = true
                            },
                            reminderHour,
                            reminderMinute,
                            true
                        )
                    }
                    // Content shows the on/off switch and the chosen time; the footer's Next
                    // button decides which reminder step runs.
                    IntroStage(
                        rawRes = R.raw.reminder_alarm,
                        once = false,
                        title = "每日提示记账",
                        body = "如果想用通知提醒代替弹窗，也可以在这里打开每日提示。",
                        content = {
                            WhiteGlassCard {
                                Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                    SettingsSwitchRow(
                                        title = "开启通知提醒",
                                        subtitle = "每天提醒补录账单",
                                        checked = enableReminder,
                                        onCheckedChange = { enableReminder = it }
                                    )
                                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                        Column(modifier = Modifier.weight(1f)) {
                                            Text("提醒时间", fontWeight = FontWeight.SemiBold)
                                            Text(reminderTimeLabel, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                                        }
                                        // Shows the dialog remembered above, which was already
                                        // built with the current hour and minute.
                                        OutlinedButton(
                                            onClick = {
                                                reminderPicker.show()
                                            }
                                        ) {
                                            Text("修改")
                                        }
                                    }
                                }
                            }
                        },
                        footer = {
                            StageButtonRow(
                                leading = {
                                    SecondaryStageButton(
                                        text = "上一步",
                                        modifier = Modifier.weight(1f),
                                        onClick = { page = OnboardingPage.WELCOME }
                                    )
                                },
                                trailing = {
                                    PrimaryStageButton(
                                        text = "下一步",
                                        modifier = Modifier.weight(1f),
                                        onClick = {
                                            // Saves the choice (and schedules or cancels the daily
                                            // alarm), then moves on to the budget page.
                                            scope.launch {
                                                // Both steps receive the state holders themselves,
                                                // so they can read the chosen time and move the page
                                                // forward without a callback into this function.
                                                if (enableReminder) {
                                                    EnableReminderStep(viewModel, context, reminderHourState, reminderMinuteState, pageState).execute()
                                                } else {
                                                    SkipReminderStep(viewModel, context, reminderHourState, reminderMinuteState, pageState).execute()
                                                }
                                            }
                                        }
                                    )
                                }
                            )
                        }
                    )
                }

                // Budget page: the switch shows or hides the amount field, and Next either saves
                // through the helper or skips straight to storage.
                OnboardingPage.BUDGET -> IntroStage(
                    rawRes = R.raw.budget_notice,
                    once = false,
                    title = "月预算",
                    body = "可以先不设，后面也能在设置里随时开启或修改。",
                    content = {
                        WhiteGlassCard {
                            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                SettingsSwitchRow(
                                    title = "设置月预算",
                                    subtitle = "按月总预算进行超支提醒",
                                    checked = budgetEnabled,
                                    onCheckedChange = { budgetEnabled = it }
                                )
                                // Swaps between the amount field and a short skip note, so the
                                // field leaves the layout entirely while the switch is off.
                                Crossfade(targetState = budgetEnabled, label = "budgetInput") { enabled ->
                                    if (enabled) {
                                        WhiteOutlineInput(
                                            placeholder = "月预算金额",
                                            value = budgetText,
                                            onValueChange = { budgetText = it }
                                        )
                                    } else {
                                        Text(
                                            "先跳过这一步也可以。",
                                            color = Color.White.copy(alpha = 0.76f),
                                            style = MaterialTheme.typography.bodySmall
                                        )
                                    }
                                }
                            }
                        }
                    },
                    footer = {
                        StageButtonRow(
                            leading = {
                                SecondaryStageButton(
                                    text = "上一步",
                                    modifier = Modifier.weight(1f),
                                    onClick = { page = OnboardingPage.NOTIFICATION }
                                )
                            },
                            trailing = {
                                PrimaryStageButton(
                                    text = "下一步",
                                    modifier = Modifier.weight(1f),
                                    onClick = {
                                        // Blank text skips, a bad amount is refused with a message
                                        // and keeps this page, a good one is saved.
                                        if (budgetEnabled) {
                                            // Runs in a coroutine because saving may suspend; the
                                            // helper receives the text and page holders and
                                            // decides itself whether the page advances.
                                            scope.launch { saveBudgetAndContinue(viewModel, context, budgetTextState, pageState) }
                                        } else {
                                            // With the switch off, any typed amount stays in
                                            // budgetText but is not passed on to be saved.
                                            page = OnboardingPage.STORAGE
                                        }
                                    }
                                )
                            }
                        )
                    }
                )

                // Storage page: two choice tiles select the mode, and in cloud mode the email and
                // code fields plus a status line appear below them.
                OnboardingPage.STORAGE -> IntroStage(
                    rawRes = R.raw.choose,
                    once = false,
                    title = "默认只开本地记录",
                    body = "不登录不注册也可以直接使用。需要云备份时，再输入邮箱验证码登录。",
                    content = {
                        WhiteGlassCard {
                            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                CompactChoiceTile(
                                    label = "仅本地保存",
                                    description = "默认使用，不需要邮箱和验证码。",
                                    selected = storageSelecting == StorageMode.LOCAL,
                                    onClick = { storageSelecting = StorageMode.LOCAL }
                                )
                                CompactChoiceTile(
                                    label = "本地和云同步",
                                    description = "登录后接入飞书多维表格做备份。",
                                    selected = storageSelecting == StorageMode.CLOUD,
                                    onClick = { storageSelecting = StorageMode.CLOUD }
                                )
                                // Only cloud mode shows the fields; local mode crossfades to empty
                                // content.
                                Crossfade(targetState = storageSelecting, label = "storageMode") { mode ->
                                    if (mode == StorageMode.CLOUD) {
                                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                            WhiteOutlineInput(
                                                placeholder = "邮箱地址",
                                                value = emailDraft,
                                                onValueChange = {
                                                    emailDraft = it
                                                    // A changed address needs a new code, so the button sends again.
                                                    if (it.trim() != sentEmail) sentEmail = ""
                                                }
                                            )
                                            // No onComplete is passed; the login starts from
                                            // onValueChange instead.
                                            OtpCodeFieldWhite(
                                                value = codeDraft,
                                                onValueChange = { value ->
                                                    codeDraft = value.filter(Char::isDigit).take(6)
                                                    // Log in as soon as a full six-digit code is entered
                                                    if (codeDraft.length == 6) {
                                                        submitCloudLogin()
                                                    }
                                                }
                                            )
                                            Text(
                                                text = when {
                                                    // A signed-in session takes priority over a pending
                                                    // code in the hint; otherwise the hint shows where
                                                    // the last code went, or what Next will do.
                                                    session != null -> "当前：${session?.email}"
                                                    sentEmail.isNotBlank() -> "验证码已发送至 $sentEmail"
                                                    else -> "点击下一步后将向该邮箱发送 6 位验证码"
                                                },
                                                color = Color.White.copy(alpha = 0.76f),
                                                style = MaterialTheme.typography.bodySmall
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    },
                    footer = {
                        StageButtonRow(
                            leading = {
                                SecondaryStageButton(
                                    text = "上一步",
                                    modifier = Modifier.weight(1f),
                                    onClick = { page = OnboardingPage.BUDGET }
                                )
                            },
                            trailing = {
                                PrimaryStageButton(
                                    text = when (storageSelecting) {
                                        StorageMode.LOCAL -> "进入记账"
                                        // In cloud mode the label follows sentEmail: "send code"
                                        // until a send succeeds, then "verify and enter".
                                        StorageMode.CLOUD -> if (sentEmail.isBlank()) "发送验证码" else "校验并进入"
                                    },
                                    modifier = Modifier.weight(1f),
                                    onClick = {
                                        scope.launch {
                                            // The reminder and the budget were saved on their own
                                            // pages.
                                            // Local mode finishes at once. Cloud mode takes two
                                            // presses: the first sends the code, and the second
                                            // verifies it through the same path as the automatic
                                            // six-digit submit.
                                            if (storageSelecting == StorageMode.LOCAL) {
                                                // Local mode only records completion; no email, code
                                                // or network call is involved.
                                                completeOnboarding()
                                            } else if (sentEmail.isBlank()) {
                                                // The message is set before the dialog appears, so
                                                // it never shows the previous text.
                                                loadingText = "正在发送验证码…"
                                                loading = true
                                                // The draft is sent as typed, while the stored
                                                // sentEmail below is the trimmed form used for the
                                                // change check in the email field.
                                                val result = viewModel.sendEmailCode(viewModel.authBaseUrl.value, emailDraft)
                                                loading = false
                                                result.onSuccess {
                                                    // Only a successful send records the address, so
                                                    // after a failure the button still reads "send code"
                                                    // and the next press sends again.
                                                    sentEmail = emailDraft.trim()
                                                    Toast.makeText(context, it, Toast.LENGTH_LONG).show()
                                                }.onFailure {
                                                    // Falls back to a fixed message when the exception
                                                    // carries none.
                                                    Toast.makeText(context, it.message ?: "验证码发送失败", Toast.LENGTH_LONG).show()
                                                }
                                            } else {
                                                // Goes through submitCloudLogin, so the loading
                                                // dialog, error toast and code clearing behave the
                                                // same as with the automatic submit.
                                                submitCloudLogin()
                                            }
                                        }
                                    }
                                )
                            }
                        )
                    }
                )
            }
        }
    }
}

/**
 * Does the same two steps as the local helper inside OnboardingScreen, but takes the view model
 * and callback as parameters: it records completion first and calls onFinished only after that
 * call returns.
 */
internal suspend fun completeOnboarding(viewModel: LedgerViewModel, onFinished: () -> Unit) {
    viewModel.markOnboardingCompleted()
    onFinished()
}

/** A storage choice on the dark stage: title and one line, outlined, filled lightly when chosen. */
@Composable
private fun CompactChoiceTile(
    label: String,
    description: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    // Selection changes both the fill (22% white versus transparent) and the border strength (90%
    // versus 40% white), so the chosen tile stands out even on the colored stage.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = if (selected) Color.White.copy(alpha = 0.22f) else Color.Transparent,
        border = BorderStroke(1.dp, Color.White.copy(alpha = if (selected) 0.9f else 0.4f))
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Text(text = label, color = Color.White, fontWeight = FontWeight.SemiBold)
            Text(text = description, color = Color.White.copy(alpha = 0.76f), style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** The two footer buttons of a stage side by side. */
@Composable
private fun StageButtonRow(
    leading: @Composable RowScope.() -> Unit,
    trailing: @Composable RowScope.() -> Unit
) {
    // Both slots run in RowScope, so the buttons can use weight(1f); with two weights of 1 they
    // split the width equally around the 12dp gap.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        leading()
        trailing()
    }
}

/**
 * Fills the screen with the theme's primary color and adds 24dp to the top and bottom insets from
 * the parent's padding, so content clears the system bars with a margin. Sides get a fixed 24dp.
 */
@Composable
private fun FullscreenBlueStage(
    padding: PaddingValues,
    loading: Boolean,
    loadingText: String,
    content: @Composable BoxScope.() -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.primary)
            .padding(
                start = 24.dp,
                end = 24.dp,
                top = padding.calculateTopPadding() + 24.dp,
                bottom = padding.calculateBottomPadding() + 24.dp
            )
    ) {
        content()
    }
    // Emitted after the Box rather than inside it, so it is not part of the padded content;
    // visibility and text come straight from the caller's loading state.
    AppLoadingDialog(visible = loading, message = loadingText)
}

/**
 * Lays out one onboarding page: a looping or single-play animation, a centered title and body,
 * optional content under them, and a footer pinned to the bottom.
 */
@Composable
internal fun IntroStage(
    rawRes: Int,
    once: Boolean,
    title: String,
    body: String,
    content: (@Composable () -> Unit)? = null,
    footer: @Composable () -> Unit
) {
    // The composition loads from the raw resource and may be null while loading, in which case the
    // animation simply has nothing to draw yet.
    val composition by rememberLottieComposition(LottieCompositionSpec.RawRes(rawRes))
    // once maps to a single play, otherwise to an endless loop; the welcome page passes true and
    // the others pass false.
    val animationState = animateLottieCompositionAsState(
        composition = composition,
        iterations = if (once) 1 else LottieConstants.IterateForever
    )

    // SpaceBetween over three children keeps the 8dp spacer at the top and the footer at the
    // bottom, with the middle block placed between them, so the buttons stay fixed whatever the
    // content height.
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.SpaceBetween
    ) {
        Spacer(modifier = Modifier.height(8.dp))
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            // Progress is passed as a lambda, so it is read when the animation draws instead of
            // recomposing this function on every frame; the size is 48% of the width and 180dp
            // high.
            LottieAnimation(
                composition = composition,
                progress = { animationState.progress },
                modifier = Modifier
                    .fillMaxWidth(0.48f)
                    .height(180.dp)
            )
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    text = title,
                    color = Color.White,
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
                Text(
                    text = body,
                    color = Color.White.copy(alpha = 0.86f),
                    style = MaterialTheme.typography.bodyLarge,
                    textAlign = TextAlign.Center
                )
            }
            // Pages without extra controls pass null, and nothing is added below the body.
            content?.invoke()
        }
        footer()
    }
}

/**
 * A 14% white surface over the stage color, used on each page that has controls; the 10dp by 6dp
 * inner padding keeps the rows off the rounded 24dp edges.
 */
@Composable
internal fun WhiteGlassCard(content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = Color.White.copy(alpha = 0.14f)
    ) {
        Box(modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)) {
            content()
        }
    }
}

/**
 * Single-line field in white on a transparent container so the stage color shows through; the
 * unfocused border is slightly dimmer than the focused one.
 */
@Composable
internal fun WhiteOutlineInput(
    placeholder: String,
    value: String,
    onValueChange: (String) -> Unit
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = {
            Text(
                text = placeholder,
                color = Color.White.copy(alpha = 0.72f)
            )
        },
        singleLine = true,
        shape = RoundedCornerShape(22.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.White,
            unfocusedTextColor = Color.White,
            cursorColor = Color.White,
            focusedBorderColor = Color.White,
            unfocusedBorderColor = Color.White.copy(alpha = 0.82f),
            focusedContainerColor = Color.Transparent,
            unfocusedContainerColor = Color.Transparent
        )
    )
}

/**
 * Gives the shared OTP field white borders and text on a transparent container, forwarding
 * onComplete as given.
 */
@Composable
internal fun OtpCodeFieldWhite(
    value: String,
    onValueChange: (String) -> Unit,
    onComplete: ((String) -> Unit)? = null
) {
    OtpCodeField(
        value = value,
        onValueChange = onValueChange,
        onComplete = onComplete,
        borderColor = Color.White.copy(alpha = 0.82f),
        focusedBorderColor = Color.White,
        textColor = Color.White,
        containerColor = Color.Transparent
    )
}

/**
 * White button with primary-colored text for the forward action; the disabled colors apply only
 * when a caller passes enabled = false, which no page here does.
 */
@Composable
internal fun PrimaryStageButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.height(54.dp),
        shape = RoundedCornerShape(22.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.White,
            contentColor = MaterialTheme.colorScheme.primary,
            disabledContainerColor = Color.White.copy(alpha = 0.28f),
            disabledContentColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.45f)
        )
    ) {
        Text(text = text, fontWeight = FontWeight.Bold)
    }
}

/**
 * Translucent white button for Back; it has the same 54dp height and 22dp corners as the primary
 * button, so the two line up in the footer row.
 */
@Composable
internal fun SecondaryStageButton(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Button(
        onClick = onClick,
        modifier = modifier.height(54.dp),
        shape = RoundedCornerShape(22.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.White.copy(alpha = 0.16f),
            contentColor = Color.White
        )
    ) {
        Text(text = text, fontWeight = FontWeight.SemiBold)
    }
}
