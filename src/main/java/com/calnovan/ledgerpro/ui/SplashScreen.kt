/*
 * Shows a splash stage and decides when to offer the way forward. The public SplashScreen hands
 * its three arguments unchanged to the private SplashStage. SplashStage keeps three remembered
 * flags. One effect resets them and, once ready is true, arms pendingContinue after a delay. A
 * second effect, re-run on each progress change, turns that arm into a visible button once the
 * looping animation gets near its end. The button stops playback, pins the animation to its final
 * frame and passes clicks to onContinue.
 */
package com.calnovan.ledgerpro.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.animateLottieCompositionAsState
import com.airbnb.lottie.compose.rememberLottieComposition
import com.calnovan.ledgerpro.R
import kotlinx.coroutines.delay

/**
 * 渲染开屏阶段界面。
 *
 * **功能**: 展示开屏 Lottie 动画、状态标题与进入按钮。
 *
 * **限制**:
 * - 该函数只负责装配阶段组件，不直接运行开屏遮罩的定时状态逻辑。
 * - 开屏展示与动画收尾时序由 [SplashStage] 内部根据 `ready` 与动画进度统一管理。
 *
 * @param ready 总体就绪状态；为 true 时开始收尾计时
 * @param showForegroundHero 为 true 时标题显示重新载入文案
 * @param onContinue 用户点击继续按钮后通知上层切换主题内容
 */
@Composable
fun SplashScreen(
    ready: Boolean,
    showForegroundHero: Boolean,
    onContinue: () -> Unit
) {
    // Holds no state of its own, so each SplashScreen in composition gets one SplashStage whose
    // remembered flags last across recompositions.
    SplashStage(
        ready = ready,
        showForegroundHero = showForegroundHero,
        onContinue = onContinue
    )
}

/**
 * 渲染开屏遮罩阶段并执行动画收尾。
 *
 * **功能**: 在开屏阶段展示 loading 动画、进入按钮以及主题切换时序。
 *
 * **限制**:
 * - `ready=true` 之后不会立刻露出按钮，先等待 3 秒，再等动画播到 96% 之后才显示按钮。
 * - 按钮显示后动画停止播放并固定在最后一帧。
 *
 * @param ready 为 true 后才开始收尾计时并最终显示按钮
 * @param showForegroundHero 为 true 时标题显示重新载入文案
 * @param onContinue 用户点击按钮后通知上层真正切换主主题
 */
@Composable
private fun SplashStage(
    ready: Boolean,
    showForegroundHero: Boolean,
    onContinue: () -> Unit
) {
    // 收尾计时结束后 loading 文案退场
    var showLoadingText by remember { mutableStateOf(true) }
    // This one flag halts Lottie playback, pins the drawn frame to 1f and reveals the button.
    var showContinueButton by remember { mutableStateOf(false) }
    // 计时结束、等待动画进度到达终点片段
    var pendingContinue by remember { mutableStateOf(false) }
    val composition by rememberLottieComposition(
        LottieCompositionSpec.RawRes(R.raw.quick_add_again)
    )
    // 按钮出现前无限循环播放，按钮出现后停止
    val progress by animateLottieCompositionAsState(
        composition,
        isPlaying = !showContinueButton,
        iterations = LottieConstants.IterateForever
    )

    // 每次参数变化都重置为初始状态；ready 成立后等待 3 秒再进入收尾等待
    LaunchedEffect(ready, showForegroundHero) {
        // The reset is needed because a change of either key must hide an already shown button and
        // restart the wait. For example, if showForegroundHero flips while the button is visible,
        // the button hides and the three-second timer starts again.
        showLoadingText = true
        showContinueButton = false
        pendingContinue = false
        // When ready is false the run ends after the reset, so nothing is armed. A delay still
        // running from an earlier run was cancelled when the key changed.
        if (!ready) return@LaunchedEffect

        // If either key changes during this wait, this run is cancelled, so the two assignments
        // below never come from a stale run.
        delay(3_000)
        showLoadingText = false
        pendingContinue = true
    }

    // 只有计时已结束、动画进度也覆盖到终点局部片段时，才露出按钮。
    LaunchedEffect(pendingContinue, progress) {
        if (!pendingContinue) return@LaunchedEffect
        // Worked case: the timer ends at progress 0.40, so each check returns until the loop
        // passes 0.96. If the timer ends at 0.98, the button shows on the first check.
        if (progress < 0.96f) return@LaunchedEffect
        showContinueButton = true
        // Clearing the arm stops later progress values from running this again. Only a fresh run
        // of the first effect can arm it anew.
        pendingContinue = false
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.primary)
            .padding(horizontal = 24.dp, vertical = 24.dp)
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 动画本身和 loading 文案一起居中；按钮再独立贴到底部。
            Box(
                modifier = Modifier
                    .weight(1f),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // 按钮出现后固定显示最后一帧
                    LottieAnimation(
                        composition = composition,
                        progress = { if (showContinueButton) 1f else progress },
                        modifier = Modifier.fillMaxWidth(0.42f)
                    )

                    // Only the headline text depends on showForegroundHero. The same key also
                    // restarts the timing effect.
                    Text(
                        text = if (showForegroundHero) "正在重新载入开屏演示" else "首次进入时页面需要加载",
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.headlineSmall
                    )

                    // This hides as soon as the timer ends, before the button appears, so the gap
                    // can last up to one animation loop.
                    AnimatedVisibility(
                        visible = showLoadingText,
                        enter = fadeIn(tween(220)),
                        exit = fadeOut(tween(260))
                    ) {
                        Text(
                            text = "Loading...",
                            color = Color.White.copy(alpha = 0.96f),
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.titleMedium
                        )
                    }
                }
            }

            AnimatedVisibility(
                visible = showContinueButton,
                enter = fadeIn(tween(320)),
                exit = fadeOut(tween(180))
            ) {
                // The click goes straight to the caller, and this stage changes none of its own
                // flags. The button stays until the caller changes the parameters or removes the
                // stage.
                Button(
                    onClick = onContinue,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(22.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.White,
                        contentColor = MaterialTheme.colorScheme.primary
                    )
                ) {
                    Text(
                        text = "进入小伙算账",
                        fontWeight = FontWeight.ExtraBold,
                        letterSpacing = 0.5.sp
                    )
                }
            }
        }
    }
}
