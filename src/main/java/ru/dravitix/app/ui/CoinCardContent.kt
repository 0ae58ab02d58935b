/*
 * Builds the body of the coin card from a Coin: a title, a line with the tails and pity counts,
 * then a button or a countdown. Which of the two appears depends only on coin.available.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dravitix.app.net.Coin

internal class CoinCardContent(
    private val coin: Coin,
    private val flipPick: MutableState<Boolean>,
) {
    @Composable
    fun Content() {

        // Бросок монетки.

        Text("🪙 Монетка", color = paper, fontSize = 17.sp, fontWeight = FontWeight.Bold)

        Text(

            "Решек в копилке: ${coin.tails} из ${coin.pity}",

            modifier = Modifier.padding(top = 4.dp), color = haze2, fontSize = 13.sp,

        )

        Spacer(Modifier.height(10.dp))

        if (coin.available) {

            // Only sets flipPick to true; nothing here sets it back to false.
            PillAction("Бросить монетку", true, onClick = { flipPick.value = true })

        } else {

            // secondsLeft is split into whole hours and leftover minutes, and spare seconds are
            // dropped. Example: 5000 gives h = 1 and m = 1400 / 60 = 23, which shows "1 ч 23 мин".
            val h = coin.secondsLeft / 3600

            val m = (coin.secondsLeft % 3600) / 60

            Text("Следующий бросок через ${h} ч ${m} мин", color = paper, fontSize = 14.sp)

        }

    }
}
