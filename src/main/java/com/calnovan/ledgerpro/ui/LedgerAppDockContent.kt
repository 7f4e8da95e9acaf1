/*
 * Draws a floating bottom dock that slides and fades in or out with showDock, holding one
 * DockBarItem per entry in items. A tap navigates to that item's route as a single top-level
 * destination. A long press on any item sets the shared showImportChooser flag to true. Which item
 * shows as selected comes from comparing the current route with each item's route.
 */
package com.calnovan.ledgerpro.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController

/**
 * Construct once with the current route and dock state, then call it like a composable function;
 * only showImportChooser is written back, so the caller owns and observes that state.
 */
private class LedgerAppDockContent(
    private val showDock: Boolean,
    private val items: List<BottomItem>,
    private val route: String?,
    private val isDark: Boolean,
    private val nav: NavHostController,
    private val showImportChooser: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // The lambda passes half the dock height as the slide offset, so a dock 80 px tall starts
        // 40 px below its resting place; exit runs faster (220/180 ms) than enter (260/220 ms).
        AnimatedVisibility(
            visible = showDock,
            enter = slideInVertically(animationSpec = tween(260)) { it / 2 } + fadeIn(animationSpec = tween(220)),
            exit = slideOutVertically(animationSpec = tween(220)) { it / 2 } + fadeOut(animationSpec = tween(180))
        ) {
            // navigationBarsPadding keeps the dock above the system navigation bar, and zIndex 10
            // draws it over sibling content in the same parent.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 14.dp)
                    .zIndex(10f),
                contentAlignment = Alignment.TopStart
            ) {
                // The shadow is drawn with clip = false before clip() is applied, so the 30 dp
                // shadow spreads outside the rounded pill while the background and content stay
                // inside it.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .shadow(
                            elevation = 30.dp,
                            shape = RoundedCornerShape(32.dp),
                            clip = false,
                            ambientColor = Color.Black.copy(alpha = 0.20f),
                            spotColor = Color.Black.copy(alpha = 0.24f)
                        )
                        .clip(RoundedCornerShape(32.dp))
                        .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.98f))
                        .border(
                            width = 1.dp,
                            color = MaterialTheme.colorScheme.primary.copy(alpha = 0.18f),
                            shape = RoundedCornerShape(32.dp)
                        )
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Bottom
                ) {
                    items.forEach { item ->
                        val iconRes = dockAnimationRes(isDark, item)
                        val selected = routeSelected(route, item.route)
                        // Only the "smart" route skips restoreState, so going back to it builds a
                        // fresh screen rather than the state saved when leaving it.
                        val isSmart = item.route == "smart"
                        // Keyed on nav and item, so the lambda is rebuilt when either changes;
                        // launchSingleTop stops repeated taps from stacking copies of the same
                        // destination.
                        val onClick = remember(nav, item) {
                            {
                                nav.navigate(item.route!!) {
                                    launchSingleTop = true
                                    restoreState = !isSmart
                                    // Popping back to the graph's start destination while saving
                                    // state keeps the back stack one level deep for dock tabs and
                                    // lets other tabs restore where they were left.
                                    popUpTo(nav.graph.findStartDestination().id) { saveState = true }
                                }
                            }
                        }
                        // Every item shares this action; it only raises the flag and leaves
                        // showing the import chooser to whoever reads showImportChooser.
                        val onLongPress = remember {
                            {
                                showImportChooser.value = true
                            }
                        }

                        // Items whose route starts with "editor" get the centre treatment, and
                        // every item is highlighted in dark theme.
                        DockBarItem(
                            item = item,
                            iconRes = iconRes,
                            selected = selected,
                            isCenter = item.route.startsWith("editor"),
                            highlighted = isDark,
                            onClick = onClick,
                            onLongClick = onLongPress
                        )
                    }
                }
            }
        }
    }

}
