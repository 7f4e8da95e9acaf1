/*
 * Holds the about screen's pieces as composable lambdas: an info card, three credit rows that each
 * pass an .svg file name and a label to AboutIconRow inside an AppCard, and a thanks banner. Every
 * member except appInfoCard has a ColumnScope receiver, so it can only be invoked from inside a
 * column's content.
 */
package com.calnovan.ledgerpro.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.calnovan.ledgerpro.R

object AboutSupportCards {

    /**
     * This lambda has no receiver, so unlike the other members it can be called outside a
     * ColumnScope.
     */
    internal val appInfoCard: @Composable () -> Unit = {
        AppInfoVisualCard()
    }

    /**
     * Each credit row gets its own card here, while appInfoCard shows the info card with no card
     * around it.
     */
    internal val sealosCard: @Composable ColumnScope.() -> Unit = {
        AppCard {
            AboutIconRow("sealos.svg", "Sealos")
        }
    }

    internal val lordiconCard: @Composable ColumnScope.() -> Unit = {
        AppCard {
            AboutIconRow("lordicon.svg", "Lordicon")
        }
    }

    internal val hugeIconsCard: @Composable ColumnScope.() -> Unit = {
        AppCard {
            AboutIconRow("hugeicons.svg", "HugeIcons")
        }
    }

    /**
     * Height follows width at 2.5 to 1, so a 360dp-wide banner is 144dp tall. FillWidth scales the
     * drawable to that width, and the clip rounds the corners by 20dp.
     */
    internal val thanksBanner: @Composable ColumnScope.() -> Unit = {
        Image(
            painter = painterResource(R.drawable.thanks_logo),
            contentDescription = "波普记账",
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(2.5f)
                .clip(RoundedCornerShape(20.dp)),
            contentScale = ContentScale.FillWidth,
        )
    }
}
