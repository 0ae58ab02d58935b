/*
 * Puts CoinCardContent inside a CardBox as one lazy-list item, passing the coin and flipPick state
 * through unchanged.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.dravitix.app.net.Coin

/** Карточка монетки отдельным lazy-элементом. */
internal class CoinCardItem(private val coin: Coin, private val flipPick: MutableState<Boolean>) {
    @Composable
    fun LazyItemScope.Item() {
        // A fresh CoinCardContent is made on each composition; it only holds these references.
        CardBox { CoinCardContent(coin, flipPick).Content() }
    }
}
