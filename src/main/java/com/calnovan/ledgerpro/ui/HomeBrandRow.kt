/*
 * Lays out the top row of the home list: a brand area that stretches across the free width, and a
 * round add button on the right that opens the editor screen. The brand area follows the logo
 * animation and the intro-played flag, and both are read from state, so the row recomposes as they
 * change.
 */
package com.calnovan.ledgerpro.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

internal class HomeBrandRow(
    private val logoProgress: Animatable<Float, AnimationVector1D>,
    private val navController: NavHostController,
    private val homeIntroPlayed: State<Boolean>,
) {
    @Composable operator fun invoke(item: LazyItemScope) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Reading logoProgress.value here ties this row to each animation frame, and
            // weight(1f) gives the brand area all the width the fixed 54dp button leaves.
            HomeBrandArea(
                progress = logoProgress.value,
                showAll = homeIntroPlayed.value,
                modifier = Modifier.weight(1f).padding(start = 2.dp, end = 6.dp),
            )
            // A tap navigates to the "editor" route on the shared NavHostController.
            IconButton(
                onClick = { navController.navigate("editor") },
                modifier = Modifier
                    .padding(start = 14.dp, end = 2.dp)
                    .size(54.dp)
                    .background(
                        color = MaterialTheme.colorScheme.primary,
                        shape = CircleShape,
                    ),
            ) {
                // The plus glyph uses onPrimary so it contrasts with the primary-colored circle
                // set by the button's background modifier.
                Icon(
                    imageVector = Icons.Default.Add,
                    contentDescription = "新增账单",
                    tint = MaterialTheme.colorScheme.onPrimary,
                    modifier = Modifier.size(24.dp),
                )
            }
        }
    }
}
