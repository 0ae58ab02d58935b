/*
 * Holds the icons and label of the player controls as shared composables. Each internal field
 * wraps its block once, when the object initializes, by passing it to composableLambdaInstance
 * with its own integer key and tracking set to false, so callers reuse one instance. Skip icons
 * take the paper tint, stop icons take haze, and the text label takes accent.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.unit.sp

/** Shared composable lambdas of the player controls. */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$PultKt` {
    /**
     * The string passed to Icon is the content description read by accessibility services, not
     * text drawn on screen; the same holds for every icon field below.
     */
    internal val `lambda$_61255253`: @Composable () -> Unit =
        composableLambdaInstance(-61255253, false,
            @Composable { Icon(Icons.Filled.SkipNext, "Дальше", tint = paper) }) as @Composable () -> Unit

    internal val `lambda$541443197`: @Composable () -> Unit =
        composableLambdaInstance(541443197, false,
            @Composable { Icon(Icons.Filled.SkipPrevious, "Назад", tint = paper) }) as @Composable () -> Unit

    internal val `lambda$690293900`: @Composable () -> Unit =
        composableLambdaInstance(690293900, false,
            @Composable { Icon(Icons.Filled.SkipPrevious, "Назад", tint = paper) }) as @Composable () -> Unit

    internal val `lambda$_1079324122`: @Composable () -> Unit =
        composableLambdaInstance(-1079324122, false,
            @Composable { Icon(Icons.Filled.SkipNext, "Дальше", tint = paper) }) as @Composable () -> Unit

    internal val `lambda$88396830`: @Composable () -> Unit =
        composableLambdaInstance(88396830, false,
            @Composable { Icon(Icons.Filled.Stop, "Стоп", tint = haze) }) as @Composable () -> Unit

    internal val `lambda$_1830873275`: @Composable () -> Unit =
        composableLambdaInstance(-1830873275, false,
            @Composable { Icon(Icons.Filled.Stop, "Стоп", tint = haze) }) as @Composable () -> Unit

    // Label of the text button.
    private val wholeButtonContent: @Composable RowScope.() -> Unit = {
        Text("Целиком", color = accent, fontSize = 13.sp)
    }

    /**
     * Unlike the icon fields, this one takes a RowScope receiver, so it can only run inside a
     * Row-scoped slot such as a button's content, where the private label block above is placed.
     */
    internal val `lambda$_1307338045`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(-1307338045, false, wholeButtonContent) as @Composable RowScope.() -> Unit
}
