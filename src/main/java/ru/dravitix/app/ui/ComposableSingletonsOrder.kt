/*
 * Builds the header of a lazy change-log list as one shared composable. The private block lays out
 * a padded column with an intro paragraph, then a rounded, accent-filled label that opens the
 * feedback screen through Nav when tapped. The internal field wraps that block once, when the
 * object initializes, so every use reuses the same instance.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Shared composable lambdas of the change log screen. */
object `ComposableSingletons$OrderKt` {
    // Header item: intro text and a button that opens the feedback screen.
    private val headerContent: @Composable LazyItemScope.() -> Unit = {
        Column(modifier = Modifier.padding(16.dp)) {
            Text("Портал меняется почти каждый день, и многое в нём сделано по просьбам слушателей и авторов. Здесь — что появилось и когда, от свежего к старому.", color = haze, fontSize = 14.sp, lineHeight = 21.sp)
            // Modifier order sets the look and the tap area: clip comes before background, so the
            // fill follows the 26dp rounded shape, and clickable comes next, so the touch area is
            // that pill; the last padding sits inside both, so the tap target spans the text plus
            // its 18dp by 11dp margin.
            Text("\uD83D\uDCA1 Предложить улучшение",
                modifier = Modifier
                    .padding(top = 12.dp)
                    .clip(RoundedCornerShape(26.dp))
                    .background(accent)
                    .clickable { Nav.open(Screen.Feedback) }
                    .padding(horizontal = 18.dp, vertical = 11.dp),
                color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
    }

    /**
     * The cast restores the LazyItemScope receiver type on the returned lambda; 690930518 is its
     * key and false its tracking flag.
     */
    @Suppress("UNCHECKED_CAST")
    internal val `lambda$690930518`: @Composable LazyItemScope.() -> Unit =
        composableLambdaInstance(690930518, false, headerContent) as @Composable LazyItemScope.() -> Unit
}
