/*
 * Builds the app's root screen: until the view model reports it is ready and has a start
 * destination, only a plain background is shown; after that, a Scaffold hosts the navigation graph
 * under a custom bottom dock. The dock items come from appBottomItems, choose their icons through
 * dockAnimationRes, and each one draws and animates itself in DockBarItem. A long press on the
 * center item opens a chooser that starts the camera or gallery, and the result is handed to the
 * import helpers in a coroutine. Two effects at the root raise a low-budget notice at most once
 * per month and record app activation once the app is ready.
 */
package com.calnovan.ledgerpro.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.airbnb.lottie.compose.LottieAnimatable
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.rememberLottieComposition
import com.calnovan.ledgerpro.R
import com.calnovan.ledgerpro.model.ThemeMode
import com.calnovan.ledgerpro.reminder.BudgetAlertNotifier
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun LedgerApp(viewModel: LedgerViewModel) {
    val navController = rememberNavController()
    val currentBackStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = currentBackStackEntry?.destination?.route ?: "home"
    val appReady by viewModel.appReady.collectAsStateWithLifecycle()
    val startDestination by viewModel.startDestination.collectAsStateWithLifecycle()

    // The early return means nothing below this line is composed before readiness, so the
    // launchers, effects and dock are only created once appReady is true.
    if (!appReady) {
        AppBackground {
            // 启动阶段用空白背景承接系统启动页
        }
        return
    }

    // A ready app with no start destination yet draws nothing at all, not even the background,
    // until the flow emits a value.
    val resolvedStartDestination = startDestination ?: return

    // Uses prefixes so that routes carrying arguments, such as an editor route with a query part,
    // also hide the dock.
    val shouldShowBottomBar = !currentRoute.startsWith("editor") &&
        !currentRoute.startsWith("splash") &&
        !currentRoute.startsWith("onboarding")

    val themeMode by viewModel.themeMode.collectAsStateWithLifecycle()
    // This flag only picks the dock icon set and the label emphasis; it is not applied to
    // MaterialTheme here.
    val dark = when (themeMode) {
        ThemeMode.DARK -> true
        ThemeMode.LIGHT -> false
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
    }

    val budgetOverview by viewModel.budgetOverview.collectAsStateWithLifecycle()
    val budgetAlertThreshold by viewModel.budgetAlertThreshold.collectAsStateWithLifecycle()
    val budgetAlertMonth by viewModel.budgetAlertMonth.collectAsStateWithLifecycle()

    val items = appBottomItems()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    var showImportChooser by remember { mutableStateOf(false) }

    // GetContent hands back null when the user backs out, so nothing is imported. The work runs in
    // the composition's scope, so it is cancelled if LedgerApp leaves composition.
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            scope.launch {
                importGalleryImage(
                    context = context,
                    uri = uri,
                    viewModel = viewModel,
                    nav = navController,
                )
            }
        }
    }
    // TakePicturePreview returns a small in-memory Bitmap instead of a file, or null if the
    // capture is cancelled.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        if (bitmap != null) {
            scope.launch {
                handleCapturedBitmap(
                    bitmap = bitmap,
                    viewModel = viewModel,
                    context = context,
                    nav = navController,
                )
            }
        }
    }

    // Fires at most once per budget month. After a notice, markBudgetAlertMonth stores monthKey,
    // so later drops in the same month stay silent. For example, with a threshold of 200 and 150
    // remaining in a new month, one notice is sent, and a later drop to 100 in that month sends
    // none. A null remain, or a threshold of zero or less, turns the alert off. Nothing is decided
    // until the stored alerted month has been read (null before that).
    LaunchedEffect(budgetOverview.totalRemain, budgetAlertThreshold, budgetOverview.monthKey, budgetAlertMonth) {
        // No notice is possible while the overview has no remaining amount for the month.
        val remain = budgetOverview.totalRemain ?: return@LaunchedEffect
        // Until the stored month has loaded, comparing against it could send a second notice for a
        // month that was already alerted.
        val alertedMonth = budgetAlertMonth ?: return@LaunchedEffect
        if (budgetAlertThreshold <= 0.0) return@LaunchedEffect
        if (remain <= budgetAlertThreshold && budgetOverview.monthKey != alertedMonth) {
            BudgetAlertNotifier.notifyLowBudget(context, remain, budgetAlertThreshold)
            viewModel.markBudgetAlertMonth(budgetOverview.monthKey)
        }
    }

    // Keyed on appReady, so the activation call runs each time the app becomes ready while this
    // screen is composed, not on every recomposition.
    LaunchedEffect(appReady) {
        if (appReady) {
            viewModel.trackAppActivation(context)
        }
    }

    // The container is transparent so that the gradient from AppBackground shows behind both the
    // pages and the dock.
    Scaffold(
        bottomBar = {
            if (shouldShowBottomBar) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Every item gets the long-press callback, but only the center "editor" item
                    // wires it to combinedClickable, so only that item opens the import chooser.
                    items.forEach { item ->
                        DockBarItem(
                            item = item,
                            iconRes = dockAnimationRes(dark, item),
                            selected = routeSelected(currentRoute, item.route),
                            isCenter = item.route.startsWith("editor"),
                            highlighted = dark,
                            onClick = {
                                if (!routeSelected(currentRoute, item.route)) {
                                    // Tapping the item that is already selected does nothing. For
                                    // example, on "stats?x=1" the stats item counts as selected
                                    // because routeSelected drops the query part. launchSingleTop
                                    // stops a second copy of the same route being stacked on top.
                                    navController.navigate(item.route) { launchSingleTop = true }
                                }
                            },
                            onLongClick = { showImportChooser = true },
                        )
                    }
                }
            }
        },
        containerColor = Color.Transparent,
    ) { innerPadding ->
        AppBackground {
            // rememberUpdatedState is applied inside this helper, so the nav host receives a State
            // that follows appReady instead of a fixed Boolean.
            LedgerAppContent(
                navController = navController,
                resolvedStartDestination = resolvedStartDestination,
                model = viewModel,
                innerPadding = innerPadding,
                appReady = appReady,
                scope = scope,
            )
        }
    }

    // The dialog closes itself before either launcher starts. Camera is the confirm action, while
    // gallery and cancel share the dismiss slot.
    if (showImportChooser) {
        AlertDialog(
            onDismissRequest = { showImportChooser = false },
            title = { Text(text = S.TITLE_IMPORT_CHOOSE) },
            text = { Text(text = S.TEXT_IMPORT_CHOOSE) },
            confirmButton = {
                TextButton(
                    onClick = {
                        showImportChooser = false
                        cameraLauncher.launch(null)
                    },
                ) { Text(text = S.ACTION_IMPORT_CAMERA) }
            },
            dismissButton = {
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                    TextButton(
                        onClick = {
                            showImportChooser = false
                            galleryLauncher.launch("image/*")
                        },
                    ) {
                        Text(text = S.ACTION_IMPORT_GALLERY)
                    }
                    TextButton(onClick = { showImportChooser = false }) {
                        Text(text = S.ACTION_CANCEL)
                    }
                }
            },
        )
    }
}

// 深色主题下主要底栏图标使用深色动画资源
internal fun dockAnimationRes(dark: Boolean, item: BottomItem): Int = when {
    // Only these four routes have dark variants; "editor" and any other route keep
    // item.animationRes in both themes.
    dark && item.route == "home" -> R.raw.dock_home_dark
    dark && item.route == "stats" -> R.raw.dock_stats_dark
    dark && item.route == "search" -> R.raw.dock_search_dark
    dark && item.route == "settings" -> R.raw.dock_profile_dark
    else -> item.animationRes
}

/** LedgerApp 中显示的文字。 */
internal object S {
    const val TITLE_IMPORT_CHOOSE = "图片记账"
    const val TEXT_IMPORT_CHOOSE = "选择拍照或从相册选择账单图片"
    const val ACTION_IMPORT_CAMERA = "拍照"
    const val ACTION_IMPORT_GALLERY = "相册"
    const val ACTION_CANCEL = "取消"
}

/** 底栏的一项；中间的 "editor" 项不显示文字。 */
data class BottomItem(val route: String, val label: String, val animationRes: Int)

/**
 * List order is dock order, which puts "editor" third of five, in the middle, where DockBarItem
 * draws it as the larger center button.
 */
internal fun appBottomItems(): List<BottomItem> = listOf(
    BottomItem("home", "首页", R.raw.dock_home),
    BottomItem("stats", "统计", R.raw.dock_stats),
    BottomItem("editor", "记一笔", R.raw.dock_add),
    BottomItem("search", "搜索", R.raw.dock_search),
    BottomItem("settings", "我的", R.raw.dock_profile),
)

/** 当前路由（可带 "?参数" 模板）是否就是该底栏项的路由。 */
internal fun routeSelected(route: String?, itemRoute: String): Boolean = route?.substringBefore('?') == itemRoute

/** LedgerApp 的页面区域：导航图。 */
@Composable
internal fun LedgerAppContent(
    navController: NavHostController,
    resolvedStartDestination: String,
    model: LedgerViewModel,
    innerPadding: PaddingValues,
    appReady: Boolean,
    scope: CoroutineScope,
) {
    // The State object is kept across recompositions and always holds the latest appReady, so code
    // inside the nav host that reads it later sees the current value.
    val appReadyState = rememberUpdatedState(appReady)
    LedgerAppNavHostContent(
        nav = navController,
        resolvedStart = resolvedStartDestination,
        viewModel = model,
        padding = innerPadding,
        appReady = appReadyState,
        scope = scope,
    )
}

/**
 * Draws one dock slot taking an equal share of the row width. The Lottie icon plays once from the
 * start when the item becomes selected or is tapped, and goes back to its first frame when it is
 * deselected.
 */
@Composable
internal fun RowScope.DockBarItem(
    item: BottomItem,
    iconRes: Int,
    selected: Boolean,
    isCenter: Boolean,
    highlighted: Boolean,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)?,
) {
    val interaction = remember { MutableInteractionSource() }
    val scope = rememberCoroutineScope()
    // The composition loads asynchronously and is null until then; the effect below and
    // triggerAnimation both do nothing until it arrives.
    val composition by rememberLottieComposition(LottieCompositionSpec.RawRes(iconRes))
    val animatable = remember { LottieAnimatable() }

    // Selected items grow slightly, and the center item grows more: 1.05 against 1.02, with 1 when
    // not selected.
    val animScale = when {
        selected && isCenter -> 1.05f
        selected -> 1.02f
        else -> 1f
    }
    // translationY is in pixels, so the icon is lifted by 2 px rather than 2 dp.
    val yNudge = if (selected) -2f else 0f

    // Re-runs when selection changes or the composition finishes loading, so an item that is
    // already selected at startup still plays once when its icon appears.
    LaunchedEffect(selected, composition) {
        val anim = composition ?: return@LaunchedEffect
        // A deselected item resets to frame 0 so that its next selection starts from the
        // beginning.
        if (!selected) {
            animatable.snapTo(anim, progress = 0f)
            return@LaunchedEffect
        }
        animatable.snapTo(anim, progress = 0f)
        animatable.animate(anim, iterations = 1, initialProgress = 0f)
    }

    // 点击时从头播放一次图标动画
    fun triggerAnimation() {
        val anim = composition ?: return
        scope.launch {
            animatable.snapTo(anim, progress = 0f)
            animatable.animate(anim, iterations = 1, initialProgress = 0f)
        }
    }

    // Only the center item listens for long presses. Both branches set indication to null, so taps
    // show no ripple and the animation is the only visual feedback.
    val clickable = if (isCenter) {
        Modifier.combinedClickable(
            interactionSource = interaction,
            indication = null,
            onClick = {
                triggerAnimation()
                onClick()
            },
            onLongClick = onLongClick,
        )
    } else {
        Modifier.clickable(
            interactionSource = interaction,
            indication = null,
            onClick = {
                triggerAnimation()
                onClick()
            },
        )
    }

    Column(
        modifier = Modifier
            .weight(1f)
            .then(clickable),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The center slot is 60 dp with a 30 dp icon; the other slots are 42 dp with a 24 dp icon.
        Box(
            modifier = Modifier.size(if (isCenter) 60.dp else 42.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The circle is always filled with the primary color for the center item. Other items
            // show a faint tint and a thin primary border only while selected.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .clip(CircleShape)
                    .border(
                        width = if (!isCenter && selected) 1.dp else 0.dp,
                        color = if (!isCenter && selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.30f) else Color.Transparent,
                        shape = CircleShape,
                    )
                    .background(
                        color = when {
                            isCenter -> MaterialTheme.colorScheme.primary
                            selected -> MaterialTheme.colorScheme.primary.copy(alpha = 0.16f)
                            else -> Color.Transparent
                        },
                    ),
            )

            // Progress is passed as a lambda so the animation frame is read when drawing, without
            // recomposing the item on every frame.
            LottieAnimation(
                composition = composition,
                progress = { animatable.progress },
                modifier = Modifier
                    .size(if (isCenter) 30.dp else 24.dp)
                    .graphicsLayer { translationY = yNudge }
                    .scale(animScale),
            )
        }

        // The center item has no label or underline, which keeps its larger circle as the only
        // content in its slot.
        if (!isCenter) {
            Column(
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Selection takes priority over the dark-theme highlight when choosing the label
                // color.
                val labelColor = when {
                    selected -> MaterialTheme.colorScheme.primary
                    highlighted -> MaterialTheme.colorScheme.onSurface
                    else -> MaterialTheme.colorScheme.onSurfaceVariant
                }
                Text(
                    text = item.label,
                    style = MaterialTheme.typography.bodySmall,
                    color = labelColor,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                )
                // The underline always takes 3 dp of height and only its width drops to 0 when not
                // selected, so labels do not shift vertically when the selection changes.
                Box(
                    modifier = Modifier
                        .size(width = if (selected) 14.dp else 0.dp, height = 3.dp)
                        .clip(CircleShape)
                        .background(
                            if (selected) MaterialTheme.colorScheme.primary else Color.Transparent,
                        ),
                )
            }
        }
    }
}

/**
 * Fills the screen with a vertical gradient from the background color down to a translucent
 * surfaceVariant, plus a faint primary radial glow.
 */
@Composable
fun AppBackground(content: @Composable () -> Unit) {
    val background = MaterialTheme.colorScheme.background
    // Only an exact match with this color turns off the glow and the lower gradient color, leaving
    // a flat background.
    val isPlainDark = background == Color(0xFF121212)
    val topColor = background
    val midColor = background
    val bottomColor = if (isPlainDark) background else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f)
    val brush = if (isPlainDark) {
        Brush.verticalGradient(listOf(topColor, midColor))
    } else {
        Brush.verticalGradient(listOf(topColor, midColor, bottomColor))
    }
    Box(modifier = Modifier.fillMaxSize().background(brush), contentAlignment = Alignment.TopStart) {
        if (!isPlainDark) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.radialGradient(
                            colors = listOf(
                                MaterialTheme.colorScheme.primary.copy(alpha = 0.08f),
                                Color.Transparent,
                            ),
                            radius = 900f,
                        ),
                    ),
            )
        }
        content()
    }
}

/**
 * Encodes a bitmap as a JPEG data URL at quality 90. NO_WRAP keeps the Base64 text on a single
 * line, since line breaks would corrupt the URL.
 */
internal fun bitmapToDataUrl(bitmap: Bitmap): String {
    val baos = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos)
    val bytes = baos.toByteArray()
    val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
    return "data:image/jpeg;base64,$b64"
}

/**
 * Reads the whole content into memory and returns a data URL. It returns null if no stream can be
 * opened or if anything throws while reading.
 */
internal fun uriToDataUrl(context: Context, uri: Uri): String? {
    return try {
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
        // The type falls back to image/jpeg when the resolver does not report one.
        val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
        val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
        "data:$mime;base64,$b64"
    } catch (e: Throwable) {
        null
    }
}
